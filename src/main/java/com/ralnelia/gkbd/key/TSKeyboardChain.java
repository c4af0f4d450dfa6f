/*
 * Keeps an ordered list of keyboards plus a selected index, and moves that selection by index,
 * keyboard ID, language code or a cyclic offset. prepareToDraw and enableVoiceInputKey forward to
 * every non-null keyboard in the list. setLandscape swaps each entry for its landscape or portrait
 * counterpart from the shared TSKeyboardPool, so the pool must be initialized first; the selected
 * index is left as it was, so it now points at the swapped keyboard in the same slot.
 */
package com.ralnelia.gkbd.key;

import android.graphics.Rect;

import java.util.ArrayList;

public class TSKeyboardChain {

	ArrayList<TSKeyboard>	mKeyboardArr = new ArrayList<TSKeyboard>();
	/**
	 * Index into mKeyboardArr; removeAll resets it to 0, while addKeyboard and setLandscape leave
	 * it unchanged.
	 */
	int 					mSelKeyboard = 0;
	int 					mKeyboardChainID;

	public TSKeyboardChain( int keyboardChainID ){
		mKeyboardChainID = keyboardChainID;
	}

	
	public void prepareToDraw( Rect kbdRect, boolean bForce, boolean bLandscape ) {
		if( mKeyboardArr != null )
		for( TSKeyboard keyboard : mKeyboardArr ){
			if( keyboard != null )
				keyboard.prepareToDraw( kbdRect, bForce, bLandscape );
		}
	}
	
	/**
	 * public method
	 */
	public int getChainID(){
		return mKeyboardChainID;
	}

	public int getCurKeyboardIndex(){
		return mSelKeyboard;
	}
	
	public void removeAll(){
		if( mKeyboardArr == null )
			mKeyboardArr = new ArrayList<TSKeyboard>();
		else
			mKeyboardArr.clear();
		
		mSelKeyboard = 0;
	}
	
	public void enableVoiceInputKey( boolean enable ){
		for( int i = 0 ; i < getKeyboardCount() ; ++i ){
			TSKeyboard keyboard = getKeyboardAt( i );
			if( keyboard != null )
				keyboard.enableVoiceInputKey( enable );
		}
	}
	
	public int getKeyboardCount(){
		try{
			// A null list is treated as empty, giving 0.
			return mKeyboardArr.size();
		} catch( Exception e ){
		}
		return 0;
	}

	public void addKeyboard( TSKeyboard keyboard ){
		if( keyboard != null )
			mKeyboardArr.add( keyboard );
	}

	public void setLandscape(boolean landscape) {
		int keyboardCount = getKeyboardCount();
		ArrayList<TSKeyboard> new_array = new ArrayList<TSKeyboard>();
		TSKeyboardPool kbdPool = TSKeyboardPool.getInstance();
		for( int i = 0 ; i < keyboardCount ; ++i ){
			TSKeyboard keyboard_source = getKeyboardAt( i );
			TSKeyboard keyboard_target = null;
			// When the counterpart ID is unset or the pool returns null, the original keyboard is
			// kept, so the new list has the same length and order as the old one.
			if( landscape && keyboard_source.mKeyboardID_ForLandScape != null ){
				keyboard_target = kbdPool.getKeyboard( keyboard_source.mKeyboardID_ForLandScape );
			}
			else if( !landscape && keyboard_source.mKeyboardID_ForPortrait != null ){
				keyboard_target = kbdPool.getKeyboard( keyboard_source.mKeyboardID_ForPortrait );
			}
			if( keyboard_target != null )
				keyboard_source = keyboard_target;
				
			new_array.add(keyboard_source);
		}
		// The list is replaced as a whole rather than edited in place while it is being read.
		mKeyboardArr = new_array;
	}
	
	public TSKeyboard getKeyboardAt( int index ){
		try{
			return mKeyboardArr.get(index);
		} catch( Exception e ){
		}
		return null;
	}

	public TSKeyboard getCurKeyboard(){
		return getKeyboardAt( mSelKeyboard );
	}
	
