/*
 * Draws the keyboard's voice input panel and runs one speech recognition session through
 * TSVoiceInput, whose UiListener callbacks move it through ready, recording, recognising and
 * result states. update() must run first: it takes the parent's size, lays out the title, icon and
 * button areas, stores the input connection, editor info, skin and language, cancels any running
 * session and resets to ready. startVoiceInput() posts a delayed message that creates the
 * recogniser and starts listening, and level, waveform and result callbacks then update shared
 * fields and repaint. A single result goes straight to the popup callback, several open a
 * TSMenuDlg for choosing, and Cancel reports null.
 */
package com.ralnelia.gkbd.voiceinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.popup.TSMenuDlg;

import java.util.ArrayList;
import java.util.List;

class TSVoiceInputView extends View implements TSVoiceInput.UiListener, TSMenuDlg.Callback {
    /**
     * Status values double as indexes into TITLE_KEYS and mTitleLabel, so their order must match.
     */
    private static final int STATUS_READY = 0;
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_RECOGNISING = 2;
    private static final int STATUS_RESULT = 3;
    /**
     * Result count handed to startListening with each session.
     */
    private static final int MAX_RESULT_COUNT = 5;

    private Drawable mBGImage;

    /**
     * On-screen button with a resource-keyed label; mID is also its index in mOpButtons and is
     * what touch and dialog handling dispatch on.
     */
    class OperationButton {
        public int mID;
        public Rect mRect;
        private String mLabel;
        private String mDefLabel;
        public boolean mbVisible;

        public OperationButton(int id, String labelKey, String defLabel) {
            mID = id;
            mLabel = labelKey;
            mDefLabel = defLabel;
            mRect = null;
            mbVisible = false;
        }

        /**
         * Resolved on every call, so a changed resource shows on the next draw; mDefLabel is
         * passed as the default.
         */
        public String getLabel(Context context) {
            return ResourceLoader.getInstance(context).getString(mLabel, mDefLabel);
        }

        public void setVisible(boolean bVisbile) {
            mbVisible = bVisbile;
        }

        public void setRect(Rect r) {
            setRect(r.left, r.top, r.right, r.bottom);
        }

        /**
         * Reuses the Rect once allocated and copies the coordinates, so callers can hand in a
         * pooled Rect and recycle it afterwards.
         */
        public void setRect(int l, int t, int r, int b) {
            if (mRect != null)
                mRect.set(l, t, r, b);
            else
                mRect = new Rect(l, t, r, b);
        }
    }

    /**
     * Indexed by status value; the result entry is shown only when no results came back.
     */
    private static final String[] TITLE_KEYS = {
            "@string/voice_input_ready"
            , "@string/voice_input_speeknow"
            , "@string/voice_input_recognize"
            , "@string/voice_input_noresult"
    };

    /**
     * Strip along the bottom of the view that holds the operation buttons, set in update().
     */
    private Rect mButtonRect;
    private Drawable[] mOPBtnBG;

    private final int BTN_ID_RETRY = 0;
    private final int BTN_ID_CANCEL = 1;
    private OperationButton[] mOpButtons;
    private Drawable mIconNotInitialized;
    private TSSkin mSkin;
    private ArrayList<Drawable> mSpeekNowAniFrame;
    private Drawable mIconResultError;
    /**
     * Id of the button under the finger, or -1 for none; it is drawn highlighted and fired on
     * release.
     */
    private int mDownButtonID;
    private int mCurrentStatus;
    /**
     * Index into mSpeekNowAniFrame, from 0 to its size minus one, chosen from the sound level.
     */
    private int mVoiceLevel;
    private float mLabelTextSize;
    private InputConnection mInputConnection;
    private EditorInfo mEditorInfo;
    private TSVoiceInputPopup.Callback mCallback;

    private View mParentView;
    private Rect mIconRect;
    private Rect mTitleRect;
    private int mNeedWidth;
    private int mNeedHeight;
    private float mOpBtnTextSize;
    /**
     * Title strings cached by prepareLabel; set to null to force reloading and refitting.
     */
    private String[] mTitleLabel;
    /**
     * Latest waveform from onVoiceRecored; this view recycles it when it is replaced or the
     * session is cancelled.
     */
    private Bitmap mWaveFormBitmap;
    /**
     * Recognition alternatives of the current session; null means none yet or none returned.
     */
    private ArrayList<String> mRecResult;
    private TSVoiceInput mVoiceInput;
    private String mLanguageCode;
    private TSMenuDlg mCandidateDlg;

