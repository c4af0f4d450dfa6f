/*
 * Korean input engine that hands Hangul composition to a native library through an int handle,
 * with this class supplying key tables, timing and result wrapping. setAutomataParam picks a mode,
 * and changeKoreanMode creates the native instance and sends it a key-code table built from the
 * current keyboard's key labels. Key calls pass the key to native, which writes text into
 * mTmpStringBuff. TSKorNativeResult splits that text into output and delete count, copied into the
 * shared mResult. Multitap timeout is polled on each call against mLastPressTime rather than run
 * by a timer, and the hanja key opens a conversion popup for the last word.
 */
package com.ralnelia.gkbd.automata;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.automata.hanja.TSKorHanjaInputPopup;
import com.ralnelia.gkbd.automata.hanja.TSKoreanHanja;
import com.ralnelia.gkbd.automata.hanja.TSKoreanHanjaResult;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.TSDateUtil;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import com.ralnelia.gkbd.key.TSKeyCode;

public class TSKoreanAutomata extends TSAutomata implements TSKorHanjaInputPopup.Callback
{
	private static final String HANJA_LABEL = "\u6f22";
	protected static final int MODE_QWERTY = 0;
	protected static final int MODE_17 = 1;
	protected static final int MODE_DANMOEUM = 2;
	protected static final int MODE_CHUNJIIN = 3;
	protected static final int MODE_NARAGUL = 4;
	protected static final int MODE_VEGA = 5;
	/**
	 * Each index equals the matching MODE_ constant; changeKoreanMode matches case-insensitively
	 * and falls back to MODE_QWERTY for unknown text.
	 */
	protected static final String[] modeStrings = {
		"qwerty",	// MODE_QWERTY
		"17",		// MODE_17
		"danmoeum",	// MODE_DANMOEUM
		"chunjiin",	// MODE_CHUNJIIN
		"naragul",	// MODE_NARAGUL
		"vega"		// MODE_VEGA
	};

	/**
	 * Static cache shared by every instance, one table per mode, built lazily the first time a
	 * mode is chosen, from whatever keyboard layout is attached at that moment.
	 */
	protected static TSKorKeyInfo[] mKeyInfos;
	/**
	 * Position k of a string is slot k of the key-code table sent to native; the qwerty string is
	 * also indexed by keyCode - KEYCODE_A for hardware keys, so A gives ㅁ and B gives ㅠ.
	 */
	protected static final String[] mKeyLabelsForMode = {
		// 1. qwerty
		"ㅁㅠㅊㅇㄷㄹㅎㅗㅑㅓㅏㅣㅡㅜㅐㅔㅂㄱㄴㅅㅕㅍㅈㅌㅛㅋ",
		// 2. 17
		"ㅣ·ㅡㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ",
		// 3. danmoEUm
		"ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎㅓㅏㅣㅗㅐㅔㅜㅡ",
		// 4. chunjiin
		"ㅣ·ㅡㄱㄴㄷㅂㅅㅈㅇ",
		// 5. naragul
		"획쌍ㄱㄴㅏㄹㅁㅗㅅㅇㅣㅡ",
		// 6. vega
		"ㄱㅣㅏㄷㄴㅓㅁㅂㅗㅈㅇㅜ"
	};
	
	static boolean bLibLoaded = false;
	
	/**
	 * A load failure is only logged and recorded in bLibLoaded; construction still proceeds.
	 */
	static
	{
		try {
			System.loadLibrary("tskorautomata");
			bLibLoaded = true;
		} catch (Throwable e) {
			bLibLoaded = false;
			Log.e("TSKoreanAutomata", "Load library fail..");
		}
	}
	
	protected int mCurMode;
	/**
	 * Zero means no native instance; set in changeKoreanMode and cleared in releaseMemory.
	 */
	protected int mNativeInstance;
	protected boolean mbUseMultitap;
	protected int mMultipTimerDelay;
	/**
	 * Zero means no multitap pending; otherwise the time of the last key that left native multitap
	 * running.
	 */
	protected long mLastPressTime = 0;
	protected TSKorHanjaInputPopup mHanjaPopup;

	/**
	 * Native calls write into this buffer and return how many chars they wrote.
	 */
	protected char[] mTmpStringBuff = new char[60];
	/**
	 * Bubble text and key results use separate sequences so one does not overwrite the other; both
	 * are reused, so callers must consume them before the next call.
	 */
	private TSCharSeq mTmpString = new TSCharSeq();
	private TSCharSeq mTmpStringForResult = new TSCharSeq();
	
