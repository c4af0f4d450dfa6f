/*
 * Draws and handles a row of four touch buttons: three radio-style mode buttons, each with an icon
 * and a label, and a close button at the right end. Button rects, images and text size are built
 * lazily on the first draw from the view's size at that moment, so a touch before the first draw
 * hits no button. Touch down and move track the pressed button in mCurDownBtn and redraw. Touch up
 * reports either a mode choice, which also becomes the current mode, or a close through Callback,
 * then clears the pressed state.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.customview.TSSingleTouchView;

public class TSKorHanjaButtonSet extends TSSingleTouchView {
    /**
     * A label's index is the mode value sent to the callback, and the array length decides which
     * indices are mode buttons; any index at or past it is the close button.
     */
    static final String[] mModeLabels = { "\u6f22", "\u6f22(\ud55c)", "\ud55c(\u6f22)" };
    /**
     * Indices 0 to 2 are the mode buttons from left to right and index 3 is the close button.
     */
    Rect[] mButtonRects;
    /**
     * Index 0 is normal, 1 is pressed and 2 is selected-but-not-pressed.
     */
    Drawable[] mRadioImgs;
    Drawable[] mCloseImags;
    int mCurMode;
    Callback mCallback;
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
    /**
     * Computed once in loadImages so that the label passed there fits button 0's text area.
     */
    float mTextSize;

    public interface Callback {
        void onTSKorHanjaButtonSetModeBtnClicked(int mode);
        void onTSKorHanjaButtonSetCloseBtnClicked();
    }

    public TSKorHanjaButtonSet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurMode(int mode) {
        mCurMode = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = TSGraphicsUtil.obtainPaint(null);
        // Returns at once after the first call because mRadioImgs is already set, so later size
        // changes do not rebuild the rects.
        loadImages(p);

        super.onDraw(canvas);

        final int BUTTON_COUNT = mButtonRects.length;
        final int MODE_COUNT = mModeLabels.length;
        RectPool pool = RectPool.getInstance();
        TSRect poolRect = pool.obtainRect();
        Rect r = poolRect.rect;
        Drawable img;
        
        for(int i=0;i<BUTTON_COUNT; ++i) {
            // Pressed wins over selected, for both the icon and the label colour.
            boolean pressed = (mCurDownBtn == i);
            boolean selected = (i == mCurMode);
            r.set(mButtonRects[i]);
            if(i >= MODE_COUNT) {
                img = mCloseImags[pressed ? 1 : 0];
            }
            else {
                img = mRadioImgs[pressed ? 1 : 0];
                
                if (!pressed && selected) {
                    img = mRadioImgs[2];
                }

                // A mode button's icon fills a square at its left edge whose side is the rect
                // height; the label takes the rest.
                r.right = r.left + r.height();
            }

            if (img != null) {            	
            	if (i < MODE_COUNT){
                    TSGraphicsUtil.drawDrawableCenter(canvas, img, r, 70, true);
            	} else {
                    TSGraphicsUtil.drawDrawableCenter(canvas, img, r, 60, true);
            	}
            }

            if(i < MODE_COUNT) {
                int left = r.right;
                r.set(mButtonRects[i]);
                // The label area runs from the icon's right edge to the button's right edge.
                r.left = left;

                p.setTextSize(mTextSize);
                
                if (pressed) {
                    p.setColor(0xff64b9cf);
                    // Pressed and selected labels are drawn 10% larger than the fitted size.
                    p.setTextSize(mTextSize * 1.1f);
                } else if(selected) {
                    p.setColor(0xffee8004);
                    p.setTextSize(mTextSize * 1.1f);
                } else {
                    p.setColor(0xffffffff);
                }

                TSGraphicsUtil.drawString(canvas, p, r, mModeLabels[i], 34);
            }
        }

        pool.recycleRect(poolRect);
        TSGraphicsUtil.recylePaint(p);
    }

    /**
     * Builds the images and the layout: the close button is an h-by-h square at the right, and the
     * remaining width is split into three gaps with up to two leftover pixels. Example with w=402
     * and h=40: remaining 362, gap 120, total 2; button 2 spans 241..362, button 1 spans 120..241,
     * button 0 spans 0..120, close spans 362..402.
     */
    private synchronized void loadImages(Paint p) {
        if(mRadioImgs != null) {
            return;
        }

        RectPool pool = RectPool.getInstance();

        mRadioImgs = new Drawable[3];
        ResourceLoader rl = ResourceLoader.getInstance(getContext());
        mRadioImgs[0] = rl.getDrawable("tskohanja_radio_normal", null);
        mRadioImgs[1] = rl.getDrawable("tskohanja_radio_over", null);
        mRadioImgs[2] = rl.getDrawable("tskohanja_radio_select", null);

        mCloseImags = new Drawable[2];
        mCloseImags[0] = rl.getDrawable("tskohanja_close_normal", null);
        mCloseImags[1] = rl.getDrawable("tskohanja_close_over", null);

        final int BUTTON_COUNT = 4;
        mButtonRects = new Rect[BUTTON_COUNT];
        int w = getWidth();
        int h = getHeight();
        mButtonRects[3] = new Rect(0, 0, w, h);
        mButtonRects[3].left = mButtonRects[3].right - h;
        int gap = (w - mButtonRects[3].width()) / 3;
        int total = w - mButtonRects[3].width() - gap * 3;
        mButtonRects[2] = new Rect(0, 0, w, h);
        mButtonRects[2].right = mButtonRects[3].left;
        mButtonRects[2].left = mButtonRects[2].right - gap;
        // The first leftover pixel widens button 2; the check below widens button 1 for a second
        // one. Button 0 always starts at 0, so it takes whatever is left.
        if(total > 0) {
            --total;
            --mButtonRects[2].left;
        }
        mButtonRects[1] = new Rect(0, 0, w, h);
        mButtonRects[1].right = mButtonRects[2].left;
        mButtonRects[1].left = mButtonRects[1].right - gap;
        if(total > 0) {
            --mButtonRects[1].left;
        }
        mButtonRects[0] = new Rect(0, 0, w, h);
        mButtonRects[0].right = mButtonRects[1].left;

        // The text area is button 0 minus its square icon, and the font is fitted to 80% of it
        // using the same string as the third label.
        TSRect poolRect = pool.obtainRect(mButtonRects[0]);
        Rect r = poolRect.rect;
        r.left += mButtonRects[0].height();

        mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(p, "\ud55c(\u6f22)", r.width() * 0.8f, r.height() * 0.8f);

        pool.recycleRect(poolRect);
    }

    int mCurDownBtn = -1;

    @Override
    protected boolean onTouchDown(float x, float y) {
        // The touch is consumed only when it starts on a button.
        mCurDownBtn = getButtonIndexByPos(x, y);
        if(mCurDownBtn < 0) {
            return false;
        }

        invalidate();
        return true;
    }

    @Override
    protected void onTouchMove(float x, float y) {
        // Sliding off every button sets the index to -1, so a release there reports nothing.
        int idx = getButtonIndexByPos(x, y);
        if(mCurDownBtn == idx) {
            return;
        }

        mCurDownBtn = idx;
        invalidate();
    }

    @Override
    protected void onTouchUp(float x, float y) {
        // With no callback set, nothing is reported and mCurMode stays unchanged, but the pressed
        // state is still cleared.
        if(mCurDownBtn > -1 && mCallback != null) {
            if(mCurDownBtn >= mModeLabels.length) {
                mCallback.onTSKorHanjaButtonSetCloseBtnClicked();
            }
            else {
                mCurMode = mCurDownBtn;
                mCallback.onTSKorHanjaButtonSetModeBtnClicked(mCurDownBtn);
            }
        }
        mCurDownBtn = -1;
        invalidate();
    }

    /**
     * Returns the first rect containing the point, or -1. Before the first draw mButtonRects is
     * null; the exception that follows is caught and -1 is returned.
     */
    private int getButtonIndexByPos(float x, float y) {
        try {
            final int BUTTON_COUNTS = mButtonRects.length;
            for(int i=0;i<BUTTON_COUNTS;++i) {
                if(TSRectUtil.inRect(mButtonRects[i], (int)x, (int)y)) {
                    return i;
                }
            }
        }
        catch(Exception ex) {
            
        }

        return -1;
    }
}