    /**
     * parentView is only stored here and its size is read in update(). Loads the background, seven
     * level frames numbered 0 to 6, the status icons and the normal and pressed button
     * backgrounds.
     */
    public TSVoiceInputView(Context context, View parentView, TSVoiceInputPopup.Callback cb) {
        super(context);

        mParentView = parentView;
        mCallback = cb;

        ResourceLoader rl = ResourceLoader.getInstance(context);
        mBGImage = rl.getDrawable("voice_input_bg", null);
        mSpeekNowAniFrame = new ArrayList<Drawable>();
        for (int i = 0; i < 7; i++)
            mSpeekNowAniFrame.add(rl.getDrawable("voice_input_speak_now_level" + i, null));
        mIconNotInitialized = rl.getDrawable("voice_input_mic_slash", null);
        mIconResultError = rl.getDrawable("voice_input_caution", null);
        mOPBtnBG = new Drawable[2];
        mOPBtnBG[0] = rl.getDrawable("voice_input_op_btn_normal", null);
        mOPBtnBG[1] = rl.getDrawable("voice_input_op_btn_over", null);

        mOpButtons = new OperationButton[2];
        mOpButtons[0] = new OperationButton(BTN_ID_RETRY, "@string/btn_retry_voice_input", "Retry");
        mOpButtons[1] = new OperationButton(BTN_ID_CANCEL, "@string/dlg_change_keyboard_btn_cancel", "Cancel");
        mDownButtonID = -1;
    }

