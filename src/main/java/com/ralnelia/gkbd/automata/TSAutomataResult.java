/*
 * Holds one automaton step's output: text to emit, a count of characters to delete, optional
 * string extras, an optional keyboard, a composition length and a redraw flag. resetData clears
 * all of it, so one object can be reused between steps.
 */
package com.ralnelia.gkbd.automata;

import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.util.TSCharSeq;

import java.util.Hashtable;

public class TSAutomataResult {
	private TSCharSeq mOutString;
	public int mDelete;
	public Hashtable<String, String> mExtra;	
	public TSKeyboard mPrivateKeyboard;
	public int mCompositionLength;
	public boolean mbRedrawKeyboard;
	
	public TSAutomataResult(){
		mOutString = new TSCharSeq();
		resetData();
	}
	
	public void resetData(){
		mDelete = 0;
		mExtra = null;
		mPrivateKeyboard = null;
		mCompositionLength = 0;
		mbRedrawKeyboard = false;
		
		mOutString.clear();
	}
	
	public void appendOutString(CharSequence current){
		if(current != null && current.length()>0){
			mOutString.append(current);
		}
	}
	
	public void setOutString(CharSequence current){
		mOutString.clear();
		if(current != null && current.length()>0){
			mOutString.append(current);
		}
	}
	
	public int getOutStringLength(){
		return mOutString.length();
	}
	
	/**
	 * Returns the internal buffer itself, so later appends or resets on this result show through.
	 */
	public CharSequence getOutString(){
		return mOutString;
	}
	
	/**
	 * The default is returned only when no extras exist. If extras exist but lack the key,
	 * Hashtable.get gives null.
	 */
	public String getExtra(String key, String defaultValue){
		try{
			return mExtra.get(key);
		}catch(Exception e){
			return defaultValue;
		}
	}
	
	public void putExtra(String key, String val){
		
		if(mExtra == null){
			mExtra = new Hashtable<String, String>();
		}
		
		if(mExtra.containsKey(key)){
			mExtra.remove(key);
		}

		mExtra.put(key, val);
	}
	
	

}
