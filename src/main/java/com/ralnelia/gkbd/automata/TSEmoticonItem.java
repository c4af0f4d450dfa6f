/*
 * One emoticon row built from a cursor whose columns 0, 1 and 2 hold the ID, page and text.
 */
package com.ralnelia.gkbd.automata;

import android.database.Cursor;

public class TSEmoticonItem{
	public int mID;
	public int mPage;
	public String mText;
	
	public TSEmoticonItem(Cursor cursor) throws Exception {
		mID = cursor.getInt(0);
		mPage = cursor.getInt(1);
		mText = cursor.getString(2);
	}
}
