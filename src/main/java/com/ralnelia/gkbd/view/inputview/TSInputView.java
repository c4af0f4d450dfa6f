/*
 * Renders an on-screen keyboard and turns touches on it into input. All keys are painted into a
 * background bitmap, which is copied into a work bitmap that onDraw blits; single key rectangles
 * are patched there as keys go down and up. Touch events are dispatched to per-pointer
 * TSTouchPointer trackers. onTouchDown, onTouchMove and onTouchUp take a tracker, arm long-press
 * and auto-repeat messages on a Handler, run slides, and end in onHandleKey. There a key goes
 * first to the current automata, whose result is sent to the IME; otherwise a switch on the key
 * code sends key events or text, or changes shift or keyboard.
 */
package com.ralnelia.gkbd.view.inputview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.TSDebugModeManager;
import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.automata.TSAutomataResult;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardChain;
import com.ralnelia.gkbd.key.TSKeyboardDisplayState;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguagePack;
import com.ralnelia.gkbd.languagepack.TSLanguagePackManager;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.network.TSSkinNetClient;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSArrowDrawable;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.TSEditingUtil;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.util.soundandvibrator.TSKeyToSoundV2;
import com.ralnelia.gkbd.util.soundandvibrator.TSKeytonePlayer;
import com.ralnelia.gkbd.util.soundandvibrator.TSVibrator;
import com.ralnelia.gkbd.view.TSInputViewSizeInfo;
import com.ralnelia.gkbd.view.popup.TSAdPopup;
import com.ralnelia.gkbd.view.popup.TSMenuPopup;
import com.ralnelia.gkbd.view.trace.TSTraceEffect;
import com.ralnelia.globalkeyboard.TSGlobalIME;
import com.ralnelia.globalkeyboard.TSKeyboardSettingActivity;
import com.ralnelia.globalkeyboard.TSVoiceInputActivity;

import java.util.ArrayList;

/**
 * Implements the trace-effect draw callback, so TSTraceEffect can have this view paint keys
 * without their background. The constructor stores itself in a static field, so getInputView
 * returns the most recently constructed instance. The pointer-ID bookkeeping below is static and
 * shared by all instances.
 */
public class TSInputView extends View implements TSTraceEffect.DrawKeyCallback {
    /**
     * Delay in milliseconds, passed to Handler.sendMessageDelayed, before a held key fires
     * onLongPressTimerExpired. It is public and not final, so other code can change it at run
     * time.
     */
    public static long LONG_PRESS_TIMER_DELAY = 400;
    /**
     * The space bar uses a shorter 200 ms delay, so a long hold on space reaches
     * onLongPressTimerExpired sooner than other keys.
     */
    private static long LONG_PRESS_TIMER_DELAY_FOR_SPACE = 200;

    private static final String szCOM = ".com";
    private static final String szWWW = "www.";

    /**
     * At most two pointers are tracked at once. A third finger's ID is never added to
     * mValidPointerIDArray, so its events are ignored.
     */
    final static int MAX_POINTER_COUNT = 2;
    /**
     * Message codes for InputViewMsgHandler. Each one is dispatched in handleMessage; the
     * numbering has gaps.
     */
    final static int MSG_HANDLE_LONG_PRESS_KEY = 0;
    final static int MSG_HANDLE_KEY_EVENT = 3;
    final static int MSG_HIDE_BUBBLE_NOW = 6;
    final static int MSG_SHOW_AD_POPUP = 7;

    /**
     * A zero delay still posts the hide message through the queue, so a down event that follows
     * can remove it with removeHideBubbleMessage before it runs.
     */
    final static long BUBBLE_HIDE_DELAY = 0;
    /**
     * Ad popup delays in milliseconds, chosen by startAdShowDelayTimer. A delay of 0 means no
     * message is posted, so before expiry no ad is scheduled unless debug mode supplies 1000 ms.
     */
    final static long SHOW_AD_POPUP_DELAY_DEBUG = 1000;
    final static long SHOW_AD_POPUP_DELAY_AFTER_EXPIRED = 5000; //5초 후에 보이게 하자
    final static long SHOW_AD_POPUP_DELAY_BEFORE_EXPIRED = 0; //기간 만료전에는 보이게 하지 말자

    /**
     * Pointer IDs accepted since the last ACTION_DOWN. The array is allocated once.
     * resetValidPointerID only sets the count to zero, and entries past the count are ignored.
     */
    static private int[] mValidPointerIDArray = null;
    private static int mValidPointerIDCount = 0;
    private static TSInputView singletone = null;


	/**
	 * Shared "new" badge drawable, loaded lazily by the static drawNewBadge and kept for later
	 * draws.
	 */
	private static Drawable mBadgeNew = null;

    /**
     * The shift key codes. onHandleKey does not reset the automata for these, so a composition in
     * progress survives a shift toggle.
     */
    final static int[] mKeyCodeSetWhichDoesNotAffectToAutomata = new int[]{ KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT };
    /**
     * Vertical touch offset subtracted in getKeyByPostion. It is computed lazily as 3 percent of
     * the view height.
     */
    private float mAdjustYPOS;
    private EditorInfo mEditorInfo;
    /**
     * Enter label font size cached by getBubbleStringSizeForKey. Zero means not yet computed;
     * onStartInputView resets it.
     */
    private float mEnterLabelTextSize;
    /**
     * mEnterLabel_Origin holds the editor's action label, and mEnterLabel_Display is that label
     * shortened to fit the enter key. The display label is built lazily in drawEnterKey and
     * cleared by onKeyboardChanged and onStartInputView.
     */
    private String mEnterLabel_Display;
    private String mEnterLabel_Origin;
    public TSKeyboardChain mCurKeyobardChain;
    /**
     * Index passed to setKeyboardChain. Chain 0 gets the main-language bookkeeping and the English
     * key; chain 1 is treated as the emoticon chain in updateKeyboardDiplayState.
     */
    public int mCurKeyboardChainID;

    /**
     * Key pressed during the current touch event. invalidateKey records it so that
     * onTouchEventImple can show its bubble once the trackers have run.
     */
    private TSKey mLastDownKey;
    /**
     * Set by releaseMemory. Afterwards onMeasure, onTouchEventImple and onDraw stop their normal
     * work; no method here clears it again.
     */
    private boolean mMemoryReleased;
    private ViewGroup mParent;
    /**
     * Keyboard supplied by an automata result. While it is non-null, getCurrentKeyboard returns it
     * instead of the chain's current keyboard, both for drawing and for hit-testing.
     */
    private TSKeyboard mPrivateKeyboard;

    private TSMenuPopup mSettingPopup;

    private TSSuggestAI mSuggestAI;
    /**
     * When set through setTouchConsumedByGesture, a release that is not a slide neither emits the
     * key nor adds a trace effect in onTouchUp.
     */
    private boolean mTouchConsumedByGesture;

    public InputViewLoopTimer mViewLoop;
    private TSArrowDrawable mArrowDrawable;
    private TSArrowDrawable mArrowDrawableForBubble;

    /**
     * Two slide drawables for the pressed slidable key: index 0 is drawn on the key and index 1 in
     * the bubble, as getImageForKey reads them. It is null when no slidable key is down.
     */
    private TSSlideDrawable[] mCurSlideDrawable;
    private TSKeytonePlayer  mKeytonePlayer;
    private TSVibrator       mVibrator;

    /**
     * Settings snapshot taken in applySettings. The sound and vibration paths read these fields
     * rather than the settings store.
     */
    private int              mnVibratorDuration;
    private int			     mnSoundVolume;
    private String           mszKeytoneID;
    /**
     * mbCheckGiventime comes from isEnablekdbTime and lets keys keep working even when mbExpired
     * is set. mbPurchased suppresses all ad logic.
     */
    private boolean          mbCheckGiventime;
    private boolean          mbExpired;
    private boolean          mbKey2SoundPrepared;
    private boolean          mbKeyDrawStateChanged;
    /**
     * Coalesces redraw requests. requestDrawScreen and sendRedrawEvent invalidate only while this
     * is false, and onDraw holds it true for the whole draw, so requests made during drawing are
     * absorbed.
     */
    private boolean          mbNeedDrawView;
    private boolean          mbNeedNewBadge;
    /**
     * Whether a committed suggestion gets a trailing space. updateKeyboardDiplayState clears it
     * for several display states and for password and email fields.
     */
    private boolean          mbNeedSpaceAfterSelectingSuggest;
    private boolean          mbPurchased;
    private boolean          mbRTLKeyboard;
    private boolean          mbUseAIDIC;
    private boolean          mbUseBubble;
    private boolean          mbUseDIC;
    private boolean          mbUseKey2Sound;
    private boolean          mbUseSound;
    private boolean          mbUseVibrator;
    /**
     * One tracker per pointer ID, indexed by ID. getPointerTracker grows the list on demand;
     * trackers are reused and never removed.
     */
    private ArrayList<TSTouchPointer> mPointerTrackers;

    public TSTraceEffect mTraceEffect;
    private TSAdPopup mAdPopup;

    public TSInputViewData mViewData;
    /**
     * Alpha applied to the backgrounds of keys that are not pressed, in drawKey. setTransparent
     * derives it from the custom skin transparency; 255 is fully opaque.
     */
    private int				mCurAlphaVal = 255;

    /**
     * Cleared right after showLanguageChangeGuide runs, so the guide appears on the first space
     * press with more than one keyboard. applySettings reloads the value from the settings.
     */
    private boolean			mbNeedShowLanguageChangeGuide = true;

    /**
     * The loop timer must exist before applySettings runs, because applySettings writes its trace
     * timing without a null check. DeviceInfo.getInstance is called with the context before any
     * settings are read.
     */
    public TSInputView(Context context){
        super(context);

        singletone = this;

        mViewData = TSInputViewData.getInstance(this);
        mViewLoop = new InputViewLoopTimer(this);
        mPointerTrackers = new ArrayList<TSTouchPointer>();

        DeviceInfo.getInstance(context);

		applySettings();
    }

    public static TSInputView getInputView() {
        return singletone;
    }

    // If some hard key events are handled and generates inputs, it returns true.
    // Otherwise, it returns false.
    public boolean onHardwareKeyPressed(int keyCode, KeyEvent event)
	{
		// The automata gets the hardware key first, and a non-null result means it produced input.
		// A null result resets the automata, so composing state does not carry across a hardware
		// key the automata did not handle.
		if(mViewData.mAutomata != null){
			TSAutomataResult result = mViewData.mAutomata.onHardwareKeyPressed(keyCode, event);
			if(result != null){
		    	onHandleAutomataResult(mViewData.mAutomata, result);
		    	return true;
			}
			else{
		    	mViewData.mAutomata.resetAutomata(true);
			}
		}
		return false;
	}

	/**
	 * Reloads every preference and rebuilds the objects that depend on them. Trace effects are
	 * removed before mTraceEffect is replaced. The tone player and vibrator are cleared so that a
	 * disabled feature leaves them null. Afterwards requestLayout lets onMeasure pick up the IME's
	 * current size info, and createOriginalImage repaints all keys with the new transparency.
	 */
	public void applySettings()
	{
	    removeAllTraceEffects();

		mKeytonePlayer = null;
		mVibrator = null;

        TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());

        mbNeedShowLanguageChangeGuide = keyboardSettings.isNeedLanguageChangeGuide();

        mbUseBubble = keyboardSettings.isBubbleEnabled();

        mbUseSound = keyboardSettings.isSoundEnabled();
        mszKeytoneID = keyboardSettings.getKeytoneID();
        mnSoundVolume = keyboardSettings.getSoundVolume();

        mbUseKey2Sound = keyboardSettings.isKey2SoundEnabled();

        mbUseVibrator = keyboardSettings.isVibratorEnabled();
        mnVibratorDuration = keyboardSettings.getVibratorDuration();

        if(keyboardSettings.isCustomSkinEnabled()){
            setTransparent(keyboardSettings.getCustomSkinTransparency());
        }
        else{
            setTransparent(0);
        }

        if(mbUseSound){
            mKeytonePlayer = TSKeytonePlayer.getInstance(getContext(), mszKeytoneID);
            mKeytonePlayer.setVolume(mnSoundVolume);
        }
        if(mbUseVibrator){
            mVibrator = TSVibrator.getInstance(getContext());
            if(mVibrator != null){
                mVibrator.setStrength(mnVibratorDuration);
            }
        }
        mViewSizeInfo = TSGlobalIME.getIme().getViewSizeInfo();
        mViewLoop.mTraceEffectTimeElapse = 0;
        mTraceEffect = null;
        if (keyboardSettings.isTraceEnabled()){
            // The duration setting is scaled to a tick count: a setting of 3 gives 300, then 300 /
            // 10.0 = 30. addKeyForTraceEffect adds keys only when this count is at least 5, so a
            // setting of 0 adds no trace even when traces are enabled.
            int traceDuration = keyboardSettings.getTraceDuration() * 100;
            mViewLoop.mTraceEffectTimeElapse = (int)(traceDuration / 10.0);
            mTraceEffect = TSTraceEffect.createEffect(getContext(), keyboardSettings.getTraceID());
        }

        mbUseDIC = keyboardSettings.isDicEnabled();
        // The AI flag is forced off when dictionaries are disabled. An existing suggestion engine
        // gets its user and AI dictionaries switched by the same flag.
        if(mbUseDIC){
            mbUseAIDIC = keyboardSettings.isAIDicEnabled();
            if(mSuggestAI != null){
                mSuggestAI.enableUserDic(mbUseAIDIC);
                mSuggestAI.enableAiDic(mbUseAIDIC);
            }
        }
        else{
            mbUseAIDIC = false;
        }
        if(mbUseKey2Sound && mbUseSound)	prepareKey2Sound();

        requestLayout();

