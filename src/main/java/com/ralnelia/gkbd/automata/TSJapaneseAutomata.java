/*
 * Japanese input automaton that turns key labels from soft keys, hardware keys and 12-key slide
 * gestures into a ComposingText. It converts romaji to kana with a LetterConverter, asks a
 * WnnEngine for predictions or conversion candidates, and pushes the styled composition and the
 * suggestion list to the IME. Key input enters through handleKey, onHardwareKeyPressed or
 * onSlideEnd, passes through handleKeyLabel or handleFunctionKeyCode, and ends in
 * updateViewStatus, which redraws the composing text and schedules candidate updates. mEngineState
 * records dictionary set, conversion type, temporary symbol mode and keyboard type, and
 * updateEngineState is where its fields and the engine dictionary are changed. setContext must run
 * before any key handling, because it builds the composing text, converters and handler that the
 * key paths use.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.automata.japanese.Japanese12Key;
import com.ralnelia.gkbd.automata.japanese.Japanese12KeyResult;
import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.util.TSEditingUtil;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.inputview.TSSlideDrawable;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.JAJP.OpenWnnEngineJAJP;
import jp.co.omronsoft.openwnn.JAJP.Romkan;
import jp.co.omronsoft.openwnn.JAJP.RomkanFullKatakana;
import jp.co.omronsoft.openwnn.JAJP.RomkanHalfKatakana;
import jp.co.omronsoft.openwnn.LetterConverter;
import jp.co.omronsoft.openwnn.StrSegment;
import jp.co.omronsoft.openwnn.StrSegmentClause;
import jp.co.omronsoft.openwnn.SymbolList;
import jp.co.omronsoft.openwnn.WnnEngine;
import jp.co.omronsoft.openwnn.WnnWord;
import com.ralnelia.gkbd.key.TSKeyCode;

/**
 * Overrides the TSAutomata key, suggestion, selection and drawing callbacks; in 12-key mode a
 * Japanese12Key helper gets each key first, and the romaji path handles whatever it declines.
 */
public class TSJapaneseAutomata extends TSAutomata {

	/**
	 * Mode codes for changeEngineMode; the two katakana codes swap the pre-converter and drop the
	 * converter, and any code its inner switch does not list falls back to hiragana with the
	 * Japanese dictionary set.
	 */
	public static final int ENGINE_MODE_FULL_KATAKANA = 101;
	public static final int ENGINE_MODE_HALF_KATAKANA = 102;
	public static final int ENGINE_MODE_EISU_KANA = 103;
	public static final int ENGINE_MODE_SYMBOL = 104;
	public static final int ENGINE_MODE_OPT_TYPE_QWERTY = 105;
	public static final int ENGINE_MODE_OPT_TYPE_12KEY = 106;

	/**
	 * Posted by close and handled by JapaneseAutomataHandler, which closes both engines.
	 */
	private static final int MSG_CLOSE = 2;

	/**
	 * Bit values for mDisableAutoCommitEnglishMask: autoCommitEnglish only acts while the mask
	 * equals the ON value 0, and the SYMBOL bit stays set while the symbol list is the temporary
	 * dictionary.
	 */
	private static final int AUTO_COMMIT_ENGLISH_ON = 0;
	private static final int AUTO_COMMIT_ENGLISH_SYMBOL = 16;

	/**
	 * updateCandidateView removes any pending MSG_PREDICTION before posting a new one 200 ms out,
	 * so a burst of keystrokes runs updatePrediction once, after the last key.
	 */
	private static final int MSG_PREDICTION = 0;
	private static final int PREDICTION_DELAY_MS_SHOWING_CANDIDATE = 200;
	
	/**
	 * appendStrSegment silently drops new input once layer 1 already holds this many characters.
	 */
	private static final int LIMIT_INPUT_NUMBER = 30;
	    
	/**
	 * Japanese engine kept even while mConverter points elsewhere (null in katakana modes, the
	 * symbol list in symbol mode); setDictionary, keyboard changes and breakSequence always call
	 * this one.
	 */
	private OpenWnnEngineJAJP mConverterJAJP;
	/**
	 * Engine used for predict, convert and learn; null makes isEnableL2Converter return false, so
	 * input is committed directly instead of converted.
	 */
	protected WnnEngine mConverter = null;
	/**
	 * Applied to the composing text after each appended segment; resetAutomata restores the
	 * hiragana converter.
	 */
	protected LetterConverter mPreConverter = null;
	protected ComposingText mComposingText = null;
	protected boolean mAutoHideMode = true;
	/**
	 * changeEngineMode only switches to the symbol list while this is false.
	 */
	protected boolean mDirectInputMode = true;
	/**
	 * Set by updatePrediction when candidates appear with layer 1 empty outside symbol mode; the
	 * next onUpdateSelection consumes it, decrements mPrevCommitCount and returns early.
	 */
	private boolean mHasContinuedPrediction = false;
	/**
	 * Assigned 0 on reset or empty composition, 1 after character input with conversion on, 3
	 * after cursor moves and deletes, or the value returned by a commit.
	 */
	protected int mStatus = 0;
	/**
	 * When true, prediction uses layer 1 only up to the cursor and updateViewStatus highlights the
	 * part before the cursor; every commit through the editor clears it.
	 */
	protected boolean mExactMatchMode = false;
	/**
	 * Index into SYMBOL_LISTS, advanced cyclically on each entry to symbol mode and reset to 0
	 * when symbol mode ends.
	 */
	private int mCurrentSymbol = 0;
	
	/**
	 * Every field starts INVALID, so the first updateEngineState that supplies a value always
	 * counts as a change.
	 */
	private EngineState mEngineState = new EngineState();
	/**
	 * Created anew on every setContext call; pending messages on an older handler are not removed
	 * here.
	 */
	JapaneseAutomataHandler mMsgHandler;
	private boolean mEnableLearning = true;
	private boolean mEnablePrediction = true;
	private boolean mEnableConverter = true;
	private boolean mEnableSymbolList = true;
	private boolean mEnableSymbolListNonHalf = true;
	private int mDisableAutoCommitEnglishMask = AUTO_COMMIT_ENGLISH_ON;
	
	/**
	 * Set after each commit and cleared by breakSequence; autoCommitEnglish only removes a space
	 * before punctuation while it is true.
	 */
	private boolean mEnableAutoDeleteSpace = false;
	
	/**
	 * Words behind the suggestions now shown, in the same order as the IME candidate set, so a
	 * suggestion index maps straight back to its WnnWord; null when nothing is shown.
	 */
	ArrayList<WnnWord> mWnnWordArray;

	private boolean mEnableAutoHideKeyboard = true;

	/**
	 * Clauses committed since conversion began; updateCandidateView reconverts only at 0 and asks
	 * for the candidate list of clause number mCommitCount.
	 */
	private int mCommitCount = 0;

	/**
	 * Layer last drawn by updateViewStatus; the commit methods read it to decide which layer's
	 * text goes to the editor.
	 */
	private int mTargetLayer = 1;

	/**
	 * Last plain JP or EN set given to setDictionary, restored when conversion or symbol mode
	 * ends.
	 */
	private int mPrevDictionarySet = 0;
	private Pattern mEnglishAutoCommitDelimiter = null;

	/**
	 * Editor offset where composition starts, refreshed by onUpdateSelection and copied into
	 * mCommitStartCursor before each tracked commit.
	 */
	private int mComposingStartCursor = 0;
	/**
	 * -1 means commit tracking is off; clearCommitInfo sets that and reports whether tracking had
	 * been on.
	 */
	private int mCommitStartCursor = 0;
	/**
	 * Text committed since tracking started; checkCommitInfo compares it with the editor text
	 * before the cursor.
	 */
	private StringBuffer mPrevCommitText = null;
	/**
	 * Commits whose selection updates are still expected; onUpdateSelection consumes one per
	 * update instead of treating the move as a user cursor change.
	 */
	private int mPrevCommitCount = 0;
	/**
	 * Whether the editor selection is non-empty, as of the last onUpdateSelection;
	 * updateViewStatus still sends an empty composition while this is false.
	 */
	private boolean mHasStartedTextSelection = true;

	/**
	 * Rebuilt from the target layer on every updateViewStatus and handed to the editor as the
	 * composing text.
	 */
	protected SpannableStringBuilder mDisplayText;
	/**
	 * Shared span objects placed on mDisplayText at each redraw; the builder is cleared first, so
	 * no span survives from the previous text.
	 */
	private static final CharacterStyle SPAN_CONVERT_BGCOLOR_HL   = new BackgroundColorSpan(0xff8888ff);

	private static final CharacterStyle SPAN_EXACT_BGCOLOR_HL   = new BackgroundColorSpan(0xff66cdaa);
	private static final CharacterStyle SPAN_EISUKANA_BGCOLOR_HL   = new BackgroundColorSpan(0xff9fb6cd);
	private static final CharacterStyle SPAN_REMAIN_BGCOLOR_HL    = new BackgroundColorSpan(0xfff0ffff);
	private static final CharacterStyle SPAN_TEXTCOLOR = new ForegroundColorSpan(0xff000000);
	private static final CharacterStyle SPAN_UNDERLINE = new UnderlineSpan();
	/**
	 * Matches text whose last character is an ASCII letter, used to hold back a trailing
	 * unconverted romaji letter.
	 */
	private static final Pattern ENGLISH_CHARACTER_LAST = Pattern.compile(".*[a-zA-Z]$");

