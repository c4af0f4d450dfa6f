/*
 * Holds one setting's key, type, default value and an ordered list of value and label options.
 * Lookups return null or -1 instead of throwing when the list is absent or the index is out of
 * range.
 */
package com.ralnelia.gkbd.settings.defaultvalue;

import android.content.Context;

import java.util.ArrayList;

public class TSGKeyboardSettingsDefaultItem {
	public String mKey;
	public String mType;
	public String mDefVal;
	public ArrayList<TSGKeyboardSettingsDefaultItemOption> mOptions;
	
	public String getOptionValueAt(int idx){
		String retval = null;
		
		try{
			return mOptions.get(idx).mValue;
		}catch(Exception e){
			retval = null;
		}
		
		return retval;
	}
	
	public String getOptionLabelAt(Context context, int idx){
		String retval = null;
		
		try{
			return mOptions.get(idx).getLabel(context);
		}catch(Exception e){
			retval = null;
		}
		
		return retval;
	}
	
	/**
	 * An unknown value gives index -1, which getOptionLabelAt turns into null.
	 */
	public String getOptionLabelByVal(Context context, String val){
		String retval = null;
		
		int nIdx = getOptionIndexOfValue(val);
		retval = getOptionLabelAt(context, nIdx);
		
		return retval;
	}
	
	/**
	 * Returns the first option whose value equals val, or -1 if none does.
	 */
	public int getOptionIndexOfValue(String val){
		int retval = -1;
		
		try{
			int nCount = getOptionCount();
			for(int nIdx=0; nIdx<nCount; nIdx++){
				if(mOptions.get(nIdx).mValue.equals(val)){
					retval = nIdx;
					break;
				}
			}
		}catch(Exception e){
			retval = -1;
		}
		
		return retval;
	}
	
	/**
	 * The list is created on the first add, so an item without options has a null list.
	 */
	public void addOption(String value, String label){
		if(mOptions==null){
			mOptions = new ArrayList<TSGKeyboardSettingsDefaultItemOption>();
		}
		
		mOptions.add(new TSGKeyboardSettingsDefaultItemOption(value, label));
	}
	
	public int getOptionCount(){
		int retval = 0;
		try{
			retval = mOptions.size();
		}catch(Exception e){
			retval = 0;
		}
		return retval;
	}
}
