/*
 * Loads a per-language set of key sounds from a raw resource, rewrites them into a temporary file,
 * and plays the sound for a typed key on a TSKeyToSoundPlayer thread that is started on demand.
 * prepareSounds must come first: it reads the key table and offsets, and writes each segment as
 * bVoiceHeader, its data, then mMuteData. It records each segment's offset and length in
 * mSoundSets and opens mFis on the file. playSound normalizes a label, looks it up, and queues the
 * item together with mFis's descriptor. releaseMemory stops the thread, deletes the file and
 * forgets the language.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.util.TSTextUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class TSKeyToSoundV2 {
	
	static protected TSKeyToSoundV2 mSingleTone;
	
	TSKeyToSoundPlayer mPlayerThread = null;
	
	private Context mContext;
	
	private String mLanguageCode;
	
	/**
	 * Maps each lowercased key to its segment in mFile; it is null until a load succeeds, which is
	 * what isPrepared reports.
	 */
	private Hashtable<String, TSKeyToSoundItemV2> mSoundSets;
	
	private File mFile;
	private FileInputStream mFis;
	
	private float mVolume;
	
	final static byte[] bVoiceHeader = {0x23, 0x21, 0x41, 0x4d, 0x52, 0x2d, 0x57, 0x42, 0x0a,};
	final static byte[] mMuteData = {
		0x04,0x10,0x20,0x00,0x21,0x1c,0x14,(byte)0xd0,
		0x11,0x40,0x4c,(byte)0xc1,(byte)0xa0,0x50,0x00,0x00,
		0x44,0x30,0x04,0x00,0x30,0x00,0x21,(byte)0x9d,
		0x6d,0x21,0x04,(byte)0xe0,0x6a,(byte)0xda,(byte)0x90,(byte)0xf0,
		0x00,0x60,0x30,(byte)0xf0,0x04,0x10,0x30,0x00,
		0x28,0x1c,(byte)0xa5,(byte)0xc5,0x03,(byte)0xf7,0x15,0x5e,
		(byte)0x92,0x52,0x00,0x10,0x02,0x50,0x04,0x00,
		0x31,0x00,0x39,(byte)0x9c,0x4f,0x22,0x04,(byte)0xf0,
		0x7a,(byte)0xd6,0x40,(byte)0xa0,(byte)0x80,0x20,0x20,0x40,
		0x04,0x10,0x30,0x00,0x20,0x1d,0x45,(byte)0xc3,
		(byte)0xc3,(byte)0xcf,0x05,0x53,(byte)0xc0,0x00,0x00,0x00,
		(byte)0x80,(byte)0x80,0x04,0x00,0x30,0x00,0x21,(byte)0x9c,
		(byte)0xcc,0x23,(byte)0xc4,(byte)0xfc,0x7a,(byte)0xd1,(byte)0xe0,0x40,
		0x00,0x00,0x10,(byte)0xf0,
	};
	
	
	public static TSKeyToSoundV2 getInstance(Context context) {
		if (mSingleTone == null) {
			mSingleTone = new TSKeyToSoundV2(context);
		}
		
		return mSingleTone;
	}
	
	protected TSKeyToSoundV2(Context context) {
		mContext = context;
		
		setVolume(5);
	}
	
	public void setVolume(int level) {
		if (level < 0) {
			level = 0;
		} else if (level > 10) {
			level = 10;
		}
		
		// The level is clamped to 0..10 and divided by ten, so the constructor's setVolume(5)
		// gives 0.5 and -3 gives 0.0.
		mVolume = ((float)level) / 10;
	}
	
	public void prepareSounds(String langCode) throws Exception {
		// Playback stops first because the temp file and its descriptor may be replaced below.
		stopAllPlay();
		
		if (TSLanguageSet.getInstance().isValidLangCode(langCode) == false) {
			return;
		}
		
		String dataName = "keytosound_" + langCode;
		Resources res = mContext.getResources();
		int resID = res.getIdentifier(dataName, "raw", mContext.getPackageName());
		if (resID <= 0) {
			// 해당 자원이 없으면 로딩할 것이 없음.
			releaseMemory();
			mLanguageCode = langCode;
			return;
		}
		
		if (mLanguageCode != null && mLanguageCode.equals(langCode)) {
			// current loaded lang code is same as loadCode. no need to load again.
			return;
		}
		
		if (mLanguageCode == null || mLanguageCode.equals(langCode) == false) {
			// Language Code Changed
			releaseMemory();
			mLanguageCode = langCode;
		}
		
		InputStream is = null;
		try {
			is = res.openRawResource(resID);
		} catch (Exception e) {
			Log.e("TSS", "can't find Data:" + dataName);
			return;
		}
		
		// The resource starts with a 4-byte key count, then that many 40-byte key slots, then
		// count+1 4-byte offsets, then the segment data.
		int keyCount = readInt(is);
		if (keyCount <= 0) {
			Log.e("TSS", "NO data in stream :" + dataName);
			return;
		}
		
		String[] keys = new String[keyCount];
		// The extra offset marks the end of the last segment, so segment i spans offsets[i] up to
		// offsets[i+1].
		int[] offsets = new int[keyCount+1];
		
		int i;
		// read keys
		for (i = 0; i < keyCount; i++) {
			keys[i] = readKey(is);
		}
		
		// read offsets
		for (i = 0; i < keyCount + 1; i++) {
			offsets[i] = readInt(is);
		}
		
		OutputStream os = null;
		try {
			if (mSoundSets == null) {
				mSoundSets = new Hashtable<String, TSKeyToSoundItemV2>();
			} else {
				mSoundSets.clear();
			}
			
			mFile = File.createTempFile("tss", ".sound");
			
			os = new FileOutputStream(mFile);
			
			// Example: with data sizes 100 and 50, a 9-byte header and 108 bytes of mute, the
			// first item starts at 0 with size 217 and the second starts at 217 with size 167.
			int totalOffset = 0;
			for (i = 0; i < keyCount; i++) {
				// add voice header
				os.write(bVoiceHeader);
				
				int voiceDataSize = offsets[i + 1] - offsets[i];
				
				readAndCopy(os, is, voiceDataSize);
				
				// header + voice data + trailing mute
				int itemSize = voiceDataSize + bVoiceHeader.length + appendMuteToStreamFor100Ms(os, 1);
				
				TSKeyToSoundItemV2 item =  new TSKeyToSoundItemV2(keys[i], totalOffset, itemSize);
				
				mSoundSets.put(keys[i], item);
				
				totalOffset += itemSize;
			}
			
			try {
				os.close();
			} catch (Exception e2) {}
			os = null;
			
			// The file is reopened for reading only after the writer is closed; playSound takes
			// its descriptor from this stream.
			mFis = new FileInputStream(mFile);
		} catch (Exception e) {
			e.printStackTrace();
			// releaseMemory deletes the partial file and clears mLanguageCode, and mSoundSets
			// becomes null, so isPrepared returns false and a retry with the same code reloads.
			releaseMemory();
			
			if (mSoundSets != null) {
				mSoundSets.clear();
				mSoundSets = null;
			}
		} finally {
			try {
				is.close();
			} catch (Exception e2) {}
			try {
				os.close();
			} catch (Exception e2) {}
		}
	}
	
	private void stopAllPlay() {
		if (mPlayerThread != null) {
			mPlayerThread.removeAllSoundItem();
			
			mPlayerThread.stopPlay();
			mPlayerThread = null;
		}
	}
	
	
	public boolean playSound(String keyToPlay) {
		try {
			// volume이 0으로 맞춰지면 그냥 return
			if (mVolume == 0.0f) {
				return true;
			}
			
			String key = getSoundKeyFromString(mLanguageCode, keyToPlay);
		
			ArrayList<TSKeyToSoundItemV2> playItems = getSoundItemArray(key);
			if (playItems == null) {
				// 매칭되는 음원을 못 찾으면 그냥 안 불러줌.
				return false;
			}
			
			// When nothing is loaded mFis is null, and the exception that follows is caught below,
			// so the method returns false.
			FileDescriptor fd = mFis.getFD();
			if (fd == null) {
				return false;
			}
			
			// A new thread starts on the first play after each stopAllPlay, and it keeps the
			// descriptor it was given.
			if (mPlayerThread == null) {
				mPlayerThread = new TSKeyToSoundPlayer(fd);
				mPlayerThread.start();
			}
			
			// addItems drops any queued item that has not played yet, so during fast typing only
			// the newest key follows the sound already playing.
			mPlayerThread.addItems(playItems);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private ArrayList<TSKeyToSoundItemV2> getSoundItemArray(String keyto) {
		if (keyto == null) {
			return null;
		}
		
		TSKeyToSoundItemV2 soundItem = getSoundItem(getSoundKeyFromString(mLanguageCode, keyto));
		if (soundItem != null) {
			ArrayList<TSKeyToSoundItemV2> result = new ArrayList<TSKeyToSoundItemV2>();
			result.add(soundItem);
			return result;
		} else {
			return null;
		}
	}

	
	
	private TSKeyToSoundItemV2 getSoundItem(String key) {
		if (key == null || key.length() < 1 || mSoundSets == null) {
			return null;
		}
		
		return mSoundSets.get(key); 
	}
	
	/**
	 * Uses the shift label when shift is on, falling back to the plain label if that label is
	 * empty. Shift, delete, space and enter are then overridden with fixed names. A null key or an
	 * empty result returns true without playing anything.
	 */
	public boolean playSound(TSKey key) throws Exception {
		if (key == null) {
			return true;
		}
		
		String keyTo = null;
		if (DeviceInfo.getInstance(mContext).isShiftOn()) {
			keyTo = key.mKeyLabelShift;
		} else {
			keyTo = key.mKeyLabel;
		}
		
		if (keyTo == null || keyTo.length() < 1) {
			keyTo = key.mKeyLabel;
		}
		
		keyTo = getSoundKeyFromString(mLanguageCode, keyTo);
		
		switch (key.mKeyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			keyTo = "vk_shift";
            break;
            
		case KeyEvent.KEYCODE_DEL:
			keyTo = "vk_back";
			break;
			
		case KeyEvent.KEYCODE_SPACE:
			keyTo = "vk_space";
			break;
			
		case KeyEvent.KEYCODE_ENTER:
				keyTo = "vk_return";
			break;
			
		default:
		}
		
		if (keyTo == null || keyTo.length() <= 0) {
			return true;
		}
		
		return playSound(keyTo);
	}
	
	public boolean isPrepared() {
		if (mSoundSets != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void releaseMemory() {
		// need to stop all player thread for remove temp file stream to file
		stopAllPlay();
		
		try {
			mFis.close();
		} catch (Exception ee) {
		}
		mFis = null;

		if (mSoundSets != null) {
			mSoundSets.clear();
		}
		
		try {
			if (mFile != null) {
				mFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mFile = null;
		
		mLanguageCode = null;
	}
	
	// In Turkish, the lowercase of 'I' is the dotless 'ı' and the uppercase of 'i' is 'İ',
	// so these are converted to lowercase manually.
	static protected String getSoundKeyFromString(String langCode, String orgKey) {
		if (orgKey == null || orgKey.length() <= 0) {
			return orgKey;
		}
		
		// length is measured before the Turkish swap and the lowercasing, so the one-character
		// branch below depends on the original key.
		int length = orgKey.length();
		
		boolean isNeedEasternAlpha = true;
		if (langCode != null && langCode.equalsIgnoreCase("tr")) {
			if (orgKey.equals("I")) {
				orgKey = "ı"; // 0x0131. dotless lowercase character of 'i'.
				isNeedEasternAlpha = false;
			} else if (orgKey.equals("İ")){		// always capital case 'I' 
				orgKey = "i";
				isNeedEasternAlpha = false;
			} 
		}
		
		if (isNeedEasternAlpha) {
			orgKey = TSTextUtil.toLowercase(orgKey);
		}
			
		if (length == 1) {
			char orgChar = orgKey.charAt(0);
			char result = orgChar;
			
			// Digits map onto ASCII by offset: full-width U+FF15 becomes 0xFF15-0xFF10+0x30, which
			// is '5'. Full-width letters of either case become lowercase ASCII, so U+FF21 becomes
			// 'a'.
			if (result >= '\uFF10' && result <= '\uFF19') { // full width number 0 ~ 9
				result = (char) (result - 0xFF10 + 0x30);
			} else if (result >= '\uFF21' && result <= '\uFF3A') {	// full width upper case alphabet
				result = (char) (result - 0xFF21 + 0x61);
			} else if (result >= '\uFF41' && result <= '\uFF5A') {	// full width lower case alphabet
				result = (char) (result - 0xFF41 + 0x61);
			} else if (result >= 0x0660 && result <= 0x0669) {	// arabic indic number
				result = (char) (result - 0x0660 + 0x30);
			} else if (result >= 0x06F0 && result <= 0x06F9) {	// extended arabic indic number
				result = (char) (result - 0x06F0 + 0x30);
			} else if (result >= 0x0966 && result <= 0x096F) {	// devanagari number
				result = (char) (result - 0x0966 + 0x30);
			} 
			
			if (result != orgChar) {
				orgKey = String.valueOf(result);
			}
		} else {
			// length > 1
			if (orgKey.equalsIgnoreCase("ss")) {
				orgKey = "ß";
			}
		}
			
		return orgKey;
	}
	
	/**
	 * Combines four bytes with the most significant first, so the bytes 00 00 01 02 give 258.
	 */
	private static int readInt(InputStream is) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result <<= 8;
			try {
				result |= is.read();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Always reads 20 two-byte big-endian characters, 40 bytes in all, keeping only the characters
	 * before the first zero. A short key padded with zeros still uses its whole slot. The result
	 * is lowercased, as getSoundKeyFromString lowercases lookups.
	 */
	private static String readKey(InputStream is) {
		StringBuffer buf = new StringBuffer();
		char temp;
		
		boolean isZeroAppended = false;
		
		try {
			for (int i = 0; i < 10*2; i++) {
				temp = (char) (is.read() << 8 | is.read());
				
				if (temp == 0) {
					isZeroAppended = true;
				} else if (isZeroAppended == false) {
					buf.append(temp);
				}
			}
			return TSTextUtil.toLowercase(buf.toString());
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	/**
	 * Loops because read can return fewer bytes than asked for; it stops once size bytes have
	 * arrived or read returns zero or less, then writes the whole buffer.
	 */
	private static void readAndCopy(OutputStream os, InputStream is, int size) throws Exception {
		byte[] read = new byte[size];
		
		int remain = size;
		int offset = 0;
		int result = 0;
		
		do  {
			result = is.read(read, offset, remain);
			offset += result;
			remain = size - offset;
			if (remain <= 0) {
				break;
			}
		}  while (result > 0);
		
		os.write(read);
		os.flush();
	}
	
	/**
	 * Writes mMuteData sizeOf100Ms times and returns the total bytes written, which the caller
	 * adds to the item size.
	 */
	private static int appendMuteToStreamFor100Ms(OutputStream os, int sizeOf100Ms) throws Exception {
		int result = 0;
		
		for (int i = 0; i < sizeOf100Ms; i++) {
			os.write(mMuteData);
			result += mMuteData.length;
		}
		
		return result;
	}
	
}
