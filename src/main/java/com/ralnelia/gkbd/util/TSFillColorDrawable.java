/*
 * Draws its bounds filled with one color, narrowed by mDividerPadding on both the left and the
 * right. The insets are applied to a rect taken from a shared pool and given back at the end of
 * each draw, e.g. bounds 0..100 with padding 10 fill 10..90.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

public class TSFillColorDrawable extends Drawable {
	
	int mColor;
	int mDividerPadding;
	
	public TSFillColorDrawable( int nColor ){
		setColor(nColor);
	}
	public void setDividerPadding(int dividerPadding) {
		mDividerPadding = dividerPadding;
	}
	public void setColor(int newColor) {
		mColor = newColor;
	}

	@Override
	public void draw(Canvas canvas) {
	    RectPool t_RectPool = RectPool.getInstance();
	    TSRect pRect = t_RectPool.obtainRect(getBounds());
		Rect	rect = pRect.rect;
		rect.left += mDividerPadding;
		rect.right -= mDividerPadding;
		
		// Saving and restoring the canvas keeps the narrowed clip from affecting later drawing on
		// the same canvas.
		canvas.save();
		canvas.clipRect( rect );
		canvas.drawColor( mColor );
		canvas.restore();
		t_RectPool.recycleRect(pRect);
	}
	@Override
	public int getOpacity() {
		return 0;
	}
	@Override
	public void setAlpha(int alpha) {		
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
