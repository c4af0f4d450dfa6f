/*
 * Keeps one shared set of default label and value strings, fetched by resource name through
 * ResourceLoader and looked up by a 1-based DBID. Each array is filled lazily on its first lookup
 * and then kept for the life of the instance. getInstance rebuilds the instance whenever
 * TSLanguageSet reports a system language code other than the one it was built under, so the next
 * lookup reloads the strings. Static helpers map the 15 label DBIDs to key codes 29 through 43 and
 * back.
 */
package com.ralnelia.gkbd.fqus;

import android.content.Context;

import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.util.ResourceLoader;

public class TSFQUSSet {
	protected static TSFQUSSet	mSingleTone;
	protected static String[]	mszLAVEL_DEF = { "fqus_label_hello", "fqus_label_drive", "fqus_label_contact", 
										"fqus_label_call", "fqus_label_thanks", "fqus_label_conference",
										"fqus_label_welldone", "fqus_label_email", "fqus_label_appoint", 
										"fqus_label_meetting", "fqus_label_email_addr", "fqus_label_user_id",
										"fqus_label_address", "fqus_label_bank_account", "fqus_label_web_url", };
	protected static String[]	mszVALUE_DEF = { "fqus_value_hello", "fqus_value_drive", "fqus_value_contact", 
										"fqus_value_call", "fqus_value_thanks", "fqus_value_conference",
										"fqus_value_welldone", "fqus_value_email" , "fqus_value_appoint", 
										"fqus_value_meetting" };
	protected static String		mSystemLang = "";
	
	// do not instantiate
	protected TSFQUSSet(Context con) {
		mContext = con;
	}
	
	/**
	 * The DBID is 1-based, so DBID 1 reads index 0. Only DBIDs 1 through 10 have values. Any other
	 * DBID, such as 11 or 0, throws an index exception that is swallowed here, and the method
	 * returns null.
	 */
	public String getDefaultValueForDBID(int dbid) {
		try {
			loadDefaultValues();
			
			return mDefaultValues[dbid-1];
		}
		catch(Exception e) {
			
		}
		
		return null;
	}
	
	/**
	 * Labels cover DBIDs 1 through 15. An out-of-range DBID returns null in the same way as for
	 * values.
	 */
	public String getDefaultLabelForDBID(int dbid) {
		try {
			loadDefaultLabels();
			
			return mDefaultLabels[dbid-1];
		}
		catch(Exception e) {
		}
		
		return null;
	}
	
	/**
	 * This maps label DBID 1 to key code 29 and DBID 15 to key code 43. Anything outside 1 to 15
	 * gives 0.
	 */
	public static int getKeyCodeFromLabelDBID(int labelDBID) {
		if ( labelDBID >= 1 && labelDBID <= mszLAVEL_DEF.length ) {
			return 28 + labelDBID;	// 1 mapped to 29
		}
		return 0;
	}
	
	/**
	 * This is the inverse of getKeyCodeFromLabelDBID. Key code 43 gives 15, while key codes 28 and
	 * 44 give 0.
	 */
	public static int getLabelDBIDFromKeyCode(int keyCode) {
		if ( keyCode >= 29 && keyCode < (mszLAVEL_DEF.length+29) ) {
			return keyCode - 28; // 29 mapped to 1
		}
		return 0;
	}
	
	////////////////////////////////////////////////
	// NOTE. never instantiated directly
	//
	private String[]	mDefaultLabels;
	protected void loadDefaultLabels() {
		// Once the array exists it is never reloaded on this instance. A language change is
		// handled only by getInstance swapping in a new instance.
		if ( mDefaultLabels != null ) return;
		
		mDefaultLabels = new String[mszLAVEL_DEF.length];

		ResourceLoader res = ResourceLoader.getInstance(mContext);
		int ii, isize;
		isize = mszLAVEL_DEF.length;
		for ( ii = 0; ii < isize; ii++ ) {
			// Each resource is looked up by name, built by prefixing "@string/" to the table
			// entry.
			mDefaultLabels[ii] = res.getString("@string/"+mszLAVEL_DEF[ii], null);
		}
	}

	private String[]	mDefaultValues;
	protected void loadDefaultValues() {
		// This uses the same lazy fill-once rule as loadDefaultLabels, over the 10 value names.
		if ( mDefaultValues != null ) return;
		
		mDefaultValues = new String[mszVALUE_DEF.length];
		
		ResourceLoader res = ResourceLoader.getInstance(mContext);
		int ii, isize;
		isize = mszVALUE_DEF.length;
		for ( ii = 0; ii < isize; ii++ ) {
			mDefaultValues[ii] = res.getString("@string/"+mszVALUE_DEF[ii], null);
		}
	}

	protected Context	mContext;

	public static TSFQUSSet getInstance(Context con) {
		String systemLang = TSLanguageSet.getSystemLanguageCode();
		
		// The cached instance is reused only while the system language code is unchanged. On a
		// change, both the instance and the remembered code are replaced, and the context passed
		// in this call is kept.
		if ( mSingleTone == null || !systemLang.equals(mSystemLang) ) {
			mSingleTone = new TSFQUSSet(con);
			mSystemLang = systemLang;
		}
		
		return mSingleTone;
	}
}
