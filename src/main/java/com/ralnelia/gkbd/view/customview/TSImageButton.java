/*
 * Image button that draws a normal or pressed drawable centred in its bounds and raises its click
 * listener itself. TSSingleTouchView routes down, move and up events to the three touch methods,
 * which keep mPressed tracking whether the finger is inside the view. onDraw reads that flag to
 * choose the image and the tint. Each method borrows a rectangle from RectPool and returns it
 * before finishing.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

public class TSImageButton extends TSSingleTouchView {

	/**
	 * Index 0 holds the normal image and index 1 the optional pressed image.
	 */
	protected Drawable mImages[] = new Drawable[2];
	protected boolean mPressed = false;
	protected View.OnClickListener mOnClickListener;
	protected int mWidthPercentRatio = 100;
	
	
	public TSImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		// The listener is kept so that onTouchUp can call it directly.
		mOnClickListener = l;
	}
	
	public void setImage(Drawable normalImage) {
		setImage(normalImage, null);
	}
	
	public void setImage(Drawable normalImage, Drawable pressedImage) {
		// Clearing the flag keeps a newly set image pair from being shown in a leftover pressed
		// state.
		mPressed = false;
		
		mImages[0] = normalImage;
		mImages[1] = pressedImage;
		try {
			invalidate();
		} catch(Exception ex) {
			
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		mPressed = false;
		invalidate();
	}
	
	// for single view draw
	@Override
	protected void onDraw(Canvas canvas) {
		if(!isEnabled()) {
			mPressed = false;
		}
		
		RectPool pool = RectPool.getInstance();
		TSRect bounds = pool.obtainRect(0, 0, getWidth(), getHeight());
		Rect _bounds = bounds.rect;
		
		
		Drawable drawable;		
		if(mPressed)
			drawable = mImages[1];
		else {
			drawable = mImages[0];
		}
		
		// When pressed with no pressed image, this falls back to the normal image, and the overlay
		// below then marks the press.
		if((drawable == null) && mPressed) {
			drawable = mImages[0];
		}
		
		if(drawable != null) {
			try {
				TSGraphicsUtil.drawDrawableCenter(canvas, drawable, _bounds, mWidthPercentRatio, true);
			} catch(Exception ex) {
				
			}
		}
		
		if(drawable != null) {
			// Clipping to the bounds the centred draw left on the drawable keeps the tint on the
			// image only.
			Rect clipRect=drawable.getBounds();
			canvas.save();
			canvas.clipRect(clipRect);
			
			if(isEnabled()) {
				// A translucent tint marks the press when there is no pressed image, and a
				// disabled button gets a grey veil instead.
				if(mPressed && mImages[1] == null)
					canvas.drawColor(0xa0a0a0ff);
			} else {
				canvas.drawColor(0xa05f5f5f);
			}
			
			canvas.restore();
			
		}
		
		pool.recycleRect(bounds);
	}
	
	@Override
	protected boolean onTouchDown(float xPos, float yPos) {
		if(!isEnabled()) {
			mPressed = false;
			// Returning false, whether because the button is disabled or the touch is outside the
			// bounds, means the rest of that gesture is not delivered to this view.
			return false;
		}
		
		RectPool pool = RectPool.getInstance();
		TSRect bounds = pool.obtainRect(0, 0, getWidth(), getHeight());
		mPressed = TSRectUtil.inRect(bounds.rect, (int)xPos, (int)yPos);
		pool.recycleRect(bounds);
		
		invalidate();
		
		return mPressed;
	}
	
	@Override
	protected void onTouchMove(float xPos, float yPos) {
		RectPool pool = RectPool.getInstance();
		TSRect bounds = pool.obtainRect(0, 0, getWidth(), getHeight());
		// Sliding out of the bounds releases the press, and sliding back in restores it.
		mPressed = TSRectUtil.inRect(bounds.rect, (int)xPos, (int)yPos);
		pool.recycleRect(bounds);
		
		invalidate();
	}
	
	@Override
	protected void onTouchUp(float xPos, float yPos) {
		RectPool pool = RectPool.getInstance();
		TSRect bounds = pool.obtainRect(0, 0, getWidth(), getHeight());
		Rect rect = bounds.rect;
		
		mPressed = false;
		
		// The click fires only when the finger lifts inside the view; lifting outside cancels it.
		if(TSRectUtil.inRect(rect, (int)xPos, (int)yPos)) {
			if(mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
		}
		
		pool.recycleRect(bounds);
		
		invalidate();
	}
	
}
