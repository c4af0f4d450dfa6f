/*
 * Java front end to a native pinyin engine loaded from the tspinyin library. getInstance creates
 * one shared instance only when the library loaded and the dictionary files are ready, unzipping
 * them from a raw resource into the app directory when either file is missing. On success,
 * processKey copies the engine's delete count, committed text, composition and candidate list into
 * the shared TSPinyinInputContext. Callers read those results from getContext after each call.
 */
package com.ralnelia.gkbd.automata.pinyin;

import android.content.Context;
import android.util.Log;

import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSFileSystem;
import com.ralnelia.gkbd.util.TSZipToData;

import java.io.File;
import java.io.InputStream;

public class TSPinyin implements TSPinyinInterface {
	static final String		ERR_TAG = "TSPINYIN";
	/**
	 * Set by the static initializer; while it is false, getInstance returns null.
	 */
	static boolean	bLibLoaded = false;
	static {
		try {
			System.loadLibrary("tspinyin");
			bLibLoaded = true;
		}
		catch(Throwable e) {
			bLibLoaded = false;
			Log.e(ERR_TAG, "Load library fail..");
		}
	}
	
	static TSPinyin	s_singletone = null;
	
	TSPinyinInputContext	mIMC;
	
	static final String		PIN_DB_FILE_NAME = "effypin5.pindb";
	static final String		SENTENCE_DB_FILE_NAME = "effypin5.pinsdb";
	
	public static final char	VK_DELIMITER = '{';
	public static final char	VK_SPACE = ' ';
	public static final char	VK_BACK = '\b';
	public static final char	VK_RETURN = '\r';
	
	
	/**
	 * Not synchronized. It returns null when the library or database preparation failed, and in
	 * that case it tries again on the next call.
	 */
	public static TSPinyin	getInstance(Context c) {
		if(s_singletone == null && bLibLoaded) {
			s_singletone = new TSPinyin(c);
			if(s_singletone.prepareDBFiles(c)) {
				s_singletone.init();
				Log.i(ERR_TAG, "Native Ver.:" + s_singletone.getVersion());
			}
			else {
				s_singletone = null;
			}
		}
		return s_singletone;
	}

	private TSPinyin(Context c) {
		mIMC = new TSPinyinInputContext();
	}
	
	public TSPinyinInputContext	getContext() {
		return mIMC;
	}
	
	public boolean init() {
		mIMC.empty();
		nativeInit();
		
		return true;
	}
	
	static final int	OP_SELECT_CANDIDATE = 1;
	
	/**
	 * Passes the candidate index as param1 together with the select operation code.
	 */
	public boolean selectOneCandidateAt(int index) {
		return processKey(VK_SPACE, index, OP_SELECT_CANDIDATE);
	}
	
	public boolean processKey(char cKey) {
		return processKey(cKey,  0, 0);
	}
	
	/**
	 * param2 is the operation code. Result fields are cleared first, so a rejected key leaves an
	 * empty output and a zero delete count.
	 */
	public boolean processKey(char cKey, int param1, int param2) {
		boolean r;
		int op = param2;
		String	s;
		
		mIMC.setDelCount(0);
		mIMC.setOutString(null);

		if(isValidKey(cKey) == false)
			return false;

		// Space while composing with candidates becomes a selection, with param1 as the candidate
		// index (0 from the one-argument form).
		if(cKey == VK_SPACE && mIMC.hasComposition()) {
			if(mIMC.getCandidateCount() > 0) {
				op = OP_SELECT_CANDIDATE;
			}
		}
		
		// Backspace with no composition is handled here without calling the engine: the engine is
		// reset and one character is deleted from the editor.
		if(cKey == VK_BACK) {
			if(mIMC.hasComposition() == false) {
				this.init();
				mIMC.setDelCount(1);
				return true;
			}
		}
		
		r = nativeProcessKey(cKey, param1, op);
		if(r) {
			//Operation is successfully handled
			int i;
			mIMC.emptyCandiates();
			
			mIMC.setDelCount(nativeGetResultDelCount());
			mIMC.setOutString(nativeGetResultOutString());
			mIMC.setComposition(nativeGetResultCompoString());

			// Candidates are fetched by index until the engine returns null.
			for(i=0; ;i++) {
				s = nativeGetResultCandiAt(i);
				if(s == null) {
					break;
				}
				mIMC.addCandidate(s);
			}	
		}
		return r;
	}
	
	public String getVersion() {
		String	s;
		s = nativeGetVersion();
		return s;
	}
	
	public boolean isValidKey(char cKey) {
		return nativeIsValidKey(cKey);
	}
	
	public int		getCandidateCount() {
		try {
			return mIMC.getCandidateCount();
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public boolean		isComposing() {
		try {
			return mIMC.hasComposition();
		}
		catch(Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Extraction errors are ignored; the result is whatever nativePrepareDB returns for the two
	 * paths.
	 */
	protected boolean prepareDBFiles(Context c) {
		String pPath = TSFileSystem.getAppDir(c);
		String pDbFilePath = pPath+File.separator+PIN_DB_FILE_NAME;
		String pSentenceFilePath = pPath+File.separator+SENTENCE_DB_FILE_NAME;
		
		File f = new File(pDbFilePath);
		File s = new File(pSentenceFilePath);

		// Both files must exist to skip extraction; if either is missing, the archive is unzipped.
		if(f.exists() && s.exists()) {
			;//nothing to do
		}
		else {
			//load zip resource from app res and unzip
			ResourceLoader loader = ResourceLoader.getInstance(c);
			TSZipToData dat = null;
			
			InputStream stream = loader.openRawInputStream("ts_pinyin_dbfiles");
			dat = new TSZipToData(c, stream);

			try {
				dat.upZip();
			} catch (Exception e) {
				// ignore
			}
			finally {
				try {
					stream.close();
				} catch (Exception e2) {
					// ignore
				}
			}
			
		}
		return nativePrepareDB(pDbFilePath, pSentenceFilePath);
	}
	
	private static native boolean	nativeInit();
	private static native boolean	nativeProcessKey(char cKey, int param, int op);
	private static native String	nativeGetVersion();
	private static native boolean	nativeIsValidKey(char cKey);
	private static native boolean	nativePrepareDB(String pDbFilePath, String pSentenceFilePath);
	
	private static native int		nativeGetResultDelCount();
	private static native String	nativeGetResultOutString();
	private static native String	nativeGetResultCompoString();
	private static native String	nativeGetResultCandiAt(int nIndex);

	@Override
	public TSKeyboard getPrivateKeyboard() {
		return null;
	}
}
