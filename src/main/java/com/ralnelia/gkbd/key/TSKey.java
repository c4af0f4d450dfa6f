package com.ralnelia.gkbd.key;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.gkbd.util.UnitUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One key of the keyboard layout: its labels, key code, type, screen rectangles and the long-press
 * keys shown for it.
 */
public class TSKey {
	/**
	 * JSON for the single long-press key that enableVoiceInputKey attaches to the number toggle
	 * key.
	 */
	final static String sVoiceInputKeyString = "{ \"label\":\"\", \"code\":\"KEYCODE_USER_GOTOVOICE\"\t}";
	
	/** 키의 종류(0:일반   1:실행키   2:커서이동키) */
	public int mKeyType = 0;

	/** true for allow autorepeat, defined in keyfile */
	private boolean mbEnableAutoRepeat;
	/** true for allow used in slide input, defined in key kfg file */
	public boolean mbSlidable;
	/** true for allow drawing for automata text, defined in keymap kfg file */
	public boolean mbDrawAtAutomata;
	/** true if enabled */
	private boolean mbEnalbed = true;
	/** 키에 붙일 이미지 이름 */
	public String mLabelImage;

	/** 키 화면 사각형 */
	private Rect mRect;
	/** content area rect */
	private Rect mContentRect;

	/** 롱프레스 가능 영역의 사각형 */
	private Rect mLongPressRect;

	/** 폰트 축소 비율. 0 이하이면 축소하지 않음. */
	private float mFitFontRatio;

	/** 맞춤 계산된 키의 글자 크기 */
	private float mLabelTextSize;

	/** 키 코드 */
	public int mKeyCode;
	/** 일반 모드일때 (노말) 키에 표시될 글자 */
	public String mKeyLabel;
	/** 쉬프트 업 모드일때 키에 표시될 글자(널을 주면 대문자가 됨) */
	public String mKeyLabelShift;
	/** abbr key label */
	public String mKeyAbbr;
	/** 키의 Row(상. 중. 하 등) */
	public int mRow;
	/** 키의 Col(좌. 중. 우 등) */
	public int mCol;
	/** 키의 폭 */
	public float mWidthPercent;
	/** 키의 종류가 정의되었는가. */
	public boolean mTypeDefinedInKeymap;

	private RectF mPadding;
	/** 쉬프트 상태의 롱 프레스 키 개수 */
	private int mLongPressCount_SHIFT;
	/** 일반 상태의 롱 프레스 키 개수 */
	private int mLongPressCount_NORMAL;

	private boolean mLongPressible; // true this key is long pressible



	/** 롱프레스 배열 */
	private TSKey[] mKeyLongPressArr;

	

	
	




	/**
	 * 키의 사용 가능 여부 설정
	 * 
	 * @param enable
	 *            사용가능하게 할지 여부를 지정
	 */
	public void enableKey(boolean enable) {
		mbEnalbed = enable;
	}

