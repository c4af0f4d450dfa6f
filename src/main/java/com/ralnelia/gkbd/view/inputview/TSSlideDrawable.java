/*
 * Base class for drawables that show a key being slid sideways, either on the keyboard or in a
 * bubble. Subclasses supply the drawing into given bounds, size hints, the mapping from touch x to
 * a ratio, and the start threshold. The standard Drawable hooks for draw, alpha and colour filter
 * do nothing, so drawing happens only through the methods that take bounds.
 */
package com.ralnelia.gkbd.view.inputview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.TSKey;

public abstract class TSSlideDrawable extends Drawable {
    protected int mCurrentMoveRatio = 0;
    protected int mOldMoveRatio = 0;

    protected boolean mbForBubble; //slide on keyboard or bubble

    protected TSKey mKey;
    private Rect myRect;

    public TSSlideDrawable(Context context, TSKey key, boolean bForBubble) {
        mbForBubble = bForBubble;

        mKey = key;
        myRect = new Rect();
    }

    public int getSlideRatio() {
        return mCurrentMoveRatio;
    }

    /**
     * Ratios strictly between -10 and 10 reset to 0. Outside that band the value changes only when
     * it differs from the last accepted ratio by more than 3; for example, starting from 20, a
     * call with 22 is ignored while 24 is stored.
     */
    public void setSlideRatio(int ratio) {
        // small movements around the center snap back to zero
        if (ratio > -10 && ratio < 10) {
            mOldMoveRatio = mCurrentMoveRatio = 0;
        } else {
            int diff = Math.abs(mOldMoveRatio - ratio);
            if (diff > 3) {
                mOldMoveRatio = mCurrentMoveRatio = ratio;
            }
        }
    }

    public void setKey(TSKey key) {
        mKey = key;
    }

    /**
     * Defaults that subclasses may override: the drawable paints its own background and applies no
     * extra draw offset.
     */
    public boolean hasOwnBackground() {
        return true;
    }

    public boolean hasOwnDrawOffset() {
        return false;
    }

    public int getOwnDrawOffset() {
        return 0;
    }

    /**
     * Reuses one Rect held by the drawable instead of allocating one on each draw.
     */
    public void draw(Canvas canvas, int left, int top, int right, int bottom, boolean bDrawForReal) {
        myRect.set(left, top, right, bottom);

        draw(canvas, myRect, bDrawForReal);
    }

    public abstract void draw(Canvas canvas, Rect bounds, boolean bDrawForReal);

    @Override
    public void draw(Canvas canvas) {

    }

    public void releaseMemory() {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    public abstract int getDefNeedWidth();

    public abstract int getDefNeedHeight();

    public abstract float calcSlideRatio(float newX);

    public abstract float getStartThreshold();

}
