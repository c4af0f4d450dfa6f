/*
 * Shows a small non-touchable popup with an arrow character above a drag point, drawn and sized by
 * TSDragBubbleView. setKeyCode maps a direction key to a glyph. show either places the window
 * centred on x and raised above y, or dismisses it.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

public class TSBubbleForDrag extends PopupWindow {
	
	private View mParentView;
	
	private TSDragBubbleView mContentView;
	
	public TSBubbleForDrag(Context context, View parentView) {
		super(context);
		mParentView = parentView;
		
		mContentView = new TSDragBubbleView(context);	
		setTouchable(false);
		setBackgroundDrawable(null);
		setContentView(mContentView);
	}
	
	public void setParentView(View v) {
		mParentView = v;
	}
	
	public int getNeedHeight() {
		return mContentView.mNeedHeight;
	}
	
	public void setKeyCode(int keyCode) {
		char c;
		// Each D-pad direction maps to a triangle pointing the same way; any other code shows a
		// space.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
			c = '\u25BC';
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			c = '\u25C0';
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			c = '\u25B6';
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			c = '\u25B2';
			break;
		default:
			c = ' ';
			break;
		}
		
		setChar(c);
	}
	
	public void setChar(char c) {
		if(mContentView != null) {
			mContentView.setChar(c);
			// Layout is requested because the new character may change the needed size.
			mContentView.requestLayout();
			mContentView.invalidate();
		}
	}
	public void setSkin(SkinObject_DragToolbar sk) {
		if(mContentView != null) {
			mContentView.setSkin(sk);
		}
	}
	
	/**
	 * x and y are in parent-view coordinates; the bubble is centred on x and its top placed two
	 * bubble heights above y. Example: height 50, y 300 and a parent at window y 100 give
	 * 300-50-50+100 = 300.
	 */
	public void show(int x, int y, boolean showing) {
		
		if(showing) {
			int w = mContentView.mNeedWidth;
			int h = mContentView.mNeedHeight;
			
			x -= w/2;
			
			int[] parentPos = TSGraphicsUtil.getPositionInWindow(mParentView);
			x += parentPos[0];
			y -= h;
			y -= h;
			y += parentPos[1];
			
			if (isShowing()) {
				update(x, y, w, h);
			} else {
				setWidth(w);
				setHeight(h);
				showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, x, y);
			}
			mContentView.requestLayout();
			mContentView.invalidate();
			
		} else {
			// Dismisses only when the popup is currently showing.
			if(isShowing()) {
				dismiss();
			}
		}	
	}
	
	
}
