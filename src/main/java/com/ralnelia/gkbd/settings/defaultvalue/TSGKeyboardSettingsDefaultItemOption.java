/*
 * Pairs one option value with its display label. A label containing "@string/" is looked up
 * through ResourceLoader, with the raw label passed as the second argument. Any other label is
 * returned unchanged.
 */
package com.ralnelia.gkbd.settings.defaultvalue;

import android.content.Context;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSGKeyboardSettingsDefaultItemOption {
	public String mValue;
	private String mLabel;
	
	public TSGKeyboardSettingsDefaultItemOption(String value, String label){
		mValue = value;
		mLabel = label;
	}
	
	public String getLabel(Context context){
		if(mLabel!=null && context!=null)
			if(mLabel.indexOf("@string/")>=0){
				ResourceLoader res = ResourceLoader.getInstance(context);
				return res.getString(mLabel, mLabel);
			}
		
		return mLabel;
	}
}
