/*
 * Holds up to 256 suggestion strings as TSCharSeq builders taken from TSCharSeq.obtainBuilder, and
 * callers read them back with size() and get(). The set is filled either one entry at a time or by
 * splitting a raw char buffer. copy and setRawData both start with clear(), which calls recycle()
 * on each held entry, so a TSCharSeq returned by get() should not be kept past the next clear,
 * copy or setRawData.
 */
package com.ralnelia.gkbd.dic;

import com.ralnelia.gkbd.util.TSCharSeq;

public class TSDicCandidateSet {
	public static final int MAX_SUGGESTIONS = 256;
	int mDataCount = 0;
	/**
	 * One lazily created instance is shared by every caller of getTempCandiSet, so its contents
	 * change whenever any caller refills it.
	 */
	private static TSDicCandidateSet mtempCandidset=null;
	
	public static  TSDicCandidateSet getTempCandiSet()
	{
		if(mtempCandidset==null) mtempCandidset = new TSDicCandidateSet();
		return mtempCandidset;
	}
	
	public  void copy(TSDicCandidateSet src)
	{
		// Entries are appended through addCandidate(CharSequence), so each gets its own builder; a
		// null src leaves this set empty.
		clear();
		if(src == null) return;
		for(int i=0; i<src.mDataCount; ++i)
		{
			addCandidate(src.mStringBuff[i]);
		}
	}
	
	TSCharSeq[] mStringBuff = new TSCharSeq[MAX_SUGGESTIONS];
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TSDicDandidate Count:"+size());
		return sb.toString();
	}
	
	/**
	 * 줄바꿈 또는 '\0' 로 구분된 후보 목록을 읽는다. '\0' 에서 끝난다.
	 */
	public void setRawData(char[] dataBuffer)
	{
		// The scan stops at the first '\0'. A newline or '\0' ends an entry, and runs of
		// separators add nothing. Characters with no separator after them before the array ends
		// are not added. Example: "ab\n\ncd\0x" gives "ab" and "cd".
		clear();
		if(dataBuffer == null) return;
		
		int nStart = -1;
		for(int i=0; i<dataBuffer.length; ++i)
		{
			char cData = dataBuffer[i];
			if(cData == 0x0A || cData =='\0'){
				if( nStart>=0 && ((i-nStart)>0)){
					addCandidate(dataBuffer,nStart, i);
					nStart = -1;
				}
				if(cData == '\0') return;
			}else{
				if(cData =='\0') return;
				if(nStart<0) nStart = i;
			}
			
		}
	}

	/**
	 * <code>str</code> 의 [fromIndex, toIndex) 구간을 검색어 후보로 추가한다.
	 * @param str
	 * @param fromIndex 
	 * @param toIndex
	 */
	public void addCandidate(char[] str, int fromIndex, int toIndex) {
		
		// Once 256 entries are held, further candidates are dropped silently. toIndex is
		// exclusive, so fromIndex 3 and toIndex 6 copy three chars, and an empty or reversed range
		// adds nothing.
		if(mDataCount>=MAX_SUGGESTIONS)	return;
		
		int length = toIndex - fromIndex;
		
		if(str == null || length<1 ) return;
		
		TSCharSeq seq= TSCharSeq.obtainBuilder();
		seq.clear();
		seq.append(str, fromIndex, length);
		
		mStringBuff[mDataCount++] = seq;
	}
	
	public void addCandidate(CharSequence str) {
		
		if(mDataCount>=MAX_SUGGESTIONS)	return;
		if(str == null || str.length()<1 ) return;
		
		TSCharSeq seq= TSCharSeq.obtainBuilder();
		seq.set(str);
		
		mStringBuff[mDataCount++] = seq;
	}

	public int size()  {
		return mDataCount;
	}
	
	public TSCharSeq get(int i) {
		return mStringBuff[i];
	}
	
	public void clear() {
		for(int i=0; i<mDataCount; ++i)
		{
			TSCharSeq seq = mStringBuff[i];
			if(seq != null)seq.recycle();
			mStringBuff[i] = null;
		}
		mDataCount = 0;
	}

}
