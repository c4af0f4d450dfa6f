/*
 * Output of one Japanese12Key press: the text to emit, and whether it replaces the character
 * emitted before.
 */
package com.ralnelia.gkbd.automata.japanese;

public class Japanese12KeyResult {
	public String		mOutString;
	public boolean		mReplace;

	public Japanese12KeyResult() {
		reset();
	}
	
	public boolean		isEmpty() {
		if(mOutString == null || mOutString.length() < 1) 
			return true;
		return false;
	}
	
	public void		reset() {
		mReplace = false;
		mOutString = null;
	}
	
}
