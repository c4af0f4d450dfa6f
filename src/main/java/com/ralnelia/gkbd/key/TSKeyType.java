/*
 * Maps key-type names, read from the "type" array of the "keytype_def" resource, to their
 * positions in that array, held in one lazily built shared instance. initInstance must run before
 * getInstance returns anything but null, and later calls keep the first instance whatever context
 * they pass.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;

import com.ralnelia.gkbd.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSKeyType {
	public static final int KEYTYPE_NORMAL = 0;
	public static final int KEYTYPE_FUNCTION = 1;
	public static final int KEYTYPE_ARROW = 2;
	
	/**
	 * Slot i holds the name for type value i, in the same order as the JSON array.
	 */
	String mKeyTypeName[];
	
	/**=========================================================
	 * Singletone Class
	 */
	protected static TSKeyType s_singletone = null;
	
	/*
	 *  Public Methods
	 */
	static public TSKeyType initInstance(Context context) throws Exception {
		if( s_singletone == null ) {
			JSONObject jsonObj_keytype_def = JSONReader.readJsonFromResource( context, "keytype_def" );
			s_singletone = new TSKeyType( jsonObj_keytype_def );
		}
		return s_singletone;
	}
	
	static public TSKeyType getInstance(){
		return s_singletone;
	}
	
	/*
	 *  Private Methods
	 */
	private TSKeyType( JSONObject json_root ) throws Exception {
		// key type names
		JSONArray json_schedule = json_root.getJSONArray("type");
		mKeyTypeName = new String[json_schedule.length()];
		int size = mKeyTypeName.length;
		for( int i = 0 ; i < size ; ++i )
			mKeyTypeName[i] = json_schedule.getString(i);
	}
	
	public int getKeyTypeByName( String name, int defaultValue ){
		try{
			int size = mKeyTypeName.length;
			// Matching ignores case and the first match wins; with names ["normal","function"],
			// "FUNCTION" gives 1, and a null name matches nothing and yields defaultValue.
			for( int i = 0 ; i < size ; ++i )
				if( mKeyTypeName[i].equalsIgnoreCase(name) )
					return i;
		} catch(Exception e){
		}
		return defaultValue;
	}

	public String getTypeName(int index, String defaultValue ){
		try{
			// An out-of-range index throws, and the exception is swallowed so defaultValue is
			// returned.
			return mKeyTypeName[index];
		} catch(Exception e){}
		return defaultValue;
	}
	
	public int getTypeCount(){
		try{
			return mKeyTypeName.length;
		} catch(Exception e){}
		return 0;
	}
}
