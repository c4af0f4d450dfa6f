/*
 * Translucent side panel for a one-handed layout that switches between hidden, enabled and
 * disabled states. setState toggles visibility and asks for a new measure. onMeasure turns the
 * state into a width taken from the requested size: a wide panel when enabled and the narrow
 * remainder otherwise. onDraw paints the panel and recomputes the central touch area that
 * onTouchEvent tests, so that area only becomes usable after a draw. Clicks fire only in the
 * enabled state and only when the finger lifts inside that area.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;

public class TSOneHandModeButton extends View {
	
	public static final int STATE_HIDDEN	= 1;
	public static final int STATE_ENABLE		= 2;
	public static final int STATE_DISABLE	= 3;
	
	protected Drawable mImages[] = new Drawable[2];
	protected boolean mPressed = false;
	protected View.OnClickListener mOnClickListener;
	
	/**
	 * This starts at 0, which matches no constant. Until setState is called, the view therefore
	 * measures to the narrow width and draws the plain filled panel.
	 */
	protected int mState;
	protected int mNeedW,mNeedH;
	protected RectF mRoundRect;
	protected Rect mBounds;
	protected Rect mPressableArea;
	
	public TSOneHandModeButton(Context context,int w,int h) {
		super(context);
		
		mNeedW = w;
		mNeedH = h;
		
		mRoundRect = new RectF();
		mBounds = new Rect();
		mPressableArea = new Rect();
	}
 	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}
	
	public void setImage(Drawable normalImage, Drawable pressedImage) {
		mImages[0] = normalImage;
		mImages[1] = pressedImage;
		// With no pressed image the normal one is reused, so the pressed slot is null only when
		// the normal image is null.
		if( pressedImage == null )
			mImages[1] = normalImage;
	}
	
	public void setState(int state) {
		// Setting the state it already has returns early, so no layout pass or redraw is
		// requested.
		if( mState == state )
			return;
		
		mState = state;
		
		int oldVisibility = getVisibility();
		int visibility = ( mState == STATE_HIDDEN ) ? View.GONE : View.VISIBLE;
		if( oldVisibility != visibility )
			setVisibility(visibility);
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is split 85/15. For mNeedW 400, enabled measures 340 and disabled 60, while hidden
		// asks for 0 and is also set GONE.
		int gw = (int)(mNeedW * 85f/100f);
		int bw = mNeedW - gw;
		int w = (mState == STATE_HIDDEN) ? 0 : ((mState == STATE_ENABLE) ? gw : bw);
		int h = mNeedH;
		final int measuredWidth = resolveSize(w, widthMeasureSpec);
		final int measuredHeight = resolveSize(h, heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		mBounds.set(0, 0, getWidth(), getHeight());
		mRoundRect.set(0, 0, mBounds.right, mBounds.bottom);
		float gapX = UnitUtil.pixcelFromDP(2);
		float gapY = UnitUtil.pixcelFromDP(2);
		// This insets the rounded panel by 2 dp on every side.
		mRoundRect.left += gapX;
		mRoundRect.right -= gapX;
		mRoundRect.top += gapY;
		mRoundRect.bottom -= gapY;
		
		Drawable drawable;
		if(mPressed)
			drawable = mImages[1];
		else {
			drawable = mImages[0];
		}
		
		Paint paint = TSGraphicsUtil.obtainPaint(null);
		paint.setColor(0xa0000000);
		
		// Only the enabled panel gets rounded corners and the icon. Every other state fills the
		// whole view with the same translucent black.
		if( mState == STATE_ENABLE ) {
			float radius = UnitUtil.pixcelFromDP(4);
			canvas.drawRoundRect(mRoundRect, radius, radius, paint);
			if(drawable != null)
				TSGraphicsUtil.drawDrawableCenter(canvas, drawable, mBounds, 13, true);
		} else {
			canvas.drawColor(0xa0000000);
		}
		
		int cx = mBounds.width() / 2;
		int cy = mBounds.height() / 2;
		// The pressable area is a box around the centre that spans a third of the inset panel in
		// each direction. For example, a 336x116 panel in a 340x120 view gives width6 56 and
		// height6 19, so x runs 114..226 and y runs 41..79.
		int width6 = (int)((float)mRoundRect.width() / 6f);
		int height6 = (int)((float)mRoundRect.height() / 6f);
		
		mPressableArea.set(cx-width6, cy-height6, cx+width6, cy+height6);
		
		TSGraphicsUtil.recylePaint(paint);
	}

	private boolean isInPressArea(int xPos,int yPos) {
		if( mPressableArea == null )
			return false;
		// Before the first draw this rectangle is empty, and an empty Rect contains no point.
		return mPressableArea.contains( xPos, yPos );
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Outside the enabled state the event is not consumed, so the gesture goes to whatever
		// lies behind.
		if( mState != STATE_ENABLE )
			return false;
		
		
		int action = event.getActionMasked();
		float xPos = event.getX(), yPos = event.getY();
		boolean oldPressed = mPressed;
        boolean isInPressArea = isInPressArea((int)xPos, (int)yPos);
        boolean doClick;
        
        // The pressed state follows whether the current pointer lies inside the area, and clears on cancel.
        mPressed = isInPressArea && action != MotionEvent.ACTION_CANCEL;
        // Lifting inside the area clicks even if the finger went down elsewhere, because every
        // event of the gesture is consumed.
        doClick = (action == MotionEvent.ACTION_UP) && isInPressArea;
        
        if(doClick) {
            if(mOnClickListener != null) {
                mOnClickListener.onClick(this);
            }
            mPressed = false;
        }
        
        // The view is redrawn only when the pressed state actually flipped.
        if(oldPressed != mPressed)
        	invalidate();
        
        return true;
	}
	
}
