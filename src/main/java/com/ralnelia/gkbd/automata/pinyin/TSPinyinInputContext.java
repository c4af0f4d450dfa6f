/*
 * Holds the result of the latest pinyin key: the composition text, the committed string, how many
 * characters to delete before it, and the candidate set. TSPinyin fills it after each engine call,
 * and callers read it back.
 */
package com.ralnelia.gkbd.automata.pinyin;

import com.ralnelia.gkbd.dic.TSDicCandidateSet;

public class TSPinyinInputContext {
	CharSequence			mCompoStr;
	int						mDelCount;
	String					mStringForEdit;
	TSDicCandidateSet		mCandiSet;
	
	public TSPinyinInputContext() {
		mCandiSet = new TSDicCandidateSet();
		empty();
	}
	
	public int		getDelCount() {
		return mDelCount;
	}
	
	public String		getOutString() {
		return mStringForEdit;
	}
	
	/**
	 * Returns 0 when there is no composition.
	 */
	public int	getCompositionLength() {
		try {
			return mCompoStr.length();
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public CharSequence		getComposition() {
		return mCompoStr;
	}

	
	public int		getCandidateCount() {
		return mCandiSet.size();
	}
	public boolean		hasComposition() {
		if(mCompoStr != null && mCompoStr.length() != 0)
			return true;
		return false;
	}

	/**
	 * Returns null rather than an empty set, so callers must check for null.
	 */
	public TSDicCandidateSet	getCandidates() {
		TSDicCandidateSet set;
		set = mCandiSet;
	
		if(set.size() > 0) {
			return set;
		}
		return null;
	}
	
	/**
	 * True only when no composition, output text, candidate or pending deletion remains.
	 */
	public boolean		isEmpty() {
		if(mCompoStr != null && mCompoStr.length() > 0)
			return false;
		if(mStringForEdit != null && mStringForEdit.length() > 0)
			return false;
		if(getCandidateCount() > 0)
			return false;
		if(mDelCount > 0)
			return false;

		return true;
	}
	
	public void	empty() {
		mCompoStr = null;
		mStringForEdit = null;
		mDelCount = 0;
		mCandiSet.clear();
	}
	
	/**
	 * Keeps the composition, output and delete count, which TSPinyin sets right after this.
	 */
	public void	emptyCandiates() {
		mCandiSet.clear();
	}
	
	public void	setComposition(CharSequence keyStr) {
		mCompoStr = keyStr;
	}
		
	public void	setDelCount(int count) {
			mDelCount = count;
	}
		
	public void	setOutString(String str) {
			mStringForEdit = str;
	}
	
	public void	addCandidate(String str) {
			mCandiSet.addCandidate(str);
	}
}
