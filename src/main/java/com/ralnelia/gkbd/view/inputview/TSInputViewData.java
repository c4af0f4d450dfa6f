/*
 * Holds the input view's shared resources in one process-wide instance: the message handler,
 * popups, frame buffers, paint, automata and space-key slide drawables. getInstance creates the
 * instance on its first call. Later calls rebind the existing handler and popups to the new view
 * instead of recreating them. checkGraphicBuffer keeps the two frame buffers sized to the view.
 * onKeyboardChanged swaps in the automata and space-key drawables for the newly selected keyboard,
 * reusing cached instances.
 */
package com.ralnelia.gkbd.view.inputview;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.TSFrameBuffer;
import com.ralnelia.gkbd.view.popup.TSBubble;
import com.ralnelia.gkbd.view.popup.TSCharacterPopup;
import com.ralnelia.gkbd.view.popup.TSMenuPopup;
import com.ralnelia.gkbd.voiceinput.TSVoiceInputPopup;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.Hashtable;
import com.ralnelia.gkbd.key.TSKeyCode;
import android.view.KeyEvent;

public class TSInputViewData {

    /**
     * The instance outlives any single view, so every view-dependent member is rebound in setView.
     */
    private static TSInputViewData singletone;

    private TSInputView mView;

    public TSInputView.InputViewMsgHandler mInputViewHadler;

    public TSAutomata mAutomata;
    public TSFrameBuffer mBgBuffer, mWorkBuffer;
    public TSBubble mBubble;
    public TSCharacterPopup mCharacterPopup;
    public TSVoiceInputPopup mVoiceInputPopup;
    public SlideDetectInfo mSlideDetector;

    public Rect tmpDrawSpaceKeyRect = new Rect();
    public Rect tmpDrawKeyboardRect = new Rect();
    public Rect tmpDrawNormalKeyRect = new Rect();

    /**
     * Active space-key drawables, created with false at index 0 and true at index 1 as the last
     * constructor argument. Both are null when the current keyboard has no space key.
     */
    public TSSlideDrawable[] mSlideDrawableForSpace = new TSSlideDrawable[2];
    /**
     * Created once, on the first keyboard that has a space key, then reused; setKey and setLabel
     * retarget them to each new keyboard.
     */
    public TSSlideDrawable[] mSlideDrawableForSpace_CACHE = new TSSlideDrawable[2];

    public Paint mPaint; //drawing tool

    /**
     * Automata keyed by class name, so switching back to a keyboard reuses the earlier instance
     * instead of creating another.
     */
    private Hashtable<String, TSAutomata> mAutomata_CACHE = new Hashtable<String, TSAutomata>();

    /**
     * A menu selection closes the setting menu before forwarding the menu id to the IME.
     */
    public TSMenuPopup.Callback mTSMenuPopup_Callback = new TSMenuPopup.Callback() {
        @Override
        public void onTSMenuPopupSelected(int menuId) {
            mView.hideSettingMenu();
            TSGlobalIME.getIme().onSendMenuEvent(menuId);
        }
    };

    /**
     * The given view is bound on every call, through the constructor on the first call and through
     * setView afterwards.
     */
    public static TSInputViewData getInstance(TSInputView targetView) {
        if (TSInputViewData.singletone == null) {
            TSInputViewData.singletone = new TSInputViewData(targetView);
        } else {
            singletone.setView(targetView);
        }

        return TSInputViewData.singletone;
    }

    private TSInputViewData(TSInputView targetView) {
        super();

        mPaint = TSGraphicsUtil.obtainPaint(null);
        setView(targetView);
    }

