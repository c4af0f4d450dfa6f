/*
 * Minimal automaton that handles no on-screen keys and only turns hardware key codes into text
 * through TSHardKeyMap. Callers share one lazily created instance.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKey;

public class TSDefaultEngAutomata extends TSAutomata {
	
	private static TSDefaultEngAutomata mSingletone;

	/**
	 * The instance is not built through createAutomataByName, so its context, keyboard and view
	 * stay unset unless the setters are called.
	 */
	public static TSDefaultEngAutomata getInstance(){
		if(mSingletone == null){
			mSingletone = new TSDefaultEngAutomata();
		}
		return mSingletone;
	}

	@Override
	public void releaseMemory() {
		//none
	}

	@Override
	public void resetAutomata(boolean bUserInput) {
		
	}

	@Override
	public boolean canHandleKey(TSKey key, boolean bFromPenMove) {
		return false;
	}

	@Override
	public TSAutomataResult handleKey(TSKey key, boolean bFromPenMove) {
		return null;
	}

	@Override
	public TSAutomataResult onHardwareKeyPressed(int keycode, KeyEvent evt) {
		
		// Resetting first keeps old delete counts or extras from leaking into this result. An
		// empty mapping returns null, so the caller handles the key.
		mResult.resetData();
		mResult.setOutString(TSHardKeyMap.getStringForKey(keycode));

		if(mResult.getOutStringLength()>0){
			return mResult;
		}
		
		return null;
	}

}
