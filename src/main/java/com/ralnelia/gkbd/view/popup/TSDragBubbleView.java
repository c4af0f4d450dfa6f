/*
 * Draws the drag-toolbar preview bubble for one character. The constructor fixes the size from the
 * screen and loads two icons. setSkin and setChar supply the look and the character, and each
 * triggers a redraw. onDraw renders an arrow, a text glyph or an icon inside the skin's padding.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSArrowDrawable;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

class TSDragBubbleView extends View {
    
    public int mNeedWidth;
    public int mNeedHeight;
    
    private SkinObject_DragToolbar mSkin;
    
    /**
     * The character to show; 0 means nothing is drawn.
     */
    private char mDrawChar;

    /**
     * Index 0 is drawn for a space, and index 1 for any other character at or below space.
     */
    private Drawable []mCharacterImages;
    private float mTextSize;
    
    private TSArrowDrawable mArrowDrawable;

    public TSDragBubbleView(Context context) {
        super(context);
        
        mCharacterImages = new Drawable[2];
        
        ResourceLoader r = ResourceLoader.getInstance(context);
        mCharacterImages[0] = r.getDrawable("drag_char_icon_space", null);
        mCharacterImages[1] = r.getDrawable("drag_char_icon_enter", null);
        
        mDrawChar = 0;

        Rect screenRect = DeviceInfo.getInstance(context).getScreenRect();
        int min = Math.min(screenRect.width(), screenRect.height());
        
        // Width is 15% of the shorter screen side and height is 1.5 times that: a 1080-pixel side
        // gives 162 by 243.
        int newWidth = (min * 15);
        newWidth /= 100;
        
        mNeedWidth = newWidth;
        mNeedHeight = newWidth * 3 / 2;
        
        Paint paint = TSGraphicsUtil.obtainPaint(null);
        // The text size is fitted once, to a square of 70% of the width.
        mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, mNeedWidth * 0.7f, mNeedWidth * 0.7f);
        TSGraphicsUtil.recylePaint(paint);
    }

    public void setSkin(SkinObject_DragToolbar skin) {
        mSkin = skin;
        invalidate();
    }

    public void setChar(char ch) {
        mDrawChar = ch;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mSkin == null || mDrawChar == 0)
            return;

        Paint paint = TSGraphicsUtil.obtainPaint(null);

        final RectPool rectPool = RectPool.getInstance();
        // Pooled rect covering the view. It must go back to the pool, so exceptions during drawing
        // are caught before the recycle below.
        TSRect tsBgR = rectPool.obtainRect(0, 0, getWidth(), getHeight());
        try {
        Rect bgR = tsBgR.rect;
        
        if (mSkin.mBubbleBG != null) {
            canvas.drawColor(mSkin.mBubbleBG.mColor);
            TSGraphicsUtil.drawImage(canvas, mSkin.mBubbleBG.mImage, bgR);
        }

        paint.setColor(mSkin.mBubbleTextColor);
        paint.setTextSize(mTextSize);
        
        // Same object as bgR, so the padding shrinks it in place; the background has already been
        // drawn by then.
        Rect contentRect = bgR;
        if (mSkin.mBubblePadding != null) {
            contentRect.left += mSkin.mBubblePadding.left;
            contentRect.right -= mSkin.mBubblePadding.right;
            contentRect.top += mSkin.mBubblePadding.top;
            contentRect.bottom -= mSkin.mBubblePadding.bottom;
        }
        switch (mDrawChar) {
        // The four triangle characters are drawn as a scalable arrow shape in the text color, not
        // as text.
        case '\u25b2':
        case '\u25bc':
        case '\u25c0': 
        case '\u25b6':
            //draw arrow
            if (mArrowDrawable == null)
                mArrowDrawable = new TSArrowDrawable();
            mArrowDrawable.setType(TSArrowDrawable.TypeForChar(mDrawChar));
            mArrowDrawable.setColor(mSkin.mBubbleTextColor);
            mArrowDrawable.setBounds(contentRect);
            mArrowDrawable.draw(canvas);
            break;
        default:
            // Printable characters above space are drawn as text; space and lower control
            // characters use an icon.
            if (mDrawChar > ' ') {
                TSGraphicsUtil.drawString(canvas, paint, contentRect, String.valueOf(mDrawChar), 34);
            } else {
                Drawable img = mCharacterImages[mDrawChar == ' ' ? 0 : 1];
                TSGraphicsUtil.drawDrawableCenter(canvas, img, contentRect, 60, true);
            }
        }
        } catch (Exception e) {
        }
        rectPool.recycleRect(tsBgR);
        
        TSGraphicsUtil.recylePaint(paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mNeedWidth, widthMeasureSpec), resolveSize(mNeedHeight, heightMeasureSpec));
    }

}
