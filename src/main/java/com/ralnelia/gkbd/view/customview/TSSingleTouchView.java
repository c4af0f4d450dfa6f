/*
 * Base view for single-pointer gestures. onTouchEvent ignores touches once memory is released,
 * while hidden or while disabled, and otherwise forwards down, move and up coordinates to the
 * three abstract methods that subclasses implement.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class TSSingleTouchView extends View {

	/**
	 * Once releaseMemory sets this flag, touches are ignored; nothing here clears it.
	 */
	protected boolean mMemoryReleased;
	
	/**
	 * An integer tag kept separately from View's own object tag.
	 */
	protected int mTag;
	
	public TSSingleTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TSSingleTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TSSingleTouchView(Context context) {
		super(context);
	}

	public void setViewTag(int tag) {
		mTag = tag;
	}

	public int getViewTag() {
		return mTag;
	}

	protected void releaseMemory() {
		mMemoryReleased = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( mMemoryReleased || !isShown() )
			return false;
		if( !isEnabled() ) {
			return false;
		}

		int action = event.getActionMasked();
		
		boolean bTouched = false;
		float xPos = event.getX(), yPos = event.getY();

		// Cancel and any other action is not forwarded and returns false, so subclasses get no up
		// call after a cancel.
		switch( action ) {
		case MotionEvent.ACTION_DOWN:
			// Only the down handler's answer decides whether the gesture is claimed; move and up
			// always report it as handled.
			bTouched = onTouchDown(xPos,yPos);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(xPos, yPos);
			bTouched = true;
			break;
		case MotionEvent.ACTION_UP:
			bTouched = true;
			onTouchUp(xPos, yPos);
			break;
		}

		return bTouched;
	}

	
	protected abstract boolean onTouchDown(float x,float y);
	protected abstract void onTouchMove(float x,float y);
	protected abstract void onTouchUp(float x,float y);
	
}
