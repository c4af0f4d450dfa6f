/*
 * Wraps a native suggestion engine from the tssuggestai library behind one Java object that holds
 * the native handle and reusable buffers. openDic streams a language pack's dictionary and
 * situation data into the engine. setBeforeWord feeds committed words back to the engine.
 * getSuggestions asks it for candidates for the current word after the previous word and unpacks
 * the reply into a shared TSDicCandidateSet. The object also registers as the TSInputSituation
 * callback so the engine receives situation indices. Changes to the user or AI dictionaries set
 * mbDicChanged, and the next openDic saves them on a background SaveDicThread.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;
import android.util.Log;

import com.ralnelia.gkbd.languagepack.TSLanguagePack;
import com.ralnelia.gkbd.util.TSFileSystem;
import com.ralnelia.gkbd.util.TSTextUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class TSSuggestAI implements TSInputSituation.Callback {


    private static final String TAG = "TS_DIC";


    static private boolean bLibLoaded = false;

    /**
     * Holds the save threads in progress, keyed by the native handle as a decimal string. An entry
     * is added when a save starts, and the save thread removes it when it ends.
     */
    Hashtable<String, SaveDicThread> mSaveDicThreads = new Hashtable<String, SaveDicThread>();

    ;
    private static final int mTEMP_BYTE_BUFFER_SIZE = 1073152;
    private static final int mTEMP_CHAR_BUFFER_SIZE = 7937;

    static {
        // bLibLoaded records whether the library loaded; a load failure is caught here instead of
        // escaping class initialization.
        try {
            System.loadLibrary("tssuggestai");
            bLibLoaded = true;
        } catch (Throwable e) {
            bLibLoaded = false;
        }
    }


    protected static TSSuggestAI s_singletone = null;

    public static TSSuggestAI getInstance(Context context) {
        if (s_singletone == null) {
            s_singletone = new TSSuggestAI(context);
        }

        // Each call makes sure a native object exists, so a zero handle is replaced on the next
        // lookup.
        s_singletone.checkNativeInstance();

        return s_singletone;
    }

    protected void checkNativeInstance() {
        if (mNativeInstance == 0) {
            // The engine is created with the app directory path. Registering as callback then
            // sends the current situation to the new handle. TSInputSituation.getInstance returns
            // null before initInstance, and the catch absorbs the resulting exception.
            mNativeInstance = nativeCreateObject(TSFileSystem.getAppDir(mContext));
            try {
                TSInputSituation.getInstance().setCallback(this);
            } catch (Exception e) {
            }
        }
    }

    protected TSSuggestAI(Context context) {
        mContext = context;
        mNativeInstance = 0;

        // mReturnSuggest is static, so all instances share one result set.
        if (mReturnSuggest == null) {
            mReturnSuggest = new TSDicCandidateSet();
        } else {
            mReturnSuggest.clear();
        }

        // The byte buffer sets the read chunk size in openDic, and the char buffer receives the
        // native suggestion text in getSuggestions.
        mTEMP_BYTE_BUFFER = new byte[mTEMP_BYTE_BUFFER_SIZE];
        mTEMP_CHAR_BUFFER = new char[mTEMP_CHAR_BUFFER_SIZE];
        // These 31-char buffers hold the previous and current words. getSuggestions rejects
        // current words longer than 25 chars before copying into them.
        mPrevWordBuff = new char[31];
        mCurWordBuff = new char[31];

        checkNativeInstance();

        try {
            TSInputSituation.getInstance().setCallback(this);
        } catch (Exception e) {
        }
    }

    private Context mContext = null;

    public void onTSInputSituationChanged(int situations[]) {
        if (situations == null) return;
        try {
            // Situations are ignored until a native handle exists; the array holds COND_ indices
            // from TSInputSituation.
            if (mNativeInstance == 0) return;
            nativeSetCurrentSitucation(mNativeInstance, situations, situations.length);
        } catch (Exception e) {
        }
    }

    ;

    // Instace
    private int mNativeInstance = 0;

    // Current language code. If it changes, the dictionary is reopened.
    private String mLangCode = null;

    /**
     * Null until the first setBeforeWord call, then the trimmed last word, which may be empty.
     */
    private String mWordBefore = null;

    private String[] mWordBeforeCache = null;

    /**
     * Set when user or AI dictionary content changes; saveAllDic reads and resets it.
     */
    private boolean mbDicChanged = false;

    // Temp Data
    private byte[] mTEMP_BYTE_BUFFER;
    private char[] mTEMP_CHAR_BUFFER;
    private char[] mPrevWordBuff;
    private char[] mCurWordBuff;


    // Return Buffer-- Using buffer to return value that help gc to work.
    //   mReturnSuggest is useful for returning suggest words.
    private static TSDicCandidateSet mReturnSuggest = null;

    /**
     * Ascending, non-overlapping inclusive char ranges that isDicSeparator treats as word
     * characters; its search relies on this order.
     */
    private static final char world_characters[][] = {
            {48, 57}, {65, 90}, {97, 122}, {0x00C0, 0x00FF},
            {0x0100, 0x024F}, {0x0370, 0x07BF}, {0x07C0, 0x085F}, {0x08A0, 0x13FF},
            {0x1680, 0x18AF}, {0x1900, 0x19DF}, {0x1A00, 0x1AAF}, {0x1B00, 0x1C7F}, {0x1CC0, 0x206F},
            {0x2C00, 0x2DFF}, {0x3040, 0x31BF}, {0x31F0, 0x31FF}, {0xA000, 0xA9DF}, {0xAA00, 0xD7FF},
            {0xFB00, 0xFDFF}, {0xFE70, 0xFEFF}
    };

    public boolean openDic(TSLanguagePack lanPck) {

        // Pending dictionary changes are saved for the current handle before a new language can
        // replace the dictionary.
        saveAllDic(mNativeInstance);

        if (lanPck == null) return false;
        String code = lanPck.mLanguageCode;


        // The same language code returns true without reloading. mLangCode is stored before the
        // load runs.
        if (mLangCode != null && code.equals(mLangCode)) return true;

        mLangCode = code;

        boolean bResult = false;

        mbDicChanged = false;

        try {
            InputStream fsIn = lanPck.getDictionaryStream();
            InputStream fsInSitu = lanPck.getSituDictionaryStream();
            bResult = openDic(fsIn, fsInSitu);
        } catch (Exception e) {
            try {
                // If obtaining the streams throws, the engine is reset and flushed with no data.
                bResult = openDic(null, null);
            } catch (Exception e2) {
            }
        }

        try {
            // Re-registering resends the current situation to the reloaded engine.
            TSInputSituation.getInstance().setCallback(this);
        } catch (Exception e) {
        }

        lanPck.closeDataStream();

        return bResult;
    }


    private boolean openDic(InputStream dictInput, InputStream situInput) {
        boolean bResult = false;

        mbDicChanged = false;

        try {
            // The order is reset, then all dictionary bytes, then all situation bytes, then flush,
            // whose result is returned. Any exception leaves the result false.
            nativeResetDicStream(mNativeInstance);

            byte[] buff = mTEMP_BYTE_BUFFER;
            if (buff == null)
                buff = new byte[mTEMP_BYTE_BUFFER_SIZE];

            // Chunks of up to 1,073,152 bytes are passed with their actual length, and a read
            // returning 0 or -1 ends a stream.
            int nBuffLen = mTEMP_BYTE_BUFFER_SIZE;
            int nRead = 0;

            if (dictInput != null) {
                for (; ; ) {
                    nRead = dictInput.read(buff, 0, nBuffLen);
                    if (nRead <= 0) break;
                    nativeAddDicStream(mNativeInstance, buff, nRead);
                }
            }

            if (situInput != null) {
                for (; ; ) {
                    nRead = situInput.read(buff, 0, nBuffLen);
                    if (nRead <= 0) break;
                    nativeAddSituStream(mNativeInstance, buff, nRead);
                }
            }
            bResult = nativeFlushDicStream(mNativeInstance);

        } catch (Exception e) {

        }

        return bResult;
    }

    ;

    /**
     * Clear User DIC.
     */
    public void clearUserDic() {
        // Marking the change makes the next openDic save the dictionaries.
        mbDicChanged = true;
        nativeClearUserDic(mNativeInstance);
    }

    /**
     * Clear AI DIC
     */
    public void clearAiDic() {
        mbDicChanged = true;
        nativeClearAiDic(mNativeInstance);
    }

    public void enableUserDic(boolean bEnable) {
        nativeEnableUserDic(mNativeInstance, bEnable);
    }

    ;

    public void enableAiDic(boolean bEnable) {
        nativeEnableAiDic(mNativeInstance, bEnable);
    }

    ;

    public boolean isEnableUserDic() {
        return nativeIsEnableUserDic(mNativeInstance);
    }

    ;

    public boolean isEnableAiDic() {
        return nativeIsEnableAiDic(mNativeInstance);
    }

    ;

    public boolean isDicOpen() {
        return nativeIsOpen(mNativeInstance);
    }

    ;


    public synchronized TSDicCandidateSet getSuggestions(CharSequence curWord) {
        // The same shared set is cleared and returned on each call, so a caller must finish with
        // the result before calling again. Null comes back for a current word over 25 chars, when
        // both words are empty, or when the engine returns nothing.
        mReturnSuggest.clear();

        int nCurWordLen = 0;
        if (curWord != null) nCurWordLen = curWord.length();
        if (nCurWordLen > 25) return null;

        int nPrevWordLen = 0;
        if (mWordBefore != null) nPrevWordLen = mWordBefore.length();

        if (nCurWordLen < 1 && nPrevWordLen < 1) return null;

        // To gain speed!!   change jString to char array.
        TSTextUtil.makeZeroTermString(mWordBefore, mPrevWordBuff);
        TSTextUtil.makeZeroTermString(curWord, mCurWordBuff);

        // Any part of the buffer the native call leaves unwritten reads as '\0', which is where
        // setRawData stops.
        Arrays.fill(mTEMP_CHAR_BUFFER, (char) 0);

        //CallNative
        int nReturnLen = nativeGetSuggestV3(mNativeInstance, mPrevWordBuff, mCurWordBuff,
                mTEMP_CHAR_BUFFER, mTEMP_CHAR_BUFFER.length);
        //Convert

        if (nReturnLen <= 0) return null;

        mReturnSuggest.setRawData(mTEMP_CHAR_BUFFER);

        if (mReturnSuggest.size() > 0)
            return mReturnSuggest;

        return null;
    }


    public void setBeforeWord(CharSequence curWord) {

        String curWordNew = null;
        String curWordCur = null;

        if (mWordBefore == null) mWordBefore = "";
        if (mWordBeforeCache == null) mWordBeforeCache = new String[2];

        // curWord must not be null. It is trimmed, and a word equal to the last one is ignored.
        curWordNew = curWord.toString().trim();
        curWordCur = mWordBefore;

        if(curWordCur.equals(curWordNew))return;

        mWordBeforeCache[0] = curWordCur.toString();
        mWordBeforeCache[1] = curWordNew.toString();
        mWordBefore = curWordNew;

        // Example: after "hello" then "world", the pair ("hello", "world") is recorded. With an
        // empty previous word, only a non-empty new word is added alone. An empty new word records
        // nothing but still resets mWordBefore to "".
        if (mWordBeforeCache[0].length() > 0 && mWordBeforeCache[1].length() > 0) {
            Log.d("TSSgggestAI***384", "ADD SEQ");

            nativeAddWordSequnce(mNativeInstance, mWordBeforeCache[0], mWordBeforeCache[1]);
            mbDicChanged = true;
        } else if (curWordNew.length() > 0) {
            nativeAddWordToUserDB(mNativeInstance, curWordNew);
            mbDicChanged = true;
        }

    }

    /**
     * Scans backwards and returns the highest index that is either a separator or a compatibility
     * jamo (0x3131 to 0x318E) directly followed by another jamo; returns -1 if there is none. "ab
     * ㄱㄴ" gives 3, and "abc" gives -1.
     */
    public static int findLastDicSeparatorIndex(String langCode, CharSequence s) {
        int nCount = s.length();
        boolean bKorean = false;
        char cCur = 0;
        for (int i = nCount-1 ; i>=0 ; i--) {
            cCur = s.charAt(i);
            boolean isDicSep = isDicSeparator(langCode, cCur);
            if (isDicSep) return i;
            boolean isKorean = isKoreanJamo(cCur);
            if (isKorean && bKorean) return i;
            bKorean = isKorean;
        }
        return -1;
    }

    public static boolean isDicSeparator(String langCode, char c) {
        // For "ko", the middle dot is kept inside words.
        if (c == '·' && "ko".equalsIgnoreCase(langCode)) {
            return false;
        }
        // Characters outside all word ranges are separators.
        boolean bDicSep = true;
        int len = world_characters.length;
        for (int i = 0; i < len; i++) {
            char[] range = world_characters[i];
            // A char below the next range's start lies in a gap and is a separator; one at or
            // below its end is a word char. '@' (64) passes 48 to 57, falls below 65 and is a
            // separator, while 'A' (65) is not. Chars above 0xFEFF leave the loop as separators.
            if (c < range[0]) {
                bDicSep = true;
                break;
            }
            if (c <= range[1]) return false;
        }
        return bDicSep;
    }


    private static native int nativeCreateObject(String data);

    private static native void nativeReleaseObject(int nInstance);

    private static native boolean nativeOpenDictFile(int nInstance, byte[] byBuff, int nBuffSize, byte[] bySituBuff, int nSituBuffSize);

    private static native void nativeResetDicStream(int nInstance);

    private static native void nativeAddDicStream(int nInstance, byte[] byBuff, int nBuffSize);

    private static native void nativeAddSituStream(int nInstance, byte[] byBuff, int nBuffSize);

    private static native boolean nativeFlushDicStream(int nInstance);

    private static native void nativeSetCurrentSitucation(int nInstance, int[] situations, int nSitCount);

    ;

    private static native void nativeClearUserDic(int nInstance);

    ;

    private static native void nativeClearAiDic(int nInstance);

    ;

    private static native void nativeEnableAiDic(int nInstance, boolean bEnable);

    ;

    private static native void nativeEnableUserDic(int nInstance, boolean bEnable);

    ;

    private static native boolean nativeIsEnableAiDic(int nInstance);

    ;

    private static native boolean nativeIsEnableUserDic(int nInstance);

    ;

    private static native boolean nativeIsOpen(int nInstance);

    ;

    private static native void nativeAddWordToUserDB(int nInstance, String word);

    private static native void nativeAddWordSequnce(int nInstance, String word1, String word2);

    private static native String[] nativeGetSuggest(int nInstance, String word1, String word2);

    private static native int nativeGetSuggestV3(int nInstance, char[] word1, char[] word2,
                                                 char[] arrBuffer, int nBufferSize);

    private static native void nativeSaveAiDic(int nInstance);

    private static native void nativeSaveUserDic(int nInstance);


    private static boolean isKoreanJamo(char cCur) {
        char frChar = 0x3131;
        char enChar = 0x318e;
        return (cCur >= frChar && cCur <= enChar);
    }

    static class SaveDicThread extends Thread {
        private int mInstance = 0;

        public SaveDicThread(TSSuggestAI parent, int nInstance) {
            mInstance = nInstance;
            mAI = parent;
        }

        private TSSuggestAI mAI;

        /**
         * Saves the user dictionary, then the AI dictionary, on this thread, then tells the parent
         * so the handle's entry is removed.
         */
        @Override
        public void run() {
            nativeSaveUserDic(mInstance);
            nativeSaveAiDic(mInstance);

            if (mAI != null)
                mAI.onSaveDicCompleted(this, String.valueOf(mInstance));
        }
    }


    protected void onSaveDicCompleted(SaveDicThread thread, String instanceString) {
        // Runs on the save thread, not the caller's.
        if (mSaveDicThreads != null && mSaveDicThreads.containsKey(instanceString)) {
            mSaveDicThreads.remove(instanceString);
        }
    }

    private void saveAllDic(int threadKey) {
        // Nothing is saved without changes or a handle, and no second save starts while one for
        // this handle is still running. The flag is reset on every path.
        if (mbDicChanged == false || threadKey == 0) {
            mbDicChanged = false;
            return;
        }

        if (mSaveDicThreads == null) mSaveDicThreads = new Hashtable<String, TSSuggestAI.SaveDicThread>();

        String instanceString = String.valueOf(threadKey);
        if (mSaveDicThreads.containsKey(instanceString)) {
            mbDicChanged = false;
            return;
        }

        SaveDicThread dicThread = new SaveDicThread(this, mNativeInstance);
        mSaveDicThreads.put(instanceString, dicThread);
        dicThread.start();
        mbDicChanged = false;
    }


}