        createOriginalImage();
        requestDrawScreen();
    }
    /**
     * Rebuilds mSuggestAI for the current language. It stays null when dictionaries are off or the
     * language uses private candidates. If the language dictionary fails to open, the engine is
     * kept only when the AI dictionary is on; otherwise it is dropped. onKeyboardChanged calls
     * this once the current keyboard is known.
     */
    private void createAIDIC(){
        mSuggestAI = null;
        if(!mbUseDIC)	return;

        if(isNeedPrivateCandidate()){	//특정언어의 경우에는 별단의 후보단어들을 사용한다.
            return;
        }

        //사용자 단어이용여부에 기초하여 해당한 사전들을 만들고 제안단어회복을 위한 준비를 진행한다.
        mSuggestAI = TSSuggestAI.getInstance(getContext());

        TSLanguagePack languagePackByLanguage = TSLanguagePackManager.getInstance(getContext()).getLanguagePackByLanguage(getCurrentLangageCode());

        if(mSuggestAI != null) {
            if(!mSuggestAI.openDic(languagePackByLanguage)){
                if(!mbUseAIDIC){
                    mSuggestAI = null;
                }
            }
        }

        if(mSuggestAI != null) {
            mSuggestAI.enableUserDic(mbUseAIDIC);
            mSuggestAI.enableAiDic(mbUseAIDIC);
        }
    }

    /**
     * Brings view state in line with the chain's current keyboard. It hides the bubble and cancels
     * its pending hide, clears the enter label and any private keyboard, recomputes RTL and
     * display state, and hands the keyboard to mViewData. It then reloads key sounds, resets shift
     * mode to 0, rebuilds the suggestion engine and repaints. Slide drawables are dropped because
     * they belong to the previous keyboard's keys.
     */
    public void onKeyboardChanged()
	{
        if (mViewData.mBubble != null) {
            mViewData.mInputViewHadler.removeHideBubbleMessage();
            mViewData.mBubble.hideNow();
        }

		mbRTLKeyboard = false;

		mEnterLabel_Display = null;

		setPrivateKeyboard(null);

		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard != null){
			mbRTLKeyboard = TSLanguageSet.isRTLLanguage(curKeyboard.mLanguageCode);

			updateKeyboardDiplayState(curKeyboard);

			mViewData.onKeyboardChanged(curKeyboard);
		}


        if(mbUseKey2Sound && mbUseSound)	prepareKey2Sound();

        DeviceInfo.getInstance(getContext()).setShiftMode(0, false);

        createAIDIC();

        mCurSlideDrawable = null;

        createOriginalImage();
        requestDrawScreen();
	}

	/**
	 * Returns null when dictionaries are disabled or the editor's input variation is one of the
	 * three password kinds. Otherwise it returns mSuggestAI, which may itself be null. With no
	 * EditorInfo the variation is taken as 0.
	 */
	public TSSuggestAI getSuggestionAI() {
		if(!mbUseDIC)	return null;
		
		int inputVariation = 0;
		if(mEditorInfo != null){
			inputVariation = mEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;
		}

		// no suggestions for password fields
		if(inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
				inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
				inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
			return null;
		}
		
		return mSuggestAI;
	}

	/**
	 * Reads the per-language flag from TSLanguageSet for the current language code. An unknown
	 * code counts as false.
	 */
	public boolean isNeedPrivateCandidate(){
		String languageCode = getCurrentLangageCode();
		TSLanguage languageInfoByCode = TSLanguageSet.getInstance().getLanguageInfoByCode(languageCode);
		if(languageInfoByCode != null){
			return languageInfoByCode.mUsePrivateCandidate;
		}
		
		return false;
	}

	public boolean isSuggestDicOpen(){
		if(mSuggestAI != null)	return mSuggestAI.isDicOpen();
		
		return false;
	}
	
    /**
     * The automata gets the first chance to apply the chosen suggestion. When it returns no
     * result, the automata is reset, suggestions are cleared, and the text is committed directly.
     * A trailing space is added when mbNeedSpaceAfterSelectingSuggest is set, so choosing "hello"
     * commits "hello ". Returns whether the automata handled the selection.
     */
    public boolean onSuggestionSelected(int index, CharSequence changedStr, boolean changed){
        boolean bProcessed = false;

        isNeedPrivateCandidate();

		if(mViewData.mAutomata != null){
			TSAutomataResult result = mViewData.mAutomata.onSuggestionSelected(index, changedStr, changed);
			if(result != null){
		    	onHandleAutomataResult(mViewData.mAutomata, result);
		    	bProcessed = true;
			}
		}

        if(!bProcessed){
            TSGlobalIME ime = TSGlobalIME.getIme();
            if(mViewData.mAutomata != null)	mViewData.mAutomata.resetAutomata(true);
            ime.setSuggestions(null, -1);

            if(mbNeedSpaceAfterSelectingSuggest){
                String str = changedStr + " ";

                ime.applyComposingResult(str);
            }
            else{
                ime.applyComposingResult(changedStr);
            }

        }

        return bProcessed;
    }

    /**
     * Installs the chain and records its index. For chain 0 with more than one keyboard it keeps
     * the saved main non-English language consistent. If the current keyboard is English, a saved
     * language that is missing from the chain or is English is replaced with a non-English
     * keyboard's code; otherwise the current language becomes the saved one. The voice key is then
     * enabled or disabled, and onKeyboardChanged finishes the switch.
     */
    public void setKeyboardChain(TSKeyboardChain keyobardChain, int indexChain)
	{
		this.mCurKeyobardChain = keyobardChain;

		mCurKeyboardChainID = indexChain;
        if(indexChain == 0 && keyobardChain != null){
            if(keyobardChain.getKeyboardCount() > 1){
                TSKeyboard curKeyboard = mCurKeyobardChain.getCurKeyboard();

                TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());

                if(curKeyboard != null && keyboardSettings != null){
                    if("en".equals(curKeyboard.mLanguageCode)){
                        String mainLanguageCodeExceptEnglish = keyboardSettings.getMainLanguageExceptEnglish();
                        TSKeyboard curKeyboard1 = mCurKeyobardChain.getKeyboarByLang(mainLanguageCodeExceptEnglish);

                        if(curKeyboard1 == null || "en".equals(curKeyboard1.mLanguageCode)){
                            curKeyboard1 = mCurKeyobardChain.getKeyboardByLangExceptEng();
                            if(curKeyboard1 != null){
                                keyboardSettings.setMainLanguageExceptEnglish(curKeyboard1.mLanguageCode);
                            }
                        }
                    }
                    else{
                        //입력주언어를 영어이외의 언어로 고정하고 지금부터는 자판전환시 이 언어로 만질것이다.
                        keyboardSettings.setMainLanguageExceptEnglish(curKeyboard.mLanguageCode);
                    }
                }
            }
        }
        Context context = getContext();
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        boolean trun_on_voice = true;
        // A null DeviceInfo skips the device check, leaving SpeechRecognizer availability alone to
        // decide.
        if((deviceInfo != null && !deviceInfo.isVoiceInputEnable()) || !SpeechRecognizer.isRecognitionAvailable(context)){
            trun_on_voice = false;
        }
        if(mCurKeyobardChain != null){
            mCurKeyobardChain.enableVoiceInputKey(trun_on_voice);
        }

        onKeyboardChanged();
	}

    /**
     * Size source for onMeasure, refreshed from the IME in applySettings.
     */
    private TSInputViewSizeInfo mViewSizeInfo;

	//assume that resizing is not allowed so that the size given by TSGlobalIME decides the size.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// After releaseMemory the view falls back to default measuring. Otherwise resolveSize
		// honors the parent's spec: with an EXACTLY spec of 700 px the height is 700 whatever size
		// was requested.
		if(mMemoryReleased){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

        int measuredWidth = android.view.View.resolveSize(mViewSizeInfo.inputViewSize.x, widthMeasureSpec);
        int measuredHeight = android.view.View.resolveSize(mViewSizeInfo.inputViewSize.y, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Maps a touch point to an enabled key of the current keyboard, first shifting y up by 3
	 * percent of the view height. With a height of 800 the offset is 24, so a touch at y 100 is
	 * looked up at y 76. The offset is computed once; if the height was 0 at the first call it
	 * stays 0 and is computed again on the next call. Disabled keys and misses give null.
	 */
	protected TSKey getKeyByPostion(float x, float y){
		if(mAdjustYPOS == 0){
			mAdjustYPOS = (float)getHeight() * 0.03f;
		}
		y -= mAdjustYPOS;
		
		TSKeyboard kbd = this.getCurrentKeyboard();
		if(kbd == null)	return null;
		
		TSKey key = kbd.getKeyAtPosition((int)x, (int)y);
		
		if(key == null)	return null;
		if(!key.isEnabled())	return null;
		
		return key;
	}
	
    /**
     * When a private keyboard is already set, any new value, including null, replaces it and the
     * whole view is redrawn. When none is set, a null value returns without redrawing, so resetAll
     * and automata results without a keyboard cost no repaint.
     */
    protected void setPrivateKeyboard(TSKeyboard privateKeyboard) {
        if(mPrivateKeyboard != null){
        	mPrivateKeyboard = privateKeyboard;
        }
        else{
        	mPrivateKeyboard = privateKeyboard;
        	if(mPrivateKeyboard == null)	return;
        }
        
        redarwAllViews();
    }

    public void onShiftModeChanged()
	{
		redarwAllViews();
	}

	/**
	 * Long-press timing runs as a delayed Handler message. Stopping removes any pending one, and
	 * startLongPressTimer always stops first, so at most one is pending. Both tolerate mViewData
	 * or its handler being null.
	 */
	protected void stopLongPressTimer(){
		if(mViewData == null)	return;
		if(mViewData.mInputViewHadler == null)	return;
		mViewData.mInputViewHadler.removeLongPressEvent();
	}
	
	protected void startLongPressTimer(TSTouchPointer tracer, long delay){
		stopLongPressTimer();
		
		if(mViewData == null)	return;
		if(mViewData.mInputViewHadler == null)	return;
		
		mViewData.mInputViewHadler.sendLongPressEvent(tracer, delay);
	}
	
	/**
	 * Auto-repeat runs in mViewLoop; passing false with a null tracker stops it. Both methods do
	 * nothing once releaseMemory has cleared mViewLoop.
	 */
	protected void startAutoRepeatTimer(TSTouchPointer tracer){
		if(mViewLoop != null){
			mViewLoop.startAutoRepeat(true, tracer);
		}
	}
	
	protected void stopAutoRepeatTimer(){
		if(mViewLoop != null){
			mViewLoop.startAutoRepeat(false, null); 
		}
	}

    /**
     * Runs when the long-press message fires. Slidable keys other than space get no long-press
     * action, and the timer is just cleared. A key that does not auto-repeat is handled as a long
     * press, then the pressed state and tracker are reset, so lifting the finger emits nothing
     * more. An auto-repeating key is emitted once as a normal press and then handed to the
     * auto-repeat loop.
     */
    protected void onLongPressTimerExpired(TSTouchPointer tracer) {
        if(tracer == null)	return;
        
        TSKey key = tracer.mKey;
        boolean bNeedLongPressPopup = (key != null);
        if(key != null && (key.mbSlidable && key.mKeyCode != KeyEvent.KEYCODE_SPACE)) {
            bNeedLongPressPopup = false; 
        }
        
        if(bNeedLongPressPopup) {
            
            if(key != null){
                if(!key.isAutoRepeatable()){
                    onHandleKey(key, true, 0);
                    
                    downKeyChanged(null, false);

                    tracer.reset();
                    
                    requestDrawScreen();
                }
                else{
                    onHandleKey(key, false, 0);
                    
                    startAutoRepeatTimer(tracer);
                }
            }
        }
        else {
            stopLongPressTimer();
        }
    }

	/**
	 * Returns the tracker for a pointer ID, growing the list until that index exists. With one
	 * tracker and id 3, trackers 1, 2 and 3 are created.
	 */
	private TSTouchPointer getPointerTracker(int id) {
        ArrayList<TSTouchPointer> pointers = mPointerTrackers;
        final int pointerCount = pointers.size();
        for(int i = pointerCount; i <= id; i++) {
            pointers.add(new TSTouchPointer(i, this));
        }
        
        TSTouchPointer pointerTracker = pointers.get(id);
        
        return pointerTracker;
	}

	/**
	 * Single-touch path, used when multitouch is disabled. Only DOWN, MOVE and UP are forwarded,
	 * all to tracker 0; any other action, including CANCEL, returns false.
	 */
	private boolean onSingleTouchEventImple(MotionEvent me) {
        int action = me.getAction();
        long eventTime = me.getEventTime();

        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int x = (int)me.getX();
            int y = (int)me.getY();

            TSTouchPointer pointerTracker = getPointerTracker(0);

			if(action == MotionEvent.ACTION_DOWN){
				return pointerTracker.onDownEvent(x, y, eventTime);
			}
			else if(action == MotionEvent.ACTION_UP){
				return pointerTracker.onUpEvent(x, y, eventTime);
			}
			else if(action == MotionEvent.ACTION_MOVE){
				return pointerTracker.onMoveEvent(x, y, eventTime);
			}
        }

        return false;
	}

    /**
     * Records an accepted pointer ID; the first call allocates the array. Once the count reaches
     * MAX_POINTER_COUNT, further IDs are dropped: with two fingers down, a third finger's ID is
     * never stored and none of its events reach a tracker.
     */
    private static void addValidPointerID(int pointerID){
        if(mValidPointerIDArray == null){
            mValidPointerIDArray = new int[MAX_POINTER_COUNT];
            mValidPointerIDCount = 1;
            mValidPointerIDArray[0] = pointerID;
        }
        else{
            if(mValidPointerIDCount < MAX_POINTER_COUNT){
                mValidPointerIDArray[mValidPointerIDCount] = pointerID;
                mValidPointerIDCount++;
            }
        }
    }

    private static void resetValidPointerID(){
        mValidPointerIDCount = 0;
    }

    /**
     * Linear scan over the first mValidPointerIDCount entries. With a count of 0, which holds
     * before the first DOWN and after each UP, every ID is invalid.
     */
    private static boolean isValidPointerID(int pointerID){
        final int count = mValidPointerIDCount;
        int[] validIDs = mValidPointerIDArray;
        for(int i = 0; i < count; i++){
            if(validIDs[i] == pointerID){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Multitouch dispatch. A MOVE event carries all pointers, so each valid one goes to its own
     * tracker; other actions concern only the pointer at the action index. mbKeyDrawStateChanged
     * and mLastDownKey are cleared first, so after the trackers run, a single bubble update and
     * redraw cover everything that changed in this event.
     */
    private boolean onTouchEventImple(MotionEvent me) {
		if(mMemoryReleased)	return false;
        if(!TSConst.S_ENABLE_MULTITOUCH) {
            return onSingleTouchEventImple(me);
        }

        final int pointerCount = me.getPointerCount();
        final int action = me.getActionMasked();
        final long eventTime = me.getEventTime();
        final int index = me.getActionIndex();
        final int id = me.getPointerId(index);
        final int x = (int)me.getX(index);
        final int y = (int)me.getY(index);

        boolean ret = false;

        mbKeyDrawStateChanged = false;

        mLastDownKey = null;

        if(action == MotionEvent.ACTION_MOVE) {
            for(int i = 0; i < pointerCount; i++) {
                int pointerID = me.getPointerId(i);
            	if(!isValidPointerID(pointerID))	continue;

                TSTouchPointer pointerTracker = getPointerTracker(pointerID);
                if(pointerTracker.onMoveEvent((int)me.getX(i), (int)me.getY(i), eventTime)) {
                    ret = true;
                }
            }
        }
        else {
            // A primary DOWN starts a fresh set of valid IDs. A POINTER_DOWN adds to the set only
            // while fewer than two IDs are held.
            if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN){
                if(action == MotionEvent.ACTION_DOWN){
                	resetValidPointerID();
                }
                
                addValidPointerID(id);
            }
            
            if(isValidPointerID(id)){
	            TSTouchPointer pointerTracker = getPointerTracker(id);
	            switch(action) {
	                case MotionEvent.ACTION_DOWN: {
	                    ret = pointerTracker.onDownEvent(x, y, eventTime);
	                    break;
	                }
	                case MotionEvent.ACTION_UP: {
	                    ret = pointerTracker.onUpEvent(x, y, eventTime);
	                    break;
	                }
	                case MotionEvent.ACTION_CANCEL: {
	                    ret = pointerTracker.onCancelEvent(x, y, eventTime);
	                    break;
	                }
	                case MotionEvent.ACTION_POINTER_DOWN: {
	                    ret = pointerTracker.onDownEvent(x, y, eventTime);
	                    break;

	                }
	                case MotionEvent.ACTION_POINTER_UP: {
	                    ret = pointerTracker.onUpEvent(x, y, eventTime);
	                    break;
	                }
	            }
            }

            // After the last finger lifts the valid set is empty, so MOVE events that arrive
            // before the next DOWN are ignored.
            if(action == MotionEvent.ACTION_UP) {
                resetValidPointerID();
            }

        }
        
        if(mbKeyDrawStateChanged){
            if(mLastDownKey != null){
                showBubble(mLastDownKey);
            }

            requestDrawScreen();
        }

        // On an accepted down, a pending bubble hide is cancelled so the bubble stays up for the
        // new key. On the first finger the parent is told not to intercept, which keeps the touch
        // stream here while the finger slides; the parent is cached on first use.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if(ret){
                if(mViewData.mBubble.isShowing()){
                    mViewData.mInputViewHadler.removeHideBubbleMessage();
                }
                if(action == MotionEvent.ACTION_DOWN){
                    if(mParent == null){
                        mParent = (ViewGroup)this.getParent();
                    }
                    if(mParent != null){
                        mParent.requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
        }
        // Lifting the last finger schedules the bubble hide through the handler and lets the
        // parent intercept touches again.
        if (action == MotionEvent.ACTION_UP) {
            if(mViewData.mBubble.isShowing()) {
                mViewData.mInputViewHadler.sendHideBubbleMessge();
            }
            if(mParent != null) {
                mParent.requestDisallowInterceptTouchEvent(false);
            }
        }
        
        return ret;
    }

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean ret = onTouchEventImple(me);
            float x = me.getX();
            float y = me.getY();

            // forward the touch to the long press popup so that it can follow the finger
            if(mViewData.mCharacterPopup != null && !mViewData.mCharacterPopup.isTowTouchWindow() && mViewData.mCharacterPopup.isShowing()){
                int[] inputViewPos = TSGraphicsUtil.getPositionOnScreen(this);
                float screenX = x + inputViewPos[0];
                float screenY = y + inputViewPos[1];

                View contentView = mViewData.mCharacterPopup.getContentView();

                int[] characterPopupPos = TSGraphicsUtil.getPositionOnScreen(contentView);

                screenX -= characterPopupPos[0];
                screenY -= characterPopupPos[1];

                MotionEvent popupMotion = MotionEvent.obtain(me.getDownTime(), me.getEventTime(),
                        me.getAction(), screenX, screenY, me.getMetaState());
                contentView.onTouchEvent(popupMotion);
                popupMotion.recycle();
            }
		return ret;
	}

    /**
     * Before a new press, every tracker whose last event is older than eventTime gets a synthetic
     * up at its last position, so an earlier finger's key is committed before the new one. The new
     * tracker carries eventTime itself and is skipped by the >= test.
     */
    protected void doTouchProceedBefore(long eventTime)
	{
		ArrayList<TSTouchPointer> pointers = mPointerTrackers;
        final int pointerCount = pointers.size();
        for(int i = 0; i < pointerCount; i++) {
            TSTouchPointer pointerTracker = pointers.get(i);
            
            if(pointerTracker == null)	continue;
            if(pointerTracker.mEventTime >= eventTime)	continue;
            
            pointerTracker.onUpEvent(pointerTracker.mLastPos.x, pointerTracker.mLastPos.y, pointerTracker.mEventTime);
        }
	}

    /**
     * Handles a finger landing on a key; nothing happens while the long-press popup is open.
     * Otherwise earlier fingers are flushed and the key is drawn pressed with sound and vibration.
     * Running timers are stopped, and a long-press timer is armed for keys that long-press or
     * repeat.
     */
    protected void onTouchDown(TSTouchPointer pointerTracker, float x, float y)
	{
        if(mViewData.mCharacterPopup != null && mViewData.mCharacterPopup.isShowing()){
            return;
        }

    	TSKey key = pointerTracker.mKey; 
		
		doTouchProceedBefore(pointerTracker.mEventTime);
		
		downKeyChanged(key, true);
		
		stopLongPressTimer();
		stopAutoRepeatTimer();

		if(isLongPressibleKey(key) || isAutoRepeatKey(key)){
			long delay = LONG_PRESS_TIMER_DELAY;
			if(key.mKeyCode == KeyEvent.KEYCODE_SPACE){
				delay = LONG_PRESS_TIMER_DELAY_FOR_SPACE;
			}
			
			startLongPressTimer(pointerTracker, delay);
		}
		
		// Delete acts on touch down rather than on release; onTouchUp skips it so it is not
		// applied twice.
		if(key != null){
			if(key.mKeyCode == KeyEvent.KEYCODE_DEL){
				onHandleKey(key, false, 0);
			}
		}

        // A slidable key tells the automata where the slide began.
        if(key != null && key.mbSlidable && mViewData.mAutomata != null){
            mViewData.mAutomata.onSlideStart(key, x, y);
        }
	}
	
	/**
	 * For a slidable key, the horizontal distance from the down point is compared with the start
	 * threshold of the key's slide drawable. The threshold is 0 when there is no drawable, so any
	 * movement starts a slide. Once a slide starts, long-press and auto-repeat stop for the rest
	 * of the touch. The drawables then get a ratio clamped to -100..100 (130 becomes 100), the
	 * automata follows the move, and the bubble redraws.
	 */
	protected void onTouchMove(TSTouchPointer pointerTracker, float x, float y){
        if(mViewData.mCharacterPopup != null && mViewData.mCharacterPopup.isShowing()){
            return;
        }

		long delay = 0;
		
		TSKey key = pointerTracker.mKey;

        TSSlideDrawable sliderDrawable;
		if(key != null && key.mbSlidable) {
			float distancePD = pointerTracker.mXDistanceFromDown;
			float absvalue = Math.abs(distancePD);

            sliderDrawable = null;
            if(mCurSlideDrawable != null){
                sliderDrawable = mCurSlideDrawable[0];
                if(sliderDrawable == null)	sliderDrawable = mCurSlideDrawable[1];
            }
            float threshhold = (sliderDrawable != null) ? sliderDrawable.getStartThreshold() : 0;

			//check if slide proceed is started
			if(!pointerTracker.mbSlideRunning && absvalue > threshhold){
				stopLongPressTimer();

				stopAutoRepeatTimer();
				
				pointerTracker.mbSlideRunning = true;
			}
			
			if(pointerTracker.mbSlideRunning){
                if(sliderDrawable != null){
					distancePD = sliderDrawable.calcSlideRatio(distancePD);

                    if(distancePD < -100) distancePD = -100;
                    else if(distancePD > 100) distancePD = 100;

                    for(int i = 0; i < 2; i++) {
                        TSSlideDrawable drawable = mCurSlideDrawable[i];
                        if(drawable == null)	continue;
                        drawable.setSlideRatio((int)distancePD);
                    }
				}
				
                if(mViewData.mAutomata != null) {
                    mViewData.mAutomata.onSlideMove(key, x, y);
                }

				mViewData.mBubble.reDraw();
				return;
			}
		}
		
		// Movement that is not a slide restarts the long-press delay on each move. It also
		// refreshes the key's slide drawables through downKeyChanged without replaying the
		// key-down sound.
		if(key != null) {
			stopAutoRepeatTimer();

			delay = LONG_PRESS_TIMER_DELAY;
			if(key.mKeyCode == KeyEvent.KEYCODE_SPACE) {
				delay = LONG_PRESS_TIMER_DELAY_FOR_SPACE;
			}
				
			downKeyChanged(key, false);
			
			startLongPressTimer(pointerTracker, delay);
		}
	}
	
	/**
	 * Handles a finger lifting. The tracker is reset before the popup check, so it is cleared even
	 * when an open long-press popup makes the rest of this method return early. A slide on space
	 * switches the keyboard language, and a slide on another key lets the automata finish it. A
	 * plain release adds a trace effect and emits the key, except delete, which already acted on
	 * down.
	 */
	protected void onTouchUp(TSTouchPointer pointerTracker, float x, float y)
	{
        boolean wasRunningSlide = false;

        TSKey keyAtDown = null;
        if(pointerTracker != null){
            keyAtDown = pointerTracker.mKey; 
            wasRunningSlide = pointerTracker.mbSlideRunning;

            pointerTracker.reset();
        }

        if(mViewData.mCharacterPopup != null && mViewData.mCharacterPopup.isShowing()){
            return;
        }

		stopLongPressTimer();
		
		if(wasRunningSlide){
			if(keyAtDown != null && keyAtDown.mKeyCode == KeyEvent.KEYCODE_SPACE){
                if(mCurSlideDrawable != null) {
                    TSSlideDrawable drawable = mCurSlideDrawable[0];
                    int slideRatio = 0;
                    if(drawable != null) {
                        slideRatio = drawable.getSlideRatio();
                    }

                    // sliding the space key switches the keyboard language
                    if(Math.abs(slideRatio) > 30){
                        int dir = (slideRatio < 0) ? 1 : -1;

                        TSKeyboard keyboard = mCurKeyobardChain.changeKeyboard(dir);
                        onKeyboardChanged();
                        TSGlobalIME ime = TSGlobalIME.getIme();
                        ime.onLanguageChangedOnView(keyboard.mLanguageCode);

                        prepareKey2Sound();
                    }
                }
			}
			else{
			    if(mViewData.mAutomata != null && keyAtDown != null){
                    TSAutomataResult automataResult = mViewData.mAutomata.onSlideEnd(keyAtDown, x, y);
			        if(automataResult != null){
                        onHandleAutomataResult(mViewData.mAutomata, automataResult);
			        }
			    }
			}
		}
		else {
			int repeatCount = 0;
            if(mViewLoop != null){
                repeatCount = mViewLoop.mAutoRepeatCount;
            }

            if(!mTouchConsumedByGesture) {
                addKeyForTraceEffect(keyAtDown, TSGlobalIME.getIme().getCurrentSkin(), true);

                // the delete key is already handled on touch down
                boolean bProcessedAtDown = false;
                if(keyAtDown != null && keyAtDown.mKeyCode == KeyEvent.KEYCODE_DEL){
                    bProcessedAtDown = true;
                }

                if(!bProcessedAtDown) {
                    if(keyAtDown != null) {
                            onHandleKey(keyAtDown, false, 0);
                    }
                }
            }
		}
	
        // Both the current key's drawables and the space bar's pair go back to ratio 0, so no key
        // stays drawn mid-slide after release.
        if(mCurSlideDrawable != null) {
            for(int i = 0; i < 2; i++) {
                TSSlideDrawable drawable = mCurSlideDrawable[i];
                if(drawable == null)	continue;
                drawable.setSlideRatio(0);
            }
        }

        if(mViewData.mSlideDrawableForSpace != null) {
            for(int i = 0; i < 2; i++) {
                if(mViewData.mSlideDrawableForSpace[i] != null) {
                    mViewData.mSlideDrawableForSpace[i].setSlideRatio(0);
                }
            }
        }

		downKeyChanged(null, false);
		mCurSlideDrawable = null;
	
		
		stopAutoRepeatTimer();		
	}

	/**
	 * Sets which key is pressed. Key-down sound and vibration play only when bDownForInvalidation
	 * is true, as onTouchDown passes it; the move and reset paths pass false. With more than one
	 * keyboard in the chain the space bar is made slidable, and the first such press shows the
	 * language-change guide. Slide drawables come from mViewData for space and from the automata
	 * for other slidable keys it draws; any other key leaves them null.
	 */
	protected void downKeyChanged(TSKey key, boolean bDownForInvalidation){		
		if(key != null && bDownForInvalidation){
			playKeyDownEffects(key, true);
		}
		
		mCurSlideDrawable = null;
        if(key != null) {
            int count = 0;
            if(mCurKeyobardChain != null){
                count = mCurKeyobardChain.getKeyboardCount();
            }

            if(mbNeedShowLanguageChangeGuide && key.mKeyCode == KeyEvent.KEYCODE_SPACE && count > 1){
                TSGlobalIME.getIme().showLanguageChangeGuide();
                mbNeedShowLanguageChangeGuide = false;
            }
            if(!key.mbSlidable){
                if(key.mKeyCode == KeyEvent.KEYCODE_SPACE && count > 1){
				    key.mbSlidable = true;
                }
            }

            if(key.mbSlidable) {
                if(key.mKeyCode == KeyEvent.KEYCODE_SPACE) {
                    mCurSlideDrawable = mViewData.mSlideDrawableForSpace;
                } else if(key.mbDrawAtAutomata && mViewData.mAutomata != null) {
                    mCurSlideDrawable = mViewData.mAutomata.getSlideDrawableImages(key);
                }
            }
        }
	}

	/**
	 * True while any tracker that holds a key is in the middle of a slide.
	 */
	public boolean isSlidRunning(){
		ArrayList<TSTouchPointer> pointers = mPointerTrackers;
        final int pointerCount = pointers.size(); 
        for(int i = 0; i < pointerCount; i++){
	        TSTouchPointer pointerTracker = pointers.get(i);
	        
	        if(pointerTracker == null || pointerTracker.mKey == null)	continue;
	        if(pointerTracker.mbSlideRunning)	return true;
        }
        return false;
	}
	
	/**
	 * Returns the view to an idle state. It resets the automata, drops any private keyboard and
	 * clears the pressed key, stops both timers, and closes the long-press popup, the settings
	 * menu and the voice input popup. It is synchronized on the view, like onHandleAutomataResult.
	 */
	public synchronized void resetAll(boolean bWithAutoamata){
		if(mViewData.mAutomata != null)	mViewData.mAutomata.resetAutomata(bWithAutoamata);
		
		setPrivateKeyboard(null);

		downKeyChanged(null, false);

		stopLongPressTimer();      
	    stopAutoRepeatTimer();
	    showLongPressPopup(null, false);
	    showSettingMenu(null, false);

        if(mViewData.mVoiceInputPopup != null){
            mViewData.mVoiceInputPopup.hide();
        }
	}

    public void onFinishInput() {
        resetAll(true);
    }

	/**
	 * The settings-key badge is wanted when the online skin list version is newer than the last
	 * one shown. A version of 0 returns before the comparison and leaves the badge off; onDraw
	 * draws the badge when the flag is set.
	 */
	private void checkSkinVersionUpdated() {
        mbNeedNewBadge = false;

        long onlineSkinVer = TSSkinNetClient.getOnlineSkinListVersion(getContext());
        if(onlineSkinVer == 0) return;

        TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());
        long lastSkinVer = keyboardSettings.getOnlineSkinVersionHasShown();
        if(lastSkinVer < onlineSkinVer){
            mbNeedNewBadge = true;
        }
    }

    /**
     * Prepares for a new editor. Purchase state decides ads and whether keys still work, and
     * expiry is only checked for copies that are not purchased. EditorInfo is stored before
     * setKeyboardChain because the chain change runs updateKeyboardDiplayState, which reads it.
     * The enter label and its cached sizes are reset from the new action label, then the display
     * state is recomputed and the keyboard repainted.
     */
    public void onStartInputView(EditorInfo editorInfo, TSKeyboardChain keyboardChain, int indexOfKeyboardChain)
	{
        TSPurchaseManager purchaseManager = TSPurchaseManager.getInstance(getContext());
        mbPurchased = purchaseManager.isPurchased();
        mbExpired = false;
        mbCheckGiventime = false;
        
        if(!mbPurchased){
            mbExpired = purchaseManager.isExpired();
        }

        if(!mbCheckGiventime){
            mbCheckGiventime = purchaseManager.isEnablekdbTime();
        }
		
		//check updated skins
        checkSkinVersionUpdated();
		
		mEditorInfo = editorInfo;

		setKeyboardChain(keyboardChain, indexOfKeyboardChain);
		
		mEnterLabel_Origin = null;
		mEnterLabel_Display = null;
		mEnterLabelTextSize = 0;
		
		if(!TSTextUtil.isNullString(editorInfo.actionLabel)){
			mEnterLabel_Origin = editorInfo.actionLabel.toString();
		}

        updateKeyboardDiplayState(getCurrentKeyboard());

        createOriginalImage();
        requestDrawScreen();
	}

    private String getWebUrlKeyLabel(int startPos, int endPos) {
        if(startPos > 0 && endPos > 0){
            return szCOM;
        }

        return szWWW;
    }

    private String getWebUrlKeyLabel(){
        TSEditingUtil editingUtil = TSEditingUtil.getInstance();
        Point selPos = editingUtil.getSelectionRange();

        return getWebUrlKeyLabel(selPos.x, selPos.y);
    }

    /**
     * Runs on each selection change. The hidden key is relabeled, and the keyboard repainted, only
     * when the chosen text differs from its current label, so most cursor moves cause no redraw.
     */
    private void updateWebUrlKeyboardLabel(int startPos, int endPos) {
        TSKeyboard keyboard = getCurrentKeyboard();
        if(keyboard == null) return;

        int displayState = keyboard.getDisplayState();
        // only for the url display states
        if(displayState != 2 && displayState != 32){
            return;
        }

        TSKey keyHiddenKey = keyboard.getKeyByCode(TSKeyCode.KEYCODE_USER_HIDDEN_KEY); // hidden key
        if(keyHiddenKey == null) return;

        String label = getWebUrlKeyLabel(startPos, endPos);
        if(!label.equals(keyHiddenKey.mKeyLabel)){
            keyHiddenKey.setLabel(label, label);

            redarwAllViews();
        }
    }

    /**
     * Applies the editor-dependent layout to a keyboard. The display state comes from the
     * EditorInfo and whether an English key is wanted, which happens only on chain 0 with several
     * keyboards and the setting on. The English keyboard's English key is relabeled with the short
     * name of the saved main non-English language. On chain 1 the state is recomputed using the
     * emoji key setting. Then the hidden key's label or image is chosen and the after-suggestion
     * space rule is set.
     */
    private void updateKeyboardDiplayState(TSKeyboard keyboard) {
        TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());
        if(keyboard == null || keyboardSettings == null)  return;
        if(mCurKeyobardChain == null)	return;

        mbNeedSpaceAfterSelectingSuggest = true;
        boolean engKeyEnabled = false;
        if(mCurKeyboardChainID == 0){
            if(mCurKeyobardChain.getKeyboardCount() > 1) {
                //englishkey enable/disable
                engKeyEnabled = keyboardSettings.isEngKeyEnabled();
            }
        }

        int displayState = TSKeyboardDisplayState.getDisplayStateFor(mEditorInfo, engKeyEnabled);

        keyboard.setDisplayState(displayState);

        TSKeyboard engKbd = mCurKeyobardChain.getKeyboarByLang("en");
        if(engKbd != null) {
            TSKey keyENGKey = engKbd.getKeyByCode(TSKeyCode.KEYCODE_USER_ENG_KEY); // eng key
            if(keyENGKey != null) {
                String langDisplayNameForSmallKey = TSLanguageSet.getLanguageDisplayNameForSmallKey(keyboardSettings.getMainLanguageExceptEnglish());
                keyENGKey.setLabel(langDisplayNameForSmallKey, langDisplayNameForSmallKey);
            }
        }

        if(mCurKeyboardChainID == 1){//TYPE_EMOTICON
            boolean bEmojiKeyEnabled = keyboardSettings.isEmojiKeyEnabled();
            Log.d("testmw", "bEmojiKeyEnabled : " + bEmojiKeyEnabled);
            keyboard.setDisplayState(TSKeyboardDisplayState.getDisplayStateFor(mEditorInfo, bEmojiKeyEnabled));

            TSKey emoticonKey = keyboard.getKeyByCode(TSKeyCode.KEYCODE_EMOTICON_KEY); // emoticon key
            if(emoticonKey != null) {
                emoticonKey.setLabel("EM", "EM");
            }
        }

        TSKey hiddenKey = keyboard.getKeyByCode(TSKeyCode.KEYCODE_USER_HIDDEN_KEY); // hidden key

        // For display states 1 and 16 the hidden key is left untouched. For every other state its
        // label, shift label and image are cleared first and then refilled by the switch, so a
        // state without a case leaves the key blank.
        if(!(displayState == 1 || displayState == 16)) {
            if(hiddenKey != null){
                hiddenKey.mLabelImage = null;
                hiddenKey.mKeyLabel = null;
                hiddenKey.mKeyLabelShift = null;

                String szKeyLabel = null;
                switch(displayState ){
                    case 128:
                    {
                        szKeyLabel = "@";
                        break;
                    }
                    // url states
                    case 32:
                    case 2:
                    {
                        szKeyLabel = getWebUrlKeyLabel();
                        break;
                    }
                    case 8:
                    {
                        szKeyLabel = "@";
                        break;
                    }
                    // tab states
                    case 64:
                    {
                        hiddenKey.mLabelImage = "tab";
                        break;
                    }
                    case 4:
                    {
                        hiddenKey.mLabelImage = "tab";
                        break;
                    }
                    default:{
                        break;
                    }
                }
                hiddenKey.setLabel(szKeyLabel, szKeyLabel);
            }
        }

        // No space follows a picked suggestion in these states, nor in the password and email
        // variations checked below.
        if(displayState == 32 ||
            displayState == 128 ||
            displayState == 2 ||
            displayState == 8){
           mbNeedSpaceAfterSelectingSuggest = false;
        }

        if(mbNeedSpaceAfterSelectingSuggest) {
            if(mEditorInfo != null) {
                int inputVariation = mEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;
                if(inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                        ) {
                    mbNeedSpaceAfterSelectingSuggest = false;
                }
            }
        }
	}

    /**
     * Releases the view's resources. The pressed key is cleared under the view lock, trace effects
     * and the vibrator are dropped, and popups are hidden. All state is reset while mViewData is
     * still in use. Then the chain, editor and suggestion engine are released and the loop timer
     * is stopped. The final flag makes onDraw, onTouchEventImple and onMeasure skip their normal
     * work from then on.
     */
    public void releaseMemory()	{
		synchronized (this) {
			downKeyChanged(null, false);
		}

		removeAllTraceEffects();

		mVibrator = null;

        if (mViewData.mBubble != null) {
            mViewData.mBubble.hideNow();
        }

		resetAll(true);
		
		mCurKeyobardChain = null;
		mEditorInfo = null;

        if(mViewData.mVoiceInputPopup != null){
            mViewData.mVoiceInputPopup.hide();
        }
		
		if(mSuggestAI != null){
			mSuggestAI = null;
		}

        if(mViewLoop != null){
            mViewLoop.release();
            mViewLoop = null;
        }

		mMemoryReleased = true;
	}


    /**
     * Key2Sound needs sound on, Key2Sound on, and a completed prepareKey2Sound for the current
     * language.
     */
    protected boolean canPlayKey2Sound(){
        return mbUseSound && mbUseKey2Sound && mbKey2SoundPrepared;
    }

    /**
     * When Key2Sound has no sound for the string, the plain key tone plays instead. It passes
     * directly as false, so the tone player's enabling checks are skipped.
     */
    protected void playKey2Sound(String str){
		if(!canPlayKey2Sound())			return;

        if(!TSKeyToSoundV2.getInstance(getContext()).playSound(str)){
            playToneEffect(null, false);
        }
	}
	
	/**
	 * Any exception from the lookup counts as no sound and falls back to the tone.
	 */
	protected void playKey2Sound(TSKey key){
		if(!canPlayKey2Sound())			return;

        boolean sound_result = false;
        try{
            sound_result = TSKeyToSoundV2.getInstance(getContext()).playSound(key);
        }catch(Exception e){

        }

        if(!sound_result) {
            playToneEffect(null, false);
        }
	}
	
	/**
	 * Loads Key2Sound clips for the current language at the current volume. The prepared flag is
	 * set after the attempt even when prepareSounds throws.
	 */
	private void prepareKey2Sound(){
        mbKey2SoundPrepared = false;
		if(mbUseKey2Sound && mbUseSound){
            TSKeyToSoundV2 instance = TSKeyToSoundV2.getInstance(getContext());
            instance.setVolume(mnSoundVolume);
            try {
                instance.prepareSounds(getCurrentLangageCode());
            }catch(Exception ei){

            }
			mbKey2SoundPrepared = true;
		}
	}
	
	/**
	 * Paints every key of the current keyboard in its normal state. The drawing rect covers the
	 * whole buffer, and the one-hand layout applies only in portrait. The chain and then the
	 * keyboard get prepareToDraw first, so key rectangles match this size before keys are drawn
	 * row by row.
	 */
	private void drawKeyboardAll(Canvas canvas, Paint paint, int width, int height) {
        TSKeyboard keyboard = getCurrentKeyboard();
        
        TSSkin skin;
        skin = TSGlobalIME.getIme().getCurrentSkin();
        
        Context context = getContext();
        boolean landscape = DeviceInfo.getInstance(context).isLandScape();
        boolean leftRightHand = false;
	        if(!landscape) {
	        	leftRightHand = TSKeyboardSettings.getInstance(context).isOneHandModeRun();
	        }

        if(keyboard != null) {
            mViewData.tmpDrawKeyboardRect.set(0, 0, width, height);
            if(mCurKeyobardChain != null)
                mCurKeyobardChain.prepareToDraw(mViewData.tmpDrawKeyboardRect, landscape, leftRightHand);
            keyboard.prepareToDraw(mViewData.tmpDrawKeyboardRect, landscape, leftRightHand);

            final int rowNum = keyboard.getRowNum();
            for(int row_seq = 0; row_seq < rowNum; row_seq++) {
                int colNum = keyboard.getColNumOfRow(row_seq);
                for(int col_seq = 0; col_seq < colNum; col_seq++) {
                    TSKey key = keyboard.getKeyAtIndex(row_seq, col_seq);
                    drawKey(canvas, paint, key, skin, false);
                }
            }
        }
	}

    /**
     * Rebuilds the two bitmaps: all keys are drawn into the background buffer, then the work
     * buffer is cleared and the background copied into it. invalidateKey later patches pressed
     * keys into the work buffer, copying rectangles back from the background. Nothing is drawn
     * until checkWorkBufer, called from onDraw, has created the buffers.
     */
    protected void createOriginalImage() {
        removeAllTraceEffects();

        if(mViewData.mBgBuffer == null) return;

        synchronized (mViewData.mBgBuffer) {
            mViewData.mBgBuffer.clear();
            mViewData.mBgBuffer.resetPaint();

            final int width = mViewData.mBgBuffer.width();
            final int height = mViewData.mBgBuffer.height();

            drawKeyboardAll(mViewData.mBgBuffer.getCanvas(), mViewData.mBgBuffer.getPaint(), width, height);

            mViewData.mWorkBuffer.clear();

            mViewData.mBgBuffer.draw(mViewData.mWorkBuffer.getCanvas());
        }
	}
	
	/**
	 * A tap on the mask closes the settings menu and any open long-press popup.
	 */
	public void onMaskViewClicked(){
        hideSettingMenu();
        
		if(mViewData.mCharacterPopup.isShowing()){
			showLongPressPopup(null, false);
		}
	}	

	/**
	 * The keyboard view is enabled again before the menu is dismissed and dropped.
	 */
	public void hideSettingMenu(){
		if(mSettingPopup != null){
			enableKeyboardView(true);

			if(mSettingPopup != null){
				mSettingPopup.showMenu((TSKey)null, false, false);
				mSettingPopup = null;
			}

			requestDrawScreen();
		}
	}
	
	/**
	 * Clears the pressed state and the long-press popup, and always dismisses the current menu. A
	 * new menu opens only when one is asked for with a non-null key. The keyboard view stays
	 * disabled while a menu is open, and the new-skin badge flag is passed to the menu.
	 */
	protected void showSettingMenu(TSKey key, boolean showMenu) {
		downKeyChanged(null, false);
        showLongPressPopup(null, false);

		if(key == null)		showMenu = false;

        if(mSettingPopup != null){
            mSettingPopup.showMenu((TSKey)null, false, false);
            mSettingPopup = null;
        }
		
		if(showMenu){
			mSettingPopup = TSGlobalIME.getIme().getMenuPopup(this);
		}

        if(mSettingPopup != null){
            mSettingPopup.setMenuListener(mViewData.mTSMenuPopup_Callback);
            mSettingPopup.showMenu(key, true, mbNeedNewBadge);

            enableKeyboardView(false);
        }
        else{
            enableKeyboardView(true);
        }

		requestDrawScreen();
	}
	
	/**
	 * Passing null closes the popup and enables the keyboard again. A key opens its long-press
	 * choices for the given shift state and disables the keyboard behind it. The bubble and
	 * pressed state are cleared first. When the key has exactly one long-press choice, that choice
	 * is also entered right away, with a tone.
	 */
	protected void showLongPressPopup(TSKey key, boolean shift) {
        downKeyChanged(null, false);
        
        showBubble(null);

        if (key == null) {
            enableKeyboardView(true);
        } else {
            enableKeyboardView(false);
        }

        mViewData.mCharacterPopup.setKeys(key, shift, mViewData.mBubble, mbRTLKeyboard);

        // a single long press key is entered right away
        if(key != null && key.getLongPressCount(shift) == 1){
            TSKey lpKey = key.getLongPressKeyAt(0, shift);
            playToneEffect(null, true);
            onHandleKey(lpKey, false, 0);
        }
	}
	
	/**
	 * Sends text only when there is output or a delete count, so an output length of 0 with
	 * mDelete 1 still sends one deletion. The private keyboard is always taken from the result, so
	 * a result without one clears any current private keyboard.
	 */
	protected synchronized void onHandleAutomataResult(TSAutomata automata, TSAutomataResult result){
		if(result == null)	return;

        int outStringLength = result.getOutStringLength();
        if(outStringLength > 0 || result.mDelete > 0) {
            TSGlobalIME ime = TSGlobalIME.getIme();
            ime.onSendString(result.getOutString(), result.mDelete, result.mCompositionLength);
        }

        setPrivateKeyboard(result.mPrivateKeyboard);

        if(result.mbRedrawKeyboard) {
            redarwAllViews();
        }
	}
	
	/**
	 * Full repaint: both bitmaps are rebuilt, then the view is invalidated.
	 */
	public void redarwAllViews(){
		createOriginalImage();
		requestDrawScreen();
	}
	
	/**
	 * Characters below space (0x20) are dropped, so a newline (10) is ignored. Everything is reset
	 * before the character is sent through a pooled TSCharSeq, which is recycled afterwards.
	 */
	public void onHandleChar(char charCode){
        if(charCode < ' ')	return;
        
        resetAll(true);
        
        TSCharSeq buffer = TSCharSeq.obtainBuilder();
        buffer.clear();
        buffer.append(charCode);
        
        TSGlobalIME ime = TSGlobalIME.getIme();
        ime.onSendString(buffer, 0, 0);
        
        buffer.recycle();
	}

	/**
	 * Runs a key action from touch, long-press or auto-repeat. An expired trial without granted
	 * time opens the purchase flow instead. A long press with several choices opens the popup.
	 * With one choice, it runs that choice as a short press only when the key-code table or the
	 * automata says it must run at once; otherwise it shows the popup. Then the automata handles
	 * the key if it can, or the switch below acts on the key code.
	 */
	public void onHandleKey(TSKey pressedKey, boolean isLongPress, int repeatCount)
	{
        if(pressedKey == null) return;

        if(mbExpired && !mbCheckGiventime){//기간이 만료되였다.
            TSPurchaseManager purchaseManager = TSPurchaseManager.getInstance(getContext());
            purchaseManager.goPurchase();
            return;
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
        boolean isCapsLock = deviceInfo.isShiftOn();
        TSKeyboard curKeyboard = getCurrentKeyboard();

        int shiftKeyState = deviceInfo.getCurrentShiftMode();

        if(isLongPress){
            boolean handledAsShortPress = false;

            int count = pressedKey.getLongPressCount(isCapsLock);
            if(count > 0){
                if(count == 1){
                    TSKey lpKey = pressedKey.getLongPressKeyAt(0, isCapsLock);

                    boolean hastoRunImmediately = TSKeyCode.isKeyHastoRunImmediately(lpKey.mKeyCode);
                    if(!hastoRunImmediately){
                        boolean autamataHastoProcess = false;
                        TSAutomata automata = mViewData.mAutomata;
                        if(automata != null){
                            autamataHastoProcess = automata.isKeyHastoRunImmediately(lpKey.mKeyCode);
                        }

                        if(!autamataHastoProcess){//팝업창을 현시한다.
                            showLongPressPopup(pressedKey, isCapsLock);
                            return;
                        }
                    }

                    //short프레스로 처리한다.
                    pressedKey = lpKey;
                    handledAsShortPress = true;
                }
                else if(count > 1){
                    showLongPressPopup(pressedKey, isCapsLock);
                    return;
                }
            }

            // A long press without choices goes on only if the automata or isLongPressibleKey
            // accepts the key; otherwise nothing happens.
            if(!handledAsShortPress) {
                if(mViewData.mAutomata == null || !mViewData.mAutomata.isLongPressibleKey(pressedKey)){//automata가 길게누르기 처리를 요구하지 않는다.
                    if(!isLongPressibleKey(pressedKey)){
                        return;
                    }
                }
            }
        }

        // shou_sound holds whether shift was turned on by auto-capitalization, which changes the
        // shift cycle below.
        boolean shou_sound = deviceInfo.isShiftOnByAutoCap();
        if(mViewData.mAutomata != null && mViewData.mAutomata.canHandleKey(pressedKey, isLongPress)) {
            TSAutomataResult result = mViewData.mAutomata.handleKey(pressedKey, isLongPress);

            onHandleAutomataResult(mViewData.mAutomata, result);

            String szKeySound = null;
            if(mViewData.mAutomata != null){
                szKeySound = mViewData.mAutomata.getPlayingSoundString();
            }
            // Sounds play only for the first event of a repeat. The automata's own sound string is
            // used when it gives one, and the key's sound otherwise.
            if(repeatCount < 1) {
                if (szKeySound == null) {
                    playKey2Sound(pressedKey);
                } else {
                    playKey2Sound(szKeySound);
                }
            }
        } else {
			if(repeatCount < 1) {
				playKey2Sound(pressedKey);
			}

            // A key the automata did not handle ends the composition, unless it is a shift key.
            if(mViewData.mAutomata != null){
                if(!isKeyCodeWhichDoestNotAffectToAutomata(pressedKey.mKeyCode)){
                    mViewData.mAutomata.resetAutomata(true);
                }
            }
            TSGlobalIME ime = TSGlobalIME.getIme();

            switch (pressedKey.mKeyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Shift goes from 0 to 1, and from 1 to 2, except that shift from
                // auto-capitalization goes from 1 to 0; from 2 it goes to 0. On a keyboard that
                // disallows shift lock, 2 becomes 0. Shift mode is written, and the keyboard
                // redrawn, only when the value changes.
                int newShiftKeyState = 1;
                if(shiftKeyState != 0){
                    if(shiftKeyState == 1 && !shou_sound){
                        newShiftKeyState = 2;
                    }
                    else{
                        newShiftKeyState = 0;
                    }
                }

                if(newShiftKeyState == 2 && curKeyboard != null && !curKeyboard.mAllowShiftLock){
                    newShiftKeyState = 0;
                }
                if(shiftKeyState != newShiftKeyState){
                    deviceInfo.setShiftMode(newShiftKeyState, false);
                    onShiftModeChanged();
                }
                break;
            
            case 130: // eng key
                {
                    onHandleEngKey(pressedKey);
                    break;
                }
            case 136: // emoticon key
                {
                    ime.showEmojiKeyPad();
                    break;
                }
            case 129: // hidden key
                {
                    onHandleHiddenKey(pressedKey, shiftKeyState);
                    break;
                }
				case 125: { // voice key
					TSVoiceInputActivity.startActivity(getContext(), TSGlobalIME.getIme().getMainLanguageCode().toString());
					break;
				}
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                {
                    ime.onSendKeyEvent(pressedKey.mKeyCode, repeatCount);
                    break;
                }
            case KeyEvent.KEYCODE_SPACE:
                {
                    // A long press on space opens the language dialog; a tap sends a normal space
                    // key event.
                    if(isLongPress){
                        ime.showLanguageChangeDlg(true);
                    }
                    else{
                        ime.onSendKeyEvent(pressedKey.mKeyCode, repeatCount);
                    }
                    break;
                }
            case 122: // setting menu key
                {
                    if(isLongPress) {
                        TSKeyboardSettingActivity.startActivity(getContext());
                    }
                    else {
                        showSettingMenu(pressedKey, true);
                    }
                    break;
                }
	        case 124: // number toggle key
	        {
		        ime.onSendKeyEvent(124, repeatCount);
		        break;
	        }
            default:
                {
                    // Other keys send their label. When shift is on they send the shift label,
                    // falling back to the plain label when the key has none.
                    String output = pressedKey.mKeyLabel;
                    if(shiftKeyState != 0) {
                        output = pressedKey.mKeyLabelShift;
                        if(output == null) {
                            output = pressedKey.mKeyLabel;
                        }
                    }
                    ime.onSendString(output, 0, 0);
                    break;
                }
            }
		}
	}
	
	/**
	 * Toggles between English and the saved main non-English language. From English, the chain
	 * selects that language; if the result matches the current language, it changes to a
	 * non-English keyboard instead. From another language it selects English and drops the result
	 * if it is not English. A switch reruns onKeyboardChanged, tells the IME and reloads key
	 * sounds.
	 */
	private void onHandleEngKey(TSKey pressedKey) {
        TSKeyboard targetKeyboard = null;
        String langCode = getCurrentLangageCode();
        if(langCode != null && langCode.equalsIgnoreCase("en")) {	//english
            TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());
            targetKeyboard = mCurKeyobardChain.selectKeyboardByLangage(keyboardSettings.getMainLanguageExceptEnglish());
            if(targetKeyboard != null) {
                if(targetKeyboard.mLanguageCode != null && targetKeyboard.mLanguageCode.equals(langCode)){
                    targetKeyboard = mCurKeyobardChain.changeKeyboardByLangExceptEng();
                }
            }
        }
        else {
            targetKeyboard = mCurKeyobardChain.selectKeyboardByLangage("en");
            if(targetKeyboard != null && targetKeyboard.mLanguageCode != null) {
                if(!targetKeyboard.mLanguageCode.equals("en")){
                    targetKeyboard = null;
                }
            }
        }

        if(targetKeyboard != null){
            onKeyboardChanged();
            TSGlobalIME ime = TSGlobalIME.getIme();
            ime.onLanguageChangedOnView(targetKeyboard.mLanguageCode);

            prepareKey2Sound();
        }
	}

	/**
	 * The display state decides the action: tab states send a TAB key event, and other states emit
	 * the hidden key's label like a normal key. In URL states a keyboard that is not English asks
	 * the IME to switch to English input after the text is sent.
	 */
	private void onHandleHiddenKey(TSKey pressedKey, int shiftKeyState) {
        TSKeyboard curKeyboard = getCurrentKeyboard();
        if(curKeyboard == null){
            return;
        }

        int displayState = curKeyboard.getDisplayState();
        TSGlobalIME ime = TSGlobalIME.getIme();
        // tab states
        if(displayState == 4
	        || displayState == 64) {
            ime.onSendKeyEvent(KeyEvent.KEYCODE_TAB, 0);
        }
        else{
            String output = pressedKey.mKeyLabel;
            if(shiftKeyState != 0) {
                output = pressedKey.mKeyLabelShift;
                if(output == null) {
                    output = pressedKey.mKeyLabel;
                }
            }
            ime.onSendString(output, 0, 0);
        }
        
        // url states
        if(displayState == 32 || displayState == 2){
            String langCode = getCurrentLangageCode();
            if(langCode == null || !langCode.equalsIgnoreCase("en")){
                ime.requestChangeInputModeToEnglish();
            }
        }
	}

	@Override
	public void drawKey_without_bg(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver, int txtColor) {
		if(theDrawKey == null)	return;
		if(keySkin == null)	return;
		if(keySkin == null)	return;

		if(!TSTextUtil.isNullString(theDrawKey.mLabelImage)) {
			drawImageKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
            return;
        }

        if(theDrawKey.mKeyType == 0) {
            drawNormalKey(canvas, paint, theDrawKey, keySkin, bKeyOver, txtColor);
        }
        else{
            switch (theDrawKey.mKeyCode) {
	            case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
	            {
		            drawImageKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                    break;
                }
                case KeyEvent.KEYCODE_SPACE:
                    {
                        drawSpaceKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                        break;
                    }
                case 122: // setting menu key
                    {
                        drawSettingKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                        break;
                    }
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    {
                        drawArrowKey(canvas, paint, theDrawKey, keySkin, bKeyOver, txtColor);
                        break;
                    }
                case 124: // number toggle key
                    {
                        drawNumberToggleKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                        break;
                    }
                case KeyEvent.KEYCODE_ENTER:
                    {
                        drawEnterKey(canvas, paint, theDrawKey, keySkin, bKeyOver, txtColor);
                        break;
                    }
                case 130: // eng key
                    {
                        drawEngKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                        break;
                    }
                case 136: // emoticon key
                    {
                        drawEmoticonKey(canvas, paint, theDrawKey, keySkin, bKeyOver);
                        break;
                    }
                default:{
                    drawNormalKey(canvas, paint, theDrawKey, keySkin, bKeyOver, txtColor);
                    break;
                }
            }
        }
	}

    /**
     * Draws the label for the current shift state and a long-press hint; keys the automata draws
     * itself are delegated to it. The hint is the first long-press choice's label, or an ellipsis
     * character on the page key. A hint starting with '_' is raised by half the hint rect's
     * height, and several choices add a small "..." at half the label size. When the choice has no
     * label, its icon is drawn instead.
     */
    protected void drawNormalKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean over, int overridedTxtColor) {
		if(keySkin == null)	return;

		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;

		if(theDrawKey.mbDrawAtAutomata && mViewData.mAutomata != null){
			mViewData.mAutomata.drawKey(canvas, paint, theDrawKey, keySkin, over, overridedTxtColor);
			return;
		}
		
		float stringSize = getBubbleStringSizeForKey(theDrawKey);
		float smallStringSize = curKeyboard.getLongLabelTextSize(theDrawKey);

		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());

        int	mCurShiftMode = deviceInfo.isShiftOn() ? 1 : 0;
        boolean hasLongPress = false;
        int longPressCount = theDrawKey.getLongPressCount(mCurShiftMode != 0);
        if(longPressCount > 0){
        	hasLongPress = true;
        }
		
       	
        String strTxtShifted = null;
        String strTxtUnshifted = null;
        String strLongPress = null;

        strTxtUnshifted = theDrawKey.mKeyLabel;
        strTxtShifted = theDrawKey.mKeyLabelShift;

        String strTxtForDraw = null;
        if(mCurShiftMode != 0){
            strTxtForDraw = strTxtShifted;
        }
        else{
            strTxtForDraw = strTxtUnshifted;
        }

        if(theDrawKey.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE) {
            hasLongPress = true;
            strLongPress = "\u2026";
        }

        Rect rect = theDrawKey.getContentRect();

        int txtColor = over ? keySkin.mTxtColorOver : keySkin.mTxtColorNormal;

        if(strTxtForDraw != null){
            if(overridedTxtColor != 0){
                paint.setColor(overridedTxtColor);
            }
            else{
                paint.setColor(txtColor);
            }
            paint.setTextSize(stringSize);

            // "(+)" is drawn at half the current alpha, so 255 >> 1 = 127, and the alpha is
            // restored afterwards.
            if("(+)".equals(strTxtForDraw)){
                int oriAlpha = paint.getAlpha();
                paint.setAlpha(oriAlpha >> 1);
                TSGraphicsUtil.drawString(canvas, paint, rect, "(+)", 34);
                paint.setAlpha(oriAlpha);
            }
            else if(!TSTextUtil.isNullString(strTxtForDraw)){
                TSGraphicsUtil.drawString(canvas, paint, rect, strTxtForDraw, 34);
            }
        }
        if(hasLongPress){
        	TSKey shortPressKey = theDrawKey.getLongPressKeyAt(0, mCurShiftMode != 0);
        	if(strLongPress == null){
	            strLongPress = (mCurShiftMode != 0) ? shortPressKey.mKeyLabelShift : shortPressKey.mKeyLabel;
        	}
        	
            Rect longPressRect = theDrawKey.getLongPressRect();
            
            if(!TSTextUtil.isNullString(strLongPress)){
                int long_txt_color = over ? keySkin.mLongTxtColorOver : keySkin.mLongTxtColorNormal;

                paint.setColor(long_txt_color);
                paint.setTextSize(smallStringSize);
                
                
                // A main label longer than one character shrinks the hint font to fit its rect.
                if(strTxtForDraw != null && strTxtForDraw.length() > 1){
                    paint.setTextSize(TSGraphicsUtil.checkFontSize(paint, strLongPress, longPressRect));
                }

                if(strLongPress.charAt(0) == '_') { //밑줄로 시작되는 Long-Press로 보이게 한다. - 줄표시 string 을 보여주기 위해
                    mViewData.tmpDrawNormalKeyRect.set(longPressRect);
                    mViewData.tmpDrawNormalKeyRect.top -= longPressRect.height()/2;
                    mViewData.tmpDrawNormalKeyRect.bottom -= longPressRect.height()/2;

                    TSGraphicsUtil.drawString(canvas, paint, mViewData.tmpDrawNormalKeyRect, strLongPress, 4);
                }
                else {
                    TSGraphicsUtil.drawString(canvas, paint, longPressRect, strLongPress, 4);
                }

				if(theDrawKey.getLongPressCount(mCurShiftMode != 0) > 1){
					paint.setColor(txtColor);
					paint.setTextSize(stringSize * 0.5f);

					TSGraphicsUtil.drawString(canvas, paint, rect, "...", 68);
				}
            } else {
               	Drawable longPressImg = getImageForKey(shortPressKey, over, false);
            	TSGraphicsUtil.drawDrawableRight(canvas, longPressImg, longPressRect, 100, true);
			}
        }
	}

    /**
     * Font size for a key's label. The enter key with a label is fitted once into 60 percent of
     * its width and height, so a 120 × 80 key gives a 72 × 48 box. That result is cached until
     * onStartInputView. Without a keyboard the fallback is 3.0.
     */
    public float getBubbleStringSizeForKey(TSKey theDrawKey) {
        TSKeyboard currentKeyboard = getCurrentKeyboard();
        if(currentKeyboard == null){
            return 3.0f;
        }

		if(theDrawKey.mKeyCode == KeyEvent.KEYCODE_ENTER && !TSTextUtil.isNullString(theDrawKey.mKeyLabel)){
			if(mEnterLabelTextSize == 0){
				Rect rect = theDrawKey.getRect();
				mEnterLabelTextSize = TSGraphicsUtil.calcFitFontSizeForRect(mViewData.mPaint, theDrawKey.mKeyLabel, rect.width() * 0.6f, rect.height() * 0.6f);
			}
			return mEnterLabelTextSize;
		}
		
        return currentKeyboard.getLabelTextSize(theDrawKey);
    }

    /**
     * The automata's bubble string wins when it is not empty. Otherwise the shift or plain label
     * is used by the current shift state, and an empty label gives null.
     */
    public CharSequence getBubbleStringForKey(TSKey theDrawKey) {
        CharSequence keyLabel = null;

        if(mViewData.mAutomata != null) {
            keyLabel = mViewData.mAutomata.getStringForBubble(theDrawKey, false);
        }

        if(!TSTextUtil.isNullString(keyLabel)) {
            return keyLabel;
        }

        boolean	mCurShiftMode;

        mCurShiftMode = DeviceInfo.getInstance(getContext()).isShiftOn();

        keyLabel = null;
        if (mCurShiftMode) {
            keyLabel = theDrawKey.mKeyLabelShift;
        } else {
            keyLabel = theDrawKey.mKeyLabel;
        }
        
        if(TSTextUtil.isNullString(keyLabel))	return null;

		return keyLabel;
	}

	/**
	 * Finds the icon for a key. In the bubble, arrow keys reuse one arrow drawable colored from
	 * the bubble skin, or black when that lookup throws. Slidable keys other than space use their
	 * slide drawable, index 1 for the bubble and 0 for the key. A label image is looked up as the
	 * name plus "_over" or "_normal", falling back to "_normal" when the over icon is missing.
	 * Otherwise an icon name is chosen by key code. Unlisted keys and any exception give null.
	 */
	public Drawable getImageForKey(TSKey theDrawKey, boolean over, boolean bubble){
		try{
				TSSlideDrawable slideDrawable;
				Drawable drawable = null;
				TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();

				if(bubble){
					if(TSArrowDrawable.isArrowKeyCode(theDrawKey.mKeyCode)){
						if(mArrowDrawableForBubble == null){
							mArrowDrawableForBubble = new TSArrowDrawable();
						}
						mArrowDrawableForBubble.setType(TSArrowDrawable.TypeForKeyCode(theDrawKey.mKeyCode));
						int txtColor = 0xff000000;
						try {
							txtColor = skin.getBubbleSkin().getBubbleForKey(theDrawKey).mTxtColor;
						}catch(Exception e){

						}

						mArrowDrawableForBubble.setColor(txtColor);
						return mArrowDrawableForBubble;
					}

				}

                if(theDrawKey.mKeyCode != KeyEvent.KEYCODE_SPACE && theDrawKey.mbSlidable){
                	if(mCurSlideDrawable != null){
                		slideDrawable = null;
                		if(bubble){
                			slideDrawable = mCurSlideDrawable[1];
                		}
                		else{
                			slideDrawable = mCurSlideDrawable[0];
                		}

                		if(slideDrawable != null){
                			return slideDrawable;
                		}
                	}
                }

				if(!TSTextUtil.isNullString(theDrawKey.mLabelImage)){
                    String key = theDrawKey.mLabelImage;

					if(over){
						key += "_over";
					}
					else{
						key += "_normal";
					}

	                if(skin != null){
	                    drawable = skin.getKeyIcon(key);
	                    if(drawable == null){
	                    	if(over){
	                    		drawable = skin.getKeyIcon(theDrawKey.mLabelImage + "_normal");
	                    	}
	                    }
	                }
	                else{
	                    drawable = null;
	                }
					
					if(drawable != null)	return drawable;
				}

				String keyName = null;
				int keyCode = theDrawKey.mKeyCode;
				if(keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT){
					// Only the low four bits of the shift mode choose the icon: 1 gives
					// shift_over, 2 gives shift_lock, and anything else gives shift_normal.
					int curShiftMode = DeviceInfo.getInstance(getContext()).getCurrentShiftMode() & 0x0F;

					switch (curShiftMode){
						case 1:
							keyName = "shift_over";
							break;
						case 2:
							keyName = "shift_lock";
							break;
						default:
							keyName = "shift_normal";
							break;
					}
				}
				else if(keyCode == KeyEvent.KEYCODE_DEL){
					keyName = "delete_normal";
				}
                else if(keyCode == KeyEvent.KEYCODE_SPACE){
                    if(isLongPressibleKey(theDrawKey))
                    {
                    	if(bubble){
                    		slideDrawable = mViewData.mSlideDrawableForSpace[1];
                    	}else{
                    		slideDrawable = mViewData.mSlideDrawableForSpace[0];
                    	}

                    	if(slideDrawable != null)	return slideDrawable;
                    }

                    keyName = "space_normal";
                }
				else if( keyCode == TSKeyCode.KEYCODE_USER_SETTINGS ){ // setting menu key
					keyName = "setting_ts";
				}
				else if( keyCode == TSKeyCode.KEYCODE_USER_GOTOVOICE ){ // voice key
					keyName = "mic_normal";
				}
                else if(keyCode == TSKeyCode.KEYCODE_EMOTICON_KEY){ // emoticon key
                    keyName = "emoticon_ts";
                }
				else if( keyCode == KeyEvent.KEYCODE_ENTER ){
					// A text label on enter, set by drawEnterKey, means no icon is drawn.
					if(mEnterLabel_Display != null)	return null;

					keyName = "enter_normal";
					
					int action = mEditorInfo.imeOptions;
					int mode = mEditorInfo.inputType;
					// IME_ACTION_SEARCH with neither multi-line flag gives "enter_search"; the
					// same action in a multi-line field keeps "enter_normal".
					if(((action & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH)
							&& (mode & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
			                && (mode & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) == 0){
						keyName = "enter_search";
					}
				}
				else{
					return null;
				}
	            if(skin != null){
	                drawable = skin.getKeyIcon(keyName);
	            }
	            else{
	                drawable = null;
	            }
			
            return drawable;
		}catch(Exception ee){
    	}
    	return null;
    }
    

	protected boolean isAutoRepeatKey(TSKey theDrawKey) {
        if(theDrawKey == null)	return false;

		return theDrawKey.isAutoRepeatable();
	}
	
	/**
	 * A key long-presses in these cases: the automata says so, it has long-press choices for the
	 * current shift state, or it is the settings key. So does space with more than one keyboard in
	 * the chain, and any other slidable key.
	 */
	protected boolean isLongPressibleKey(TSKey theDrawKey) {
        if(theDrawKey == null)	return false;
        if(mViewData.mAutomata != null && mViewData.mAutomata.isLongPressibleKey(theDrawKey))	return true;

		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
		boolean _IsShiftEnabled = deviceInfo.isShiftOn();
    	if(theDrawKey.isLongPressible(_IsShiftEnabled))	return true;
        if(theDrawKey.mKeyCode == TSKeyCode.KEYCODE_USER_SETTINGS)	return true; // setting menu key
        if(theDrawKey.mKeyCode == KeyEvent.KEYCODE_SPACE) {
            TSKeyboardChain keyboardChain = mCurKeyobardChain;
            if(keyboardChain != null){
                if(keyboardChain.getKeyboardCount() > 1) {
                    return true;
                }
            }
        }
        else{
            if(theDrawKey.mbSlidable){
                return true;
            }
        }

        return false;
	}

    /**
     * Language code of the chain's current keyboard, ignoring any private keyboard. It is null
     * when the chain has no current keyboard.
     */
    public String getCurrentLangageCode(){
	    TSKeyboard keyboard = mCurKeyobardChain.getCurKeyboard();
	    if(keyboard == null)	return null;
        return keyboard.mLanguageCode;
    }

    public TSKeyboard getCurrentMainKeyboard() {
        if(mCurKeyobardChain == null)	return null;
        return mCurKeyobardChain.getCurKeyboard();
    }

    /**
     * The keyboard that is drawn and hit-tested: a private keyboard from the automata takes
     * precedence over the chain.
     */
    protected TSKeyboard getCurrentKeyboard() {
        if(mPrivateKeyboard != null) {	//자판완성을 이미 진행하고 있으면...
            return mPrivateKeyboard;
        }
        
        if(mCurKeyobardChain == null)	return null;
        return mCurKeyobardChain.getCurKeyboard();
    }

    /**
     * Same layout as drawNormalKey, but the face is an arrow drawable sized to the content rect.
     * The arrow is tinted with the override color when it is not zero, and one drawable is reused
     * for all arrow keys.
     */
    protected void drawArrowKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin,
                                boolean over, int overridedTxtColor) {
		if(keySkin == null)	return;
		
		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;

		if(theDrawKey.mbDrawAtAutomata && mViewData.mAutomata != null){
			mViewData.mAutomata.drawKey(canvas, paint, theDrawKey, keySkin, over, overridedTxtColor);
			return;
		}
		
		float stringSize = getBubbleStringSizeForKey(theDrawKey);
		float smallStringSize = curKeyboard.getLongLabelTextSize(theDrawKey);

		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());

        int	mCurShiftMode = deviceInfo.isShiftOn() ? 1 : 0;
        boolean isLongPressed = false;
        int longPressCount = theDrawKey.getLongPressCount(mCurShiftMode != 0);
        if(longPressCount > 0){
        	isLongPressed = true;
        }

        Rect rect = theDrawKey.getContentRect();

        int txtColor = over ? keySkin.mTxtColorOver : keySkin.mTxtColorNormal;
        int arrowColor = txtColor;
        if(overridedTxtColor != 0){
            arrowColor = overridedTxtColor;
        }

        if(mArrowDrawable == null){
            mArrowDrawable = new TSArrowDrawable();
        }   
        int type = TSArrowDrawable.TypeForKeyCode(theDrawKey.mKeyCode);
        mArrowDrawable.setType(type);
        mArrowDrawable.setBounds(rect);
        mArrowDrawable.setColor(arrowColor);
        mArrowDrawable.draw(canvas);

        if(isLongPressed){
        	theDrawKey.getLongPressKeyAt(0, mCurShiftMode != 0);
        	TSKey longPressKey = theDrawKey.getLongPressKeyAt(0, mCurShiftMode != 0);
            String strLongPress = (mCurShiftMode != 0) ? longPressKey.mKeyLabelShift : longPressKey.mKeyLabel;
            
            Rect longPressRect = theDrawKey.getLongPressRect();
            
            if(!TSTextUtil.isNullString(strLongPress)){
                int long_txt_color = over ? keySkin.mLongTxtColorOver : keySkin.mLongTxtColorNormal;

                paint.setColor(long_txt_color);
                paint.setTextSize(smallStringSize);
                
                if(strLongPress.charAt(0) == '_') { //밑줄로 시작되는 Long-Press로 보이게 한다. - 줄표시 string 을 보여주기 위해
                    mViewData.tmpDrawNormalKeyRect.set(longPressRect);
                    mViewData.tmpDrawNormalKeyRect.top -= longPressRect.height()/2;
                    mViewData.tmpDrawNormalKeyRect.bottom -= longPressRect.height()/2;
                    
                    TSGraphicsUtil.drawString(canvas, paint, mViewData.tmpDrawNormalKeyRect, strLongPress, 4);
                }
                else {
                    TSGraphicsUtil.drawString(canvas, paint, longPressRect, strLongPress, 4);
                }

				if(theDrawKey.getLongPressCount(mCurShiftMode != 0) > 1){
					paint.setColor(txtColor);
					paint.setTextSize(stringSize * 0.5f);

					TSGraphicsUtil.drawString(canvas, paint, rect, "...", 68);
				}
            } else {
               	Drawable longPressImg = getImageForKey(longPressKey, over, false);
            	TSGraphicsUtil.drawDrawableRight(canvas, longPressImg, longPressRect, 100, true);
			}
        }
	}

    /**
     * Draws the key icon centered, scaled by the key's width relative to the view. In a 1080 px
     * view, a 140 px key (at least 129.6) uses 40 for enter, 50 for delete and 60 otherwise. A 110
     * px key (at least 108) uses 70, 90 px uses 80, 65 px uses 90, and narrower keys use 120. The
     * settings key always uses 100. The first long-press label goes in the corner, shrunk to fit
     * when longer than one character.
     */
    protected void drawImageKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean over) 
	{
		if(keySkin == null)	return;
		
		int adjust = 100;
		Drawable drawable = getImageForKey(theDrawKey, over, false);

		
		Rect drawRect = theDrawKey.getContentRect();

        // scale the icon by the key width relative to the view width
        if(theDrawKey.mKeyCode == TSKeyCode.KEYCODE_USER_SETTINGS) {
            adjust = 100;
        }
        else if(drawRect.width() >= getWidth() * 12/100f) {
            if(theDrawKey.mKeyCode == KeyEvent.KEYCODE_ENTER) {
                adjust = 40;
            } else if(theDrawKey.mKeyCode == KeyEvent.KEYCODE_DEL) {
                adjust = 50;
            }
            else{
                adjust = 60;
            }
        }
        else if(drawRect.width() >= getWidth() * 10/100f) {
            adjust = 70;
        }
        else if(drawRect.width() >= getWidth() * 8/100f) {
            adjust = 80;
        }
        else if(drawRect.width() >= getWidth() * 6/100f) {
            adjust = 90;
        }
        else {
            adjust = 120;
        }

		TSGraphicsUtil.drawDrawableCenter(canvas, drawable, drawRect, adjust, true);

		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;
		
		TSKey lpKey = theDrawKey.getLongPressKeyAt(0, false);
		if(lpKey != null){
			Rect longPressRect = theDrawKey.getLongPressRect();
			String lpStr = lpKey.mKeyLabel;
			if(!TSTextUtil.isNullString(lpStr)){
	            int color = over ? keySkin.mLongTxtColorOver : keySkin.mLongTxtColorNormal;
	            float stringSize = curKeyboard.getLongLabelTextSize(theDrawKey);
	            paint.setColor(color);
	            paint.setTextSize(stringSize);
	            
	            if(lpStr.length() > 1){
	                paint.setTextSize(TSGraphicsUtil.checkFontSize(paint, lpStr, longPressRect));
	            }
	            
	            TSGraphicsUtil.drawString(canvas, paint, longPressRect, lpStr, 4);
			}
		}
	}
	
	/**
	 * Without an editor action label the enter key shows only its icon, so its text labels are
	 * cleared. With a label, the text is cut to 80 percent of the content width with "..."
	 * appended, cached, and drawn as a normal text key.
	 */
	protected void drawEnterKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean over, int overridedTxtColor){
		if(mEnterLabel_Origin == null){
			theDrawKey.mKeyLabelShift = null;
			theDrawKey.mKeyLabel = null;
			drawImageKey(canvas, paint, theDrawKey, keySkin, over);
			return;
		}
		
		if(mEnterLabel_Display == null){
			Rect rectContent = theDrawKey.getContentRect();
			
			float btnWidth = rectContent.width();
			float stringSize = getBubbleStringSizeForKey(theDrawKey);
			
			mEnterLabel_Display = TSGraphicsUtil.cutString(paint, mEnterLabel_Origin, stringSize, btnWidth * 0.8f, "...");
		}
		
		theDrawKey.mKeyLabel = mEnterLabel_Display;
		theDrawKey.mKeyLabelShift = mEnterLabel_Display;
		
		drawNormalKey(canvas, paint, theDrawKey, keySkin, over, overridedTxtColor);
	}

    /**
     * A space slide drawable draws itself into the key rect. Otherwise the plain space icon is
     * drawn at half size in the lower half of the key: a rect from 0 to 60 draws between 30 and
     * 60.
     */
    protected void drawSpaceKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver)
	{
		if(keySkin == null)	return;

        Drawable drawable = getImageForKey(theDrawKey, bKeyOver, false);

        final Rect rect = theDrawKey.getContentRect();

        if(drawable instanceof TSSpaceSlideDrawable) {
            TSSpaceSlideDrawable slideDrawable = (TSSpaceSlideDrawable)drawable;
            slideDrawable.draw(canvas, rect, bKeyOver);
        }
        else {
        	mViewData.tmpDrawSpaceKeyRect.set(rect);
        	mViewData.tmpDrawSpaceKeyRect.top = rect.top + rect.height()/2;
            
            TSSkin skin;
            skin = TSGlobalIME.getIme().getCurrentSkin();
            if(skin != null) {
                drawable = skin.getKeyIcon("space_normal");
            }
            else{
                drawable = null;
            }
            
            
            TSGraphicsUtil.drawDrawableCenter(canvas, drawable, mViewData.tmpDrawSpaceKeyRect, 50, true);
        }
	}

    /**
     * Draws the settings icon moved down by a tenth of the key height, 6 px for a 60 px key, using
     * a pooled rect that is returned afterwards. When the skin has "setting_icon", it is drawn at
     * 70 percent in the long-press corner.
     */
    protected void drawSettingKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver)
	{
		if(keySkin == null)	return;
		
		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;

        Drawable drawable;
        TSSkin skin;


        skin = TSGlobalIME.getIme().getCurrentSkin();
		if(skin != null) {
			drawable = skin.getKeyIcon("setting_ts");
        }
		else{
            drawable = null;
        }
		
		if(drawable != null) {
			Rect rect = theDrawKey.getContentRect();

            TSRect tsRect = RectPool.getInstance().obtainRect();
			Rect contentRect = tsRect.rect;
			contentRect.set(rect);
            
            int deltaY = (int)(rect.height() * 0.1f);
            contentRect.top += deltaY;
            contentRect.bottom += deltaY;
					
			TSGraphicsUtil.drawDrawableCenter(canvas, drawable, contentRect, 100, true);
            
            RectPool.getInstance().recycleRect(tsRect);
		}

        if(skin != null) {
            drawable = skin.getKeyIcon("setting_icon");
        }
        else{
            drawable = null;
        }
        if(drawable != null) {
            Rect longPressRect = theDrawKey.getLongPressRect();

            TSGraphicsUtil.drawDrawableRight(canvas, drawable, longPressRect, 70, true);
        }

	}

    /**
     * Draws the English key label at 80 percent of the normal size, moved down by 3 percent of the
     * key height, using a pooled rect.
     */
    protected void drawEngKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver)
	{
		if(keySkin == null)	return;
		
		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;

        Rect rect = theDrawKey.getContentRect();

		float stringSize = getBubbleStringSizeForKey(theDrawKey) * 0.8f;
		int txtColor = bKeyOver ? keySkin.mTxtColorOver : keySkin.mTxtColorNormal;
		
        paint.setTextSize(stringSize);
        paint.setColor(txtColor);

        TSRect tsRect = RectPool.getInstance().obtainRect();
        Rect drawRect = tsRect.rect;
        drawRect.set(rect);

        int deltaY = (int)(rect.height() * 0.03f);
        drawRect.top += deltaY;
        drawRect.bottom += deltaY;

        TSGraphicsUtil.drawString(canvas, paint, drawRect, theDrawKey.mKeyLabel, 34);

        RectPool.getInstance().recycleRect(tsRect);
	}

    /**
     * Draws the emoticon icon centered in the content rect, only when the skin provides it.
     */
    protected void drawEmoticonKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver)
    {
        if(keySkin == null)	return;

        TSKeyboard curKeyboard = getCurrentKeyboard();
        if(curKeyboard == null)	return;

		TSSkin skin;
		Drawable drawable;

        skin = TSGlobalIME.getIme().getCurrentSkin();
        if(skin != null) {
            drawable = skin.getKeyIcon("emoticon_ts");
        }
        else{
            drawable = null;
        }

        if(drawable != null) {
            Rect rect = theDrawKey.getContentRect();

            TSRect tsRect = RectPool.getInstance().obtainRect();
            Rect contentRect = tsRect.rect;
            contentRect.set(rect);

            TSGraphicsUtil.drawDrawableCenter(canvas, drawable, contentRect, 100, true);

            RectPool.getInstance().recycleRect(tsRect);
        }

    }

    /**
     * Draws the toggle label moved down by a tenth of the key height; bPortrait holds
     * isLandScape(). When that is true, the label is drawn at 90 percent and the long-press icon's
     * rect is trimmed. Its left edge moves right by width / 2.5 and its bottom rises by height /
     * 2.5, so a 50 × 40 rect loses 20 on the left and 16 at the bottom.
     */
    protected void drawNumberToggleKey(Canvas canvas, Paint paint, TSKey theDrawKey, SkinObject_Key keySkin, boolean bKeyOver)
	{
		if(keySkin == null)	return;
		
		TSKeyboard curKeyboard = getCurrentKeyboard();
		if(curKeyboard == null)	return;

        Rect rect = theDrawKey.getContentRect();
		
		float initStringSize = getBubbleStringSizeForKey(theDrawKey);
        DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
        boolean bPortrait = deviceInfo.isLandScape();
        float stringSize = (!bPortrait)?initStringSize:initStringSize * 0.9f;
        
		int txtColor = bKeyOver ? keySkin.mTxtColorOver : keySkin.mTxtColorNormal;
		
        paint.setTextSize(stringSize);
        paint.setColor(txtColor);

        TSRect tsRect = RectPool.getInstance().obtainRect();
        Rect contentRect = tsRect.rect;
		contentRect.set(rect);
				
		int deltaY = (int)(rect.height() * 0.1f);
		contentRect.top += deltaY;
		contentRect.bottom += deltaY;
		
		boolean _IsShiftEnabled = deviceInfo.isShiftOn();
    	boolean needToDrawLongPressImg = (theDrawKey.getLongPressCount(_IsShiftEnabled) > 0);
    	
		TSGraphicsUtil.drawString(canvas, paint, contentRect, theDrawKey.mKeyLabel, 34);
        RectPool.getInstance().recycleRect(tsRect);

        if (needToDrawLongPressImg) {
			Drawable longPressImg = getImageForKey(theDrawKey.getLongPressKeyAt(0, _IsShiftEnabled), bKeyOver, false);
            Rect longPressedKeyRect = theDrawKey.getLongPressRect();

            TSRect longPressedKeyTsRect = RectPool.getInstance().obtainRect();
            Rect longPressedKeyContentRect = longPressedKeyTsRect.rect;
    		longPressedKeyContentRect.set(longPressedKeyRect);

            if(bPortrait) {
                int deltaX = (int)(longPressedKeyContentRect.width() / 2.5f);
                longPressedKeyContentRect.left += deltaX;

                int deltaY2 = (int)(longPressedKeyContentRect.height() / 2.5f);
                longPressedKeyContentRect.bottom -= deltaY2;
            }

            TSGraphicsUtil.drawDrawableRight(canvas, longPressImg, longPressedKeyContentRect, 80, true);
            RectPool.getInstance().recycleRect(longPressedKeyTsRect);
        }

	}
	
    /**
     * Clears all state when shown; the ad timer starts only when justNow is true.
     */
    public void OnShow(boolean justNow) {
        resetAll(true);
        if (justNow)
            startAdShowDelayTimer();
    }

    /**
     * Creates or resizes the bitmap buffers in mViewData for the current size.
     */
    protected void checkWorkBufer(int width, int height) {
        mViewData.checkGraphicBuffer(width, height);
    }

    /**
     * Invalidates at most once while a draw is pending; see mbNeedDrawView.
     */
    protected void requestDrawScreen(){
        if(!mbNeedDrawView){
            mbNeedDrawView = true;
            invalidate();
        }
    }

    /**
     * Patches one key in the work buffer. Its rectangle is cleared and copied back from the
     * background bitmap, and a pressed key is then redrawn in its pressed state. The flag lets
     * onTouchEventImple show the bubble for the last pressed key and invalidate once. The key must
     * not be null, and the buffers must already exist.
     */
    public void invalidateKey(TSKey key, boolean bDownForInvalidation){
        mbKeyDrawStateChanged = true;

        if(bDownForInvalidation){
            mLastDownKey = key;
        }

        Canvas cv = mViewData.mWorkBuffer.getCanvas();
        Rect rect = key.getRect();

        mViewData.mWorkBuffer.clearRect(rect);


        Bitmap bitmap = mViewData.mBgBuffer.getBitmap();
        cv.drawBitmap(bitmap, rect, rect, null);

        if(bDownForInvalidation){
            TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
            Paint paint = mViewData.mWorkBuffer.getPaint();
            drawKey(cv, paint, key, skin, bDownForInvalidation);
        }
    }

	/**
	 * Loads the badge once through ResourceLoader. If loading fails it returns, and the next call
	 * tries again.
	 */
	public static void drawNewBadge(Context context, Canvas canvas, Rect keyRect){
		if(mBadgeNew == null){
			mBadgeNew = ResourceLoader.getInstance(context).getDrawable("badge_new", null);
		}
		
		if(mBadgeNew == null)	return;
		
		TSGraphicsUtil.drawDrawableCenter(canvas, mBadgeNew, keyRect, 100, true);		
	}
	
	/**
	 * Places the badge over the settings key's top-right corner, sized from the screen rather than
	 * the keyboard. On a 1080 × 1920 screen halfShortLength is 43.2. The center sits 21.6 left of
	 * the key's right edge and 10.8 below its top, and the badge is an 86.4 px square. If it would
	 * pass the view's right edge, the center moves to 21.6 right of the key's left edge.
	 */
	private void drawNewBadge(Canvas canvas) {
        TSKeyboard keyboard = getCurrentKeyboard();
        if(keyboard == null)	return;
        
        TSKey settingKey = keyboard.getKeyByCode(TSKeyCode.KEYCODE_USER_SETTINGS); // setting menu key
        if(settingKey == null)	return;
        
        TSRect tsRect = RectPool.getInstance().obtainRect();
        if(tsRect == null)	return;
        
		Rect keyRect = tsRect.rect;
		
		Rect rectSettingKey = settingKey.getContentRect();
		float centerX = rectSettingKey.right;
		float centerY = rectSettingKey.top;
		
		
        DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
      	Rect screenRect = deviceInfo.getScreenRect();	//keyboard의 rect에 의거해서 cx, cy를 결정하는것이 아니다.
      	
      	float halfShortLength = Math.min(screenRect.width(), screenRect.height()) * 4f / 100;	
      	   
      	float halfCX = halfShortLength/2;
      	float halfCY = halfCX/2;
      	
      	centerX -= halfCX;
      	centerY += halfCY;

      	if(centerX + halfShortLength > getWidth()) {
      		centerX = rectSettingKey.left + halfCX;
      	}

      	keyRect.set((int)(centerX - halfShortLength), (int)(centerY - halfShortLength), (int)(centerX + halfShortLength), (int)(centerY + halfShortLength));

        drawNewBadge(getContext(), canvas, keyRect);
        
        RectPool.getInstance().recycleRect(tsRect);
	}

	/**
	 * Draw order: make sure the buffers exist, blit the work buffer, overlay trace effects, then
	 * draw the badge.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(mMemoryReleased)	return;

        mbNeedDrawView = true;

        final int width = getWidth();
        final int height = getHeight();
        
        checkWorkBufer(width, height);
        mViewData.mWorkBuffer.draw(canvas);
        
        if(mTraceEffect != null){
        	if(!mTraceEffect.isEmpty()) {
	        	mTraceEffect.drawEffect(canvas, mViewData.mPaint, this);
	        }        	
        }
        
        if(mbNeedNewBadge){
        	drawNewBadge(canvas);
        }

        mbNeedDrawView = false;
	}

	/**
	 * The automata sees selection changes first, then the URL key label is refreshed from the new
	 * selection. Returns the automata's answer, or false when there is no automata.
	 */
	public boolean onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd, int candidatesStart,
			int candidatesEnd) {

        boolean bProcessed = false;

        if(mViewData.mAutomata != null){
            bProcessed = mViewData.mAutomata.onUpdateSelection(oldSelStart, oldSelEnd,
                    newSelStart, newSelEnd, candidatesStart,
                    candidatesEnd);
        }

        updateWebUrlKeyboardLabel(newSelStart, newSelEnd);

		return bProcessed;
	}

	/**
	 * Clamps the percentage to 0..100 and turns it into an alpha with integer math: 30 gives 255 ×
	 * 70 / 100 = 178, 0 gives 255, and 100 gives 0.
	 */
	protected void setTransparent(int transparent){
        if(transparent < 0){
            transparent = 0;
        }
        if(transparent > 100){
            transparent = 100;
        }

        mCurAlphaVal = 255 * (100 - transparent) / 100;
    }

	/**
	 * With directly true, the tone is skipped when sound is off, Key2Sound is on, or the volume is
	 * 0 or below, so a key-down tone plays only when Key2Sound is not in use. With directly false,
	 * as in the Key2Sound fallbacks, these checks are skipped and the player is created on demand.
	 */
	private boolean prepareKeyTonePlayer(boolean directly){
		if(directly && (!mbUseSound || mbUseKey2Sound || mnSoundVolume <= 0)){
			return false;
		}

        if(mKeytonePlayer == null){
        	mKeytonePlayer = TSKeytonePlayer.getInstance(getContext(), mszKeytoneID);
        	mKeytonePlayer.setVolume(mnSoundVolume);
        }

		return mKeytonePlayer != null;
	}

	protected void playToneEffect(TSKey key, boolean directly){
		if(prepareKeyTonePlayer(directly)){
			mKeytonePlayer.playToneEffect(key);
		}
	}
	
	public void playKeyDownEffects(){
		playKeyDownEffects(null, true);
	}

	/**
	 * Plays the tone and then vibrates. Vibration happens only when applySettings created a
	 * vibrator.
	 */
	public void playKeyDownEffects(TSKey key, boolean directly){
		playToneEffect(key, directly);
		
		if(mVibrator != null){
			mVibrator.vibrate();
		}
	}

    /**
     * Bubbles appear only when enabled in settings; a null key hides the bubble at once.
     */
    public void showBubble(TSKey key){
        if(mbUseBubble && mViewData.mBubble != null) {
            if(key == null) {
                mViewData.mBubble.hideNow();
            }
            else {
                mViewData.mBubble.setKey(key);
            }
        }
    }

    public int getCurrentAlpha() {
        return mCurAlphaVal;
    }

    protected void enableKeyboardView(boolean bEnable){
		TSGlobalIME ime = TSGlobalIME.getIme();
		ime.enableKeyboardView(bEnable);
	}

	/**
	 * Linear scan of the shift key code list.
	 */
	public static boolean isKeyCodeWhichDoestNotAffectToAutomata(int keyCode){
		int[] arr = mKeyCodeSetWhichDoesNotAffectToAutomata;
		final int cnt = arr.length;
		for(int i = 0; i < cnt; i++){
			if(keyCode == arr[i])	return true;
		}
		return false;
	}

    /**
     * Ages the trace and asks the handler for a redraw, which goes through postInvalidate and so
     * may be called from any thread.
     */
    public void drawTraceEffectProc(){
        if(mTraceEffect == null || mTraceEffect.isEmpty()) return;

        mTraceEffect.decreaseTraceEffectAge();

        mViewData.mInputViewHadler.sendRedrawEvent();
    }

    /**
     * Adds a released key to the trace when an effect exists and the trace tick count is at least
     * 5. With regardGivenTime false, a null entry is added instead. The loop is then started or
     * stopped depending on whether the trace still holds anything.
     */
    protected synchronized void addKeyForTraceEffect(TSKey key, TSSkin skin, boolean regardGivenTime){
        if(key == null) return;

        int elapseTime = mViewLoop.mTraceEffectTimeElapse;
        boolean bNeedAddguess = (elapseTime < 5) ? false : true;

        if(bNeedAddguess && mTraceEffect != null){
            if(regardGivenTime){
                SkinObject_Key keySkin = null;
                if((key != null) && (skin != null))
                    keySkin = skin.getKeySkin(key);
                mTraceEffect.addKeyForTraceEffect(key, keySkin, regardGivenTime);
            }
            else{
                mTraceEffect.addKeyForTraceEffect(null, null, false);
            }

            if(!mTraceEffect.isEmpty()){
                startStopTraceEffect(true);
            }
            else{
                startStopTraceEffect(false);
            }
        } else {
            startStopTraceEffect(false);
        }
    }

    /**
     * An empty or missing trace just stops the loop. Otherwise a stop request clears the trace
     * first, a redraw is requested, and the loop is started or stopped to match.
     */
    private synchronized void startStopTraceEffect(boolean bStart){
        boolean bTraceisEmpty = true;
        if(mTraceEffect != null){
            bTraceisEmpty = mTraceEffect.isEmpty();
        }

        if(bTraceisEmpty){
            if(mViewLoop != null){
                mViewLoop.startTraceEffect(false);
            }
        }
        else{
            if(!bStart){
                mTraceEffect.removeAll();
            }

            requestDrawScreen();

            if(mViewLoop != null){
                mViewLoop.startTraceEffect(bStart);
            }
        }
    }

    protected void removeAllTraceEffects(){
        startStopTraceEffect(false);
    }

    public void setTouchConsumedByGesture(boolean bTouchConsumedByGesture) {
        this.mTouchConsumedByGesture = bTouchConsumedByGesture;
    }

    /**
     * Paints a key's background for the normal or pressed state, then its foreground. Normal
     * backgrounds take the transparency alpha and pressed backgrounds stay at 255. A missing key,
     * skin or key skin draws nothing.
     */
    protected void drawKey(Canvas canvas, Paint paint, TSKey key, TSSkin skin, boolean bKeyOver){
		if(key == null)	return;
        if(skin == null)	return;

        SkinObject_Key keySkin = skin.getKeySkin(key);
        if(keySkin == null)	return;

		int alphaVal = 255;
        if(!bKeyOver)	alphaVal = getCurrentAlpha();

        if(keySkin != null) {
            Drawable drawable = bKeyOver ? keySkin.mBgOver : keySkin.mBgNormal;
            if(drawable != null){
                Rect rect = key.getRect();
                drawable.setAlpha(alphaVal);
                TSGraphicsUtil.drawImage(canvas, drawable, rect);

            }

			drawKey_without_bg(canvas, paint, key, keySkin, bKeyOver, 0);
        }
    }

	/**
	 * Does nothing for a purchased copy. A show request is cancelled when the view is not shown or
	 * is disabled. While suggestions are on screen, the timer is re-armed instead of showing the
	 * ad. The popup is created on first use.
	 */
	private void showAdPopup(boolean show){
		if(mbPurchased)	return;
		if(mViewData == null)	return;
		if(mViewData.mInputViewHadler == null)	return;
		
		if(show){
			if(!isShown() || !isEnabled())	show = false;
		}

		if(mAdPopup == null){
            mAdPopup = new TSAdPopup(this);
        }

		if(mAdPopup != null){
			if(show){
				TSGlobalIME ime = TSGlobalIME.getIme();
				if(ime != null && ime.hasSuggestions()){
				    startAdShowDelayTimer();
				}
				else{
				    mAdPopup.showAd();
				}
			}
			else{
            	mAdPopup.dismiss();
			}
		}
		else{
            if(show){
                startAdShowDelayTimer();
            }
        }
	}

	/**
	 * Cancels any pending ad message, then picks a delay. It is 5000 ms after expiry, 1000 ms in
	 * debug mode before expiry, and otherwise 0, which posts nothing.
	 */
	public void startAdShowDelayTimer(){
		if(mbPurchased)	return;
		if(mViewData == null)	return;
		if(mViewData.mInputViewHadler == null)	return;
		
		stopAdShowDelayTimer();

            if(mAdPopup == null){
                mAdPopup = new TSAdPopup(this);
            }

            long delay = SHOW_AD_POPUP_DELAY_BEFORE_EXPIRED;
            if(mbExpired){
                delay = SHOW_AD_POPUP_DELAY_AFTER_EXPIRED;
            }


            if(!mbExpired){
                TSDebugModeManager debugModeManager = TSDebugModeManager.getInstance(getContext());
                if(debugModeManager.isDebugMode()){
                    delay = SHOW_AD_POPUP_DELAY_DEBUG;
                }
            }

            if(delay > 0){
                mViewData.mInputViewHadler.sendEmptyMessageDelayed(MSG_SHOW_AD_POPUP, delay);
            }
	}

	/**
	 * Dismisses any visible ad popup before removing the pending show message.
	 */
	public void stopAdShowDelayTimer(){
		showAdPopup(false);

		if(mbPurchased)	return;
		if(mViewData == null)	return;
		if(mViewData.mInputViewHadler == null)	return;
		
		mViewData.mInputViewHadler.removeMessages(MSG_SHOW_AD_POPUP);
	}

    public void onHideWindow() {
        stopAdShowDelayTimer();
    }

    /**
     * Handler bound to the looper of the thread that creates it. It carries long-press,
     * auto-repeat, bubble-hide and ad messages back to the view, and setView points it at another
     * view.
     */
    static class InputViewMsgHandler extends Handler {
        TSInputView mView;

        public InputViewMsgHandler(TSInputView view){
            this.mView = view;
        }

        public void setView(TSInputView view){
            mView = view;
        }

        public void sendRedrawEvent(){
            if(!mView.mbNeedDrawView){
                mView.mbNeedDrawView = true;
                mView.postInvalidate();
            }
        }

        public void removeHideBubbleMessage() {
            removeMessages(MSG_HIDE_BUBBLE_NOW);
        }

        public void sendHideBubbleMessge() {
            sendMessageDelayed(obtainMessage(MSG_HIDE_BUBBLE_NOW), BUBBLE_HIDE_DELAY);
        }

        public void removeLongPressEvent(){
            removeMessages(MSG_HANDLE_LONG_PRESS_KEY);
        }

        /**
         * The message carries the tracker itself, so the timeout knows which pointer and key it
         * concerns. removeLongPressEvent cancels every such message whatever its tracker.
         */
        public void sendLongPressEvent(TSTouchPointer tracer, long delay){
            Message lpMsg = obtainMessage(MSG_HANDLE_LONG_PRESS_KEY);
            lpMsg.obj = tracer;
            sendMessageDelayed(lpMsg, delay);
        }

        /**
         * Posts one repeated key, with its repeat count in arg1. Nothing is posted when the
         * tracker has no key or is marked mbProceed.
         */
        public void sendAutoRepeatEvent(TSTouchPointer tracer, int count){
            if(tracer == null || tracer.mKey == null || tracer.mbProceed)	return;

            Message msg = obtainMessage(MSG_HANDLE_KEY_EVENT);
            msg.obj = tracer.mKey;
            msg.arg1 = count;
            sendMessageDelayed(msg, 0);
        }

        /**
         * Drops messages once the view or its data is gone. Long-press messages carry the tracker.
         * Key messages carry the key and repeat count, which go to onHandleKey as a short press.
         */
        @Override
        public void handleMessage(Message msg) {
            if(mView == null)	return;
            if(mView.mViewData == null)	return;

            TSKey key;
            switch (msg.what) {
                case MSG_HANDLE_LONG_PRESS_KEY:{
                    final TSTouchPointer pointerTracker = (TSTouchPointer)msg.obj;
                    mView.onLongPressTimerExpired(pointerTracker);

                    break;
                }
                case MSG_HANDLE_KEY_EVENT:{
                    key = (TSKey)msg.obj;
                    mView.onHandleKey(key, false, msg.arg1);
                    break;
                }
                case MSG_HIDE_BUBBLE_NOW:{
                    if(mView.mViewData.mBubble != null) {
                        mView.mViewData.mBubble.hideNow();
                    }
                    break;
                }
                case MSG_SHOW_AD_POPUP:
				{
					mView.showAdPopup(true);
					break;
                }
            }
        }
    }


}
