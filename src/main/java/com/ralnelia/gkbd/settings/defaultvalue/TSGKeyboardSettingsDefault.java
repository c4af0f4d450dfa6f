/*
 * Loads the keyboard's default settings once from the JSON resource "pref_define" and serves them
 * by index or by key. Each entry of its "pref" array supplies a key, type and default value, plus
 * an optional option list. For Japanese, Korean and Chinese locales the default of
 * use_autocomplete is forced to "false". If loading throws, getInstance returns null and retries
 * on its next call.
 */
package com.ralnelia.gkbd.settings.defaultvalue;

import android.content.Context;

import com.ralnelia.gkbd.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class TSGKeyboardSettingsDefault {
	protected static TSGKeyboardSettingsDefault singletone=null;
	
	public static TSGKeyboardSettingsDefault getInstance(Context context){
		if(singletone==null){
			try{
				singletone = new TSGKeyboardSettingsDefault(context);
			}catch(Exception e){
				e.printStackTrace();
				singletone = null;
			}
		}
		return singletone;
	}
	
	protected TSGKeyboardSettingsDefaultItem[] mData;
	
	protected TSGKeyboardSettingsDefault(Context context) throws Exception{
		boolean isCJKType = false;
		
		Locale locale = context.getResources().getConfiguration().locale;
		String localeName = locale.toString();
		// Keeps the language prefix of the locale string, e.g. "ko_KR" becomes "ko". A string
		// shorter than two characters throws, and the whole load fails.
		localeName = localeName.substring(0,2);
		if(localeName.compareTo("ja")==0 || localeName.compareTo("ko")==0 || localeName.compareTo("zh")==0)
			isCJKType = true;
		
		JSONObject jObj = JSONReader.readJsonFromResource(context,"pref_define");
		JSONArray jPrefs = jObj.getJSONArray("pref");
		
		int nPref = jPrefs.length();
		mData = new TSGKeyboardSettingsDefaultItem[nPref];
		
		for(int nThis=0; nThis<nPref; nThis++){
			JSONObject jPref = jPrefs.getJSONObject(nThis);
			
			mData[nThis] = new TSGKeyboardSettingsDefaultItem();
			
			// A missing key, type or value throws and aborts the entire load, not just this entry.
			mData[nThis].mKey = jPref.getString("key");
			mData[nThis].mType = jPref.getString("type");
			mData[nThis].mDefVal = jPref.getString("value");
			// Options are optional, and a missing "option" array is silently skipped. If one
			// option lacks a label or value, the options added before it are kept and the rest are
			// dropped.
			try{
				JSONArray jOptions = jPref.getJSONArray("option");
				int nOp = jOptions.length();
				
				for(int nThat=0; nThat<nOp; nThat++){
					JSONObject jOption = jOptions.getJSONObject(nThat);
					String optLabel = jOption.getString("label");
					String optValue = jOption.getString("value");
					
					mData[nThis].addOption(optValue, optLabel);
				}
			}catch(Exception e){
			}
			
			// CJK. 자동완성은 기본적으로 꺼둔다.
			if(isCJKType==true){
				if(mData[nThis].mKey!=null)
				if(mData[nThis].mKey.equals("use_autocomplete")==true)
					mData[nThis].mDefVal = "false";
			}
		}
	}
	
	/**
	 * Returns 0 if the data array was never built.
	 */
	public int getDefaultItemCount(){
		int retval = 0;
		try{
			retval = mData.length;
		}catch(Exception e){
			retval = 0;
		}
		return retval;
	}
	
	/**
	 * An out-of-range index returns null instead of throwing.
	 */
	public TSGKeyboardSettingsDefaultItem getItemAt(int idx){
		TSGKeyboardSettingsDefaultItem retval = null;
		try{
			retval = mData[idx];
		}catch(Exception e){
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Scans until the first matching key and returns null when the scan runs off the end.
	 * String.equals matches only when key is a String, so any other CharSequence returns null.
	 */
	public TSGKeyboardSettingsDefaultItem getDefaultForKey(CharSequence key){
		TSGKeyboardSettingsDefaultItem retval = null;
		
		try{
			int nIdx = 0;
			while(true){
				if(mData[nIdx].mKey.equals(key)){
					retval = mData[nIdx];
					break;
				}
				
				nIdx++;
			}
		}catch(Exception e){
			retval = null;
		}
		return retval;
	}
}