	public TSKeyboard getPrevKeyboard(){
		// Wraps backwards: with 3 keyboards and index 0, the previous one is index 2.
		int nextKeyboard = mSelKeyboard-1;
		if( nextKeyboard < 0 )
			nextKeyboard = getKeyboardCount()-1;
		return getKeyboardAt( nextKeyboard );
	}
	
	public TSKeyboard getNextKeyboard(){
		// Wraps forwards: with 3 keyboards and index 2, (2+1)%3 gives 0.
		int nextKeyboard = (mSelKeyboard+1)%getKeyboardCount();
		return getKeyboardAt( nextKeyboard );
	}

	public TSKeyboard selectKeyboardByIndex( int index ){
		// An out-of-range index leaves the selection as it was, and the current keyboard is
		// returned either way.
		if( index >= 0 && index < getKeyboardCount() )
			mSelKeyboard = index;

		return getCurKeyboard();
	}
	
	public TSKeyboard selectKeyboardByKeyboardID( String keyboardID ){
		int keyboardCount = getKeyboardCount();
		for( int i = 0 ; i < keyboardCount ; ++i ){
			TSKeyboard keyboard = getKeyboardAt(i);
			// The first keyboard with an equal ID is selected; if none matches, the selection
			// stays and the current keyboard is returned.
			if( keyboard != null && keyboard.mKeyboardID.equals( keyboardID ) ){
				mSelKeyboard = i;
				break;
			}
		}
		return getCurKeyboard();
	}

	public TSKeyboard selectKeyboardByLangage( CharSequence languageCode ){
		int keyboardCount = getKeyboardCount();
		for( int i = 0 ; i < keyboardCount ; ++i ){
			TSKeyboard keyboard = getKeyboardAt(i);
			if( keyboard != null && keyboard.mLanguageCode != null && keyboard.mLanguageCode.equals( languageCode ) ){
				mSelKeyboard = i;
				break;
			}
		}
		return getCurKeyboard();
	}

	
	private int getKeyboardIndexByLang( String languageCode ){
		int size = mKeyboardArr.size();
		for( int i = 0 ; i < size ; ++i ){
			TSKeyboard kbdInfo = mKeyboardArr.get(i);
			if( kbdInfo.mLanguageCode != null && kbdInfo.mLanguageCode.equals( languageCode ) )
				return i;
		}
		return -1;
	}

	public TSKeyboard getKeyboarByLang( String languageCode ){
		int keyboardIndex = getKeyboardIndexByLang( languageCode );
		if( keyboardIndex < 0 ) return null;
		return mKeyboardArr.get(keyboardIndex);
	}
	
	public TSKeyboard getKeyboardByLangExceptEng(){
		int keyboardIndex = getKeyboardIndexExceptEng();
		if( keyboardIndex < 0 ) return null;			
		return mKeyboardArr.get(keyboardIndex);
	}
	
	private int getKeyboardIndexExceptEng(){
		int size = mKeyboardArr.size();
		for( int i = 0 ; i < size ; ++i ){
			TSKeyboard kbdInfo = mKeyboardArr.get(i);
			// Returns the first keyboard whose language code is set and is not "en"; keyboards
			// with a null code are skipped.
			if( kbdInfo.mLanguageCode != null && !kbdInfo.mLanguageCode.equals( "en" ) )
				return i;
		}
		return -1;
	}
	
	public TSKeyboard changeKeyboardByLangExceptEng(){
		int keyboardIndex = getKeyboardIndexExceptEng();
		if( keyboardIndex < 0 ) return null;
		mSelKeyboard = keyboardIndex;
		return mKeyboardArr.get(keyboardIndex);
	}
	
	public TSKeyboard changeKeyboard( int offset ){
		int size = mKeyboardArr.size();
		mSelKeyboard += offset;
		// Any negative result jumps to the last index whatever the offset: with 4 keyboards, index
		// 0 and offset -1 give 3, index 1 and offset -3 also give 3, and index 3 with offset +1
		// wraps to 0.
		if( mSelKeyboard < 0 )
			mSelKeyboard = size-1;
		else
			mSelKeyboard = mSelKeyboard%size; 
			
		return getCurKeyboard();
	}
}
