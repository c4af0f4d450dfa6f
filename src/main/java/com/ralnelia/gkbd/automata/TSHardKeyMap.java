/*
 * Tracks hardware keyboard state in static tables and maps key events into a code space below 256.
 * getSoftKeyCode turns an Android key code plus scan code into the codes used here. It passes a
 * chosen set of standard codes through unchanged, gives fixed codes to certain keys reported as
 * unknown by their scan code, and returns -1 for anything else. setPressed and setConsumed store
 * state per code in two 256-entry tables, and caps-lock code 134 toggles on release rather than
 * following the key. getStringForKey combines shift and caps-lock state to produce the character a
 * key types.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKeyCode;

public class TSHardKeyMap {
	/**
	 * Indexed by codes from getSoftKeyCode; reads outside 0..255 report false instead of throwing.
	 */
	private static boolean [] mKeyPressedMap = new boolean[256];
	private static boolean [] mKeyConsumed = new boolean[256];
	
	private static final int SCANCODE_TILD = 41;
	private static final int SCANCODE_CONTROL_LEFT = 29;
	private static final int SCANCODE_CONTROL_RIGHT = 97;
	private static final int SCANCODE_HANJA = 123;
	private static final int SCANCODE_LANG_CHANGE = 122;
	private static final int SCANCODE_CAPLOCK = 58;
	
	/**
	 * An out-of-range code, such as the -1 that getSoftKeyCode returns, is caught and read as not
	 * consumed.
	 */
	public static boolean isKeyConsumed(int code){
		try {
			return mKeyConsumed[code];
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isKeyPressed(int code){
		try {
			return mKeyPressedMap[code];
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isShiftPressed(){
		if(isKeyPressed(KeyEvent.KEYCODE_SHIFT_LEFT)) return true;
		if(isKeyPressed(KeyEvent.KEYCODE_SHIFT_RIGHT)) return true;
		return false;
	}
	
	public static boolean isAltPressed(){
		if(isKeyPressed(KeyEvent.KEYCODE_ALT_LEFT)) return true;
		if(isKeyPressed(KeyEvent.KEYCODE_ALT_RIGHT)) return true;
		return false;
	}
	
	// 131 / 132: left / right control as mapped by getSoftKeyCode()
	public static boolean isControlPressed(){
		if(isKeyPressed(131)) return true;
		if(isKeyPressed(132)) return true;
		return false;
	}
	
	/**
	 * Writes to out-of-range codes are silently ignored.
	 */
	public static void setConsumed(int code, boolean consumed){
		try {
			mKeyConsumed[code] = consumed;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unlike setConsumed, an out-of-range code here throws to the caller.
	 */
	public static void setPressed(int code, boolean pressed) throws Exception{
		if(isStateToggleKey(code)){
			// toggle keys flip their state on release
			mKeyConsumed[code] = false;
			// Flipping on each release means one press and release turns caps lock on, and the
			// next turns it off.
			if(! pressed){
				mKeyPressedMap[code] ^= true;				
			}
		} else {
			mKeyPressedMap[code] = pressed;
		}
	}
	
	/**
	 * The two strings pair by position: the character at index i shifts to index i of the other,
	 * so '1' at index 1 becomes '!'.
	 */
	private static final String lowercaseSymbol = "`1234567890-=[]\\;',./";
	private static final String uppercaseSymbol = "~!@#$%^&*()_+{}|:\"<>?";
	
	public static String getStringForKey(int code){
		boolean bShift = isShiftPressed();
		// 134: caps lock as mapped by getSoftKeyCode()
		boolean bLang = isKeyPressed(134);
		
		// Only the low byte of the key's character is kept; 0 means the key types nothing, so null
		// is returned.
		int ch = (int) (0xff & TSKeyCode.getKeyCharByCode(code));
		if(ch == 0) return null;

		// Letters are first made lowercase so that shift alone decides their case.
		if(ch >= 'A' && ch <= 'Z') ch += 'a' - 'A';

		boolean bChar = false;
		if(ch >= 'a' && ch <= 'z') bChar = true;
		
		// 한영키 눌린 상태에서 shift가 없는경우 대문자로
		if(bChar && bLang){
			// Caps lock inverts shift for letters only: with caps lock on, 'a' alone gives 'A' and
			// shift+'a' gives 'a', while symbols still follow shift.
			if(bShift == false) bShift = true;
			else bShift = false;
		}

		// A shifted symbol goes through the pair table, so '/' becomes '?'; a symbol not in the
		// table stays as it is.
		if(bShift){
			if(bChar){
				// 영문자 shift 됨
				ch += 'A' - 'a';
			} else {
				// 특수문자 shift 됨
				ch = (int)(0xff & toUppercaseSymbol((char)ch));
			}
		}
		return String.valueOf((char) ch);
	}
	
	private static char toUppercaseSymbol(char cap){
		int index = lowercaseSymbol.indexOf(cap);
		if(index >= 0) return uppercaseSymbol.charAt(index);
		return cap;
	}
	
	public static int getSoftKeyCode(int code, int scanCode){
		// Keys with no Android code are told apart by scan code; an unlisted scan code gives -1.
		if(code == KeyEvent.KEYCODE_UNKNOWN){
			switch (scanCode) {
			case SCANCODE_LANG_CHANGE:
				return KeyEvent.KEYCODE_ALT_RIGHT;
			case SCANCODE_TILD:
				return 133;
			case SCANCODE_HANJA:
				return 126;
			case SCANCODE_CONTROL_LEFT:
				return 131;
			case SCANCODE_CONTROL_RIGHT:
				return 132;
			case SCANCODE_CAPLOCK:
				return 134;
			default:
				return -1;
			}
		}

		// Codes outside 0..127 are rejected; the one exception is the language key reported as
		// ZENKAKU_HANKAKU with the language scan code, which maps to right Alt like its
		// unknown-code form.
		if(code < 0 || code >= 128) {
			if(scanCode == SCANCODE_LANG_CHANGE && code == KeyEvent.KEYCODE_ZENKAKU_HANKAKU){
				return KeyEvent.KEYCODE_ALT_RIGHT;
			}
			return -1;
		}
		
		// Only the codes listed below pass through unchanged; anything else returns -1.
		if(code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return code;

		if(code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z) return code;
		
		if(code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT) return code;
		
		if(code == KeyEvent.KEYCODE_BACK) return code;
		if(code == KeyEvent.KEYCODE_ENTER) return code;
		if(code == KeyEvent.KEYCODE_DEL) return code;
		
		if(code == KeyEvent.KEYCODE_COMMA) return code;
		if(code == KeyEvent.KEYCODE_PERIOD) return code;
		if(code == KeyEvent.KEYCODE_ALT_LEFT) return code;
		
		if(code == KeyEvent.KEYCODE_SHIFT_LEFT) return code;
		if(code == KeyEvent.KEYCODE_SHIFT_RIGHT) return code;
		if(code == KeyEvent.KEYCODE_TAB) return code;
		if(code == KeyEvent.KEYCODE_SPACE) return code;

		if(code == KeyEvent.KEYCODE_MINUS) return code;
		if(code == KeyEvent.KEYCODE_EQUALS) return code;
		if(code == KeyEvent.KEYCODE_LEFT_BRACKET) return code;
		if(code == KeyEvent.KEYCODE_RIGHT_BRACKET) return code;
		if(code == KeyEvent.KEYCODE_BACKSLASH) return code;
		if(code == KeyEvent.KEYCODE_SEMICOLON) return code;
		if(code == KeyEvent.KEYCODE_APOSTROPHE) return code;
		if(code == KeyEvent.KEYCODE_SLASH) return code;
		
		return -1;
	}
	
	public static boolean isArrowKey(int code){
		switch (code) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return true;
		}
		return false;
	}
	
	// 알트키등을 제외한 다른 특수키들 검색
	public static boolean isIgnorableKeycode(int code){
		if(code == KeyEvent.KEYCODE_SHIFT_LEFT) return true;
		if(code == KeyEvent.KEYCODE_SHIFT_RIGHT) return true; 
		if(code == 134) return true;
		
		return false;
	}
	
	/**
	 * Only caps lock (134) toggles; every other key follows its physical press state.
	 */
	private static boolean isStateToggleKey(int code){
		if(code == 134) return true;
		return false;
	}
	
	public static boolean isSystemKey(int code){
		// Negative codes, such as the -1 from getSoftKeyCode, count as system keys, as do unknown
		// and focus.
		if(code < 0) return true;
		if(code == KeyEvent.KEYCODE_UNKNOWN) return true;
		
		if(code == KeyEvent.KEYCODE_FOCUS) return true;

		return false;
	}
	
}
