/*
 * Contract for a pinyin engine as the keyboard uses it: key processing, candidate selection and
 * state queries, with results read from the returned TSPinyinInputContext.
 */
package com.ralnelia.gkbd.automata.pinyin;

import com.ralnelia.gkbd.key.TSKeyboard;

public interface TSPinyinInterface {
	public boolean 	init();
	public TSPinyinInputContext 	getContext();

	public boolean selectOneCandidateAt(int index);
	public boolean processKey(char cKey);
	public boolean processKey(char cKey, int param1, int param2);
	public String getVersion();
	public boolean isValidKey(char cKey);
	public int		getCandidateCount();	
	public boolean		isComposing();
	public TSKeyboard getPrivateKeyboard();
}
