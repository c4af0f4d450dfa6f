/*
 * Turns digit, pound, star and key code 96 presses into kana for a 12-key Japanese keypad. A digit
 * or pound press picks a row of sMultitap. Pressing the same key again while multitap is running
 * cycles through that row and tells the caller to replace the last character, and a gap of more
 * than one second starts a new character instead. Star cycles the last character through its
 * sDotSmall group, and key code 96 steps the multitap row backwards. All of this state lives in
 * one J12KeyState, and handleKey returns one reused result object.
 */
package com.ralnelia.gkbd.automata.japanese;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.TSDateUtil;

public class Japanese12Key {
	private Japanese12KeyResult	mResult;
	private J12KeyState		mState;
	private long			mLastPressTime;
	
	/**
	 * Milliseconds between presses after which a repeat press starts a new character instead of
	 * cycling.
	 */
	private static final long	MULTI_TAP_EXPIRE_TIME = 1000;
	
	public Japanese12Key() {
		mResult = new Japanese12KeyResult();
		mState = new J12KeyState();
		reset();
	}
	
	public void	reset() {
		mState.clear();
		mLastPressTime = 0;
	}
	
	/**
	 * Runs only after a timer has been started; a gap over one second clears mMultitapRunning so
	 * the next press starts fresh.
	 */
	private void	checkMultitapExpire() {
		if(mLastPressTime != 0) {
			long now = TSDateUtil.relativeNowMillSecFrom1970();
			if(now-mLastPressTime > MULTI_TAP_EXPIRE_TIME) {
				this.onTimerExpired();
			}
		}
	}
	
	protected void	startMultitapTimer() {
		mLastPressTime = TSDateUtil.relativeNowMillSecFrom1970();
	}

	protected void	onTimerExpired() {
		mLastPressTime = 0;
		mState.stopMultitap();
	}
	
