/*
 * A thin wrapper over one SharedPreferences file that stores the ad configuration JSON under a
 * single key. getInstance keeps the latest context but opens the preferences and the editor only
 * on the first call. setConfig writes synchronously with commit and returns whether the write
 * succeeded.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class TSADPreference {

	private static Context mContext;
	private static SharedPreferences.Editor mEditor;
	private static SharedPreferences mPreference;
	public static String PREFERENCE_NAME = "com.ralnelia.adlibrary";
	private final String KEY_CONFIG="KEY_CONFIG";
	public static TSADPreference mInstance=null;
	
	private TSADPreference(){
		
	}
	
	public static TSADPreference getInstance(Context context){
		mContext = context;
		if (mInstance == null) {
			mInstance = new TSADPreference();
		} 
		if (mPreference == null) {
			mPreference = mContext
					.getSharedPreferences(PREFERENCE_NAME, 0);
		}
		
		if (mEditor == null) {
			mEditor = mPreference.edit();
		}
		
		return mInstance;
	}
	
	public String getConfig(){
		return mPreference.getString(KEY_CONFIG, null);
	}
	
	public boolean setConfig(String configStr){
		mEditor.putString(KEY_CONFIG, configStr);
		return mEditor.commit();
	}
}