    public void startVoiceInput() {
        if (mRecResult != null)
            mRecResult = null;
        mVoiceInputHandler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the view. Each message starts a session, creating the recogniser on first use or
     * after cancelVoiceInput dropped it.
     */
    Handler mVoiceInputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mVoiceLevel = 0;
            if (mVoiceInput == null)
                mVoiceInput = new TSVoiceInput(getContext(), TSVoiceInputView.this);
            String[] langs = null;
            // Needs mLanguageCode from update(); other languages get English as a second choice,
            // so "de" gives {"de", "en"} while "en" gives just {"en"}.
            if (!mLanguageCode.equals("en"))
                langs = new String[]{mLanguageCode, "en"};
            else
                langs = new String[]{mLanguageCode};
            FieldContext fc = new FieldContext(
                    mInputConnection
                    , mEditorInfo
                    , mLanguageCode
                    , langs);
            mVoiceInput.startListening(fc, mLanguageCode, MAX_RESULT_COUNT);
        }
    };

    /**
     * Stops and releases the recogniser and drops the waveform and any candidate dialog; every
     * step checks for null, so it can run when no session exists.
     */
    public void cancelVoiceInput() {
        mVoiceLevel = 0;
        // cancel and destroy sit in separate try blocks so a failing cancel still lets destroy
        // run.
        try {
            if (mVoiceInput != null)
                mVoiceInput.cancel();
        } catch (Exception e) {
            // do nothing!
        }
        try {
            if (mVoiceInput != null)
                mVoiceInput.destroy();
        } catch (Exception e) {
            // do nothing!
        }
        // Cleared so the next start message builds a fresh TSVoiceInput.
        mVoiceInput = null;
        if (mWaveFormBitmap != null) {
            mWaveFormBitmap.recycle();
            mWaveFormBitmap = null;
        }

        if (mCandidateDlg != null)
            mCandidateDlg.dismiss();
        mCandidateDlg = null;
    }

    public void update(View parentView, InputConnection ic, EditorInfo ef, CharSequence locale, TSSkin skin) {
        mParentView = parentView;
        mNeedWidth = mParentView.getWidth();
        mNeedHeight = mParentView.getHeight();

        Paint g = TSGraphicsUtil.obtainPaint(null);
        cancelVoiceInput();

        mInputConnection = ic;
        mEditorInfo = ef;
        mSkin = skin;
        mLanguageCode = locale.toString();

        RectPool rPool = RectPool.getInstance();
        TSRect base = rPool.obtainRect(0, 0, mNeedWidth, mNeedHeight);
        Rect r = base.rect;
        // The bottom 22% of the height is the button strip; a 200 px parent gives blanksize 44, r
        // from 0 to 156, and buttons from y 156 to 190, inset 20 px on each side.
        int blanksize = mNeedHeight * 22 / 100;
        r.bottom = mNeedHeight - blanksize;

        if (mButtonRect == null) {
            mButtonRect = new Rect(r);
        } else {
            mButtonRect.set(r);
        }
        mButtonRect.left = 20;
        mButtonRect.right -= 20;
        mButtonRect.top = r.bottom;
        mButtonRect.bottom = mButtonRect.top + blanksize - 10;
        // Fitted to "CANCEL" within 80% of the strip width and half its height, and shared by both
        // buttons.
        mOpBtnTextSize = TSGraphicsUtil.calcFitFontSizeForRect(g, "CANCEL", mButtonRect.width() * 0.8f, mButtonRect.height() * 0.5f);

        // The icon is a square 40% of the upper area's height, centred horizontally with its
        // bottom half an icon above r.bottom; with r.bottom 156 it is 62 px and spans y 63 to 125.
        int iconSize = r.height() * 40 / 100;
        if (mIconRect == null)
            mIconRect = new Rect();
        mIconRect.bottom = (int) (r.top + r.bottom - iconSize / 2f);
        mIconRect.left = (int) ((r.left + r.right - iconSize) / 2f);
        mIconRect.top = mIconRect.bottom - iconSize;
        mIconRect.right = mIconRect.left + iconSize;

        if (mTitleRect == null)
            mTitleRect = new Rect();
        mTitleRect.set(r);
        // The title fills the area above the icon.
        mTitleRect.bottom = mIconRect.top;
        // The title area may have changed, so the titles and their text size are prepared again.
        mTitleLabel = null;

        changeStatus(STATUS_READY);
        // base goes back to the pool only after its last use; mButtonRect and mTitleRect copied
        // its values rather than keeping it.
        rPool.recycleRect(base);
        TSGraphicsUtil.recylePaint(g);

        invalidate();
    }

    /**
     * Lays out the buttons for the new status and clears any press. Exceptions are swallowed, so
     * even before update() the status is stored and a repaint is requested.
     */
    public void changeStatus(int status) {
        mCurrentStatus = status;
        try {
            mOpButtons[BTN_ID_CANCEL].setVisible(true);
            if (mCurrentStatus == STATUS_RESULT) {
                mOpButtons[BTN_ID_RETRY].setVisible(true);

                RectPool rPool = RectPool.getInstance();
                TSRect base = rPool.obtainRect();
                Rect r = base.rect;
                // In the result state Retry and Cancel each take the width calcCenterRect gives
                // and are centred in the left and right halves of the strip; a strip from 20 to
                // 460 with width 198 gives Retry 31 to 229 and Cancel 251 to 449.
                TSRectUtil.calcCenterRect(mButtonRect, 45, 100, r);
                int width = r.width();
                int xcenter = (mButtonRect.left + mButtonRect.right) / 2;
                r.left = (xcenter + mButtonRect.left - width) / 2;
                r.right = r.left + width;
                mOpButtons[BTN_ID_RETRY].setRect(r);
                r.left += mButtonRect.width() / 2;
                r.right = r.left + width;
                mOpButtons[BTN_ID_CANCEL].setRect(r);
                rPool.recycleRect(base);
            } else {
                mOpButtons[BTN_ID_RETRY].setVisible(false);
                // Outside the result state Cancel alone covers the whole strip.
                mOpButtons[BTN_ID_CANCEL].setRect(mButtonRect);
            }
            mDownButtonID = -1;
        } catch (Exception e) {
            // do nothing.
        }
        invalidate();
    }

    /**
     * Loads the four titles and one shared text size, fitted so the widest title fits in 80% of
     * the title width and 40% of its height. All work is skipped while the cached first title
     * still equals the resource value, so only a change to that string or a null cache triggers a
     * reload.
     */
    private void prepareLabel(Paint g) {
        ResourceLoader rl = ResourceLoader.getInstance(getContext());
        String firstKey = rl.getString(TITLE_KEYS[0], "Ready!!");
        if (mTitleLabel == null)
            mTitleLabel = new String[TITLE_KEYS.length];
        else {
            String keyLabel = mTitleLabel[0];
            if (keyLabel != null && firstKey.equals(keyLabel)) { // check if 1st string value changed.
                return;
            }
        }

        mTitleLabel[0] = firstKey;
        mTitleLabel[1] = rl.getString(TITLE_KEYS[1], "Speek Now");
        mTitleLabel[2] = rl.getString(TITLE_KEYS[2], "Recognizing");
        mTitleLabel[3] = rl.getString(TITLE_KEYS[3], "No match result");
        float maxWidth = 0;
        int maxIndex = 0;
        for (int i = 0; i < mTitleLabel.length; i++) {
            float w = g.measureText(mTitleLabel[i]);
            if (w > maxWidth) {
                maxIndex = i;
                maxWidth = w;
            }
        }
        mLabelTextSize = TSGraphicsUtil.calcFitFontSizeForRect(g, mTitleLabel[maxIndex], mTitleRect.width() * 0.8f, mTitleRect.height() * 0.4f);
    }

    /**
     * Draw order is background, status icon, title, mic-slash overlay, buttons, then waveform, so
     * later items cover earlier ones; an exception ends the frame early.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint g = TSGraphicsUtil.obtainPaint(null);
        prepareLabel(g);

        Drawable subImg = null;
        String mainLabel = null;
        try {
            TSGraphicsUtil.drawImage(canvas, mBGImage, 0, 0, getWidth(), getHeight());
            mainLabel = mTitleLabel[mCurrentStatus];
            switch (mCurrentStatus) {
                case STATUS_READY:
                    subImg = mSpeekNowAniFrame.get(0);
                    break;
                case STATUS_RECORDING:
                    // The frame is chosen by mVoiceLevel, set in
                    // onVoiceInputRecordingLabelChanged.
                    subImg = mSpeekNowAniFrame.get(mVoiceLevel);
                    break;
                case STATUS_RECOGNISING:
                    break;
                case STATUS_RESULT:
                    // With results the title is hidden and no icon is set; with none the caution
                    // icon and the no-match title show.
                    if (mRecResult == null || mRecResult.size() < 1)
                        subImg = mIconResultError;
                    else
                        mainLabel = null;
                    break;
            }

            TSGraphicsUtil.drawImage(canvas, subImg, mIconRect);
            if (mainLabel != null) {
                g.setTextSize(mLabelTextSize);
                g.setColor(Color.WHITE);
                TSGraphicsUtil.drawString(canvas, g, mTitleRect, mainLabel, 34);
            }

            // In the ready state the mic-slash icon is drawn over level frame 0.
            if (mCurrentStatus == STATUS_READY)
                TSGraphicsUtil.drawImage(canvas, mIconNotInitialized, mIconRect);

            for (int i = 0; i < mOpButtons.length; i++) {
                OperationButton btn = mOpButtons[i];
                drawOperationButton(canvas, g, btn, (mDownButtonID == btn.mID));
            }

            // The waveform covers the icon area while recognising, and in the result state only
            // when results exist.
            if (mWaveFormBitmap != null) {
                switch (mCurrentStatus) {
                    case STATUS_RECOGNISING:
                    case STATUS_RESULT:
                        if (mCurrentStatus != STATUS_RECOGNISING && (mRecResult == null || mRecResult.size() < 1))
                            break;
                        int left = (getWidth() - mWaveFormBitmap.getWidth()) / 2;
                        int top = mIconRect.top;
                        canvas.drawBitmap(mWaveFormBitmap, left, top, g);
                        break;
                }
            }
        } catch (Exception e) {
            // do nothing!!
        }
        TSGraphicsUtil.recylePaint(g);
    }

    /**
     * A pressed button uses the "over" background with black text, others the normal background
     * with white text; null or hidden buttons are skipped.
     */
    protected void drawOperationButton(Canvas canvas, Paint g, OperationButton btn, boolean bFocused) {
        if (btn != null && btn.mbVisible) {
            try {
                Drawable bgImg = null;
                if (bFocused) {
                    bgImg = mOPBtnBG[1];
                    g.setColor(Color.BLACK);
                } else {
                    bgImg = mOPBtnBG[0];
                    g.setColor(Color.WHITE);
                }
                g.setTextSize(mOpBtnTextSize);
                TSGraphicsUtil.drawImage(canvas, bgImg, btn.mRect);
                TSGraphicsUtil.drawString(canvas, g, btn.mRect, btn.getLabel(getContext()), 34);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Until update() sets a skin the default measurement applies; after that the view asks for the
     * parent size captured by update(), resolved against the specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mSkin == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = resolveSize(mNeedWidth, widthMeasureSpec);
            int height = resolveSize(mNeedHeight, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Consumes every event. Down and move record the visible button under the finger, so sliding
     * off clears the press; up fires only a button that is still pressed, and resets mDownButtonID
     * before dispatching.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        int hit = -1;

        for (int i = 0; i < mOpButtons.length; i++) {
            if (mOpButtons[i].mbVisible) {
                if (TSRectUtil.inRect(mOpButtons[i].mRect, (int) x, (int) y)) {
                    hit = mOpButtons[i].mID;
                    break;
                }
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mDownButtonID = hit;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mDownButtonID >= 0) {
                    int handledEvt = mDownButtonID;
                    mDownButtonID = -1;
                    onHandleButtonEvent(handledEvt);
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Ids come from the on-view buttons and from TSMenuDlg buttons; Retry restarts listening and
     * Cancel reports null to the popup callback.
     */
    protected void onHandleButtonEvent(int id) {
        if (id == BTN_ID_RETRY) {
            startVoiceInput();
        } else if (id == BTN_ID_CANCEL) {
            if (mCallback != null)
                mCallback.onVoiceInputDone(null);
        }
    }

    /**
     * Maps recogniser status codes 0 to 3 to the matching view states; any other code only
     * repaints.
     */
    public void onVoiceInputStatusChanged(int status) {
        switch (status) {
            case 0:
                changeStatus(STATUS_READY);
                break;
            case 1:
                changeStatus(STATUS_RECORDING);
                break;
            case 2:
                changeStatus(STATUS_RECOGNISING);
                break;
            case 3:
                changeStatus(STATUS_RESULT);
                break;
        }
        invalidate();
    }

    /**
     * Turns a PCM chunk into a waveform bitmap as wide as the view minus 15 px and as tall as the
     * icon area.
     */
    public void onVoiceRecored(byte[] buffer, int offset, int len) {
        Paint g = TSGraphicsUtil.obtainPaint(null);

        g.setColor(Color.WHITE);
        g.setStyle(Paint.Style.STROKE);
        g.setAlpha(144);
        g.setPathEffect(new CornerPathEffect(3));

        // After len is clamped to the buffer size, the byte span is len minus offset, read two
        // bytes per sample.
        if (len > buffer.length)
            len = buffer.length;
        int size = len - offset;
        size /= 2;
        if (size <= 0)
            return;

        // Caps the plot at 200 points by stepping through the buffer; 1600 bytes give 800 samples,
        // inc of 8 bytes (every fourth sample) and 200 points.
        int inc = 2;
        if (size > 200) {
            inc = 2 * size / 200;
            size = 200;
        }

        int[] samples = new int[size];
        int i, j;
        // Samples are read high byte first, and offset moves on by inc bytes per point.
        for (i = 0, j = 0; j < size; i += inc, j++) {
            // 16-bit sample from two bytes, sign-extended to int
            samples[j] = ((buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
            if ((samples[j] & 0x8000) != 0) {
                samples[j] |= (0xffff << 16);
            }
            offset += inc;
        }

        RectPool rPool = RectPool.getInstance();
        TSRect base = rPool.obtainRect(mIconRect);
        Rect r = base.rect;
        r.left = 5;
        r.right = getWidth() - 10;
        int width = r.width();
        int height = r.height();
        // The 16-bit range of 65535 spans the bitmap height, so a sample of 32767 reaches about
        // half the height from the centre line; values are negated because canvas y grows
        // downward.
        double ratio = height / 65535.0;
        double incX = (double) width / (double) size;

        Bitmap bitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        // The pooled rect is released once its size has been taken.
        rPool.recycleRect(base);

        Canvas temp = new Canvas(bitmap);

        Path p = new Path();
        // After the canvas is moved to the vertical centre, the path starts at the left edge and
        // the first sample is plotted at x = incX.
        double d = incX;
        int centerY = height / 2;
        temp.translate(0, centerY);
        p.moveTo(0, 0);
        for (i = 0; i < size; i += 1, d += incX)
            p.lineTo((int) d, (int) ((samples[i] * ratio) * -1.0));

        // The stroke is 3 px when points are more than 4 px apart, otherwise their spacing rounded
        // down but at least 1; a width of 465 over 200 points gives incX 2.325 and stroke 2.
        if (incX > 4)
            g.setStrokeWidth(3);
        else {
            inc = (int) (incX - 0.05);
            inc = (inc > 1) ? inc : 1;
            g.setStrokeWidth(inc);
        }
        temp.drawPath(p, g);

        // The previous bitmap is recycled before it is replaced, and each chunk moves the view to
        // recognising.
        if (mWaveFormBitmap != null) {
            mWaveFormBitmap.recycle();
            mWaveFormBitmap = null;
        }
        mWaveFormBitmap = bitmap;
        changeStatus(STATUS_RECOGNISING);

        TSGraphicsUtil.recylePaint(g);
    }

    /**
     * A null or empty list leaves mRecResult unchanged, so after startVoiceInput it stays null and
     * the caution icon and no-match title show.
     */
    public void onVoiceResults(List<String> data) {
        changeStatus(STATUS_RESULT);
        if (data != null) {
            int cnt = data.size();
            if (cnt > 0) {
                // Copied into a new list so the caller's list is not held.
                mRecResult = new ArrayList<String>();
                for (int i = 0; i < cnt; i++)
                    mRecResult.add(data.get(i));
            }
        }

        if (mRecResult != null) {
            // One alternative is committed directly. Several open a candidate dialog that reads
            // its items through getMenuDlgItemCount and getMenuDlgLabelText, with Retry and Cancel
            // added as buttons under their ids, after any earlier dialog is dismissed.
            if (mRecResult.size() == 1) {
                if (mCallback != null)
                    mCallback.onVoiceInputDone(mRecResult.get(0));
            } else {
                if (mCandidateDlg != null) {
                    mCandidateDlg.dismiss();
                    mCandidateDlg = null;
                }
                mCandidateDlg = new TSMenuDlg(getContext(), "", mParentView, this);
                for (int i = 0; i < mOpButtons.length; i++) {
                    mCandidateDlg.addButton(mOpButtons[i].getLabel(getContext()), mOpButtons[i].mID);
                }
                mCandidateDlg.show();
            }
        }
    }

    public void onCancelVoice() {
        changeStatus(STATUS_READY);
    }

    /**
     * Maps rmsdB within minRMS to maxRMS linearly onto a frame index; min -2, max 10 and rmsdB 4
     * give 6 * 6 / 12, level 3. Values at or past either end clamp, and when max equals min the
     * first two branches always decide, so the division never gets a zero distance.
     */
    public void onVoiceInputRecordingLabelChanged(float minRMS, float maxRMS, float rmsdB) {
        int maxIndex = mSpeekNowAniFrame.size() - 1;
        int level = 0;

        float distance = maxRMS - minRMS;
        float rmsRate = rmsdB - minRMS;
        if (rmsRate >= distance) {
            level = maxIndex;
        } else if (rmsRate <= 0) {
            level = 0;
        } else {
            level = (int) ((rmsRate * maxIndex) / distance);
            if (level < 0)
                level = 0;
            if (level > maxIndex)
                level = maxIndex;
        }

        mVoiceLevel = level;
        invalidate();
    }

    /**
     * index points into mRecResult; a bad index or a missing callback is swallowed.
     */
    public void onMenuDlgItemSelected(TSMenuDlg tsMenuDlg, int index) {
        try {
            String result = mRecResult.get(index);
            mCallback.onVoiceInputDone(result);
        } catch (Exception e) { // do nothing
        }
    }

    /**
     * Ends the session and dismisses the dialog, then treats the button like the matching on-view
     * button, so Retry starts a fresh recogniser.
     */
    public void onMenuDlgButtonClicked(TSMenuDlg tsMenuDlg, int which) {
        cancelVoiceInput();
        onHandleButtonEvent(which);
    }

    /**
     * Reports 0 when there are no results.
     */
    public int getMenuDlgItemCount(TSMenuDlg tsMenuDlg) {
        try {
            return mRecResult.size();
        } catch (Exception e) {
            return 0;
        }
    }

    public String getMenuDlgLabelText(TSMenuDlg tsMenuDlg, int index) {
        try {
            return mRecResult.get(index);
        } catch (Exception e) {
            return null;
        }
    }
}