	/**
	 * 키의 사용 가능 여부 반환
	 * 
	 * @return 사용 가능 여부 반환 -- true 이면 사용 가능
	 */
	public boolean isEnabled() {
		return mbEnalbed;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections still compare by identity.
	 * Only the key code and the normal label are compared, and two null labels count as equal.
	 */
	public boolean equals(TSKey key) {
		if (key == null)
			return false;
		if (mKeyCode != key.mKeyCode)
			return false;
		if (mKeyLabel == null && key.mKeyLabel == null)
			return true;
		if (mKeyLabel == null || key.mKeyLabel == null)
			return false;
		return mKeyLabel.equals(key.mKeyLabel);
	}

	public static TSKey duplicate(TSKey key) {
		TSKey key2 = new TSKey();
		copyFrom(key, key2);
		return key2;
	}

	/**
	 * Each long-press key is deep-copied with duplicate. The target array is reused only when its
	 * length matches. A null or empty source leaves the target array null.
	 */
	private static void copyLongPressKey(TSKey source, TSKey target) {
		int new_count = 0;
		if (source.mKeyLongPressArr != null && source.mKeyLongPressArr.length > 0) {
			new_count = source.mKeyLongPressArr.length;
			if (target.mKeyLongPressArr == null || target.mKeyLongPressArr.length != new_count) {
				target.mKeyLongPressArr = new TSKey[new_count];
			}
			for (int i = 0; i < new_count; i++) {
				target.mKeyLongPressArr[i] = duplicate(source.mKeyLongPressArr[i]);
			}
		}
		if (new_count < 1)
			target.mKeyLongPressArr = null;
	}

	/**
	 * copyfrom source to target
	 */
	public static void copyFrom(TSKey source, TSKey target) {
		target.mLabelImage = source.mLabelImage;
		target.mbEnableAutoRepeat = source.mbEnableAutoRepeat;
		target.mbSlidable = source.mbSlidable;
		target.mbDrawAtAutomata = source.mbDrawAtAutomata;
		target.mbEnalbed = source.mbEnalbed;
		target.mRect = TSRectUtil.copyRect(source.mRect, target.mRect);
		target.mContentRect = TSRectUtil.copyRect(source.mContentRect, target.mContentRect);
		target.mLongPressRect = TSRectUtil.copyRect(source.mLongPressRect, target.mLongPressRect);
		target.mKeyType = source.mKeyType;
		target.mTypeDefinedInKeymap = source.mTypeDefinedInKeymap;
		target.mKeyCode = source.mKeyCode;
		target.mFitFontRatio = source.mFitFontRatio;
		target.mLabelTextSize = source.mLabelTextSize;
		target.mKeyLabel = source.mKeyLabel;
		target.mKeyLabelShift = source.mKeyLabelShift;
		target.mRow = source.mRow;
		target.mCol = source.mCol;
		target.mWidthPercent = source.mWidthPercent;
		// The padding RectF is shared with the source, so a later setContentPadding on either key
		// writes into the same object.
		target.mPadding = source.mPadding;
		target.mLongPressible = source.mLongPressible;
		copyLongPressKey(source, target);

		// The counts depend on the long-press array, so they are recomputed after it is copied.
		target.mLongPressCount_SHIFT = target.calcLongPressCount(true);
		target.mLongPressCount_NORMAL = target.calcLongPressCount(false);
	}

	public void changeLongPressKey(String[] strArr, int start, int count) {
		mKeyLongPressArr = null;
		addLongPressKey(strArr, start, count);
	}

	/**
	 * start + count must lie inside chArr. Each char becomes a one-character long-press key.
	 */
	public void changeLongPressKey(char[] chArr, int start, int count) {
		mKeyLongPressArr = null;
		String[] strArr = new String[count];
		for (int i = 0; i < count; i++) {
			strArr[i] = String.valueOf(chArr[start + i]);
		}
		addLongPressKey(strArr, 0, strArr.length);
	}

	/**
	 * Despite the name, the result replaces the current long-press array. Empty strings are
	 * skipped. Null entries or indexes out of range are logged and skipped, and if nothing remains
	 * the array becomes null.
	 */
	public void addLongPressKey(String[] strArr, int start, int count) {
		ArrayList<TSKey> tmpArr = new ArrayList<TSKey>();
		for (int i = 0; i < count; i++) {
			try {
				String value = strArr[start + i];
				if (value.length() > 0)
					tmpArr.add(new TSKey(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		int new_count = tmpArr.size();
		if (new_count <= 0)
			mKeyLongPressArr = null;
		else {
			if (mKeyLongPressArr == null || mKeyLongPressArr.length != new_count)
				mKeyLongPressArr = new TSKey[new_count];
			for (int i = 0; i < new_count; i++)
				mKeyLongPressArr[i] = tmpArr.get(i);
		}

		mLongPressCount_SHIFT = calcLongPressCount(true);
		mLongPressCount_NORMAL = calcLongPressCount(false);
	}

	/**
	 * Key label을 string으로 설정.
	 * 
	 * @param label
	 * @param shiftLabel
	 */
	public void setLabel(String label, String shiftLabel) {
		// A null label leaves the key unchanged. A null shift label falls back to the uppercased
		// label.
		if (label == null)
			return;
		if (shiftLabel == null)
			shiftLabel = TSTextUtil.toUppercase(label);
		mKeyLabel = label;
		mKeyLabelShift = shiftLabel;

		// update draw string
		if (mFitFontRatio > 0) {
			// The label is refitted only when a fit ratio is set. Without a content rect, fitFont
			// leaves the size at 0.
			Paint paint = TSGraphicsUtil.obtainPaint(null);
			boolean buser = DeviceInfo.getInstance().isLandScape();
			fitFont(paint, buser);
			TSGraphicsUtil.recylePaint(paint);
		}
	}

	

	

	/**
	 * 키 객체 초기화 생성자
	 * 
	 * @param key_label
	 *            키 객체에 표시될 글자.
	 */
	public TSKey(String key_label) {
		this();
		mKeyLabel = key_label;
		mKeyLabelShift = TSTextUtil.toUppercase(key_label);
		mKeyCode = TSKeyCode.getKeyCodeByString(key_label);
		checkDefaultType();
	}

	public TSKey() {
		super();
	}

	public TSKey(JSONObject jsonObj) {
		this();
		this.setData(jsonObj);
	}

	public void resetData() {
		mKeyType = 0;
		mbEnalbed = true;
		mRect = null;
		mContentRect = null;
		mLongPressRect = null;
		mFitFontRatio = 0;
		mLabelTextSize = 0;
		mPadding = null;
		mLongPressible = false;
		mLongPressCount_NORMAL = 0;
		mLongPressCount_SHIFT = 0;
		mbEnableAutoRepeat = false;
		mKeyLongPressArr = null;
		mKeyCode = 0;
		mKeyLabel = null;
		mKeyLabelShift = null;
		mKeyAbbr = null;
		mRow = 0;
		mCol = 0;
		mWidthPercent = 0;
		mTypeDefinedInKeymap = false;
		mLabelImage = null;
		mbSlidable = false;
		mbDrawAtAutomata = false;
	}

	public void setData(JSONObject jobj) {
		// Reset first so that fields missing from this JSON do not keep values from earlier data.
		this.resetData();

		TSKeyType keyType = TSKeyType.getInstance();
		mLabelImage = JSONReader.getJsonStringValue(jobj, "image", null);
		// The key stays enabled unless "diabled" holds something other than "false". The key name
		// is read as spelled.
		mbEnalbed = JSONReader.getJsonStringValue(jobj, "diabled", "false").equals("false");
		mbEnableAutoRepeat = JSONReader.getJsonBoolValue(jobj, "autorepeat", false);
		mbSlidable = JSONReader.getJsonBoolValue(jobj, "slidable", false);
		mbDrawAtAutomata = JSONReader.getJsonBoolValue(jobj, "drawatautomata", false);
		mKeyLabel = JSONReader.getJsonStringValue(jobj, "label", "");
		mKeyLabelShift = JSONReader.getJsonStringValue(jobj, "shift", null);
		String tStr = JSONReader.getJsonStringValue(jobj, "width", null);
		String keyTypeName = JSONReader.getJsonStringValue(jobj, "type", null);

		mKeyType = keyType.getKeyTypeByName(keyTypeName, -1);
		// An unknown or absent type falls back to 0, which checkDefaultType may then replace based
		// on the key code.
		if (mKeyType < 0) {
			mKeyType = 0;
			mTypeDefinedInKeymap = false;
		} else {
			mTypeDefinedInKeymap = true;
		}

		mWidthPercent = UnitUtil.parseFloat(tStr);
		mLongPressible = JSONReader.getJsonBoolValue(jobj, "longpressible", false);

		// 대문자키 입력 정보가 없으면 일반키 대문자로 변환
		if (mKeyLabelShift == null)
			mKeyLabelShift = TSTextUtil.toUppercase(mKeyLabel);

		String key_code = JSONReader.getJsonStringValue(jobj, "code", null);

		if (key_code == null) {
			// Without "code", the key code comes from the first character of the label. An empty
			// label leaves it 0.
			if (mKeyLabel != null && mKeyLabel.length() > 0)
				mKeyCode = TSKeyCode.getKeyCodeByChar(mKeyLabel.charAt(0));
		} else {
			mKeyCode = TSKeyCode.getKeyCodeByString(key_code);
		}

		// 크기 축소 비율
		mFitFontRatio = JSONReader.getJsonIntValue(jobj, "fitfont", 0) / (float) 100;
		if (mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE)
			mFitFontRatio = 0.6f;

		// 롱 프레스 키 처리.
		mKeyLongPressArr = null;
		try {
			// A missing "long" array, or any entry that fails to parse, leaves the key with no
			// long-press keys at all.
			JSONArray jarr = jobj.getJSONArray("long");
			int keyCount = jarr.length();
			mKeyLongPressArr = new TSKey[keyCount];

			for (int i = 0; i < keyCount; i++) {
				mKeyLongPressArr[i] = new TSKey(jarr.getJSONObject(i));
			}
		} catch (Exception e) {
			mKeyLongPressArr = null;
		}

		// 롱 프레스 키 개수 구하기
		mLongPressCount_SHIFT = calcLongPressCount(true);
		mLongPressCount_NORMAL = calcLongPressCount(false);

		// This runs last because it needs the final key code and type, and it may override the fit
		// ratio and auto-repeat.
		this.checkDefaultType();
	}

	/**
	 * 숫자 토글 키에 음성 입력 키(KEYCODE_USER_GOTOVOICE) 1개만 가진 롱프레스 키를 붙이거나 제거한다.
	 * 
	 * @param enable
	 */
	public void enableVoiceInputKey(boolean enable) {
		if (mKeyCode != TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE) {
			return;
		}
		JSONObject newVoiceInputJsonObj = null;

		// The voice key is added only when the key has no long-press keys yet. Disabling drops the
		// whole long-press array, not just the voice key.
		if (enable && mKeyLongPressArr == null) {
			DeviceInfo deviceInfo = DeviceInfo.getInstance();
			// only if device supports voice input
			if (deviceInfo != null && deviceInfo.isVoiceInputEnable()) {
				try {
					newVoiceInputJsonObj = new JSONObject(sVoiceInputKeyString);
				} catch (Exception e) {
				}

				if (newVoiceInputJsonObj != null) {
					mKeyLongPressArr = new TSKey[1];
					mKeyLongPressArr[0] = new TSKey(newVoiceInputJsonObj);
				}
			}
		} else if (!enable && mKeyLongPressArr != null) {
			mKeyLongPressArr = null;
		}

		mLongPressCount_SHIFT = calcLongPressCount(true);
		mLongPressCount_NORMAL = calcLongPressCount(false);
	}

	public Rect getRect() {
		return mRect;
	}

	public Rect getContentRect() {
		return mContentRect;
	}

	public Rect getLongPressRect() {
		return mLongPressRect;
	}

	


	/**
	 * A type of 0, whether from the keymap or absent, is replaced by 1 (executive) or 2 (cursor)
	 * for the listed codes. Other codes keep 0.
	 */
	private void checkDefaultType() {
		if (mKeyCode == TSKeyCode.KEYCODE_USER_HIDDEN_KEY) {
			mFitFontRatio = 0.9f;
		}
		if (mKeyCode == TSKeyCode.KEYCODE_DEL) { // BS
			mbEnableAutoRepeat = true;
		}
		if (mKeyType == 0) { 			// 키 종류 지정이 없는 경우
			switch (mKeyCode) {
			// Executive keys
			case TSKeyCode.KEYCODE_SHIFT_LEFT:
			case TSKeyCode.KEYCODE_SHIFT_RIGHT:
			case TSKeyCode.KEYCODE_SPACE:
			case TSKeyCode.KEYCODE_EMOTICON_KEY:
			case TSKeyCode.KEYCODE_ENTER:
			case TSKeyCode.KEYCODE_DEL: // BS
			case TSKeyCode.KEYCODE_USER_HIDDEN_KEY:
			case TSKeyCode.KEYCODE_USER_ENG_KEY:
			case TSKeyCode.KEYCODE_USER_SETTINGS:
			case TSKeyCode.KEYCODE_USER_DOT:
			case TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE:
				mKeyType = 1;
				break;

			// cursor movement keys
			case TSKeyCode.KEYCODE_DPAD_UP:
			case TSKeyCode.KEYCODE_DPAD_DOWN:
			case TSKeyCode.KEYCODE_DPAD_LEFT:
			case TSKeyCode.KEYCODE_DPAD_RIGHT:
				mKeyType = 2;
				break;
			}
		}
	}




	/**
	 * 키 사각형을 설정하고 컨텐츠/롱프레스 영역을 다시 계산함.
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public void setRect(final int l, final int t, final int r, final int b) {
		if (mRect == null)
			mRect = new Rect(l, t, r, b);
		else
			mRect.set(l, t, r, b);
		calcLableAreaRect();
	}

	/**
	 * okSlide cancels bUser. With bUser the side padding is cut to two thirds, so 9 becomes 6.
	 */
	public void setContentPadding(RectF padding, boolean okSlide, boolean bUser) {
		if (okSlide)
			bUser = false;
		if (mPadding == null)
			mPadding = new RectF(padding);
		else
			mPadding.set(padding);
		if (bUser) {
			mPadding.left *= 0.6666667f;
			mPadding.right *= 0.6666667f;
		}

		calcLableAreaRect();
	}

	/**
	 * 라벨이 키 영역에 맞도록 글자 크기를 계산함
	 */
	public void fitFont(Paint paint, boolean bLandscape) {
		mLabelTextSize = 0;
		try {

			if (mFitFontRatio <= 0) {
				return;

			}

			float fw = 1;
			float fh = 1;
			if (bLandscape) {
				fw = mFitFontRatio;
			} else {
				fh = mFitFontRatio;
			}
			mLabelTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, mKeyLabel,
					(float) mContentRect.width() * fw, (float) mContentRect.height() * fh);
		} catch (Exception e) {
			mLabelTextSize = 0;
		}
	}

	public float getFitFontSize() {
		return mLabelTextSize;
	}

	public boolean isAutoRepeatable() {
		return mbEnableAutoRepeat;
	}

	/**
	 * Padding is truncated to whole pixels. The long-press rect is the right half and the top 50%
	 * (landscape) or 34% (portrait) of the content rect. For example, a 100x60 portrait content
	 * rect gives a 50x20 area.
	 */
	private void calcLableAreaRect() {
		// 컨텐츠 영역 적용
		mContentRect = TSRectUtil.copyRect(mRect, mContentRect);
		if (mPadding != null) {
			mContentRect.left = mRect.left + (int) mPadding.left;
			mContentRect.top = mRect.top + (int) mPadding.top;
			mContentRect.right = mRect.right - (int) mPadding.right;
			mContentRect.bottom = mRect.bottom - (int) mPadding.bottom;
		}

		// 영역 재 조정
		boolean busEr = DeviceInfo.getInstance().isLandScape();

		float prop_bottom = busEr ? 50 : 34;
		mLongPressRect = TSRectUtil.copyRect(mContentRect,mLongPressRect);
		mLongPressRect.bottom = mLongPressRect.top + (int) (((float)mContentRect.height() * prop_bottom) / 100);
		mLongPressRect.left = mLongPressRect.right - (int) (((float)mContentRect.width() * 50) / 100);

		// In portrait the number toggle loses 20% of its content height at the top and at the
		// bottom, so 60 becomes 36. This happens after the long-press rect, which keeps the
		// unshrunk size.
		if (busEr == false && mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE) {
			int gap = (int) ((float)mContentRect.height() * 0.2f);
			mContentRect.top += gap;
			mContentRect.bottom -= gap;
		}
	}

	public boolean inRect(int x, int y) {
		if (mRect == null) {
			return false;
		}
		// Right and bottom edges are exclusive, so neighbouring keys never both claim a point.
		if (x >= mRect.left && x < mRect.right && y >= mRect.top && y < mRect.bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 롱 프레스 가능 키인가? 롱프레스 키 지정? true or false 반환
	 */

	public boolean isLongPressible(boolean shift) {
		// The longpressible flag makes the key long-pressible even with no long-press keys.
		if (mLongPressible)
			return true;
		else
			return getLongPressCount(shift) > 0;
	}
	
	/***
	 * 해당되는 롱프레스 키 반환
	 * @param idx 롱키 인덱스
	 * @param shift 쉬프트 키 여부
	 * @return TSKey : 해당 롱프레스 키
	 */
	public TSKey getLongPressKeyAt(int idx, boolean shift)
	{
		if(idx < 0 || mKeyLongPressArr == null) return null;
		int len = getLongPressCount(shift);
		// Bounded by the count for the current mode, which may be smaller than the array.
		if(idx >= len) return null;
		
		return mKeyLongPressArr[idx];
	}

	public void removeAllLongPress() {
		mKeyLongPressArr = null;
		mLongPressCount_SHIFT = calcLongPressCount(true);
		mLongPressCount_NORMAL = calcLongPressCount(false);
	}

	public int getLongPressCount(boolean shift) {
		if (shift) {
			return mLongPressCount_SHIFT;
		} else {
			return mLongPressCount_NORMAL;
		}
	}

	/**
	 * Counting stops at the first entry with an empty label for this mode and a key code below 1.
	 * For example, an entry with label "" and shift label "X" ends the normal list but not the
	 * shift list.
	 */
	private int calcLongPressCount(boolean shift) {
		if (mKeyLongPressArr == null)
			return 0;
		int maxCount = mKeyLongPressArr.length;
		TSKey tmp_key;
		for (int i = 0; i < maxCount; i++) {
			String value = null;
			tmp_key = mKeyLongPressArr[i];
			if (shift)
				value = tmp_key.mKeyLabelShift;
			else
				value = tmp_key.mKeyLabel;
			if ((value == null || value.length() < 1) && tmp_key.mKeyCode < 1) {
				return i;
			}
		}
		return maxCount;
	}

}