	/**
	 * Always clears str first, so a false return leaves it empty; size below 1 covers native
	 * returning zero or negative.
	 */
	private boolean createTempString(char[] buff, int size, TSCharSeq str)
	{
		str.clear();
		
		if( buff==null || size<1 )
		{
			return false;
		}
		
		str.append(buff, 0, size);
		
		return true;
	}
	
	/**
	 * Shared by all instances; the constructor only resets it when it already exists.
	 */
	protected static TSKorNativeResult mNativeResult;
	
	public TSKoreanAutomata()
	{
		super();
		if( mNativeResult==null )
		{
			mNativeResult = new TSKorNativeResult(null);
		}
		else
		{
			mNativeResult.setData(null);
		}
	}
	
	@Override
	public String getPlayingSoundString()
	{
		// Native returns '\0' when nothing was output.
		char lastOutputCharacter = nativeGetLastOutputCharacter(mNativeInstance);
		if (lastOutputCharacter != '\0')
		{
			return String.valueOf(lastOutputCharacter);
		}
		return null;
	}

	@Override
	public void setAutomataParam(String param)
	{
		super.setAutomataParam(param);
		
		String mode = getParam("mode", "qwerty");
		changeKoreanMode(mode);
	}

	@Override
	public CharSequence getStringForBubble(TSKey key, boolean force)
	{
		checkMultitapExpire();
		
		// 126 : hanja key
		if( key.mKeyCode==TSKeyCode.KEYCODE_USER_HANJA )
		{
			return HANJA_LABEL;
		}
		
		// The hanja label is returned even when force is set; other keys get no bubble then.
		if( force )
			return null;
		
		boolean isShiftOn = false;
		isShiftOn = DeviceInfo.getInstance(mContext).isShiftOn();
		int size = nativeGetStringForBubbleV2(mNativeInstance, key.mKeyCode, isShiftOn, mTmpStringBuff);
		
		if( createTempString(mTmpStringBuff, size, mTmpString) )
		{
			return mTmpString;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Polled instead of a real timer: with delay 800 and last press at 1000, a call at 1900 gives
	 * 900 > 800, so native finalizes the pending multitap.
	 */
	private void checkMultitapExpire()
	{
		if( mLastPressTime!=0 && TSDateUtil.relativeNowMillSecFrom1970() - mLastPressTime>mMultipTimerDelay )
		{
			onTimerExpired();
		}
	}
	
	@Override
	public boolean canHandleKey(TSKey key, boolean force)
	{
		checkMultitapExpire();
	
		if( key.mKeyCode==KeyEvent.KEYCODE_SPACE )
		{
			// Space is claimed in chunjiin only while multitap is running or a composition exists,
			// letting space confirm a syllable; otherwise bRet is false and space is left alone.
			if( mCurMode==MODE_CHUNJIIN )
			{
				boolean bRet = nativeIsMultitapRunning(mNativeInstance);
				if( bRet || nativeGetCompositionLength(mNativeInstance)<=0 )
					return bRet;
				
				return true;
			}
			else
			{
				return false;
			}
		}
		else if( key.mKeyCode==TSKeyCode.KEYCODE_USER_HANJA )
		{
			return true;
		}
		
		if( force )
			return false;
		
		boolean isShiftOn = false;
		isShiftOn = DeviceInfo.getInstance(mContext).isShiftOn();
		return nativeCanHandleKey(mNativeInstance, key.mKeyCode, isShiftOn);
	}

	@Override
	public TSAutomataResult onHardwareKeyPressed(int keyCode, KeyEvent event)
	{
		TSCharSeq outString = null;
		// Hardware keys use the event's shift state, not the on-screen shift in DeviceInfo.
		boolean isShiftOn = event.isShiftPressed();
		
		if (keyCode == KeyEvent.KEYCODE_DEL)
		{
			stopMultitapTimer();
			if (nativeCanHandleKey(mNativeInstance, keyCode, isShiftOn))
			{
				int size = nativeHandleKeyV2(mNativeInstance, keyCode, isShiftOn, mTmpStringBuff);
				if (createTempString(mTmpStringBuff, size, mTmpStringForResult))
					outString = mTmpStringForResult;
			}
			
			// A delete native did not absorb resets composition, then falls through to the default
			// automata below.
			if(outString == null)
				resetAutomata(true);
		}
		else if( keyCode>=KeyEvent.KEYCODE_A && keyCode<=KeyEvent.KEYCODE_Z )
		{
			// Letter keys always use the qwerty jamo order, whatever the current mode.
			char keyChar = mKeyLabelsForMode[MODE_QWERTY].charAt(keyCode - KeyEvent.KEYCODE_A);
			
			stopMultitapTimer();
			int size = nativeAddCharacterV2(mNativeInstance, keyChar, isShiftOn, mTmpStringBuff);
			if (createTempString(mTmpStringBuff, size, mTmpStringForResult))
				outString = mTmpStringForResult;
		}
	
		// If native produced no text and no delete count, setData is false and null is returned at
		// the end.
		if (outString != null)
		{
			if (mNativeResult.setData(outString))
			{
				TSAutomataResult data = mResult;
				data.resetData();
				data.setOutString(mNativeResult.mOutStr);
				data.mDelete = mNativeResult.mnDel;
				data.mCompositionLength = nativeGetCompositionLength(mNativeInstance);
				
				return data;
			}
		}
		else
		{
			// native automata doesn't handle the key
			// let's default automata deals with it
			TSAutomataResult data = TSDefaultEngAutomata.getInstance().onHardwareKeyPressed(keyCode, event);
			// When the default automata took the key, Korean composition is dropped so the two do
			// not mix.
			if( data!=null )
				resetAutomata(true);
			
			return data;
		}
		
		return null;
	}
	
	@Override
	public TSAutomataResult handleKey(TSKey key, boolean force)
	{
		checkMultitapExpire();
		stopMultitapTimer();
		
		// Space here ends the composition and produces no result.
		if( key.mKeyCode==KeyEvent.KEYCODE_SPACE )
		{
			resetAutomata(true);
			return null;
		}
		else if( key.mKeyCode==TSKeyCode.KEYCODE_USER_HANJA )
		{
			resetAutomata(true);
			try {
				convertKoreanHanja();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
			
		if( force )
			return null;
			
		boolean isShiftOn = DeviceInfo.getInstance(mContext).isShiftOn();
		
		int size = nativeHandleKeyV2(mNativeInstance, key.mKeyCode, isShiftOn, mTmpStringBuff);

		TSCharSeq outString = null;
		// Only a negative size leaves outString null; size 0 gives an empty sequence, which
		// setData parses to no text and delete 0.
		if (size > -1)
		{
			createTempString(mTmpStringBuff, size, mTmpStringForResult);
			outString = mTmpStringForResult;
		}
		
		TSAutomataResult data = null;
		// Exceptions are swallowed, so data may stay null; the multitap timer is still started.
		try
        {
	        mNativeResult.setData(outString);
			data = mResult;
			data.resetData();
			data.setOutString(mNativeResult.mOutStr);
			data.mDelete = mNativeResult.mnDel;
			data.mCompositionLength = nativeGetCompositionLength(mNativeInstance);
        }
        catch (Exception e)
        {
        }
		
		// Records the press time only if native still has a multitap pending.
		startMultitapTimer();

		return data;
	}

	@Override
	public void resetAutomata(boolean bClearInOut)
	{
		nativeInitAutomata(mNativeInstance);
		
		stopMultitapTimer();
		
		hideConvertPopup();
	}
	
	@Override
	public boolean onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd)
	{
		// Resets when text is selected or the cursor left the composition end, e.g. cursor 5 with
		// candidatesEnd 5 keeps composing; a running multitap with no composing region is kept and
		// reported handled.
		if (newSelStart != newSelEnd || newSelStart != candidatesEnd)
		{
			if( candidatesEnd<0 && nativeIsMultitapRunning(mNativeInstance) )
				return true;
				
			resetAutomata(false);
		}
		
		return false;
	}

	@Override
	public void releaseMemory()
	{
		resetAutomata(true);
		
		nativeReleaseNativeInstance(mNativeInstance);
		mNativeInstance = 0;
	}
	
	/**
	 * Must run before any key handling, since it creates the native instance and loads the mode's
	 * key table.
	 */
	protected void changeKoreanMode(String modeStr)
	{
		resetAutomata(true);
		
		if( mNativeInstance==0 )
		{
			mNativeInstance = nativeCreateNativeInstance();
			Log.d("TSKoreanAutomata+++", "350 nativeCreateNativeInstance=" + mNativeInstance);
		}
		
		mCurMode = MODE_QWERTY;
		mbUseMultitap = false;
		mMultipTimerDelay = 0;
		
		int nModeCount = TSKoreanAutomata.modeStrings.length;
		for(int i = 0 ; i < nModeCount ; i++)
		{
			if(TSKoreanAutomata.modeStrings[i].equalsIgnoreCase(modeStr) )
			{
				mCurMode = i;
				break;
			}
		}
	
		TSKeyboardSettings _instance = TSKeyboardSettings.getInstance(mContext);
		mbUseMultitap = _instance.getBoolean("kor_use_multitap", false);
		// A delay below 1 turns multitap off; the delay is then clamped to at least 200, so 100
		// keeps multitap on at 200 and 0 turns it off.
		mMultipTimerDelay = _instance.getInt("kor_multitap_delay", 800);
		if( mMultipTimerDelay<1 )
			mbUseMultitap = false;

		mMultipTimerDelay = Math.max(200, mMultipTimerDelay);
		
		if( mKeyInfos==null )
		{
			mKeyInfos = new TSKorKeyInfo[ TSKoreanAutomata.modeStrings.length ];
		}
		
		// The cached table is reused even if the keyboard layout changed since it was built.
		if(mKeyInfos[mCurMode]==null)
		{
			mKeyInfos[mCurMode] = createKeyCodeTable(TSKoreanAutomata.mKeyLabelsForMode[mCurMode]);
		}
	
		Log.d("TSKoreanAutomata+++",  "388 mNativeInstance=" + mNativeInstance + " this.mCurMode="+mCurMode+" mKeyInfos[mCurMode].mKeyCodeSet="+mKeyInfos[mCurMode].mKeyCodeSet+" mKeyInfos[mCurMode].mKeyCodeSet.length="+mKeyInfos[mCurMode].mKeyCodeSet.length+" this.mbUseMultitap="+this.mbUseMultitap);
		
		nativeSetAutomataInfo(mNativeInstance, mCurMode, mKeyInfos[mCurMode].mKeyCodeSet, mKeyInfos[mCurMode].mKeyCodeSet.length, mbUseMultitap);
		// multitapItems is null when every key label matched a slot, and the resulting exception
		// is swallowed here.
		try {
			int nMultitapItemCount = mKeyInfos[mCurMode].multitapItems.size();
			for(int i = 0 ; i < nMultitapItemCount ; i++)
			{
				TSKorMultiTapItem item = mKeyInfos[mCurMode].multitapItems.get(i);
				nativeAddMultitap(mNativeInstance, item.mKeyCode, item.mCharacterSet);
			}
		} catch (Exception e) {
		}
	}

    /**
     * Takes text from the IME and keeps only what follows the last space, e.g. "ab cd" becomes
     * "cd"; text with no space is used whole.
     */
    protected void convertKoreanHanja() throws Exception
    {
    	hideConvertPopup();
    	
    	ResourceLoader loader = ResourceLoader.getInstance(mContext);
    	
		CharSequence string = TSGlobalIME.getIme().getStringForTranslate(4);
		if( string != null )
		{
			int index = -1;
			int len = string.length();
			for(int i = len - 1 ; i>=0 ; i--)
			{
				if( string.charAt(i)==' ' )
				{
					index = i;
					break;
				}
			}
			if( index>=0 )
			{
				string = string.subSequence(index + 1, len);
			}
			
		}
		
		if( string==null )
		{
			String alertText = loader.getString("@string/hanja_alert_no_character", "Can't find character to translate.");
			Toast.makeText(mContext, alertText, Toast.LENGTH_SHORT).show();
			return;
		}
		
		TSKoreanHanjaResult result = TSKoreanHanja.convert(string);
		if( result==null || result.getHanjaCount()<1)
		{
			String alertText = loader.getString("@string/hanja_alert_cant_convert", "Can't convert to hanja");
			Toast.makeText(mContext, alertText, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The popup is created lazily and dropped if show fails, so the next conversion builds a
		// new one.
		if(mHanjaPopup==null)
		{
			mHanjaPopup = new TSKorHanjaInputPopup(mContext, mKeyboardView, this);
		}
		try
		{
			mHanjaPopup.show(result);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			mHanjaPopup = null;
		}
    }

    /**
     * Format 1 gives hanja(hangul), 2 gives hangul(hanja), any other gives hanja only; the IME
     * replaces as many chars as the hangul has. An index out of range does nothing, and the
     * builder is recycled in every case.
     */
    @Override
	public void onHanjaInputDone(TSKoreanHanjaResult orignal, int index, int translateFormat)
	{
		hideConvertPopup();
		
		if( index<0) 
			return;
		
		TSCharSeq result = null;

		try
		{
			if( index>=orignal.getHanjaCount() )
				return;
			
			result = TSCharSeq.obtainBuilder();
			
			switch(translateFormat)
			{
			case 1:
				result.append( orignal.getHanjaAt(index) );
				result.append( '(' );
				result.append( orignal.getHangul() );
				result.append( ')' );
				break;
				
			case 2:
				result.append( orignal.getHangul() );
				result.append( '(' );
				result.append( orignal.getHanjaAt(index) );
				result.append( ')' );
				break;
				
			default:
				result.append( orignal.getHanjaAt(index) );
			}
			
			TSGlobalIME.getIme().applyTranslateResult( orignal.getHangul().length(), result);
		}
    	catch (Exception e) {
		}
    	finally{
    		if( result!=null )
    			result.recycle();
    	}
	}
    
    /**
     * Only a showing popup is hidden and released; a hidden one is kept for reuse.
     */
    protected void hideConvertPopup()
    {
    	if( mHanjaPopup!=null && mHanjaPopup.isShowing() )
    	{
    		mHanjaPopup.hide();
    		mHanjaPopup.releaseMemory();
    		mHanjaPopup = null;
    	}
    }
    
	/**
	 * Builds labels + 4 slots, with shift, delete, space and enter in the last four. Slot k gets
	 * the code of an A..Z key whose label starts with label char k, a later duplicate overwriting
	 * an earlier one, and unmatched slots stay 0. Keys whose first char is not in the list become
	 * multitap entries carrying their whole label.
	 */
	protected TSKorKeyInfo createKeyCodeTable(String keyCodeList)
	{
		TSKorKeyInfo info = new TSKorKeyInfo();
		char[] chars = keyCodeList.toCharArray();
		

        info.mKeyCodeSet = new int[chars.length + 4];
        info.mKeyCodeSet[chars.length + 0] = KeyEvent.KEYCODE_SHIFT_LEFT;
        info.mKeyCodeSet[chars.length + 1] = KeyEvent.KEYCODE_DEL;
        info.mKeyCodeSet[chars.length + 2] = KeyEvent.KEYCODE_SPACE;
        info.mKeyCodeSet[chars.length + 3] = KeyEvent.KEYCODE_ENTER;
		
		int rowNum = mKeyboard.getRowNum();
		for(int i = 0 ; i < rowNum ; i++ )
		{
			int colNum  = mKeyboard.getColNumOfRow(i);
			for(int j = 0 ; j < colNum ; j++ )
			{
				TSKey key = mKeyboard.getKeyAtIndex(i, j);
				if( key==null || key.mKeyCode<KeyEvent.KEYCODE_A || key.mKeyCode>KeyEvent.KEYCODE_Z )
					continue;
				if( key.mKeyLabel==null || key.mKeyLabel.length()<1)
					continue;
				
				char c = key.mKeyLabel.charAt(0);

				int index = -1;
				for(int k = 0 ; k<chars.length ; k++)
				{
					if( chars[k]==c )
					{
						index = k;
						break;
					}
				}
				
				if(index>-1)
				{
					info.mKeyCodeSet[index] = key.mKeyCode;
				}
				else
				{
					info.addMultitap(key.mKeyCode, key.mKeyLabel);
				}
			}
		}
		
		return info;
	}
	
	@Override
	public boolean isKeyHastoRunImmediately( int keyCode )
	{
		if( keyCode==TSKeyCode.KEYCODE_USER_HANJA )
			return true;
		return false;
	}

	
	protected void stopMultitapTimer()
	{
		mLastPressTime = 0;
	}
	
	protected void startMultitapTimer()
	{
		stopMultitapTimer();
		
		if( nativeIsMultitapRunning(mNativeInstance) )
		{
			mLastPressTime = TSDateUtil.relativeNowMillSecFrom1970();
		}
	}
	
	protected void onTimerExpired()
	{
		stopMultitapTimer();
		
		nativeTimerExpred(mNativeInstance);
	}
	
    /**
     * Parses native output of the form text, newline, delete count, newline: "각\n1\n" gives
     * mOutStr "각" and mnDel 1.
     */
    static class TSKorNativeResult
    {
		public TSCharSeq mOutStr = new TSCharSeq();
		public int mnDel;
		
		public TSKorNativeResult(String raw)
		{
			setData(raw);
		}
		
		public boolean setData(CharSequence raw )
        {
			mOutStr.clear();
			mnDel = 0;
			
			if( raw==null )
				return false;

			parseString(raw, 0, mOutStr);
			
			// Skips the first line and its newline; an empty first line starts the count at 1.
			int start = mOutStr.length() + 1;
			
			TSCharSeq buffer = TSCharSeq.obtainBuilder();
			
			parseString(raw, start, buffer);
			
			int len = buffer.length();
			if( buffer.length()<1 )
				mnDel = 0;
			else
				mnDel = valueOfInteger(buffer);
			
			buffer.recycle();
			
			// False only when there is no text and no delete count.
			return !isEmpty();
        }
		
		/**
		 * Non-digit chars are skipped, so "1a2" gives 12 and "" gives 0.
		 */
		private static int valueOfInteger(CharSequence seq)
		{
			int ret = 0;
			
			int len = seq.length();
			for(int i = 0 ; i < len ; i++)
			{
				int n = (int)seq.charAt(i) ;
				
				if( n<'0' || n>'9' )
					continue;
				
				n -= '0' ;
				ret = ret * 10 + n;
			}
			
			return ret;
		}
		
		private boolean isEmpty()
		{
			return mOutStr.length()<=0 && mnDel<=0;
		}
		
		/**
		 * Leaves buffer empty when no newline follows start.
		 */
		private static void parseString(CharSequence raw, int start, TSCharSeq buffer)
        {
	        buffer.clear();
	        
	        int end = TSTextUtil.indexOf(raw, '\n', start);
	        if( end>start )
	        {
	        	buffer.append(raw, start, end);
	        }
        }
    }
    
	/**
	 * Key-code table for one mode plus the keys that must be sent to native as multitap sets.
	 */
	static class TSKorKeyInfo
	{
		public int[] mKeyCodeSet = null;
		public ArrayList<TSKorMultiTapItem> multitapItems = null;
		
		public TSKorKeyInfo() 
		{
		}
		
		public void addMultitap(int keyCode, String characterSet)
		{
			if(multitapItems==null)
				multitapItems = new ArrayList<TSKorMultiTapItem>();
			multitapItems.add(new TSKorMultiTapItem(keyCode, characterSet));
		}

	}
	
	static class TSKorMultiTapItem
	{
		public int mKeyCode;
		public String mCharacterSet;

		public TSKorMultiTapItem(int keyCode, String characterSet) {
			super();
			this.mKeyCode = keyCode;
			this.mCharacterSet = characterSet;
		}
	}
    
	/**
	 * Every instance argument is the handle from nativeCreateNativeInstance.
	 */
	protected static native char nativeGetLastOutputCharacter(int instance);
	protected static native int nativeCreateNativeInstance();
	protected static native void nativeReleaseNativeInstance(int instance);
	protected static native void nativeInitAutomata(int instance);
	protected static native void nativeSetAutomataInfo(int instance, int mode, int[] keycodeSet, int keycodeCount, boolean useMultitap);
	protected static native void nativeAddMultitap(int instance, int keyCode, String characterSet);
	protected static native boolean nativeCanHandleKey(int instance, int keyCode, boolean upperCase);
	protected static native int nativeGetStringForBubbleV2(int instance, int keyCode, boolean upperCase, char[] buff);
	protected static native int nativeHandleKeyV2(int instance, int keyCode, boolean upperCase, char[] buff);
	protected static native int nativeAddCharacterV2(int instance, char character, boolean upperCase, char[] buff);
	protected static native int nativeGetCompositionLength(int instance);
	protected static native boolean nativeIsMultitapRunning(int instance);
	protected static native void nativeTimerExpred(int instance);
	
}