	/**
	 * Returns false when shift is on, and for digit, star and pound keys whose label is literally
	 * that digit or symbol, so those pass through as plain characters. Other digit, star and pound
	 * keys and code 96 are claimed. Digit keys also expire a stale multitap here.
	 */
	public boolean     canHandleKey(TSKey key, boolean bIsShiftOn) {
		if(bIsShiftOn) return false;
		
		if(key.mKeyCode>= KeyEvent.KEYCODE_0 && key.mKeyCode <= KeyEvent.KEYCODE_9) {
			
			//check multitap timer
			checkMultitapExpire();
			//return code
			if (key.mKeyLabel != null && key.mKeyLabel.length() == 1
					&& ((key.mKeyLabel.charAt(0) >= '0' && key.mKeyLabel.charAt(0) <= '9'))) {
				return false;
			}
			else {
				return true;
			}
		}
		else if(key.mKeyCode == KeyEvent.KEYCODE_STAR || key.mKeyCode == KeyEvent.KEYCODE_POUND) {

			if (key.mKeyLabel != null && key.mKeyLabel.length() == 1
					&& (key.mKeyLabel.charAt(0) == '*' || key.mKeyLabel.charAt(0) == '#')) {
				return false;
			}
			else {
				return true;
			}
		}
		else if(key.mKeyCode == 96) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rows 0 to 9 match digit keys 0 to 9; the last row, punctuation, is reached through pound.
	 */
	private static final String[] sMultitap = {
			"わをんゎー", "あいうえおぁぃぅぇぉ", "かきくけこ","さしすせそ",
			"たちつてとっ", "なにぬねの", "はひふへほ", "まみむめも",
			"やゆよゃゅょ", "らりるれろ", "、。？！" };
	
	/**
	 * Example: KEYCODE_3 gives 3, which is row さしすせそ, and pound gives 10; any other key returns
	 * -1.
	 */
	private static int getMultiptapIndex(TSKey key) {
		int n = -1;
		try {
			if(key.mKeyCode>= KeyEvent.KEYCODE_0 && key.mKeyCode <= KeyEvent.KEYCODE_9) {
				n = key.mKeyCode -KeyEvent.KEYCODE_0;
			}
			else if(key.mKeyCode == KeyEvent.KEYCODE_POUND) {
				n = sMultitap.length-1;
			}

			if(n < 0)
				return -1;
			if(sMultitap[n] == null)
				return -1;
		}
		catch(Exception e) {
			n = -1;
		}
		
		return n;
	}
	
	public static String getMultiptapChars(TSKey key) {
		try {
			int n = getMultiptapIndex(key);
			return sMultitap[n];
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Each group lists a base kana followed by its voiced, semi-voiced or small forms, in the
	 * order star cycles through them.
	 */
	private static final String[] sDotSmall = {
			"あぁ", "いぃ", "うぅ", "えぇ", "おぉ",
			"かが", "きぎ", "くぐ", "けげ", "こご",
			"さざ", "しじ", "すず", "せぜ", "そぞ",
			"ただ", "ちぢ", "つっづ", 
			"てで", "とど", "はばぱ", "ひびぴ", 
			"ふぶぷ", "へべぺ", "ほぼぽ", 
			"やゃ", "ゆゅ", "よょ", "わゎ"
	};

	
	/**
	 * Linear search that returns the first group containing ch, or -1; for example つ finds group
	 * つっづ.
	 */
	private static int getDotKeyIndex(char ch) {
		int n = sDotSmall.length;
		for(int i=0; i<n; i++) {
			try {
				if(sDotSmall[i].indexOf(ch) >= 0) {
					return i;
				}
			}
			catch(Exception e) {
				// ignore
			}
			
		}
		return -1;
	}
	
	/**
	 * A keyIndex of -1 throws inside and yields -1, so a character with no dot group keeps both
	 * dot indices at -1.
	 */
	private static int getDotCharIndex(int keyIndex, char ch) {
		try {
			String s = sDotSmall[keyIndex];
			return s.indexOf(ch);
		}
		catch(Exception e) {
			
		}
		return -1;
	}
	
	/**
	 * Previews the character the next press would give, without changing state. For example, after
	 * か from key 2 while multitap runs, it shows き, and at the end of a row it wraps to the start.
	 */
	public CharSequence    getStringForBubble(TSKey key) {
		int index = getMultiptapIndex(key);
		if(index >= 0) {
			checkMultitapExpire();
			String s = sMultitap[index];
			if(index == mState.mMultitapKeyIndex && mState.mMultitapRunning) {
				int n = (mState.mMultitapCharIndex+1) %s.length();
				return s.substring(n,  n+1);
			}
			else {
				return s.substring(0,  1);
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds state from a character already in the editor so star and back can act on it.
	 * Multitap stays stopped, so the next press of that key starts a new character; if ch is not
	 * in the key's row, everything stays cleared.
	 */
	public void		adjustMultitapStatus(TSKey key, char ch) {
		mState.clear();
		int index = getMultiptapIndex(key);
		
		if(index >= 0) {
			String s = sMultitap[index];
			int n = s.length();
			for(int i=0; i<n; i++) {
				if(s.charAt(i) == ch) {
					mState.mMultitapCharIndex = i;
					break;
				}
			}
		}
		
		if(mState.mMultitapCharIndex >= 0) {
			mState.mMultitapKeyIndex = index;
			mState.mOutChar = ch;
			mState.mDotKeyIndex = getDotKeyIndex(mState.mOutChar);
			mState.mDotCharIndex = getDotCharIndex(mState.mDotKeyIndex, mState.mOutChar);
		}
		
		mState.mMultitapRunning = false;
	}
	
	/**
	 * Returns the shared mResult, which is reset on every call, so callers must read it before
	 * calling again.
	 */
	public  Japanese12KeyResult handleKey(TSKey key) {
		mResult.reset();

		int index = getMultiptapIndex(key);
		
		if(index >= 0) {
			//Multi-tap
			checkMultitapExpire();
			String s = sMultitap[index];
			
			// Same key within the timeout: advance and wrap, replacing the previous character;
			// index 4 on row かきくけこ goes back to 0.
			if(index == mState.mMultitapKeyIndex && mState.mMultitapRunning) {
				mState.mMultitapCharIndex++;
				mState.mMultitapCharIndex %= s.length();
				mResult.mReplace = true;
			}
			else {
				// Different key or expired cycle: start at the row's first character and insert it
				// rather than replace.
				mState.clear();
				mState.mMultitapKeyIndex = index;
				mState.mMultitapCharIndex = 0;
				mState.mMultitapRunning = true; 
			}
			
			mState.mOutChar = s.charAt(mState.mMultitapCharIndex);
			mResult.mOutString = String.valueOf(mState.mOutChar);
			
			mState.mDotKeyIndex = getDotKeyIndex(mState.mOutChar);
			mState.mDotCharIndex = getDotCharIndex(mState.mDotKeyIndex, mState.mOutChar);
			
			// Restarted on each multitap press, so expiry is measured from the latest press.
			startMultitapTimer();
		}
		else if(key.mKeyCode == KeyEvent.KEYCODE_STAR) {
			//Dot
			if(mState.mDotKeyIndex < 0) {
				return mResult;
			}
			
			
			// Stops multitap so the next digit press inserts a new character instead of cycling
			// the dotted one.
			mState.mMultitapCharIndex = -1;
			mState.mMultitapKeyIndex = -1;
			mState.stopMultitap();
			
			// Example: は at 0 in はばぱ becomes ば, then ぱ, then は again.
			mState.mDotCharIndex++;
			mState.mDotCharIndex %= sDotSmall[mState.mDotKeyIndex].length();
				
			mState.mOutChar = sDotSmall[mState.mDotKeyIndex].charAt(mState.mDotCharIndex);
			
			mResult.mReplace = true;
			mResult.mOutString = String.valueOf(mState.mOutChar);
		}
		else if(key.mKeyCode == 96) {
			//Back
			if(mState.mMultitapCharIndex > -1 && mState.mMultitapKeyIndex > -1) {
				String s = sMultitap[mState.mMultitapKeyIndex];
				mState.mMultitapCharIndex--;
				
				if(mState.mMultitapCharIndex < 0) {
					mState.mMultitapCharIndex = s.length()-1;
				}
				mState.mOutChar = s.charAt(mState.mMultitapCharIndex);

				//Just to mark for dot key
				mState.mDotKeyIndex = getDotKeyIndex(mState.mOutChar);
				mState.mDotCharIndex = getDotCharIndex(mState.mDotKeyIndex, mState.mOutChar);
				
				mResult.mOutString = String.valueOf(mState.mOutChar);
				mResult.mReplace = true;
			}
		}
		else if(key.mKeyCode == KeyEvent.KEYCODE_DPAD_LEFT || key.mKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// Cursor movement forgets the tracked character, so star and back do nothing until a
			// new key press.
			mState.clear();//Multitap manage
		}
		
		return mResult;
	}
}