	/**
	 * Prefix of the app's private data directory; setContext appends the package name and the
	 * writable dictionary file name.
	 */
	private static final String sDATADATA = "/data/data/";

	/**
	 * Names cycled by updateEngineState; mCurrentSymbol is incremented before use, so starting
	 * from 0 the first entry to symbol mode picks "j", then "e", then "j_face".
	 */
	private static final String SYMBOL_LISTS[] = {
		"j_face",
		"j",
		"e",
	};
	
	static final int KBD_MODE_ROMAJI	= 0;
	static final int KBD_MODE_12KEY		= 1;
	/**
	 * setAutomataParam matches the "mode" parameter against these names ignoring case, and the
	 * matching index becomes mKBDMode.
	 */
	static final String kbdModes[] = {
		"romaji",
		"12key",
	};
	int mKBDMode = KBD_MODE_ROMAJI;
	/**
	 * Last key given to handleKey, read later by getPlayingSoundString.
	 */
	TSKey mLastHandeldKey;

	/**
	 * Bubble text only comes from the 12-key helper, and only for a normal press in 12-key mode;
	 * long presses and romaji mode return null.
	 */
	@Override	
	public CharSequence getStringForBubble(TSKey handlingKey,boolean fromLongPress){		
		if(!fromLongPress && mKBDMode==KBD_MODE_12KEY && m12KeyAutomata!=null) return m12KeyAutomata.getStringForBubble(handlingKey);
		return null;
	}
	
	/**
	 * Clears the IME's composition and suggestions before rereading the mode, so a layout switch
	 * does not leave old text on screen; an unrecognised mode value falls back to romaji.
	 */
	@Override
	public void setAutomataParam(String param){
		super.setAutomataParam(param);

		TSGlobalIME ime = TSGlobalIME.getIme();
		ime.setComposition(null,true);
		ime.setSuggestions(null,-1);
		
		// Created once and kept across later parameter changes, including in romaji mode.
		if(m12KeyAutomata==null) m12KeyAutomata = new Japanese12Key();				
		String modeParam = getParam("mode", kbdModes[KBD_MODE_ROMAJI]);

		mKBDMode = KBD_MODE_ROMAJI;
		for(int i=0,len=kbdModes.length; i<len; i++){
			if(kbdModes[i].equalsIgnoreCase(modeParam)){
				mKBDMode = i;
				break;
			}
		}
	}
	
	/**
	 * Builds the handler on every call but the engines only once, guarded by mbPrepared, so later
	 * context changes reuse the same composing text and dictionaries.
	 */
	@Override
	protected void setContext(Context context){
		super.setContext(context);

		mMsgHandler = new JapaneseAutomataHandler(this);

		if(!mbPrepared) {
			mComposingText= new ComposingText();
			mConverterJAJP = new OpenWnnEngineJAJP( mContext, sDATADATA + mContext.getPackageName() + "/writableJAJP.dic");
			mPreConverterHiragana = new Romkan();
			mPreConverterFullKatakana = new RomkanFullKatakana();
			mPreConverterHalfKatakana = new RomkanHalfKatakana();
			mConverter = mConverterJAJP;
			mPreConverter = mPreConverterHiragana;

			mDisplayText = new SpannableStringBuilder();

			mAutoHideMode = false;
			mPrevCommitText = new StringBuffer();

			// The delimiters are quoted literally inside a character class, so the pattern matches
			// any text whose last character is one of them.
			String delimiters = ".,;:!?";
			String pattern = ".*[" + Pattern.quote(delimiters) + "]$";
			mEnglishAutoCommitDelimiter = Pattern.compile(pattern);

			if(mConverterSymbolEngineBack==null) mConverterSymbolEngineBack = new SymbolList(mContext, 1);

			mbPrepared = true;
		}
	}
	
	/**
	 * Returns null for null or empty input, which handleKeyLabel treats as nothing to do.
	 */
	private StrSegment createStrSegment(String string) {
		StrSegment strSeg = null;
		if (string == null || string.length() <= 0) {
			return strSeg;
		}
		strSeg = new StrSegment(string);
		return strSeg;
	}
	
	/**
	 * Space with no composition commits a literal space and ends the engine sequence. In English
	 * prediction, space with text commits it with learning and then makes sure exactly one space
	 * follows; in Japanese mode it starts renbun conversion or, when already converting, is sent
	 * to the IME as a right arrow to move the candidate highlight.
	 */
	private void processHardwareKeyboardSpaceKey() {

		if (isEnglishPrediction()) {
			if (mComposingText.size(ComposingText.LAYER0) == 0) {
				commitText(" ");
				clearCandidate();
				breakSequence();
			} else {
				// Tracking brackets the commit: the start offset is recorded first and
				// checkCommitInfo verifies the editor text afterwards.
				initCommitInfoForWatchCursor();
				commitText(true);
				commitSpaceJustOne();
				checkCommitInfo();
			}
			// Cleared after the explicit space so a following punctuation key does not delete it.
			mEnableAutoDeleteSpace = false;
		} else {
			if (mComposingText.size(ComposingText.LAYER0) == 0) {
				commitText(" ");        
				clearCandidate();
				breakSequence();
			} else {
				if(isConverting()) TSGlobalIME.getIme().onKeyForSuggestion(KeyEvent.KEYCODE_DPAD_RIGHT);
				else  startConvert(1);
			}
		}
	}
	
	private boolean isConverting(){
		if(mEngineState!=null) return mEngineState.isConvertState();
		return false;
	}

	private boolean hasComposingString(){
		return (mComposingText!=null && mComposingText.size(ComposingText.LAYER0)!=0);
	}
	
	/**
	 * With conversion on, the segment is appended and romaji-converted and prediction is
	 * refreshed; with no pre-converter, a delimiter first commits the pending text. With
	 * conversion off, as in katakana modes, text is committed once the pre-converter reports a
	 * conversion, and in Japanese mode a trailing unconverted letter is held back to join the next
	 * key.
	 */
	private void processHardwareKeyboardInputChar(StrSegment inputSegment) {
		if (isEnableL2Converter()) {
			boolean isAutoCommitKeyInput = false;
			if (mPreConverter == null) {
				// Tested against the single incoming segment, not the whole composition.
				isAutoCommitKeyInput = mEnglishAutoCommitDelimiter.matcher(inputSegment.string).matches();
				if (isAutoCommitKeyInput) {
					commitText(true);
				}
				appendStrSegment(inputSegment);
			} else {
				appendStrSegment(inputSegment);
				mPreConverter.convert(mComposingText);
			}

			// For a delimiter this second commit sends the delimiter itself, e.g. pending "hello"
			// then "." commits "hello" and then ".".
			if (isAutoCommitKeyInput) {
				commitText(true);
			} else {
				mStatus = 1;
				updateViewStatusForPrediction(true, true);
			}
		} else {
			appendStrSegment(inputSegment);
			boolean result = true;
			if (mPreConverter != null) {
				result = mPreConverter.convert(mComposingText);
			}
			if (result) {
				if (!mEngineState.isEnglish()) {
					commitTextWithoutLastAlphabet();
				} else {
					commitText(false);
				}
			} else {
				updateViewStatus(1, false, true);
			}
		}

	}
	
	/**
	 * Runs from MSG_PREDICTION or directly; predicts over all of layer 1, or only up to the cursor
	 * in exact-match mode, and shows the result or clears the list when the count is 0.
	 */
	private void updatePrediction(){
		int currentCursor = mComposingText.getCursor(ComposingText.LAYER1);
		int count = 0;
		if (isEnableL2Converter() || mEngineState.isSymbolList()) {
			if (mExactMatchMode) {
				count = mConverter.predict(mComposingText, 0, currentCursor);
			} else {
				count = mConverter.predict(mComposingText, 0, -1);
			}
		}
		if (count > 0) {
			// Set only when layer 1 is empty outside symbol mode, meaning the candidates follow a
			// commit rather than typed text.
			mHasContinuedPrediction = (mComposingText.size(ComposingText.LAYER1) != 0 || mEngineState.isSymbolList()) ? false : true;
			displayCandidates(mConverter);
		} else {
			clearCandidate();
		}
	}

	/**
	 * In conversion the clause boundary moves left but never below one character. Outside it, the
	 * first press only turns on exact match and later presses move the cursor; e.g. with 4
	 * characters and the cursor at 4, the first press keeps it at 4 and the second moves it to 3.
	 * English prediction moves at once.
	 */
	private void processLeftKeyEvent() {
		if (mEngineState.isConvertState()) {
			if (mEngineState.isEisuKana()) {
				mExactMatchMode = true;
			}
			if (1 < mComposingText.getCursor(ComposingText.LAYER1)) {
				mComposingText.moveCursor(ComposingText.LAYER1, -1);
			}
		} else {
			if (mExactMatchMode) {
				mComposingText.moveCursor(ComposingText.LAYER1, -1);
			} else if (isEnglishPrediction()) {
				mComposingText.moveCursor(ComposingText.LAYER1, -1);
			} else {
				mExactMatchMode = true;
			}
		}
		mCommitCount = 0;
		mStatus = 3;

		updateViewStatus(mTargetLayer, true, true);
	}