    /**
     * Allocates both buffers on the first call and resizes them when the size changes; with an
     * equal size nothing happens. Any OutOfMemoryError or exception releases and nulls both
     * buffers, rather than leaving one buffer at a different size. createOriginalImage runs only
     * after both buffers were allocated or resized successfully.
     */
    public void checkGraphicBuffer(int width, int height) {
        boolean resetErrorFlag = false;
        boolean originalImageReset = false;

        try {
            if (mBgBuffer == null) {
                mBgBuffer = new TSFrameBuffer(width, height);
                mWorkBuffer = new TSFrameBuffer(width, height);

                originalImageReset = true;
            } else if (mBgBuffer.width() != width || mBgBuffer.height() != height) {
                mBgBuffer.resize(width, height);
                mWorkBuffer.resize(width, height);

                originalImageReset = true;
            }
        } catch (OutOfMemoryError e) {
            resetErrorFlag = true;
        } catch (Exception e) {
            resetErrorFlag = true;
        }

        if (resetErrorFlag) {
            if (mBgBuffer != null) {
                mBgBuffer.releaseMemory();
                mBgBuffer = null;
            }
            if (mWorkBuffer != null) {
                mWorkBuffer.releaseMemory();
                mWorkBuffer = null;
            }
        }
        if (originalImageReset)
            mView.createOriginalImage();
    }

    /**
     * Each helper is constructed once, with the context of the first view. Later calls only point
     * the existing helpers at the new view.
     */
    private void setView(TSInputView targetView) {
        Context context = targetView.getContext();

        mView = targetView;

        if (mInputViewHadler == null) {
            mInputViewHadler = new TSInputView.InputViewMsgHandler(targetView);
        } else {
            mInputViewHadler.setView(targetView);
        }

        if (mBubble == null) {
            // The callbacks read the mView field at call time, so after a rebind they query the
            // current view.
            mBubble = new TSBubble(context, mView, new TSBubble.Callback() {
                @Override
                public Drawable getImageForBubbleKey(TSKey bubbleKey) {
                    return mView.getImageForKey(bubbleKey, false, true);
                }

                @Override
                public float getLabelFontSizeForBubbleKey(TSKey bubbleKey) {
                    return mView.getBubbleStringSizeForKey(bubbleKey);
                }

                @Override
                public CharSequence getLabelForBubbleKey(TSKey bubbleKey) {
                    return mView.getBubbleStringForKey(bubbleKey);
                }
            });
        } else {
            mBubble.setParentView(mView);
        }
        if (mCharacterPopup == null) {
            mCharacterPopup = new TSCharacterPopup(context, mView, new TSCharacterPopup.Callback() {
                @Override
                public void onKeyClickedOnLongPressPopup(TSKey key) {
                    if (key != null) {
                        // KEYCODE_EXT_CLOSE is turned into null, so choosing it only closes the
                        // popup and handles no key.
                        if (key.mKeyCode == TSKeyCode.KEYCODE_EXT_CLOSE) // special: this is for only cancel
                            key = null;
                    }

                    // The popup is closed in every case; only a real key then plays the tone and
                    // is handled.
                    mView.showLongPressPopup(null, false);
                    if (key != null) {
                        mView.playToneEffect(null, true);
                        mView.onHandleKey(key, false,0);
                    }
                }

                @Override
                public boolean isCurrentKeyboardForLanguage() {
                    TSKeyboard curKeyboard = mView.getCurrentKeyboard();
                    if (curKeyboard == null)
                        return false;
                    return curKeyboard.isForNormalLanguage();
                }
            });
        } else {
            mCharacterPopup.setParentView(mView);
        }
        if (mVoiceInputPopup == null) {
            mVoiceInputPopup = new TSVoiceInputPopup(context, mView, new TSVoiceInputPopup.Callback() {
                @Override
                public void onVoiceInputDone(String voiceString) {
                    // The popup is hidden first; a null or empty result sends nothing to the IME.
                    mVoiceInputPopup.hide();

                    if (voiceString != null && voiceString.length() > 0) {
                        TSGlobalIME.getIme().onSendString(voiceString, 0, 0);
                    }
                }
            });
        } else {
            mVoiceInputPopup.setParentView(mView);
        }
    }

