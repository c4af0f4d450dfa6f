/*
 * Converts Hangul text to hanja candidates through a native library loaded once in the static
 * block. convert tries the whole string and, each time the lookup returns nothing, drops the
 * leading character and tries again, so the longest suffix that has candidates is used. The
 * returned string is cut into fixed-width pieces, one per candidate. The pieces are stored in the
 * shared TSKoreanHanjaResult singleton, so each successful call replaces the previous result.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.util.Log;

public class TSKoreanHanja {
    public static final int MODE_HANJA_ONLY = 0;
    public static final int MODE_HANJA_HANGUL = 1;
    public static final int MODE_HANGUL_HANJA = 2;
    public static final int MAX_HANJA_LEN = 4;

    private static boolean bLibLoaded;

    static {
        try
        {
        	System.loadLibrary("tshanza");
        	bLibLoaded = true;
        }
        catch (Throwable e)
        {
        	bLibLoaded = false;
        	Log.e("TSKoreanHanja", "Load library fail..");
        }

    }

    private static native String nativeGetVersion();
    private static native String nativeGetHanza(char ch);
    private static native String nativeGetHanzaEx(String str);
    private static native String nativeGetHanzaMean(char han, char han2);

    public static TSKoreanHanjaResult convert(CharSequence szHangul) {
        TSKoreanHanjaResult result = null;
        String hangul = szHangul.toString();
        String hanjas = null;
        int hangLen = hangul.length();
        Log.d("TSKoreanHanza33***", "convert0 szHan="+hangul);
        // hangLen tracks the length of the current suffix. For a 3-character input with no match,
        // the tries are 3, 2 and 1 characters; after that hangLen is 0, hanjas is still empty and
        // null is returned. Empty input skips the loop and also returns null.
        for(; hangLen > 0; --hangLen) {
            Log.d("TSKoreanHanza33***", "convert1 szHangul="+hangul);
            hanjas = nativeGetHanzaEx(hangul);
            Log.d("TSKoreanHanza33***", "convert2");

            if (hanjas == null || hanjas.length() <= 0) {
                hangul = hangul.substring(1);
                continue;
            }

            break;
        }

        if(hanjas == null || hanjas.length() <= 0) return result;

        // Each candidate is as long as the matched hangul. For example, a 2-syllable match
        // returning 6 characters gives 3 candidates, and any trailing characters beyond a whole
        // multiple are dropped.
        int hanjalen = hanjas.length() / hangLen;
        if(hanjalen < 1) {
            return result;
        }
        // Reset replaces the hangul and clears the previous candidates in the shared instance.
        result = TSKoreanHanjaResult.getInstance();
        result.reset(hangul);

        int startPos = 0;
        int location = 0;
        String hanja;
        String mean;
        for(int i=0; i<hanjalen; ++i) {
            location = startPos + hangLen;
            hanja = hanjas.substring(startPos, location);

            // Meanings are looked up only for a single syllable.
            mean = null;
            if(hangLen == 1) {
                mean = nativeGetHanzaMean(hanjas.charAt(startPos), hangul.charAt(0));
                // A missing meaning becomes an empty string, so each single-syllable candidate
                // keeps a meaning at the same index.
                if(mean == null) {
                    mean = "";
                }
            }

            result.addHanja(hanja, mean);
            startPos = location;
        }

        return result;
    }
}
