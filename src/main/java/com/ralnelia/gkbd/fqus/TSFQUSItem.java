/*
 * Plain data holder pairing a sentence string with two integer identifiers; it has no behavior of
 * its own.
 */
package com.ralnelia.gkbd.fqus;

public class TSFQUSItem {
	public int		mDBID;
	public int		mLID;
	public String	mSentence;
}
