/*
 * Computes bit flags for the display state of the current editor field and the masks of states in
 * which rows may appear. The low four bits hold the plain states and the next four bits hold the
 * engkey variants, each being the plain flag shifted left by 4. getDisplayStateFor reads the
 * EditorInfo input type, and getDisplayStateSetFor parses a comma list of state names into a mask
 * that TSKeyboardRow checks.
 */
package com.ralnelia.gkbd.key;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

public class TSKeyboardDisplayState {

	public static final int STATE_NORMAL = 0x00000001;
	public static final int STATE_URL = 	0x00000002;
	public static final int STATE_WEB = 	0x00000004;
	public static final int STATE_EMAIL = 	0x00000008;

	public static final int STATE_NORMAL_ENGKEY = 	0x00000010;
	public static final int STATE_URL_ENGKEY = 		0x00000020;
	public static final int STATE_WEB_ENGKEY = 		0x00000040;
	public static final int STATE_EMAIL_ENGKEY = 	0x00000080;

	public static final int STATE_ALL = 0x07FFFFFF;
	
	/**
	 * Name at position i stands for flag 1<<i, so "email" (index 3) is 0x08 and "url_engkey"
	 * (index 5) is 0x20.
	 */
	static private final String [] s_StateValues = { "normal", "url", "webentry", "email",
													"normal_engkey", "url_engkey", "webentry_engkey", "email_engkey" };
	
	public static int getDisplayStateFor( EditorInfo mEditorInfo, boolean bEngKeyChangable ){
		int state = 0;
		try{
			// check input variation
			switch( mEditorInfo.inputType & InputType.TYPE_MASK_VARIATION ){
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
				state |= STATE_EMAIL;
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				state |= STATE_EMAIL;
				break;
			case InputType.TYPE_TEXT_VARIATION_URI:
				state |= STATE_URL;
				break;
			case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
				state |= STATE_WEB;
				break;
			}
		} catch( Exception e ){
		}
		if( bEngKeyChangable ){
			// Moves a plain flag to its engkey variant, e.g. STATE_URL 0x02 becomes
			// STATE_URL_ENGKEY 0x20.
			state <<= 4;
		}
		
		// check default
		if( state == 0 ){
			state |= getDefaultDisplayState( bEngKeyChangable );
		}
		
		return state;
	}

	public static int getDisplayStateFor2( EditorInfo mEditorInfo, boolean bEngKeyChangable ){
		return getDefaultDisplayState2( bEngKeyChangable );
	}
	
	
	private static int getDisplayStateFor( String stateText ){
		int stateValueIndex = -1;
		for( int i = 0 ; i < s_StateValues.length ; ++i )
			if( s_StateValues[i].equals( stateText ) ){
				stateValueIndex = i;
				break;
			}

		// An unknown name contributes 0 to the mask.
		if( stateValueIndex < 0 )
			return 0;
		else
			return 0x00000001<<stateValueIndex;
	}
	
	public static int getDisplayStateSetFor( String stateTextSet ){
		// A null or empty list means the row shows in every state.
		if( stateTextSet == null || stateTextSet.length() < 1 ) return STATE_ALL;
		
		try{
			int ret = 0;

			// Pieces are not trimmed, so " url" matches nothing; "url,email" gives 0x02|0x08 =
			// 0x0A.
			String [] strStateArr = stateTextSet.split(",");
			for( String strState : strStateArr )
				ret |= getDisplayStateFor(strState);
			
			return ret;
		} catch( Exception e ){}
		
		return STATE_ALL;
	}

	public static int getDefaultDisplayState( boolean bEngKeyChangable ){
		if( bEngKeyChangable )
			return STATE_NORMAL_ENGKEY;
		else
			return STATE_NORMAL;
	}
	
	public static int getDefaultDisplayState2( boolean bEngKeyChangable ){
		if( bEngKeyChangable )
			return STATE_NORMAL_ENGKEY;
		else
			return STATE_NORMAL;
	}
}