    /**
     * Resets the previous automata, then commits any composing text if the new keyboard names an
     * automata class. It then fetches or creates that automata and binds it to the keyboard and
     * view. Next it rebinds the space-key drawables and hides the voice popup. onAutomataActivated
     * fires only when the new automata does not equal the old one. For example, two keyboards
     * naming the same class share the cached instance, so switching between them skips activation.
     * A null keyboard leaves mAutomata null.
     */
    public void onKeyboardChanged(TSKeyboard curKeyboard) {
        TSAutomata oldAutomata = mAutomata;
        if (mAutomata != null)
            mAutomata.resetAutomata(true);
        mAutomata = null;
        if (curKeyboard != null && curKeyboard.mAutomataClassName != null) {
            TSGlobalIME.getIme().commitAllComposing();

            //reuse
            mAutomata = mAutomata_CACHE.get(curKeyboard.mAutomataClassName);
            // A failed creation returns null and is not cached, so the next switch to that
            // keyboard tries again.
            if (mAutomata == null) {
                mAutomata = TSAutomata.createAutomataByName(mView.getContext(), curKeyboard.mAutomataClassName, curKeyboard, mView);

                if (mAutomata != null)
                    mAutomata_CACHE.put(curKeyboard.mAutomataClassName, mAutomata);
            }
            if (mAutomata != null) {
                mAutomata.setKeyboard(curKeyboard);
                mAutomata.setView(mView);

                if (curKeyboard.mAutomataParam != null)
                    mAutomata.setAutomataParam(curKeyboard.mAutomataParam);
            }
        }

        {
            TSKey spaceKey = null;

            mSlideDrawableForSpace[0] = null;
            mSlideDrawableForSpace[1] = null;

            final Context context = mView.getContext();
            spaceKey = curKeyboard != null ? curKeyboard.getKeyByCode(KeyEvent.KEYCODE_SPACE) : null;
            if (spaceKey != null) {
                spaceKey.mbSlidable = false;
                // The slidable flag follows whether the view treats the space key as
                // long-pressible.
                spaceKey.mbSlidable = mView.isLongPressibleKey(spaceKey); //set flag

                if (mSlideDrawableForSpace_CACHE[0] == null)
                    mSlideDrawableForSpace_CACHE[0] = new TSSpaceSlideDrawable(context, spaceKey, false);
                if (mSlideDrawableForSpace_CACHE[1] == null)
                    mSlideDrawableForSpace_CACHE[1] = new TSSpaceSlideDrawable(context, spaceKey, true);
                mSlideDrawableForSpace[0] = mSlideDrawableForSpace_CACHE[0];
                mSlideDrawableForSpace[1] = mSlideDrawableForSpace_CACHE[1];
            }

            // Both drawables get the previous, current and next keyboard names from the keyboard
            // chain, and start centred at slide ratio 0.
            if (mSlideDrawableForSpace[0] != null) {
                final boolean bHasNarrowSpaceKey = mView.mCurKeyobardChain.getCurKeyboard().hasNarrowSpaceKey();

                final String spaceKeyLabel_PREV = mView.mCurKeyobardChain.getPrevKeyboard().getDisplayNameForSpaceKey(bHasNarrowSpaceKey, false);
                final String spaceKeyLabel_CUR = mView.mCurKeyobardChain.getCurKeyboard().getDisplayNameForSpaceKey(bHasNarrowSpaceKey, true);
                final String spaceKeyLabel_NEXT = mView.mCurKeyobardChain.getNextKeyboard().getDisplayNameForSpaceKey(bHasNarrowSpaceKey, false);
                for (int i = 0; i < 2; i++) {
                    mSlideDrawableForSpace[i].setKey(spaceKey);
                    ((TSSpaceSlideDrawable) mSlideDrawableForSpace[i]).setLabel(bHasNarrowSpaceKey,
                            spaceKeyLabel_PREV,
                            spaceKeyLabel_CUR,
                            spaceKeyLabel_NEXT
                    );
                    mSlideDrawableForSpace[i].setSlideRatio(0);
                }
            }
        }

        // The voice popup is hidden on every keyboard change, whether or not the automata changed.
        if (mVoiceInputPopup != null)
            mVoiceInputPopup.hide();

        if (mAutomata != null && mAutomata.equals(oldAutomata) == false)
            mAutomata.onAutomataActivated();
    }

}
