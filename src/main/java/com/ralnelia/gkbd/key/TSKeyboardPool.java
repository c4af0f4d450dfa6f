/*
 * Serves as a lazily created shared registry of keyboards whose IDs come from the "ids" array of
 * the "keyboard_id_def" resource. The constructor loads every listed keyboard eagerly through
 * getKeyboard, which caches each result in the slot matching its ID. A keyboard whose JSON names a
 * "parent" is built by duplicating that parent, loaded through the same cache, and then applying
 * its own data to the copy.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.util.Log;

import com.ralnelia.gkbd.util.JSONReader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSKeyboardPool {

	/**=========================================================
	 * Singletone Class
	 */
	static public TSKeyboardPool s_singletone = null;
	
	static public TSKeyboardPool initInstance(Context context) throws Exception {
		if( s_singletone == null ){
			JSONObject jsonObj_keyboard_def = JSONReader.readJsonFromResource( context, "keyboard_id_def" );
			s_singletone = new TSKeyboardPool( context, jsonObj_keyboard_def );
		}
		return s_singletone;
	}
	
	static public TSKeyboardPool getInstance(){
		return s_singletone;
	}
	
	/**========================================================*/
	private TSKeyboard	mKeyboardSet[];
	/**
	 * Parallel to mKeyboardSet: slot i of one belongs to slot i of the other.
	 */
	private String		mKeyboardIDSet[];
	private Context 	mContext;
	
	/*
	 *  Private Methods
	 */
	private TSKeyboardPool( Context context, JSONObject json_keyboard_def) throws Exception {
		mContext = context;
		
		// keyboard def
		JSONArray json_keyboard = json_keyboard_def.getJSONArray("ids");
		int pool_size = json_keyboard.length();
		mKeyboardSet = new TSKeyboard[pool_size];
		mKeyboardIDSet = new String[pool_size];
		for( int i = 0 ; i < pool_size ; ++i )
			mKeyboardIDSet[i] = json_keyboard.getString(i);
		
		// load keyboards
		for( int i = 0 ; i < pool_size ; ++i )
			mKeyboardSet[i] = getKeyboard( mKeyboardIDSet[i] );
	}
	
	/*
	 * public Methods
	 */
	public ArrayList<String> getKeyboardIDsForLang( String langCode ){
		ArrayList<String> arrayKeyboardIDs = null;
		try{
			int pool_size = mKeyboardIDSet.length;
			// The prefix may appear anywhere in the ID, not only at its start; if no ID matches,
			// null is returned rather than an empty list.
			String kbd_prefix = "kbd_"+langCode+"_"; 
			for( int i = 0 ; i < pool_size ; ++i )
				if( mKeyboardIDSet[i].indexOf(kbd_prefix) >= 0 ){
					if( arrayKeyboardIDs == null )
						arrayKeyboardIDs = new ArrayList<String>();
					
					arrayKeyboardIDs.add(mKeyboardIDSet[i]);
				}
		}catch( Exception e ){
		
		}
		return arrayKeyboardIDs;
	}

	public int getKeyboardCount( String langCode ){
		int count = 0;
		try{
			int pool_size = mKeyboardIDSet.length;
			String kbd_prefix = "kbd_"+langCode+"_"; 
			for( int i = 0 ; i < pool_size ; ++i )
				if( mKeyboardIDSet[i].indexOf(kbd_prefix) >= 0 )
					++count;
		}catch( Exception e ){
		
		}
		return count;
	}

	public int getKeyboardCount(){
		try{
			return mKeyboardIDSet.length;
		}catch( Exception e ){
		}
		return 0;
	}



	
	public TSKeyboard getKeyboard( String keyboardID ){
		// find id
		int pool_size = mKeyboardIDSet.length;
		int i = 0;
		for( i = 0 ; i < pool_size ; ++i )
			if( mKeyboardIDSet[i].equals( keyboardID ) ){
				// A cached keyboard is returned at once, so only an empty slot reaches the load
				// below.
				if( mKeyboardSet[i] != null )
					return mKeyboardSet[i];
				else break;
			}
		// An ID not in the list yields null.
		if( i >= pool_size )
			return null;
		
		try{
			// load from json
			JSONObject json_keyboard = JSONReader.readJsonFromResourceEx( mContext, mKeyboardIDSet[i] );
			if( json_keyboard == null )
				return null;
			
			String strParentID = JSONReader.getJsonStringValue( json_keyboard, "parent", null );
			if( strParentID == null ){
				mKeyboardSet[i] = new TSKeyboard( mContext, json_keyboard, mKeyboardIDSet[i] ); 
			}
			else{
				// get parent keyboard and duplicate
				TSKeyboard parentKeyboard = getKeyboard( strParentID );
				if( parentKeyboard == null )
					throw new Exception("Can't load parent["+strParentID+"] of ["+mKeyboardIDSet[i]+"]");

				mKeyboardSet[i] = TSKeyboard.duplicate( parentKeyboard, mKeyboardIDSet[i] );
				// setData applies the child's own JSON on top of the duplicated parent.
				mKeyboardSet[i].setData( json_keyboard );
			}
		}catch( Exception e ){
			e.printStackTrace();
			// Any failure clears the slot, so the next call for this ID tries to load it again.
			mKeyboardSet[i] = null;
			Log.e("TSS","Can't Load KBD :"+mKeyboardIDSet[i]);
		}
		if( mKeyboardSet[i] == null )
			Log.e("TSS","Can't Load KBD :"+mKeyboardIDSet[i]);
		
		return mKeyboardSet[i];
	}
}
