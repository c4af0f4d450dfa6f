/*
 * String constants and small char-sequence helpers used by the drawing code, plus a singleton that
 * holds 500 TSCharSeq objects created up front.
 */
package com.ralnelia.gkbd.util;

import java.util.ArrayList;

public class TSTextUtil {
	public static final String nullstring = "";
	public static final String NEW_LINE = "\n";
	
	public static final String C_EDITABLE_KEY = "(+)";
	
	public static final char C_ARROW_LEFT = '\u25C0';
	public static final char C_ARROW_RIGHT = '\u25B6';
	public static final char C_ARROW_UP = '\u25B2';
	public static final char C_ARROW_DOWN = '\u25BC';

	
	public static final String nbsp = " ";
	public static final char C_NEWLINE = '\n';
	public static final char C_SPACE = ' ';
	
	public static String toUppercase(String str)
	{
		return str.toUpperCase();
	}
	
	public static String toLowercase(String str)
	{
		if(str == null) return null;
		return str.toLowerCase();
	}
	

    private static final int DEF_STRINGBUFFER_COUNT = 500;
    private ArrayList<TSCharSeq> mPBuilderool = new ArrayList<TSCharSeq>();

	/**
	 * Created on the first call to getInstance, whose constructor fills mPBuilderool.
	 */
	private static TSTextUtil singletone;
	public static TSTextUtil getInstance(){
        if( singletone == null ){
            singletone = new TSTextUtil();
        }
        return singletone;
    }

	private TSTextUtil() {
        for (int i = 0; i < DEF_STRINGBUFFER_COUNT; i++) {
            mPBuilderool.add(new TSCharSeq());
        }
    }

    /**
     * Copies at most out.length-1 characters and then writes a 0 terminator, returning the count
     * copied. Example: out of length 4 with "hello" gives "hel" and returns 3. A null csq writes
     * only the terminator.
     */
    public static int makeZeroTermString(CharSequence csq, char[] out)
	{
		int len = 0;
		if( csq != null )
		{
			len = csq.length();
		}
		if(len >= out.length )
		{
			len = out.length - 1;
		}
		
		for( int i = 0 ; i < len ; ++i)
		{
			out[i] = csq.charAt(i);
		}
		out[len] = 0;
		return len;
	}
	
	/**
	 * Scans forward from startIndex and returns -1 for a null sequence or when ch is not found.
	 */
	public static int indexOf(CharSequence csq, char ch, int startIndex)
	{
		if( csq != null )
		{
			int count = csq.length();
			
			for( int i = startIndex ; i < count ; ++i)
			{
				if( csq.charAt(i) == ch )
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	
	public static boolean isNullString(CharSequence csq) {
		return (csq == null || csq.length() < 1);
	}
	
}