    /**
     * In exact match or conversion, a cursor already at the end of layer 1 leaves both modes and
     * redraws layer 1 for plain prediction; anywhere else the cursor steps right, never past the
     * end.
     */
    private void processRightKeyEvent() {
        int layer = mTargetLayer;
        ComposingText text = mComposingText;
        if (mExactMatchMode || mEngineState.isConvertState()) {
            int strLength = text.size(ComposingText.LAYER1);
            int cursor = text.getCursor(ComposingText.LAYER1);
            if (cursor == strLength) {
                mExactMatchMode = false;
                layer = ComposingText.LAYER1;
                EngineState engineState = new EngineState();
                engineState.convertType = EngineState.CONVERT_TYPE_NONE;
                updateEngineState(engineState);
            } else {
                if (mEngineState.isEisuKana()) {
                    mExactMatchMode = true;
                }
                text.moveCursor(ComposingText.LAYER1, 1);
            }
        } else {
            if (text.getCursor(ComposingText.LAYER1) < text.size(ComposingText.LAYER1)) {
                text.moveCursor(ComposingText.LAYER1, +1);
            }
        }
        mCommitCount = 0;
        mStatus = 3;

        updateViewStatus(layer, true, true);
    }
    
    /**
     * Call and volume keys are refused untouched; menu, up, down and enter reset the engine and
     * refresh, then refuse; delete and centre refresh and accept. handleFunctionKeyCode ignores
     * the returned value.
     */
    boolean processKeyEventNoInputCandidateShown(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return false;

        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_ENTER:
        	if (mConverter != null) {
        		mConverter.init();
        	}
            updateViewStatusForPrediction(true, true);
            return false;

        case KeyEvent.KEYCODE_DEL:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        	if (mConverter != null) {
        		mConverter.init();
        	}
            updateViewStatusForPrediction(true, true);
            return true;

        default:
            return true;
        }
    }
    
    
    /**
     * Leaves any conversion state, which restores the previous dictionary in updateEngineState,
     * then redraws layer 1; the second argument reaches updateViewStatus as forceDisplay.
     */
    private void updateViewStatusForPrediction(boolean updateCandidates, boolean clearTempWord) {
        EngineState engineState = new EngineState();
        engineState.convertType = EngineState.CONVERT_TYPE_NONE;
        updateEngineState(engineState);
        updateViewStatus(ComposingText.LAYER1, updateCandidates, clearTempWord);
    }
    
    /**
     * Records the target layer, optionally refreshes candidates, then rebuilds mDisplayText and
     * sets highlight spans for exact match, eisu-kana or the first converted clause, underlining
     * the whole text. Empty text is still sent when forceDisplay is set or no selection is active,
     * so an emptied composition also disappears from the editor.
     */
    private void updateViewStatus(int targetLayer, boolean updateCandidates, boolean forceDisplay) {
        mTargetLayer = targetLayer;
        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        
        if (updateCandidates) updateCandidateView();
        mDisplayText.clear();
        mDisplayText.insert(0,mComposingText.toString(targetLayer));
        
        int cursorPos    = mComposingText.getCursor(targetLayer);
        
        // Empty text without forceDisplay returns before any span or editor update.
        if (editUtil == null || (mDisplayText.length() == 0 && !forceDisplay)) return;

        if (cursorPos != 0) {
            int startPos = 0;
            // && binds tighter than ||, so the cursor-before-end test applies only to English
            // prediction, while exact match outside eisu-kana takes this branch at any cursor.
            if ((mExactMatchMode && !mEngineState.isEisuKana()) || isEnglishPrediction()&& cursorPos < mComposingText.size(ComposingText.LAYER1)) {
                mDisplayText.setSpan(SPAN_EXACT_BGCOLOR_HL, 0, cursorPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                startPos = cursorPos;
            } else if (!mEngineState.isEisuKana()) {
                if (targetLayer == ComposingText.LAYER2) {
                    // toString with clause range 0..0 is the first clause, e.g. clauses "今日" and
                    // "は" give startPos 2, so only "今日" gets the conversion highlight.
                    startPos = mComposingText.toString(targetLayer, 0, 0).length();
                    mDisplayText.setSpan(SPAN_CONVERT_BGCOLOR_HL, 0, startPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                mDisplayText.setSpan(SPAN_EISUKANA_BGCOLOR_HL, 0, cursorPos, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                startPos = cursorPos;
            }
            // Text after startPos gets the paler background and the whole text a dark foreground
            // only when a highlighted part exists.
            if (startPos != 0) {
                mDisplayText.setSpan(SPAN_REMAIN_BGCOLOR_HL, startPos, mComposingText.toString(targetLayer).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                mDisplayText.setSpan(SPAN_TEXTCOLOR, 0, mComposingText.toString(targetLayer).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        mDisplayText.setSpan(SPAN_UNDERLINE, 0, mDisplayText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        mComposingText.toString(targetLayer, 0, cursorPos - 1).length();

        if (mDisplayText.length() != 0 || !mHasStartedTextSelection) {
            editUtil.setComposingText(mDisplayText, cursorPos != 0 ? 1 : 0);
        }
    }
    
    
    /**
     * For layers 0 and 1, prediction that is switched off clears the list except in symbol or
     * eisu-kana mode, typed text outside conversion gets the 200 ms delayed prediction, and
     * otherwise prediction runs at once. For layer 2 the full reading is converted only before the
     * first clause is committed, then candidates are built for clause mCommitCount; with none, the
     * layer-1 cursor moves to the end and the list is cleared.
     */
    private void updateCandidateView() {
        switch (mTargetLayer) {
        case ComposingText.LAYER0:
        case ComposingText.LAYER1:
            int result = 0;
            if (!mEnablePrediction && !mEngineState.isSymbolList() && !mEngineState.isEisuKana()) {

            	mMsgHandler.removeMessages(MSG_PREDICTION);
            	clearCandidate();

            } else if (mComposingText.size(ComposingText.LAYER1) != 0 && ! mEngineState.isConvertState()) {
            	mMsgHandler.removeMessages(MSG_PREDICTION);
            	mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_PREDICTION), PREDICTION_DELAY_MS_SHOWING_CANDIDATE);
            } else {
            	mMsgHandler.removeMessages(MSG_PREDICTION);
            	updatePrediction();
            }
            break;

        case ComposingText.LAYER2:
            if (mCommitCount == 0) {
            	mMsgHandler.removeMessages(MSG_PREDICTION);
                mConverter.convert(mComposingText);
            }
            result = mConverter.makeCandidateListOf(mCommitCount);
            if (result != 0) {
                // Layer-2 cursor 1 marks the first remaining clause as the one whose candidates
                // are shown.
                mComposingText.setCursor(ComposingText.LAYER2, 1);
                displayCandidates(mConverter);
            } else {
                mComposingText.setCursor(ComposingText.LAYER1, mComposingText.toString(ComposingText.LAYER1).length());
                clearCandidate();
            }
            break;
        }
    }

    
    /**
     * Learns the word when a converter exists, then commits its candidate text; returns the status
     * from commitTextThroughInputConnection.
     */
    private int commitText(WnnWord word) {
        if (mConverter != null) {
            learnWord(word);
        }
        
        return commitTextThroughInputConnection(word.candidate);
    }

    
    /**
     * Commits the target layer's text before its cursor; in English prediction the cursor is first
     * pushed to the end so the whole word goes. With learn set, renbun conversion learns its first
     * clause and other text is learned with its layer-1 reading; without learn, the engine
     * sequence is broken instead. A cursor at 0 commits nothing and returns mStatus unchanged.
     */
    private int commitText(boolean learn) {
        if (isEnglishPrediction()) {
            mComposingText.setCursor(ComposingText.LAYER1, mComposingText.size(ComposingText.LAYER1));
        }

        String result = "";
        int layer = mTargetLayer;
        int cursor = mComposingText.getCursor(layer);
        if (cursor == 0) {
            return mStatus;
        }
        result = mComposingText.toString(layer, 0, cursor - 1);

        if (mConverter != null) {
            if (learn) {
                if (mEngineState.isRenbun()) {
                    learnWord(0);
                } else if (mComposingText.size(ComposingText.LAYER1) != 0) {
                    String yomi = mComposingText.toString(ComposingText.LAYER1, 0, mComposingText.getCursor(layer) - 1);
                    learnWord(new WnnWord(result, yomi));
                }
            } else {
                breakSequence();
            }
        }
        return commitTextThroughInputConnection(result);
    }

	/**
	 * If the last segment ends in a Latin letter, the cursor steps back one before committing, so
	 * for layer 1 holding "か" then "k" only "か" goes out and "k" stays to combine with the next
	 * key.
	 */
	private void commitTextWithoutLastAlphabet() {
		int targetLayer = mTargetLayer;
		StrSegment strSeg = mComposingText.getStrSegment(targetLayer, -1);
		if (isAlphabetLast(strSeg.string)) {
			mComposingText.moveCursor(ComposingText.LAYER1, -1);
			commitText(false);
			mComposingText.moveCursor(ComposingText.LAYER1, 1);
		} else {
			commitText(false);
		}
	}

    /**
     * In conversion, commits all clauses; otherwise moves the cursor to the end of layer 1 and
     * commits it with learning, checking the editor text afterwards either way.
     */
    private void commitAllText() {
        initCommitInfoForWatchCursor();
        if (mEngineState.isConvertState()) {
            commitConvertingText();
        } else {
            mComposingText.setCursor(ComposingText.LAYER1, mComposingText.size(ComposingText.LAYER1));
            mStatus = commitText(true);
        }
        checkCommitInfo();
    }

    /**
     * Commits a literal string outside the composing text, counts it as a tracked commit, arms
     * auto space deletion and returns the view to prediction without refreshing candidates.
     */
    private void commitText(String string) {
    	TSEditingUtil.getInstance().commitText(string, 1);
    	mPrevCommitText.append(string);
    	mPrevCommitCount++;        
    	mEnableAutoDeleteSpace = true;
    	updateViewStatusForPrediction(false,false);
    }

    /**
     * Sends the string to the editor, deletes everything before the cursor from the composing text
     * and leaves exact match. If layer-2 clauses remain, e.g. after committing the first of three,
     * the view stays in renbun conversion on layer 2; otherwise it returns to layer-1 prediction.
     * Candidates are not refreshed when autoCommitEnglish just handled punctuation. Returns 0 when
     * nothing is left to compose and 3 otherwise; callers store it in mStatus.
     */
    private int commitTextThroughInputConnection(String string) {
        int targetLayer = mTargetLayer;
        TSEditingUtil.getInstance().commitText(string, 1);
        mPrevCommitText.append(string);
        mPrevCommitCount++;
        if (mComposingText.getCursor(targetLayer) > 0) {
            mComposingText.deleteStrSegment(targetLayer, 0, mComposingText.getCursor(targetLayer) - 1);
            mComposingText.setCursor(targetLayer, mComposingText.size(targetLayer));
        }
        
        mExactMatchMode = false;
        mCommitCount++;
        if (targetLayer == ComposingText.LAYER2) {
            if (mComposingText.size(targetLayer) == 0) {
                targetLayer = ComposingText.LAYER1;
            }
        }
        
        boolean slideToLeft = autoCommitEnglish();
        mEnableAutoDeleteSpace = true;
        if (targetLayer == ComposingText.LAYER2) {
            EngineState engineState = new EngineState();
            engineState.convertType = EngineState.CONVERT_TYPE_RENBUN;
            updateEngineState(engineState);
            updateViewStatus(targetLayer, !slideToLeft, false);
        } else {
            updateViewStatusForPrediction(!slideToLeft, false);
        }
        
        if(mComposingText.size(ComposingText.LAYER0)==0) return 0;
        
        return 3;
    }

    private boolean isEnglishPrediction() {
        return (mEngineState.isEnglish() && isEnableL2Converter()) ? true : false;
    }

    
    /**
     * Eisu-kana toggles: a second request leaves it and returns to prediction. Symbol mode is
     * entered again on each request, which cycles to the next symbol list. Keyboard types also
     * clear commit tracking.
     */
    private void changeEngineMode(int mode) {
        EngineState engineState = new EngineState();
        switch (mode) {
        case ENGINE_MODE_EISU_KANA:
            if (mEngineState.isEisuKana()) {
                engineState.temporaryMode = EngineState.TEMPORARY_DICTIONARY_MODE_NONE;
                updateEngineState(engineState);
                updateViewStatusForPrediction(true, true);
            } else {
                startConvert(EngineState.CONVERT_TYPE_EISU_KANA);
            }
            break;
        case ENGINE_MODE_SYMBOL:
            if (mEnableSymbolList && !mDirectInputMode) {
                engineState.temporaryMode = EngineState.TEMPORARY_DICTIONARY_MODE_SYMBOL;
                updateEngineState(engineState);
                
                updateViewStatusForPrediction(true, true);
            }
            break;
        case ENGINE_MODE_OPT_TYPE_QWERTY:
            engineState.keyboard = EngineState.KEYBOARD_QWERTY;
            updateEngineState(engineState);
            clearCommitInfo();
            break;
        case ENGINE_MODE_OPT_TYPE_12KEY:
            engineState.keyboard = EngineState.KEYBOARD_12KEY;
            updateEngineState(engineState);
            clearCommitInfo();
            break;
        default:
            engineState = new EngineState();
            engineState.temporaryMode = EngineState.TEMPORARY_DICTIONARY_MODE_NONE;
            updateEngineState(engineState);

            engineState = new EngineState();
            switch (mode) {
            case ENGINE_MODE_FULL_KATAKANA:
                    // With no converter isEnableL2Converter is false, so typed kana is committed
                    // as soon as the katakana pre-converter produces output.
                    mConverter = null;
                    mPreConverter = mPreConverterFullKatakana;
                break;
            case ENGINE_MODE_HALF_KATAKANA:
                    mConverter = null;
                    mPreConverter = mPreConverterHalfKatakana;
                break;
            default:
                engineState.dictionarySet = EngineState.DICTIONARYSET_JP;
                updateEngineState(engineState);
                mConverter = mConverterJAJP;
                mPreConverter = mPreConverterHiragana;
                break;
            }
            break;
        }
    }

    /**
     * Applies only the fields of the request that are not INVALID, calling setDictionary when a
     * field actually changes. Steps run in order dictionary set, conversion type, temporary mode,
     * preference dictionary, keyboard, and each may call setDictionary again, so the last step
     * that applies decides the active dictionary.
     */
    private void updateEngineState(EngineState newEngineState) {
        EngineState engineState = mEngineState;

        if (newEngineState.dictionarySet != EngineState.INVALID && engineState.dictionarySet != newEngineState.dictionarySet) {
            if (newEngineState.dictionarySet != EngineState.DICTIONARYSET_EN) {
                setDictionary(EngineState.DICTIONARYSET_JP);
            } else {
                setDictionary(EngineState.DICTIONARYSET_EN);
            }
            engineState.dictionarySet = newEngineState.dictionarySet;

            breakSequence();
            // A dictionary switch without a keyboard value copies the current keyboard in, so the
            // keyboard step below reapplies the engine keyboard type.
            if (newEngineState.keyboard == EngineState.INVALID) {
                newEngineState.keyboard = engineState.keyboard;
            }
        }

        if (newEngineState.convertType != EngineState.INVALID && engineState.convertType != newEngineState.convertType) {
            switch (newEngineState.convertType) {
            case EngineState.CONVERT_TYPE_EISU_KANA:
                // eisu-kana conversion dictionary
                setDictionary(4);
                break;
            case EngineState.CONVERT_TYPE_NONE:
                setDictionary(mPrevDictionarySet);
                break;
            case EngineState.CONVERT_TYPE_RENBUN:
            default:
                setDictionary(EngineState.DICTIONARYSET_JP);
                break;
            }
            engineState.convertType = newEngineState.convertType;
        }

        // Unlike the other steps this one runs even when the mode is unchanged, which is what lets
        // repeated symbol requests cycle the lists.
        if (newEngineState.temporaryMode != EngineState.INVALID) {
            switch (newEngineState.temporaryMode) {
            case EngineState.TEMPORARY_DICTIONARY_MODE_NONE:
                // Leaving symbol mode restores the remembered dictionary and clears the SYMBOL
                // bit, which re-enables English auto-commit.
                if (engineState.temporaryMode != EngineState.TEMPORARY_DICTIONARY_MODE_NONE) {
                    setDictionary(mPrevDictionarySet);
                    mCurrentSymbol = 0;
                    mDisableAutoCommitEnglishMask &= ~AUTO_COMMIT_ENGLISH_SYMBOL;
                }
                break;
            case EngineState.TEMPORARY_DICTIONARY_MODE_SYMBOL:
                mCurrentSymbol++;
                if (mCurrentSymbol >= SYMBOL_LISTS.length) {
                    mCurrentSymbol = 0;
                }
                if (mEnableSymbolListNonHalf) {
                    mConverterSymbolEngineBack.setDictionary(SYMBOL_LISTS[mCurrentSymbol]);
                } else {
                    mConverterSymbolEngineBack.setDictionary("e");
                }
                // Predictions and candidates now come from the symbol list instead of the Japanese
                // engine.
                mConverter = mConverterSymbolEngineBack;
                mDisableAutoCommitEnglishMask |= AUTO_COMMIT_ENGLISH_SYMBOL;
                breakSequence();
                break;
            default:
                break;
            }
            engineState.temporaryMode = newEngineState.temporaryMode;
        }

        if (newEngineState.preferenceDictionary != EngineState.INVALID
                && engineState.preferenceDictionary != newEngineState.preferenceDictionary) {
            engineState.preferenceDictionary = newEngineState.preferenceDictionary;
            setDictionary(mPrevDictionarySet);
        }

        if (newEngineState.keyboard != EngineState.INVALID) {
            // engine keyboard type: 2 for qwerty, 1 for 12-key
            if (newEngineState.keyboard != EngineState.KEYBOARD_12KEY) {
                mConverterJAJP.setKeyboardType(2);
            } else {
                mConverterJAJP.setKeyboardType(1);
            }
            engineState.keyboard = newEngineState.keyboard;
        }
    }

    /**
     * Maps a set request to an engine dictionary: the Japanese set is replaced by the person-name
     * or postal-address dictionary, and the English set by the e-mail/URI one, according to the
     * current preference. Only plain JP or EN requests are remembered in mPrevDictionarySet, so a
     * conversion-only dictionary is never what gets restored.
     */
    private void setDictionary(int targetDictionary) {
        int dict = targetDictionary;

        if (dict == EngineState.DICTIONARYSET_JP) {
            switch (mEngineState.preferenceDictionary) {
            case EngineState.PREFERENCE_DICTIONARY_POSTAL_ADDRESS:
                dict = 6;
                break;
            case EngineState.PREFERENCE_DICTIONARY_PERSON_NAME:
                dict = 2;
                break;
            case EngineState.PREFERENCE_DICTIONARY_EMAIL_ADDRESS_URI:
            default:
                break;
            }
        } else if (dict == EngineState.DICTIONARYSET_EN) {
            if (mEngineState.preferenceDictionary == EngineState.PREFERENCE_DICTIONARY_EMAIL_ADDRESS_URI) {
                dict = 5;
            }
        }

        if (targetDictionary == EngineState.DICTIONARYSET_JP || targetDictionary == EngineState.DICTIONARYSET_EN ) {
            mPrevDictionarySet = targetDictionary;
        }
        mConverterJAJP.setDictionary(dict);
    }

    /**
     * Does nothing when conversion is unavailable or the type is already active. Renbun clears
     * exact match, moving the layer-1 cursor to 0 unless exact match had already fixed it; other
     * types keep the renbun clause boundary as an exact match or take the whole reading. Eisu-kana
     * shows layer 1, every other type layer 2.
     */
    private void startConvert(int convertType) {
        if (!isEnableL2Converter()) {
            return;
        }
        if (mEngineState.convertType == convertType) {
            return;
        }
        if (mExactMatchMode == false) {
            if (convertType != EngineState.CONVERT_TYPE_RENBUN) {
                if (mEngineState.isRenbun()) {
                    mExactMatchMode = true;
                } else
                {
                    mComposingText.setCursor(ComposingText.LAYER1, mComposingText.size(ComposingText.LAYER1));
                }
            } else {
                mComposingText.setCursor(ComposingText.LAYER1, 0);
            }
        }
        if (convertType == EngineState.CONVERT_TYPE_RENBUN) {
            mExactMatchMode = false;
        }
        mCommitCount = 0;

        int targetLayer;
        if (convertType == EngineState.CONVERT_TYPE_EISU_KANA) {
            targetLayer = ComposingText.LAYER1;
        } else {
            targetLayer = ComposingText.LAYER2;
        }
        EngineState engineState = new EngineState();
        engineState.convertType = convertType;
        updateEngineState(engineState);

        updateViewStatus(targetLayer, true, true);
    }    
    
    /**
     * Acts only in English prediction with no disable bits set. When the two characters before the
     * editor cursor end in a delimiter, e.g. " ." right after an automatic space, the pair is
     * replaced by "." so punctuation sits against the word; pending prediction and candidates are
     * cleared and true tells callers to skip refreshing candidates.
     */
    private boolean autoCommitEnglish() {

        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        if (!isEnglishPrediction() || mDisableAutoCommitEnglishMask != AUTO_COMMIT_ENGLISH_ON) {
            return false;
        }
        CharSequence cs = editUtil.getBeforeString(2);
        if (cs != null && mEnglishAutoCommitDelimiter.matcher(cs).matches()) {
            if (cs.charAt(0) == ' ' && mEnableAutoDeleteSpace) {
                editUtil.deleteSurroundingText(2, 0);
                cs = cs.subSequence(1, 2);
                editUtil.commitText(cs,1);
                mPrevCommitText.append(cs);
                mPrevCommitCount++;
            }
            mMsgHandler.removeMessages(MSG_PREDICTION);
            clearCandidate();
            
            return true;
        }
        return false;
    }
    /**
     * Commits a space unless the character before the cursor already is one, so a word picked
     * after a space does not get a second; a null read commits nothing.
     */
    private void commitSpaceJustOne() {

        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        if (editUtil == null) {
            return;
        }
        CharSequence cs = editUtil.getBeforeString(1);
        if (cs != null && cs.charAt(0) != ' ') {
            commitText(" ");
        }

    }
    
    /**
     * Reads the device shift state; 1 makes handleKey use the key's shifted label.
     */
    private int getShiftKeyState(){
		if(DeviceInfo.getInstance(mContext).isShiftOn()) return 1;
		return 0;
    }
    
    private void learnWord(WnnWord word) {
        if (!mEnableLearning || word == null) {
            return;
        }
        mConverter.learn(word);
    }

    /**
     * Learns layer-2 clause i: a clause segment carries its own WnnWord, and any other segment is
     * paired with the layer-1 reading it spans from..to. An index past the last clause returns at
     * once, and exceptions from the engine are caught and ignored.
     */
    private void learnWord(int i) {
        ComposingText text = mComposingText;
        try {
            if (mEnableLearning == false || text.size(ComposingText.LAYER2) <= i) {
                return;
            }
            StrSegment ss = text.getStrSegment(ComposingText.LAYER2, i);

            if (ss instanceof StrSegmentClause) {
                mConverter.learn(((StrSegmentClause)ss).clause);
            } else {
                String yomi = text.toString(ComposingText.LAYER1, ss.from, ss.to);
                mConverter.learn(new WnnWord(ss.string, yomi));
            }
        } catch (Exception ex) {}
    }

    /**
     * Inserts into layer 0 and mirrors it into layer 1, which is where the pre-converter then
     * rewrites romaji as kana.
     */
    private void appendStrSegment(StrSegment ss) {
        ComposingText text = mComposingText;
        if (text.size(ComposingText.LAYER1) >= LIMIT_INPUT_NUMBER) {
            return;
        }
        text.insertStrSegment(ComposingText.LAYER0, ComposingText.LAYER1, ss);
    }

    /**
     * Acts only in a conversion state: learns every clause in order, commits the full layer-2 text
     * and resets the screen. handleKeyLabel calls it first, so typing while converting accepts the
     * conversion before the new character starts a fresh composition.
     */
    private void commitConvertingText() {
        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        if (mEngineState.isConvertState()) {
            int size = mComposingText.size(ComposingText.LAYER2);
            for (int index = 0; index < size; index++) {
                learnWord(index);
            }
            String str = mComposingText.toString(ComposingText.LAYER2);
            if (editUtil != null) {
                editUtil.commitText(str, 1);
            }
            
            mPrevCommitText.append(str);
            mPrevCommitCount++;

            initializeScreen();
        }
    }
    /**
     * Clears the editor composition only when there was one, empties all layers, cancels pending
     * prediction and candidates and leaves symbol mode; with no TSEditingUtil instance nothing at
     * all is reset.
     */
    private void initializeScreen() {
        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        if (editUtil != null) {
            if (mComposingText.size(ComposingText.LAYER0) != 0) {
            	editUtil.setComposingText("", 0);
            }
            mComposingText.clear();
            mExactMatchMode = false;
            mStatus = 0;
            mMsgHandler.removeMessages(MSG_PREDICTION);
            clearCandidate();
            EngineState engineState = new EngineState();
            engineState.temporaryMode = EngineState.TEMPORARY_DICTIONARY_MODE_NONE;
            updateEngineState(engineState);
        }
    }    
    
    private boolean isAlphabetLast(String string) {
        Matcher m = ENGLISH_CHARACTER_LAST.matcher(string);
        return m.matches();
    }

    /**
     * True when a converter exists and conversion is enabled, except in English with prediction
     * switched off.
     */
    private boolean isEnableL2Converter() {

        if (mConverter == null || (!mEnableConverter)) {
            return false;
        }

        return (!mEngineState.isEnglish() || mEnablePrediction) ? true : false;

    }
    
    /**
     * Skipped without conversion, so in katakana modes mCommitStartCursor keeps its previous
     * value.
     */
    private void initCommitInfoForWatchCursor() {
        if (!isEnableL2Converter()) {
            return;
        }
        mCommitStartCursor = mComposingStartCursor;
        mPrevCommitText.delete(0, mPrevCommitText.length());
    }

    private boolean clearCommitInfo() {
        if (mCommitStartCursor < 0) {
            return false;
        }
        mCommitStartCursor = -1;
        return true;
    }

    /**
     * Reads composing length plus committed length from before the cursor and compares the leading
     * part with mPrevCommitText; e.g. committed "abc" with composing "de" reads 5 characters and
     * compares the first 3. A mismatch means the editor text changed, so the pending commit count
     * and tracking are reset.
     */
    private void checkCommitInfo() {
        if (mCommitStartCursor < 0) {
            return;
        }
        TSEditingUtil editUtil = TSEditingUtil.getInstance();
        CharSequence cs = null;
        int composingTextLength = mComposingText.toString(mTargetLayer).length();
        if (editUtil != null) {
            cs = editUtil.getBeforeString(composingTextLength + mPrevCommitText.length());
        }

        boolean notFound = false;
        if (cs != null) {
            notFound = !cs.subSequence(0, cs.length() - composingTextLength).equals(mPrevCommitText.toString());
        }
        if (notFound) {
            mPrevCommitCount = 0;
            clearCommitInfo();
        }
    }
    
    
    /**
     * Posts MSG_CLOSE instead of closing directly, so the engines close on the handler's looper
     * rather than inside the caller.
     */
    private void close() {
    	int DELAY = 0;
        mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_CLOSE),DELAY);
    }
    
    /**
     * Called when the input context changes (space, dictionary switch, cursor jump) so the
     * Japanese engine's sequence does not span it; also disarms automatic space deletion.
     */
    private void breakSequence() {
        mEnableAutoDeleteSpace = false;
        mConverterJAJP.breakSequence();
    }
    
    /**
     * Drops the word list along with the IME suggestions so a stale index cannot map to an old
     * word.
     */
    private void clearCandidate(){
		mWnnWordArray = null;
		TSGlobalIME.getIme().setSuggestions(null,-1);        
    }

    
    /**
     * Drains getNextCandidate into both the IME's temporary candidate set and mWnnWordArray,
     * keeping their indexes aligned; an empty result passes null to the IME, and 0 is given as the
     * selected index.
     */
    private void displayCandidates(WnnEngine engine){
		TSDicCandidateSet tmpSet = TSDicCandidateSet.getTempCandiSet();
		tmpSet.clear();
		mWnnWordArray = null;

		if(engine!=null){
			WnnWord word;
			while((word = engine.getNextCandidate()) != null){
				if(mWnnWordArray==null) mWnnWordArray = new ArrayList<WnnWord>();

				tmpSet.addCandidate(word.candidate);
				mWnnWordArray.add(word);
			}
		}
		if(tmpSet.size()<1) tmpSet=null;
		TSGlobalIME.getIme().setSuggestions(tmpSet,0);        
    }
    
	/**
	 * The 12-key helper is asked first; then listed mode and settings keys, released space, delete
	 * and enter, and call, menu, vertical and volume keys are refused. Editing keys are taken only
	 * while text is composing, and any other key is taken when it has a label.
	 */
	@Override
	public boolean canHandleKey(TSKey handlingKey,boolean onReleased) {
		if(mKBDMode==KBD_MODE_12KEY && m12KeyAutomata!=null){
			if(m12KeyAutomata.canHandleKey(handlingKey,onReleased)) return true;
		}
		// keys that never go into the composition
		if(	handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_SETTINGS								||
			handlingKey.mKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT		||
			handlingKey.mKeyCode == KeyEvent.KEYCODE_SHIFT_RIGHT	||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_ENG_KEY								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_EMOTICON_KEY								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_GOTOVOICE								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_HANJA								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE								||
			handlingKey.mKeyCode == TSKeyCode.KEYCODE_USER_DELIMITER
			) return false;
		// Space, delete and enter act on press, so their release is never claimed.
		if(onReleased && (handlingKey.mKeyCode==KeyEvent.KEYCODE_SPACE || handlingKey.mKeyCode==KeyEvent.KEYCODE_DEL || handlingKey.mKeyCode==KeyEvent.KEYCODE_ENTER)) return false;
		switch (handlingKey.mKeyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return false;
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return isRunning();
		default:
		}

		if(handlingKey.mKeyLabel!=null && handlingKey.mKeyLabel.length()>0) return true;
		return false;
	}

	/**
	 * Null composing text means setContext has not run yet, so nothing counts as composing.
	 */
	protected boolean isRunning(){
		if(mComposingText==null) return false;
		return !mComposingText.isEmpty();
	}

	/**
	 * Any key with a non-empty label counts as a character except the listed control keys, whose
	 * labels are ignored.
	 */
	private boolean isCharacterKey(TSKey handlingKey){
		if(handlingKey==null) return false;
		
		int keyCode = handlingKey.mKeyCode;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return false;
		default:
			if(handlingKey.mKeyLabel!=null && handlingKey.mKeyLabel.length()>0) return true;
		}
		return false;
	}
	
	/**
	 * Accepts any active conversion first, then feeds the label as one segment. A label starting
	 * with a tab commits the pending text, then the tab itself, and resets the screen. Every path
	 * returns null.
	 */
	private TSAutomataResult handleKeyLabel(String keyLabel){
		commitConvertingText();
		
		if(keyLabel==null) return null;
		StrSegment inputSegment = createStrSegment(keyLabel);
		if(inputSegment==null) return null;
		
		String input = inputSegment.string;
		if (input.charAt(0) == '\t') {
		    commitText(true);
		    commitText(input);
		    initializeScreen();
		    return null;
		}
		processHardwareKeyboardInputChar(inputSegment);

		return null;
    }

    /**
     * A null list or an index past its end throws inside the try and yields false; a negative
     * index is refused before that.
     */
    private boolean doSelectSuggestionManually(int index){
    	if(index<0) return false;
		try {
	    	String pick=null;
	    	pick = mWnnWordArray.get(index).candidate;
			onSuggestionSelected(index,pick,true);
			return true;
		} catch (Exception e) {
		}
    	return false;
    }

    /**
     * A highlighted suggestion beyond the first is committed through the selection path; otherwise
     * text up to the layer-1 cursor is committed with learning, and English prediction then clears
     * the screen.
     */
    private void doHandleEnter(){
    	
    	int selectedIndex = TSGlobalIME.getIme().getSelectedSuggestionIndex();
    	if(selectedIndex>0){
    		doSelectSuggestionManually(selectedIndex);
    	}else{    		
			if(isEnglishPrediction() || mComposingText.getCursor(ComposingText.LAYER1)>=1){
				initCommitInfoForWatchCursor();
				mStatus = commitText(true);
				checkCommitInfo();
				if (isEnglishPrediction()) {
					initializeScreen();
				}				
			}
    	}
    }
    
	/**
	 * Keys TSHardKeyMap maps to characters go through handleKeyLabel and space through the space
	 * handler. Other keys with no composition only move or pick shown suggestions and return null
	 * otherwise; with a composition they reach handleFunctionKeyCode.
	 */
	@Override
	public TSAutomataResult onHardwareKeyPressed(int keyCode,KeyEvent event){
		// Both flags are read before any handling so the branch below reflects the state when the
		// key arrived.
		boolean isConverting = isConverting();
		boolean composingString = hasComposingString();
		String keychar = TSHardKeyMap.getStringForKey(keyCode);
		if (keychar != null) {
            // A hardware character key ends any 12-key multi-tap in progress.
            if(mKBDMode==KBD_MODE_12KEY && m12KeyAutomata!=null) m12KeyAutomata.reset();
			handleKeyLabel(keychar);
		} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
			processHardwareKeyboardSpaceKey();
		} else {
			if(!isConverting && !composingString){
				if(mWnnWordArray!=null && mWnnWordArray.size()>0){
					TSGlobalIME ime = TSGlobalIME.getIme();
					if(TSHardKeyMap.isArrowKey(keyCode)){
						
						if(ime.onKeyForSuggestion(keyCode)) return mResult;
					}else if(keyCode==KeyEvent.KEYCODE_ENTER){

						int selectedIndex = ime.getSelectedSuggestionIndex();
						
						if(doSelectSuggestionManually(selectedIndex)) return mResult;						
					}					
				}
				return null;
			}
			
			handleFunctionKeyCode(keyCode);
		}
		return mResult;
	}
	
	private TSAutomataResult handleFunctionKeyCode(int keyCode) {
		
		if (mComposingText.size(ComposingText.LAYER1) > 0) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
	            case KeyEvent.KEYCODE_DPAD_CENTER:
			        doHandleEnter();
			        break;
			    case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!isEnableL2Converter()) {
                        commitText(false);
                    } else {
                        processLeftKeyEvent();
                    }
			        break;
			    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!isEnableL2Converter()) {
                        // Without conversion, right commits only on the 12-key keyboard.
                        if (mEngineState.keyboard == EngineState.KEYBOARD_12KEY) {
                            commitText(false);
                        }
                    } else {
                        processRightKeyEvent();
                    }
			        break;
			    case KeyEvent.KEYCODE_DEL:
			    	// In conversion, delete removes nothing: the cursor returns to the end of the
			    	// reading and the refresh below leaves conversion. With one character left and
			    	// the cursor after it, the whole screen resets.
			    	mStatus = 3;
	                if (mEngineState.isConvertState()) {
	                    mComposingText.setCursor(ComposingText.LAYER1, mComposingText.toString(ComposingText.LAYER1).length());
	                    mExactMatchMode = false;
	                } else {
	                    if (mComposingText.size(ComposingText.LAYER1) == 1 && mComposingText.getCursor(ComposingText.LAYER1) != 0) {
	                        initializeScreen();
	                        return null;
	                    } else {
	                        mComposingText.delete(ComposingText.LAYER1, false);
	                    }
	                }
	                updateViewStatusForPrediction(true, true);
			        break;
			    default:
			        break;
			 }
		}
		else{
            // With layer 1 empty, arrows reset the engine and refresh prediction, which
            // updateCandidateView runs at once since there is no text to delay for.
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isEnableL2Converter()) {
                    mConverter.init();
                }
                mStatus = 3;
                updateViewStatusForPrediction(true, true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isEnableL2Converter()) {
                    mConverter.init();
                }
                mStatus = 3;
                updateViewStatusForPrediction(true, true);
                break;
            default:
                processKeyEventNoInputCandidateShown(keyCode);
            }
		}
				
		return null;		
	}

	/**
	 * In 12-key mode the helper turns taps into output; mReplace deletes the last layer-1
	 * character first so the new output takes its place. Any key the helper declines resets its
	 * multi-tap state, and shift selects the shifted label.
	 */
	@Override
	public TSAutomataResult handleKey(TSKey handlingKey,boolean onLongPress) {
		
		mLastHandeldKey = handlingKey;
		
		if(mKBDMode==KBD_MODE_12KEY && m12KeyAutomata!=null){
			if(m12KeyAutomata.canHandleKey(handlingKey,onLongPress)){
				Japanese12KeyResult res = m12KeyAutomata.handleKey(handlingKey);
				if(res!=null && !res.isEmpty()){
					if(res.mReplace) mComposingText.delete(ComposingText.LAYER1, false);				
					handleKeyLabel(res.mOutString);
				}
				return null;
			}
		}

		if(m12KeyAutomata!=null) m12KeyAutomata.reset();
		
		int shiftKeyState = getShiftKeyState();
		String keyLabel = shiftKeyState == 0 ? handlingKey.mKeyLabel : handlingKey.mKeyLabelShift;
		int keyCode = handlingKey.mKeyCode;
		
		if(isCharacterKey(handlingKey)){	
			handleKeyLabel(keyLabel);
			return null;
		}
		if (keyCode == KeyEvent.KEYCODE_SPACE) {
			processHardwareKeyboardSpaceKey();
			return null;
		}		
		
		return handleFunctionKeyCode(keyCode);
	}	
	
	/**
	 * Optionally commits, then clears all text and forces a baseline state: QWERTY keyboard,
	 * Japanese set, no conversion, no temporary mode. The keyboard is then set from mKBDMode,
	 * hiragana pre-conversion restored, the sequence broken and the engine reinitialised.
	 */
	@Override
	public void resetAutomata(boolean commitText) {
        if(m12KeyAutomata!=null) m12KeyAutomata.reset();
        
    	if(commitText) commitAllText();
		initializeScreen();
    	
    	mComposingText.clear();
    	clearCommitInfo();
        EngineState engineState = new EngineState();
        engineState.temporaryMode = EngineState.TEMPORARY_DICTIONARY_MODE_NONE;
        engineState.keyboard = EngineState.KEYBOARD_QWERTY;
        engineState.dictionarySet = EngineState.DICTIONARYSET_JP;
        engineState.convertType = EngineState.CONVERT_TYPE_NONE;
        updateEngineState(engineState);

        if(mKBDMode==KBD_MODE_ROMAJI){
        	changeEngineMode(ENGINE_MODE_OPT_TYPE_QWERTY);
        } else if(mKBDMode==KBD_MODE_12KEY) changeEngineMode(ENGINE_MODE_OPT_TYPE_12KEY);

        mPreConverter = mPreConverterHiragana;

        clearCommitInfo();
        clearCandidate();
        mStatus = 0;
        mExactMatchMode = false;

        if (isEnableL2Converter()) breakSequence();
        
		if (mConverter != null) mConverter.init();
		mPrevCommitCount = 0;
		
	}
	
	/**
	 * Returns the kana just typed, read from layer 1 before the cursor: a small ゃ, ゅ or ょ after
	 * one of the listed i-row kana gives the pair, e.g. "きゃ", and a lone small kana maps to its
	 * full-size form, e.g. "っ" to "つ". A cursor at 0 makes substring throw, giving null.
	 */
	@Override	
	public String getPlayingSoundString(){		
		if(!isCharacterKey(mLastHandeldKey)) return null;
		try {		
			int cursorPos = mComposingText.getCursor(ComposingText.LAYER1);
			String s = mComposingText.toString(ComposingText.LAYER1);
			String res2 = s.substring(cursorPos-1, cursorPos);
			char lastchar = res2.charAt(0);
			if(cursorPos>1){
				if("ゃゅょ".indexOf(lastchar)>=0){
					char ch2 = s.charAt(cursorPos-2);
					if("きぎしじちぢにひびぴみり".indexOf(ch2)>=0) {
						res2 = String.valueOf(ch2);
						res2+=String.valueOf(lastchar);				
					}				
				}
			}
			if(res2.length()==1){
				int pos = "ぁぃぅぇぉゃゅょっ".indexOf(lastchar);
				if(pos>=0) res2 = "あいうえおやゆよつ".substring(pos, pos+1);
			}
			return res2;
		} catch (Exception e) {
		}
		
		return null;
	}

	@Override
	public void releaseMemory() {
		// Engines are closed through the handler; nothing else is released here.
		close();		
	}

	/**
	 * An index outside mWnnWordArray commits everything pending and resets instead. Otherwise the
	 * chosen word is learned and committed; English prediction first drops the composing text,
	 * which the word replaces, and afterwards adds one space except for symbols, whose picks also
	 * disarm auto space deletion.
	 */
	@Override
	public TSAutomataResult onSuggestionSelected(int index,
			CharSequence suggestion, boolean fromUser) {
		
		if(mWnnWordArray==null || index<0 || index>=mWnnWordArray.size()){
			resetAutomata(true);
			return null;
		}

		initCommitInfoForWatchCursor();
		if (isEnglishPrediction()) {
			mComposingText.clear();
		}
		
		WnnWord word = mWnnWordArray.get(index);
		
		initCommitInfoForWatchCursor();
		if(isEnglishPrediction()) mComposingText.clear();
		mStatus = commitText(word);
		
        if (isEnglishPrediction() && !mEngineState.isSymbolList()) {
            commitSpaceJustOne();
        }

        checkCommitInfo();

        if (mEngineState.isSymbolList()) {
            mEnableAutoDeleteSpace = false;
        }
        
		return mResult;
		
	}

	/**
	 * mComposingStartCursor becomes the composition start, or the cursor when there is none. A
	 * pending continued prediction or pending commit count absorbs the update as one this
	 * automaton caused. With composition and a composing region the text is only redrawn;
	 * otherwise a cursor moved back or past the tracked commits counts as a user move, which
	 * breaks the sequence, finishes a composition left without a region and resets the screen
	 * unless a selection continues.
	 */
	@Override
	public boolean onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd){
		   		
		mComposingStartCursor = (candidatesStart < 0) ? newSelEnd : candidatesStart;

		boolean hasStartedTextSelection = mHasStartedTextSelection;
        if (newSelStart != newSelEnd) {
            clearCommitInfo();
            mHasStartedTextSelection = true;
        } else {
            mHasStartedTextSelection = false;
        }
        
        if (mHasContinuedPrediction) {
            mHasContinuedPrediction = false;
            if (mPrevCommitCount > 0) mPrevCommitCount--;
            return true;
        }
		
		TSEditingUtil editUtil = TSEditingUtil.getInstance();

        final boolean usedForSelection = (candidatesStart < 0 && candidatesEnd < 0);
        if (mComposingText.size(ComposingText.LAYER1) != 0 && !usedForSelection) {
            updateViewStatus(mTargetLayer, false, true);
        } else {
            if (mPrevCommitCount > 0) {
                mPrevCommitCount--;
            } else {
                int currentCommitEndPos = mCommitStartCursor + mPrevCommitText.length();
                // clearCommitInfo comes last in the && so tracking is cleared only when the
                // position test holds, and it returns false when tracking was already off; e.g.
                // commit start 10 with "abc" committed gives end 13, so a new end of 15 counts as
                // moved.
                boolean isPreviousPosition = (newSelEnd < oldSelEnd || currentCommitEndPos < newSelEnd) && clearCommitInfo();

                if (isPreviousPosition || usedForSelection) {
                    if (isEnableL2Converter()) breakSequence();
                    if (editUtil != null && usedForSelection && mComposingText.size(ComposingText.LAYER1) != 0) {
                        editUtil.finishComposingText();
                    }
                    if (mHasStartedTextSelection != hasStartedTextSelection || !mHasStartedTextSelection) {
                        initializeScreen();
                    }
                }
            }
        }

		return true;
	}

	/**
	 * Draws only in 12-key mode and only on digit, star and pound keys. The content rect is split
	 * into left and right halves and a lower half; font sizes are computed once from the first key
	 * drawn and cached. Digits show their first label character, star and pound show two marks in
	 * the halves, star adds a size label below, and the 0 key adds "ー" in the long-press colour.
	 */
	@Override
	public void drawKey(Canvas canvas,Paint paint,TSKey key,SkinObject_Key keySkin,boolean pressed,int color){
		if(mKBDMode!=KBD_MODE_12KEY) return;
		
		int keyType = -1;
		// Digit keys map to 0-9, star to 10 and pound to 11.
		if(key.mKeyCode>=KeyEvent.KEYCODE_0 && key.mKeyCode<=KeyEvent.KEYCODE_9) keyType = key.mKeyCode - KeyEvent.KEYCODE_0;
		else if(key.mKeyCode==KeyEvent.KEYCODE_STAR) keyType = 10;
		else if(key.mKeyCode==KeyEvent.KEYCODE_POUND) keyType = 11;		
		else return;
		Rect keySize = key.getContentRect();
		
		if(mBelowRect==null) mBelowRect = new Rect(keySize); else mBelowRect.set(keySize);
		if(mLEFT_RIGHT_Rect==null) mLEFT_RIGHT_Rect = new Rect[2];
		for(int ia=0; ia<2; ia++){
			if(mLEFT_RIGHT_Rect[ia]==null) mLEFT_RIGHT_Rect[ia] = new Rect(keySize);
			else mLEFT_RIGHT_Rect[ia].set(keySize);
			
			// Left half ends at the centre and the right half starts there; e.g. left 0 and right
			// 100 give 0-50 and 50-100.
			if(ia==0) mLEFT_RIGHT_Rect[ia].right = (keySize.left+keySize.right)/2;
			else mLEFT_RIGHT_Rect[ia].left =  mLEFT_RIGHT_Rect[ia-1].right;
		}
		
		mBelowRect.top = (keySize.bottom+keySize.top)/2;
		
		// Sized to fit 60% of the key in each direction.
		if(mOneCharSize==0f) mOneCharSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "あ", keySize.width()*0.6f, keySize.height()*0.6f);
		if(mHalfCharSize==0f) mHalfCharSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "、", mLEFT_RIGHT_Rect[0].width()*0.6f, mLEFT_RIGHT_Rect[0].height()*0.6f);
			
		paint.setTextSize(mOneCharSize);
		int color2 = pressed ? keySkin.mTxtColorOver : keySkin.mTxtColorNormal;
		if(color!=0) paint.setColor(color);
		else paint.setColor(color2);
				
		if(keyType < 10){			
			TSGraphicsUtil.drawString(canvas, paint, keySize, String.valueOf(key.mKeyLabel.charAt(0)), 34);
		}else if(keyType==10){
			paint.setTextSize(mHalfCharSize);
			String s[] = {"゛","゜"};
			for(int ia=0; ia<2; ia++) TSGraphicsUtil.drawString(canvas,paint,mLEFT_RIGHT_Rect[ia],s[ia],36);

			if(mBigSmallTextSize==0f) mBigSmallTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "大 / 小", mBelowRect.width()*0.8f, mBelowRect.height()*0.8f);
			paint.setTextSize(mBigSmallTextSize);
			TSGraphicsUtil.drawString(canvas,paint,mBelowRect,"大 / 小",34);
		}else if(keyType==11){
			paint.setTextSize(mHalfCharSize);
			String s[] = {"、","。"};
			for(int ia=0; ia<2; ia++) TSGraphicsUtil.drawString(canvas,paint,mLEFT_RIGHT_Rect[ia],s[ia],36);
		}
		
		if(keyType==0){
			color2 = pressed ? keySkin.mLongTxtColorOver : keySkin.mLongTxtColorNormal;
			paint.setColor(color2);
			
			paint.setTextSize(mHalfCharSize);
			TSGraphicsUtil.drawString(canvas,paint,mBelowRect,"ー",36);
		}
		
	}	
	
	/**
	 * Only slot 1 is ever filled; slot 0 is reset to null on every call.
	 */
	SlideBubbleFor5Dir[] slideImages;
	/**
	 * Reuses one SlideBubbleFor5Dir, pointing it at the current key; outside 12-key mode returns
	 * null.
	 */
	@Override
	public TSSlideDrawable[] getSlideDrawableImages(TSKey currentKey) {
		if(mKBDMode!=KBD_MODE_12KEY || m12KeyAutomata==null) return null;		
		
		if(slideImages==null) slideImages = new SlideBubbleFor5Dir[2];
		
		slideImages[0] = null;
		
		if(slideImages[1]==null) slideImages[1] = new SlideBubbleFor5Dir(mContext,currentKey,true);
		else slideImages[1].setKey(currentKey);
		
		return slideImages;
	}
	
	@Override
	public boolean onSlideStart(TSKey currentKey,float x,float y){
		try {
			SlideBubbleFor5Dir currentImage = (SlideBubbleFor5Dir) getSlideDrawableImages(currentKey)[1];
			currentImage.setData(currentKey, x, y,0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onSlideMove(TSKey currentKey,float x,float y){
		try {
			SlideBubbleFor5Dir currentImage = (SlideBubbleFor5Dir) getSlideDrawableImages(currentKey)[1];
			currentImage.setData(currentKey, x, y,1);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public TSAutomataResult onSlideEnd(TSKey currentKey,float x,float y){
		try {
			SlideBubbleFor5Dir currentImage = (SlideBubbleFor5Dir) getSlideDrawableImages(currentKey)[1];
			currentImage.setData(currentKey, x, y,1);
			char rst = currentImage.getCurrentOutData();
			
			currentImage.setData(currentKey, x, y,2);

			if(rst!=0){
				if(mKBDMode==KBD_MODE_12KEY && m12KeyAutomata!=null) m12KeyAutomata.reset();
				handleKeyLabel(String.valueOf(rst));
				if(m12KeyAutomata!=null) m12KeyAutomata.adjustMultitapStatus(currentKey,rst);
				return mResult;
			}else if(m12KeyAutomata!=null){
				handleKey(currentKey, false);
				return mResult;
			}
		} catch (Exception e) {		
		}		
		return null;
	}
	
	private Japanese12Key m12KeyAutomata;
	private Rect mBelowRect;
	private Rect[] mLEFT_RIGHT_Rect;
	private SymbolList mConverterSymbolEngineBack;
	private RomkanFullKatakana mPreConverterFullKatakana;
	private RomkanHalfKatakana mPreConverterHalfKatakana;
	private Romkan mPreConverterHiragana;
	/**
	 * Set once setContext has built the engines, so later calls skip that setup.
	 */
	private boolean mbPrepared = false;
	
	/**
	 * Runs delayed prediction and engine closing on the looper of the thread that created it in
	 * setContext.
	 */
	static class JapaneseAutomataHandler extends Handler {
		private TSJapaneseAutomata mAutomata;
		
		public JapaneseAutomataHandler(TSJapaneseAutomata au){
			mAutomata = au;
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
            case MSG_PREDICTION:
            	mAutomata.updatePrediction();
                break;
            case MSG_CLOSE:
                if (mAutomata.mConverterJAJP != null) mAutomata.mConverterJAJP.close();
                if (mAutomata.mConverterSymbolEngineBack != null) mAutomata.mConverterSymbolEngineBack.close();
                break;
	        }
	    }		
	}

    /**
     * Cached font sizes for drawKey; 0 means not yet computed.
     */
    private float mOneCharSize = 0;
    private float mHalfCharSize = 0;
    private float mBigSmallTextSize = 0;
    
    /**
     * In a request passed to updateEngineState, INVALID marks a field left unchanged; in
     * mEngineState it marks a field never set.
     */
    private class EngineState {
        public static final int INVALID = -1;
        public static final int DICTIONARYSET_JP = 0;
        public static final int DICTIONARYSET_EN = 1;
        public static final int CONVERT_TYPE_NONE = 0;
        public static final int CONVERT_TYPE_RENBUN = 1;
        public static final int CONVERT_TYPE_EISU_KANA = 2;
        public static final int TEMPORARY_DICTIONARY_MODE_NONE = 0;
        public static final int TEMPORARY_DICTIONARY_MODE_SYMBOL = 1;
        public static final int PREFERENCE_DICTIONARY_PERSON_NAME = 1;
        public static final int PREFERENCE_DICTIONARY_POSTAL_ADDRESS = 2;
        public static final int PREFERENCE_DICTIONARY_EMAIL_ADDRESS_URI = 3;
        public static final int KEYBOARD_QWERTY = 1;
        public static final int KEYBOARD_12KEY = 2;

        public int dictionarySet;
        public int convertType;
        public int temporaryMode;
        public int preferenceDictionary;
        public int keyboard;

        public EngineState() {
            dictionarySet = INVALID;
            convertType = INVALID;
            temporaryMode = INVALID;
            preferenceDictionary = INVALID;
            keyboard = INVALID;
        }
        public boolean isRenbun() {
            return (convertType == CONVERT_TYPE_RENBUN);
        }
        public boolean isEisuKana() {
            return (convertType == CONVERT_TYPE_EISU_KANA);
        }
        public boolean isConvertState() {
            return (convertType != CONVERT_TYPE_NONE);
        }
        public boolean isSymbolList() {
            return (temporaryMode == TEMPORARY_DICTIONARY_MODE_SYMBOL);
        }
        public boolean isEnglish() {
            return (dictionarySet == DICTIONARYSET_EN);
        }
    }

}
