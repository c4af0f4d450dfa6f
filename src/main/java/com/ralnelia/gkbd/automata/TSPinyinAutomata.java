/*
 * Turns key presses into Chinese pinyin composition by sending them to one of two engines, full
 * pinyin or shuangpin, chosen from the automata's "mode" parameter. The mode is worked out lazily
 * in parepareAutomata before keys are handled, and a mode change resets it so the next key picks
 * it up again. Each accepted key is turned into a character and passed to the engine.
 * processPinyinResult then builds a result that deletes the old composition, writes committed text
 * plus the new composition, and pushes the engine's candidates to the IME as suggestions.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.view.KeyEvent;

import com.ralnelia.gkbd.automata.pinyin.TSPinyin;
import com.ralnelia.gkbd.automata.pinyin.TSPinyinInputContext;
import com.ralnelia.gkbd.automata.pinyin.TSPinyinInterface;
import com.ralnelia.gkbd.automata.pinyin.TSShuangpin;
import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSPinyinAutomata extends TSAutomata {
	
	static final int MODE_PINYIN = 0;
	static final int MODE_SHUANGPIN = 1;
	
	static final String[] MODE_STRING = { "pinyin", "shuangpin" };
	
	TSPinyin mPinyin;
	TSShuangpin mShuangpin;
	/**
	 * Index into MODE_STRING, or -1 while the mode is still to be read from the parameter.
	 */
	int mCurInputMode = -1;
	
	/**
	 * Last pinyin syllable typed, returned by getPlayingSoundString; cleared at the start of each
	 * soft-key press and on reset.
	 */
	String mSoundKeyForCharacter;
	
	@Override
	protected void setContext(Context context) {
		super.setContext(context);
		if ( mPinyin == null ) {
        	mPinyin = TSPinyin.getInstance(context);
        }
	}
	
	@Override
	public void setAutomataParam(String param) {
		super.setAutomataParam(param);
		// Only a mode that is already set is checked; resetting to -1 lets parepareAutomata read
		// the new parameter on the next key instead of switching engines here.
		if ( mCurInputMode > -1 ) {
			int newMode = getModeCode(getParam("mode", MODE_STRING[MODE_PINYIN]));
			if ( newMode != mCurInputMode ) {
				mCurInputMode = -1;
			}
		}
	}
	
	private void parepareAutomata() {
		if ( mCurInputMode < 0 ) {
			String param = getParam("mode", MODE_STRING[MODE_PINYIN]);
			mCurInputMode = getModeCode(param);
		}
		
		if ( mCurInputMode == MODE_SHUANGPIN ) {
			// The shuangpin engine and its private keyboard are built once, on first use, on top
			// of the pinyin engine.
			if ( mShuangpin == null ) {
				mShuangpin = new TSShuangpin(mPinyin);
				mShuangpin.createPrivateKeyboard(mContext);
			}
		}
	}

	@Override
	public boolean canHandleKey(TSKey key, boolean longPress) {
		parepareAutomata();
		
		TSPinyinInterface tspi = getCurrentEngine();
		
		boolean ret = false;
		if ( !longPress ) {
			try {
				// Unmapped key codes become 0, so the engine's isValidKey decides whether such
				// keys are handled; long presses are never handled.
				char keycode = keyCodeToCharacter(key.mKeyCode);
				if ( tspi.isValidKey(keycode) ) {
					ret = true;
				}
			} catch ( Exception e ) {
				
			}
		}
		
		return ret;
	}

	@Override
	public TSAutomataResult onHardwareKeyPressed(int keyCode, KeyEvent event) {
		
		mResult.resetData();
		parepareAutomata();
		
		TSPinyinInterface tspi = mPinyin;
		if (  mCurInputMode == MODE_SHUANGPIN && mShuangpin != null ) {
			if ( mShuangpin.getPage() != 0 ) {
				mShuangpin.setPage(0);
			}
		}
		
		// While candidates are shown, arrows and Enter go to suggestion navigation: an empty
		// result means the IME used the key, and null passes it on.
		TSDicCandidateSet candiSet = tspi.getContext().getCandidates();
		if ( candiSet != null && candiSet.size() > 0 ) {
			if ( TSHardKeyMap.isArrowKey(keyCode) || keyCode == KeyEvent.KEYCODE_ENTER ) {
				if ( TSGlobalIME.getIme().onKeyForSuggestion(keyCode) ) {
					return mResult;
				}
				return null;
			}
		}

		try {
			char keycode = keyCodeToCharacter(keyCode);
			int preCompositionLength = tspi.getContext().getCompositionLength();
			if ( !tspi.processKey(keycode) ) {
				// A rejected letter is swallowed with an empty result so it is not typed raw; any
				// other rejected key returns null.
				if ( ( keycode >= 'A' && keycode <= 'Z') || ( keycode >= 'a' && keycode <= 'z') ) {
					mResult.resetData();
					return  mResult;
				}
				return null;
			}
			
			if ( keycode >= 'A' && keycode <= 'Z' || keycode >= 'a' && keycode <= 'z' ) {
				mSoundKeyForCharacter = getLastComposingWord(tspi.getContext());
			}
			
			processPinyinResult(tspi, preCompositionLength, mResult);
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
		
		return mResult;
	}

	@Override
	public TSAutomataResult handleKey(TSKey key, boolean longPress) {
		
		mSoundKeyForCharacter = null;
		mResult.resetData();
		
		TSPinyinInterface tspi = getCurrentEngine();
		
		try {
			char keycode = keyCodeToCharacter(key.mKeyCode);
			int preCompositionLength = tspi.getContext().getCompositionLength();
			if ( !tspi.processKey(keycode) ) {
				return null;
			}
			
			if ( keycode >= 'A' && keycode <= 'Z' || keycode >= 'a' && keycode <= 'z' ) {
				mSoundKeyForCharacter = getLastComposingWord(tspi.getContext());
			}
			
			processPinyinResult(tspi, preCompositionLength, mResult);
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		if ( tspi != null ) {
			mResult.mPrivateKeyboard = tspi.getPrivateKeyboard();
		}
		
		return mResult;
	}

	@Override
	public TSAutomataResult onSuggestionSelected(int index, CharSequence word, boolean highlightMode) {
		TSPinyinInterface tspi = getCurrentEngine();
		
		int preCompositionLength = tspi.getContext().getCompositionLength();
		if ( !tspi.selectOneCandidateAt(index) ) {
			return null;
		}
		
		processPinyinResult(tspi, preCompositionLength, mResult);
		
		return mResult;
	}

	@Override
	public void resetAutomata(boolean bDicSafe) {

		mSoundKeyForCharacter = null;
		TSPinyinInterface tspi = getCurrentEngine();
		String out = "";
		if ( tspi != null ) {
			// Repeatedly commits the first candidate until no composition is left, keeping the
			// last non-empty out string so it can be applied when bDicSafe is set.
			while ( true ) {
				TSPinyinInputContext ic = tspi.getContext();
				if ( ic == null || !ic.hasComposition() ) {
					break;
				}

				tspi.selectOneCandidateAt(0);
				String outString = tspi.getContext().getOutString();
				if ( outString != null && outString.length() > 0 ) {
					out = outString;
				}
			}
			
			tspi.init();
		}
		
		if ( bDicSafe ) {
			TSGlobalIME ime = TSGlobalIME.getIme();
			
			ime.applyComposingResult(out);
			ime.setSuggestions(null, -1);
		}
	}
	
	@Override
	public void releaseMemory() {
		resetAutomata(true);
	}

	@Override
	public String getPlayingSoundString() {
		return mSoundKeyForCharacter;
	}
	
	/////////////////////////////////////////////////////////////////////////
	protected TSPinyinInterface getCurrentEngine() {
		switch ( mCurInputMode ) {
		case MODE_SHUANGPIN:
			return mShuangpin;
		case MODE_PINYIN:
			return mPinyin;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * Takes the text after the last apostrophe or space and writes 'v' as 'ü': "ni'hao" gives
	 * "hao", and "nv" gives "nü". Returns null for an empty composition or on any exception.
	 */
	protected String getLastComposingWord(TSPinyinInputContext ic) {
		try {
			CharSequence composition = ic.getComposition();
			if ( composition == null || composition.length() < 1 )
				return null;

			int len = composition.length();
			char ch;
			int start = 0;
			for ( int i = len - 1; i >= 0; --i ) {
				ch = composition.charAt(i);
				if ( ch == '\'' || ch == ' ' ) {
					start = i + 1;
					break;
				}
			}

			return composition.subSequence(start, len).toString().replace('v', 'ü');
		} catch ( Exception e ) {
			return null;
		}
	}
	
	protected void processPinyinResult(TSPinyinInterface tspi, int preCompositionLength, TSAutomataResult result) {
		TSPinyinInputContext ctx = tspi.getContext();

		result.resetData();

		String out = ctx.getOutString();
		CharSequence composition = ctx.getComposition();
		int compositionLength = 0;
		
		if ( out != null && out.length() > 0 ) {
			result.appendOutString(out);
		}
		
		if ( composition != null && ( compositionLength = composition.length() ) > 0 ) {
			result.appendOutString(composition);
		}
		
		// The old composition is deleted and rewritten with the new text, plus any extra deletes
		// from the engine. Example: with "ni" composing, typing 'h' gives a composition of "nih"
		// and a delete count of 0, so mDelete is 2, "nih" is written, and mCompositionLength is 3.
		result.mDelete = preCompositionLength + ctx.getDelCount();
		
		result.mPrivateKeyboard = tspi.getPrivateKeyboard();
		result.mCompositionLength = compositionLength;

		TSGlobalIME ime = TSGlobalIME.getIme();
		ime.setSuggestions(ctx.getCandidates(), -1);
    	
		return;
	}
	
	/**
	 * Matches without regard to case, so "Shuangpin" gives 1; any unknown or unmatched string
	 * falls back to MODE_PINYIN.
	 */
	protected static int getModeCode(String param) {
		int size = MODE_STRING.length;
		param = TSTextUtil.toLowercase(param);
		for ( int i = 0; i < size; ++i ) {
			if ( MODE_STRING[i].equals(param) )
				return i;
		}
		
		return MODE_PINYIN;
	}
	
	protected static char keyCodeToCharacter(int keyCode) {
		char ch = 0;
		// Letter codes map to upper-case characters by offset, so code 29 gives 'A' and code 54
		// gives 'Z'; the next range maps the same way to 'a' through 'z'.
		if ( keyCode >= 29 && keyCode <= 54 ) { // 'A' ~ 'Z'
			ch = (char) (65 + keyCode - 29);
		} else if ( keyCode >= 96 && keyCode <= 121 ) { //lower case
			ch = (char) (97 + keyCode - 96);
		} else {
			switch ( keyCode ) {
			case KeyEvent.KEYCODE_DEL:
				ch = '\b';
				break;
			case KeyEvent.KEYCODE_SPACE:
				ch = ' ';
				break;
			case KeyEvent.KEYCODE_ENTER:
				ch = '\r';
				break;
			case 128:
				ch = '{';
				break;
			default:
				ch = 0;
				break;
			}
		}
		
		return ch;
	}
}
