/*
 * Mutable record of the current multitap key and character plus the star-cycle position, shared by
 * Japanese12Key across presses.
 */
package com.ralnelia.gkbd.automata.japanese;

class J12KeyState {
	public boolean	mMultitapRunning;
	//MultiTap(when key press)
	public int		mMultitapKeyIndex;
	public int		mMultitapCharIndex;
	//Dot character
	public int		mDotKeyIndex;
	public int		mDotCharIndex;
	
	public char		mOutChar; 

	public J12KeyState() {
		clear();
	}
	
	public void		clear() {
		mMultitapRunning = false;
		// -1 means nothing is selected; Japanese12Key tests these values before cycling or
		// stepping back.
		mMultitapKeyIndex = -1; 
		mMultitapCharIndex = -1;
		mDotKeyIndex = -1;
		mDotCharIndex = -1;
		
		mOutChar = (char)0;
	}
	
	public void		stopMultitap() {
		mMultitapRunning = false;
	}
}
