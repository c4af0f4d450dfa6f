/*
 * Maps between keyboard characters, key-code names and integer key codes, and adds custom key
 * codes on top of the platform's KeyEvent codes. Character lookups work from fixed ranges plus
 * s_CharCodeTable, so they need no setup. Name lookups depend on s_KeyCodeNames, which
 * initInstance loads from the "keycode" array of a JSON resource. The position of each name in
 * that array is its key code. Until that load succeeds, getKeyCodeByString returns 0 for any input
 * longer than one character, and getKeyCodeNameByCode returns the "Unknown Key" text.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.view.KeyEvent;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSTextUtil;

import java.util.Locale;

import org.json.JSONArray;

public class TSKeyCode extends KeyEvent{

	
	/*** 사용자 정의 키 코드 시작 ***/
	static final int KEYCODE_USER_START = 95;
	
	public static final int KEYCODE_USER_A = 96;
	public static final int KEYCODE_USER_B = 97;
	public static final int KEYCODE_USER_C = 98;
	public static final int KEYCODE_USER_D = 99;
	public static final int KEYCODE_USER_E = 100;
	public static final int KEYCODE_USER_F = 101;
	public static final int KEYCODE_USER_G = 102;
	public static final int KEYCODE_USER_H = 103;
	public static final int KEYCODE_USER_I = 104;
	public static final int KEYCODE_USER_J = 105;
	public static final int KEYCODE_USER_K = 106;
	public static final int KEYCODE_USER_L = 107;
	public static final int KEYCODE_USER_M = 108;
	public static final int KEYCODE_USER_N = 109;
	public static final int KEYCODE_USER_O = 110;
	public static final int KEYCODE_USER_P = 111;
	public static final int KEYCODE_USER_Q = 112;
	public static final int KEYCODE_USER_R = 113;
	public static final int KEYCODE_USER_S = 114;
	public static final int KEYCODE_USER_T = 115;
	public static final int KEYCODE_USER_U = 116;
	public static final int KEYCODE_USER_V = 117;
	public static final int KEYCODE_USER_W = 118;
	public static final int KEYCODE_USER_X = 119;
	public static final int KEYCODE_USER_Y = 120;
	public static final int KEYCODE_USER_Z = 121;
	
	/** 가운데 구분자 내용 전송용 */
	public static final int KEYCODE_USER_DELIMITER = 128;
	public static final int KEYCODE_USER_HIDDEN_KEY = 129;
	public static final int KEYCODE_USER_ENG_KEY = 130;
	
	/** control */
	public static final int KEYCODE_CONTROL_LEFT = 131;
	public static final int KEYCODE_CONTROL_RIGHT = 132;
	
	/** tild(~) */
	public static final int KEYCODE_TILD = 133;
	
	/** AUTOMATA, CAPS LOCK */
	public static final int KEYCODE_CAPLOCK = 134;
	
	/** TF_ENGINE_CLOSE */
	public static final int KEYCODE_EXT_CLOSE = 135;
	
	/** EXT_EMOTICON_KEY */
	public static final int KEYCODE_EMOTICON_KEY = 136;
	
	/** settings key(키보드 설정) */
	public static final int KEYCODE_USER_SETTINGS = 122;
	public static final int KEYCODE_USER_DOT = 123;
	/** 숫자전용버튼(숫자 혹은 기호 토글버튼) */
	public static final int KEYCODE_USER_NUMBER_TOGGLE = 124;
	
	/** KeyCode list for controling Keyboard settings. */
	public static final int KEYCODE_USER_GOTOVOICE = 125; // 음성 입력 전환
	public static final int KEYCODE_USER_HANJA = 126; // user hanja switch
	public static final int KEYCODE_USER_PAGE = 127; // settings page
	/*** 사용자 정의 키 코드 끝 ***/
	
	
	
	/** 일반글자 키코드별 글자 대응 */
	public static final int[][] s_CharCodeTable = new int[][] {
		{ '*', KeyEvent.KEYCODE_STAR }
		, { '#', KeyEvent.KEYCODE_POUND }
		, { ',', KeyEvent.KEYCODE_COMMA }
		, { '.', KeyEvent.KEYCODE_PERIOD }
		, { '`', KEYCODE_GRAVE }
		, { '-', KEYCODE_MINUS }
		, { '=', KEYCODE_EQUALS }
		, { '[', KEYCODE_LEFT_BRACKET }
		, { ']', KEYCODE_RIGHT_BRACKET }
		, { '\\', KEYCODE_BACKSLASH }
		, { ';', KEYCODE_SEMICOLON }
		, { '\'', KEYCODE_APOSTROPHE }
		, { '/', KeyEvent.KEYCODE_SLASH }
		, { '+', KeyEvent.KEYCODE_PLUS }
	};

	/** 키코드 이름 목록(배열 위치가 키코드) */
	private static String[] s_KeyCodeNames = null;
	
	/***
	 * 초기 인스턴스 초기화
	 */
	public static void initInstance(Context context){
		int i = 0;
		JSONArray jarrkeycode = null;
		
		// The load is skipped only after an earlier load succeeded; the catch below resets the
		// field to null, so a failed load is retried on the next call.
		if(s_KeyCodeNames != null) return; //이미 초기화 되어 있을 경우 실행하지 않는다.
		try{
			String keydefJsstr = "keycode_def";
			jarrkeycode = JSONReader.readJsonFromResource(context, keydefJsstr).getJSONArray("keycode");
			s_KeyCodeNames = new String[jarrkeycode.length()];
			int maxCount = s_KeyCodeNames.length;
			for(;i<maxCount;i++){
				s_KeyCodeNames[i] = jarrkeycode.getString(i);
			}
		}
		catch(Exception ex){
			s_KeyCodeNames = null;
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * An unloaded table or an out-of-range code throws inside the try, so the caller gets "Unknown
	 * Key(n)" instead of an exception.
	 */
	public static String getKeyCodeNameByCode(int code) {
		try {
			return s_KeyCodeNames[code];
		} catch (Exception ex) {
			return String.format(Locale.getDefault(), "Unknown Key(%d)", code);
		}
	}
	
	/***
	 * 키코드 개수 반환
	 * @return
	 */
	public static int getKeyCodeCount(){
		try {
			// Returns 0 when the names were never loaded, because the null dereference is caught.
			return s_KeyCodeNames.length;
		} catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * The input is uppercased first, so "ua" becomes "UA" and then "KEYCODE_USER_A" before the
	 * name search. A single character such as "U" takes the character path instead and yields
	 * KEYCODE_U.
	 */
	public static int getKeyCodeByString(String str) {

		if(str == null || str.length() < 1) return 0;
		str = TSTextUtil.toUppercase(str); //대문자로 변환
		
		int i = 0;
		
		//한글자일 경우 글자로 키코드를 구한다.
		int len = str.length();
		if(len == 1) return getKeyCodeByChar(str.charAt(0));
		
		//두글자이고 U 로 시작하면 유저 키코드 이름으로 바꾼다.
		if(len == 2){
			if( str.charAt(0) == 'U'){
				str = "KEYCODE_USER_" + str.charAt(1);
			}
		}
		
		try{
			//키코드 이름 목록에서의 위치가 키코드가 된다.
			int maxCount = s_KeyCodeNames.length;
			// A linear scan in which the first matching name wins and its index is returned as the
			// code. An unknown name or a missing table yields 0.
			for(;i<maxCount;i++) if(s_KeyCodeNames[i].equals(str) ) return i;
			
		}
		catch(Exception ex){}
		return 0;
	}
	
	public static char getKeyCharByCode(int keyCode){
		
		
		// These offsets rely on the platform's contiguous digit and letter codes: KEYCODE_0 (7)
		// plus 41 gives '0', and KEYCODE_A (29) plus 68 gives 'a'. Letters therefore always come
		// back lowercase.
		if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
			return (char)(keyCode+41);
		if(keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )
			return (char)(keyCode+68);
		// Other codes are looked up in column 1 of the table; 0 is returned when there is no
		// match.
		int i=0;
		for(;i<s_CharCodeTable.length;i++)
		{
			if(keyCode ==  s_CharCodeTable[i][1])  return (char)s_CharCodeTable[i][0];
		}
		return 0;
	}


	
	/**
	 * Upper- and lowercase letters map to the same code, for example 'c' and 'C' both give
	 * KEYCODE_A + 2. Any character not in the ranges or the table returns 0.
	 */
	public static int getKeyCodeByChar(char c) {
		
		if( c >= '0' && c <= '9')return KEYCODE_0 + (c - '0');
		if( c >= 'a' && c <= 'z')return KeyEvent.KEYCODE_A + (c - 'a');
		if( c >= 'A' && c <= 'Z')return KeyEvent.KEYCODE_A + (c - 'A');
		int i=0;
		int maxCount = s_CharCodeTable.length;
		for(;i<maxCount;i++){
			if(c == s_CharCodeTable[i][0]) return s_CharCodeTable[i][1];
			
		}
		
		return 0;
	}

	public TSKeyCode(int action, int code) {
		super(action, code);
		
	}
	
	/**
	 * True only for the seven codes listed in this switch, both platform and custom ones; every
	 * other code returns false.
	 */
	public static boolean isKeyHastoRunImmediately(int keyCode){
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_DEL:
		case KEYCODE_EMOTICON_KEY:
		case KEYCODE_USER_SETTINGS:
		case KEYCODE_USER_DOT:
		case KEYCODE_USER_GOTOVOICE:
		case KEYCODE_USER_HANJA:
			ret = true;
			break;
		}
		return ret;
	}
	
}
