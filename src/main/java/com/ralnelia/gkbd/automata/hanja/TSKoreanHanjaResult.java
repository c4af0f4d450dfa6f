/*
 * Holds one conversion: the matched hangul and parallel lists of hanja candidates and meanings.
 * getInstance hands out a single shared instance that is reused through reset, so earlier holders
 * see its contents change.
 */
package com.ralnelia.gkbd.automata.hanja;

import java.util.ArrayList;

public class TSKoreanHanjaResult {
    private String mHangul;
    private ArrayList<String> mHanja;
    private ArrayList<String> mHanjaMean;
    private static TSKoreanHanjaResult singletone;

    /**
     * Created on the first call; every caller after that gets the same object.
     */
    public static TSKoreanHanjaResult getInstance () {
        if (singletone == null) {
            singletone = new TSKoreanHanjaResult(null);
        }
        return singletone;
    }

    private TSKoreanHanjaResult(String hangulStr) {
        mHangul = hangulStr;
        mHanja = null;
        mHanjaMean = null;
    }

    public void reset(String hangulStr) {
        mHangul = hangulStr;
        if(mHanja != null) {
            mHanja.clear();
        }
        if(mHanjaMean != null) {
            mHanjaMean.clear();
        }
    }

    /**
     * A null or empty hanja is skipped. A meaning is added only when it is non-null, so the two
     * lists stay index-aligned only if every call passes a meaning or none do.
     */
    public void addHanja(String hanjaStr, String hanjaMean) {
        if(hanjaStr == null || hanjaStr.length() <= 0) {
            return;
        }

        if(mHanja == null) {
            mHanja = new ArrayList<String>();
        }

        mHanja.add(hanjaStr);

        if(hanjaMean != null) {
            if(mHanjaMean == null) {
                mHanjaMean = new ArrayList<String>();
            }

            mHanjaMean.add(hanjaMean);
        }
    }

    public String getHangul() {
        return mHangul;
    }

    public int getHanjaCount() {
        return (mHanja != null) ? mHanja.size() : 0;
    }

    /**
     * Only an index past the end returns null; a negative index reaches ArrayList.get, which
     * throws IndexOutOfBoundsException.
     */
    public String getHanjaAt(int idx) {
        if(mHanja == null || idx >= mHanja.size()) {
            return null;
        }

        return mHanja.get(idx);
    }

    //한자 뜻 정보
    public String getHanjaMean(int idx) {
        // Returns null when no meanings were stored, as with conversions of more than one
        // syllable.
        if(mHanjaMean == null || idx >= mHanjaMean.size()) {
            return null;
        }

        return mHanjaMean.get(idx);
    }
}
