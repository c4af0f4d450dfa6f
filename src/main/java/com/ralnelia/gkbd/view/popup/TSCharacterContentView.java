/*
 * Lays out and draws the long-press panel of alternative characters for a key, and turns touches
 * on it into a chosen key. update() must run first. It sizes the grid from the anchor view and the
 * screen orientation, gives each alternative key its rectangle, row and column, and picks a text
 * size. onMeasure, onDraw and the touch code then read those keys back through getKeyOnPennel. For
 * the dot key on a language keyboard, a symbol-toggle key is added at the end of the first row.
 * Touches move a highlighted index, drive the shared bubble, and report the chosen key or null to
 * the callback on release.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Background;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.SkinObject_LongPressPopup;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import com.ralnelia.gkbd.key.TSKeyCode;

class TSCharacterContentView extends View {
    
    private TSKey mOriginKey;
    
    private SkinObject_LongPressPopup mSkin;
    /**
     * Covers the whole panel from (0,0) to the needed size and is used to clip the background
     * fill.
     */
    private Rect mKeyBtnRect;
    
    private boolean mShiftOn;

    /**
     * Panel size in pixels, computed by update(); the owning popup reads these values to size and
     * place its window.
     */
    public int mNeedWidth;
    public int mNeedHeight;
    
    private boolean mbRTL;
    
    //draw info
    private float mTextSize;
    private float mTextSizeForSymKey;
    
    private int mCurRowCount;
    private int mCurColCount;
    
    /**
     * Index of the highlighted key, or -1 for none; it drives both the pressed-state drawing and
     * the bubble.
     */
    private int mDownKeyIndex;
    
    private TSBubble mBubble;
    private TSCharacterPopup.Callback mCallback;
    
    /**
     * Static, so the symbol-toggle key is built once and shared by every instance.
     */
    private static TSKey mKeyForSYM;
    private final boolean mNeedCLOSE_KEY = false;
    private boolean mNeedSYM_KEY;
    
    public boolean mbIsForTwoTouchWindow;
    /**
     * Set for the dot key in rows 0 to 2. The portrait layout then drops one column, and the popup
     * places the panel beside the key instead of above it.
     */
    public boolean mbHastoAdjustPopupPos;
    private String mSymbolKeyLabel;
    
    public TSCharacterContentView(Context context, TSCharacterPopup.Callback callback) {
        super(context);
        mCallback = callback;
        mDownKeyIndex = -1;
    }
    
    public void update(View anchorView, TSKey originKey, boolean shiftOn, SkinObject_LongPressPopup skin, TSBubble bubble, boolean bRTL) {
        mNeedSYM_KEY = false;
        mbIsForTwoTouchWindow = false;
        if (originKey != null && originKey.mKeyCode == TSKeyCode.KEYCODE_USER_DOT) {
            mbIsForTwoTouchWindow = true;
        }
        
        mbRTL = bRTL;
        
        mSkin = skin;
        mOriginKey = originKey;
        mShiftOn = shiftOn;
        mBubble = bubble;
        
        mbHastoAdjustPopupPos = false;
        // Dereferenced without a null check, so callers must pass a non-null originKey.
        if (originKey.mKeyCode == TSKeyCode.KEYCODE_USER_DOT && originKey.mRow < 3) {
            mbHastoAdjustPopupPos = true;
        }
        
        // Only the dot key's panel can gain the symbol key, and only when the callback reports a
        // language keyboard. The key count below depends on this flag, so it must be set before
        // getKeyCountOnPannel is called.
        if (mbIsForTwoTouchWindow)
            mNeedSYM_KEY = mCallback.isCurrentKeyboardForLanguage();
        
        Rect screenRect = DeviceInfo.getInstance(getContext()).getScreenRect();

        int parentWidth = anchorView.getMeasuredWidth();
        int parentHeight = anchorView.getMeasuredHeight();
        
        int maxColCount;
        int maxRowCount;
        int curRowCount;
        int curColCount;
        
        float basicWidth = parentWidth;
        
        boolean landscapeMode = false;
        // Landscape allows a wide grid of 10 by 3. Portrait allows 7 by 4, or 6 columns with the
        // origin key's width removed when the panel must sit beside the key.
        if (screenRect.width() > screenRect.height()) {
            landscapeMode = true;
        }

        if (landscapeMode) {
            maxColCount = 10;
            maxRowCount = 3;
        } else {
            if (mbHastoAdjustPopupPos) {
                basicWidth -= mOriginKey.getRect().width();
                maxColCount = 6;
            }
            else
                maxColCount = 7;
            maxRowCount = 4;
        }

        int keyCount = getKeyCountOnPannel(mShiftOn);

        // Ceiling division: 9 keys in 7 columns gives (9+6)/7 = 2 rows of 7 cells. 5 keys gives
        // one row of exactly 5 cells, so a single-row panel shrinks to fit its content.
        curRowCount = (keyCount + maxColCount - 1) / maxColCount;
        if (curRowCount > 1) {
            curColCount = maxColCount;
        } else {
            curColCount = keyCount;
        }
        

        // Integer percentage, then widened to float: a 1080-pixel parent gives 32-pixel margins.
        float marginX = (parentWidth * 3) / 100;
        float marginY = (parentHeight * 3) / 100;
        
        // Cell size always divides by the maximum grid, so cells keep the same size however few
        // keys there are. For example, width 1000, margin 30, padding 10+10 and 7 columns give
        // (1000-60-20)/7 ≈ 131.4 per cell, and a 5-key panel is about 677 pixels wide.
        float keyBtnW = (basicWidth  - marginX - marginX - mSkin.mContentPadding.left    - mSkin.mContentPadding.right)  / maxColCount;
        float keyBtnH = (parentHeight - marginY - marginY - mSkin.mContentPadding.top     - mSkin.mContentPadding.bottom) / maxRowCount;
        
        float totalW = keyBtnW * curColCount + mSkin.mContentPadding.left + mSkin.mContentPadding.right;
        float totalH = keyBtnH * curRowCount + mSkin.mContentPadding.top + mSkin.mContentPadding.bottom;
        
        mNeedWidth = (int) totalW;
        mNeedHeight = (int) totalH;
        
        mKeyBtnRect = new Rect(0, 0, mNeedWidth, mNeedHeight);
        
        //fit key pos
        TSRect tsr = RectPool.getInstance().obtainRect(); 
        Rect relativeRect = tsr.rect;
        
        relativeRect.top = (int) mSkin.mContentPadding.top;
        relativeRect.left = (int) mSkin.mContentPadding.left;

        mCurRowCount = curRowCount;
        mCurColCount = curColCount;
        int keyIndex = 0;
        // Inner right edge; in right-to-left mode each row starts here and cells are laid out
        // leftward.
        int right = (int) (mNeedWidth - mSkin.mContentPadding.right);
out:        
        for (int row = 0; row < curRowCount; ++row, relativeRect.top = relativeRect.bottom) {
            // Each row restarts at its starting edge, and the loop header moves top down to the
            // previous row's bottom.
            if (mbRTL)
                relativeRect.right = right;
            else
                relativeRect.left = (int) mSkin.mContentPadding.left;
            relativeRect.bottom = (int) (relativeRect.top + keyBtnH);
            for (int col = 0; col < curColCount; ++col) {
                if (mbRTL)
                    relativeRect.left = (int) (relativeRect.right - keyBtnW);
                else
                    relativeRect.right = (int) (relativeRect.left + keyBtnW);
                
                // Cell rectangles are written straight onto the key objects, so the same keys
                // later report these positions for drawing and hit-testing.
                TSKey key = getKeyOnPennel(keyIndex, mCurColCount, mShiftOn);
                key.setRect(relativeRect.left, relativeRect.top, relativeRect.right, relativeRect.bottom);
                key.setContentPadding(mSkin.mKey.mContentPadding, false, false);

                // The far edge of this cell becomes the near edge of the next, so cells meet
                // without gaps.
                if (mbRTL)
                    relativeRect.right = relativeRect.left;
                else
                    relativeRect.left = relativeRect.right;

                key.mRow = row;
                key.mCol = col;
                
                keyIndex++;
                // Stops mid-row once every key is placed, leaving the last row partly empty.
                if (keyIndex >= keyCount)
                    break out;
            }
        }
        
        RectPool.getInstance().recycleRect(tsr);
        
        Paint paint = TSGraphicsUtil.obtainPaint(Typeface.DEFAULT);
        // The text size is computed only on the first update, from the first key's content rect at
        // 80% of its width and height, and is kept for every later panel.
        if (mTextSize == 0) {
            TSKey k = getKeyOnPennel(0, mCurColCount, mShiftOn);
            Rect r = k.getContentRect();
            mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "\u2661", r.width() * 0.8f, r.height() * 0.8f);
            mTextSizeForSymKey = TSGraphicsUtil.calcFitFontSizeForRect(paint, getLabelForSymbolKey(), r.width() * 0.8f, r.height() * 0.6f);
        }
        TSGraphicsUtil.recylePaint(paint);
        
        // A normal long-press panel starts with the first key highlighted, so releasing outside
        // the keys still picks it; the dot key's panel starts with nothing highlighted.
        if (mbIsForTwoTouchWindow) {
            mDownKeyIndex = -1;
        } else {
            mDownKeyIndex = 0;
        }
    }

    
    /**
     * The alternative count for the given shift state, plus one for each extra key in use.
     */
    private int getKeyCountOnPannel(boolean isShift) {
        int orgKeyCount = mOriginKey.getLongPressCount(isShift);
        if (mNeedSYM_KEY) {
            orgKeyCount++;
        }
        if (mNeedCLOSE_KEY) { 
            orgKeyCount++;
        }
        return orgKeyCount;
    }
    
    /**
     * Maps a panel index to a key. With the symbol key, the last cell of the first row (index
     * widthCount-1) is that key, and later indices shift back by one. For example, 9 alternatives
     * plus the symbol key in 7 columns: index 6 is the symbol key, and indices 7 to 9 give
     * alternatives 6 to 8.
     */
    private TSKey getKeyOnPennel(int index, int widthCount, boolean shiftOn) {
        if (!mNeedSYM_KEY && !mNeedCLOSE_KEY) {
            return mOriginKey.getLongPressKeyAt(index, shiftOn);
        }

        if (mNeedSYM_KEY) { 
            if (index == widthCount - 1) {
                //append special key
                if (mKeyForSYM == null) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject("{ \"label\":\"?123\",\"code\":\"KEYCODE_USER_NUMBER_TOGGLE\"}");
                        WeakReference<JSONObject> ref = new WeakReference<JSONObject>(obj);
                        mKeyForSYM = new TSKey(ref.get());
                    } catch (Exception e) {
                        mKeyForSYM = null;
                        return null;
                    }
                }
                
                return mKeyForSYM;
            }
            if (index < widthCount - 1) {
                return mOriginKey.getLongPressKeyAt(index, shiftOn);
            }
            else {
                return mOriginKey.getLongPressKeyAt(index - 1, shiftOn);
            }
        }
        //can't reach from here.
        return mOriginKey.getLongPressKeyAt(index, shiftOn);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing can be drawn until update() has supplied a key and a skin.
        if (mOriginKey == null || mSkin == null) 
            return;

        SkinObject_Background background = mSkin.mBackground;

        canvas.save();
        //draw bg
        canvas.clipRect(mKeyBtnRect);
        
        // A zero color skips the fill, leaving only the background image.
        if (background.mColor != 0)
            canvas.drawColor(background.mColor);
        TSGraphicsUtil.drawImage(canvas, background.mImage, mKeyBtnRect);
        canvas.restore();
        
        //draw normal
        int keyCount = getKeyCountOnPannel(mShiftOn);
        Paint paint = TSGraphicsUtil.obtainPaint(Typeface.DEFAULT);
        try {
            // Draws the keys in index order, marking the one that matches mDownKeyIndex as
            // pressed.
            for (int i = 0; i < keyCount; ++i) {
                TSKey key = getKeyOnPennel(i, mCurColCount, mShiftOn);
                this.drawKey(canvas, paint, key, mDownKeyIndex == i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        TSGraphicsUtil.recylePaint(paint);
    }
    
    private void drawKey(Canvas canvas, Paint paint, TSKey key, boolean downState) throws Exception {
        paint.setColor(0xf0ff0000);
        Rect drawRect = key.getRect();

        SkinObject_Key skin = mSkin.mKey;

        // The symbol and close keys use the smaller text size computed for the symbol label.
        int keyTextColor = downState ? skin.mTxtColorOver : skin.mTxtColorNormal;
        if (key.mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE || key.mKeyCode == TSKeyCode.KEYCODE_EXT_CLOSE) {
            paint.setTextSize(mTextSizeForSymKey);
        } else {
            paint.setTextSize(mTextSize);
        }
        paint.setColor(keyTextColor);

        TSGraphicsUtil.drawImage(canvas, downState ? skin.mBgOver : skin.mBgNormal, drawRect);
        
        // The symbol key shows the resource label. Other keys take the shift or normal label from
        // the global shift state in DeviceInfo, not from mShiftOn.
        String cell = (key.mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE)?
                            getLabelForSymbolKey()
                            :DeviceInfo.getInstance(getContext()).isShiftOn()?key.mKeyLabelShift:key.mKeyLabel;
        TSGraphicsUtil.drawString(canvas, paint, drawRect, cell, 34);
    }

    /**
     * Looks the label up by resource name on the first call and caches it for later calls.
     */
    private String getLabelForSymbolKey() {
        if (mSymbolKeyLabel == null) {
            Context context = getContext();
            Resources rs = context.getResources();
            String packageName = context.getPackageName();
            int resId = rs.getIdentifier("kbd_name_kbd_symbol_symbol", "string", packageName);
            if (resId >= 0) {
                mSymbolKeyLabel = rs.getString(resId);
            } else {
                mSymbolKeyLabel = "Symbol";
            }
        }
        return mSymbolKeyLabel; 
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the first update there is no size to report, so the default measurement applies.
        if (mOriginKey == null || mSkin == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        setMeasuredDimension(resolveSize(mNeedWidth, widthMeasureSpec), resolveSize(mNeedHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int keyIndex = getKeyIndexAtPos(event.getX(), event.getY());
        switch(action) {
        case MotionEvent.ACTION_DOWN:
            mDownKeyIndex = keyIndex;
            showBubble(keyIndex);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            // Moving off the keys, or within the same key, changes nothing, so sliding into the
            // padding keeps the last highlight.
            if (keyIndex < 0 || keyIndex == mDownKeyIndex)
                break;
            mDownKeyIndex = keyIndex;
            showBubble(keyIndex);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            showBubble(-1);
            int count = getKeyCountOnPannel(mShiftOn);
            // A panel with a single key never commits it; the release reports null.
            if (count == 1) {
                mCallback.onKeyClickedOnLongPressPopup(null);
                break;
            }
            // In a normal panel, a release outside every key commits the last highlighted key; the
            // dot key's panel treats it as a cancel.
            if (keyIndex < 0 && !mbIsForTwoTouchWindow)
                keyIndex = mDownKeyIndex;
            mDownKeyIndex = -1;
            if (keyIndex > -1) {
                TSKey key = getKeyOnPennel(keyIndex, mCurColCount, mShiftOn);
                mCallback.onKeyClickedOnLongPressPopup(key);
            } else {
                mCallback.onKeyClickedOnLongPressPopup(null);
            }
            invalidate();
        }

        return true;
    }
    
    /**
     * Hides the bubble, then shows it for the given key unless the index is negative, the panel
     * has fewer than two keys, or the key lookup returns null.
     */
    protected void showBubble(int keyIndex) {
        if (mBubble == null)
            return;

        //hideNow first
        mBubble.hideNow();
        
        int count = 0;
        try {
            count = getKeyCountOnPannel(mShiftOn);
        } catch (Exception e) {}
        
        if (count < 2)
            keyIndex = -1;
            
        if (keyIndex < 0) {
            mBubble.hideNow();
        } else {
            TSKey key = getKeyOnPennel(keyIndex, mCurColCount, mShiftOn);
            if (key == null) {
                mBubble.hideNow();
            } else {
                mBubble.setKey(key, this);
            }
        }
    }
    
    /**
     * Finds the key under a point by testing each cell. Cells in the outer rows and columns are
     * widened to the view's edges, so touches in the padding land on the nearest edge key. Returns
     * -1 if nothing matches or a lookup throws.
     */
    private int getKeyIndexAtPos(float x, float y) {
        TSRect tsr = RectPool.getInstance().obtainRect();
        Rect relativeRect = tsr.rect;
        try {
            int keyCount = getKeyCountOnPannel(mShiftOn);
            for (int index = 0; index < keyCount; ++index) {
                TSKey key = getKeyOnPennel(index, mCurColCount, mShiftOn);
                relativeRect.set(key.getRect());
                
                if (key.mRow == 0) {
                    relativeRect.top = 0;
                }
                if (key.mRow == mCurRowCount - 1) {
                    relativeRect.bottom = getHeight();
                }
                
                // In right-to-left layout column 0 sits at the right edge, so the widening is
                // mirrored.
                if (mbRTL) {
                    if (key.mCol == 0) {
                        relativeRect.right = getWidth();
                    }
                    if (key.mCol == mCurColCount - 1) {
                        relativeRect.left = 0;
                    }
                } else {
                    if (key.mCol == 0) {
                        relativeRect.left = 0;
                    }
                    if (key.mCol == mCurColCount - 1) {
                        relativeRect.right = getWidth();
                    }
                }
                
                if (TSRectUtil.inRect(relativeRect, (int)x, (int)y)) {
                    return index;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RectPool.getInstance().recycleRect(tsr);
        }
        return -1;
    }

}
