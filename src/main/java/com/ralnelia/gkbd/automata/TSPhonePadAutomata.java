/*
 * Maps a fixed set of key codes to single characters: digit keys give digits and letter keys A..K
 * give symbols. canHandleKey and handleKey share getKeyCharForCode, with '\0' meaning not handled.
 * No composition is kept, so reset and release have nothing to do.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKey;

public class TSPhonePadAutomata extends TSAutomata
{
	/**
	 * Indexed by keyCode - KEYCODE_A, so A gives '+', C gives '.' and K gives 'N'.
	 */
	protected static final String mAZKeyChars = "+-./*#,;()N";

	// digit keys give digits, keys A..K give the symbols of mAZKeyChars
	protected char getKeyCharForCode(int nKeyCode)
	{
		char c = '\0';
		if( nKeyCode >= KeyEvent.KEYCODE_0 && nKeyCode<=KeyEvent.KEYCODE_9 )
		{
			// E.g. KEYCODE_7 gives '7'.
			c = (char) ( '0' + (nKeyCode - KeyEvent.KEYCODE_0) );
		}
		else if( nKeyCode>=KeyEvent.KEYCODE_A && nKeyCode<=KeyEvent.KEYCODE_K )
		{
			c = TSPhonePadAutomata.mAZKeyChars.charAt( nKeyCode - KeyEvent.KEYCODE_A );
		}
		
		return c;
	}
	
	@Override
	public boolean canHandleKey(TSKey key, boolean bForDelay)
	{
		char c = getKeyCharForCode(key.mKeyCode);

		return c != '\0';
	}

	@Override
	public TSAutomataResult handleKey(TSKey key, boolean bForDelay)
	{
		char c = getKeyCharForCode(key.mKeyCode);

		if (c == '\0')
		{
			return null;
		}
		else
		{
			// Reuses the shared mResult, so the caller must read it before the next key.
			mResult.resetData();
			mResult.setOutString(String.valueOf(c));

			return mResult;
		}
	}

	@Override
	public void resetAutomata(boolean b)
	{
	}

	@Override
	public void releaseMemory()
	{
	}

}
