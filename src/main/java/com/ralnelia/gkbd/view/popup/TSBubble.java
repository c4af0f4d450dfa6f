/*
 * Shows the preview bubble for a pressed key as a non-touchable popup. setKey checks the current
 * IME skin for bubble styling and has TSBubbleContentView compute the bubble's size and content.
 * It then converts the key's rect to window coordinates and shows or moves the window so the
 * bubble sits centred above the key, kept within the parent view horizontally. A null key, or a
 * missing skin or bubble skin, hides the bubble.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Bubble;
import com.ralnelia.gkbd.skinpack.SkinObject_BubbleKey;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.inputview.TSSlideDrawable;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSBubble extends PopupWindow {
	
	/**
	 * Supplies the label, font size and image for a key; TSBubbleContentView queries it both when
	 * sizing and when drawing.
	 */
	public interface Callback {
		public CharSequence getLabelForBubbleKey(TSKey key);
		public float getLabelFontSizeForBubbleKey(TSKey key);
		public Drawable getImageForBubbleKey(TSKey key);
	}
		
	private TSBubbleContentView mContentView;
	private View mParentView;
	private Callback mCallback;
	
	public TSBubble(Context context, View parentView, Callback callback) {
		super(context);
		mParentView = parentView;
		mCallback = callback;
		
		mContentView = new TSBubbleContentView(context, callback);
		setTouchable(false);
		setBackgroundDrawable(null);
		setContentView(mContentView);
	}
	
	public void setParentView(View v) {
		if(isShowing()) {
			// Hides first because the current window position was computed against the old parent.
			hideNow();
		}
		mParentView = v;
	}
	
	public void reDraw() {
		if(mContentView != null) {
			mContentView.invalidate();
		}
	}
	
	public void hideNow() {
		if(isShowing()) {
			// Clearing the key makes the next setKey with the same key take the full positioning
			// path instead of only redrawing.
			mContentView.mKey = null;
			dismiss();
		}
	}

	public void changeString(String str){
		mContentView.changeString(str);
	}
	
	public void setKey(TSKey key) {
		setKey(key,null);
	}
	
	/**
	 * rectView, when given, is the view whose coordinates the key's rect uses; otherwise
	 * mParentView is used.
	 */
	public void setKey(TSKey key,View rectView) {
		
		if( key==null && isShowing() == false )
			return;		//key 없는데 hide 상태이면 더이상 처리할 것이 없다.
		
		if( key==null ){
			hideNow();
			return;
		}
		TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		if( skin==null ){
			hideNow();
			return;
		}

		SkinObject_Bubble bubbleSkin = skin.getBubbleSkin();
		if( bubbleSkin==null ){
			hideNow();
			return;
		}
		SkinObject_BubbleKey bubbleSkinKey = bubbleSkin.getBubbleForKey(key);
		// Content is updated before the comparison, so the same key still picks up new label or
		// skin values; if that key is already showing, the bubble is only redrawn and keeps its
		// position.
		TSKey old = mContentView.mKey;
		{
			mContentView.update(key,bubbleSkinKey,bubbleSkin);
		}
		
		if( mContentView != null ) {			
			if( old == key ) {
				if( isShowing() ) {
					mContentView.invalidate();
					return;
				}
			}
		}

		
		RectPool rectPool = RectPool.getInstance();
		// A pooled rect is borrowed and returned below, so no new rect is created for each key
		// press.
		final TSRect tsRect = rectPool.obtainRect(key.getRect());
		final Rect keyRect = tsRect.rect;
		keyRect.set(key.getRect());

		if( rectView != null ){
			keyRect.set(TSGraphicsUtil.rectViewToScreen(rectView,keyRect));
		}else{
			keyRect.set(TSGraphicsUtil.rectViewToScreen(mParentView,keyRect));
		}
		
		final int needW = mContentView.getNeedWidth();
		final int needH = mContentView.getNeedHeight();

		// The bubble's bottom overlaps the key's top by the skin offset, or by a slide drawable's
		// own offset for slidable keys.
		int padBottom = (int) bubbleSkin.mOffset;
		if( key.mbSlidable ){
			Drawable d = mCallback.getImageForBubbleKey(key);
			if( d!=null && d instanceof TSSlideDrawable ){
				TSSlideDrawable slideDrawable = (TSSlideDrawable)d;
				if( slideDrawable.hasOwnDrawOffset() ){
					padBottom = slideDrawable.getOwnDrawOffset();
				}
			}
		}
		
		// Converts back to parent-view coordinates, so a key measured in rectView lines up on the
		// parent.
		keyRect.set(TSGraphicsUtil.rectScreenToView(mParentView, keyRect));
		
		// Example: key top 100, left 40, width 80, padBottom 10 and a 120x150 bubble give y =
		// 100+10-150 = -40 and x = 40+(80-120)/2 = 20, before the parent's window offset is added.
		int y = keyRect.top + padBottom - needH;
		int x = keyRect.left + (keyRect.width() - needW)/2;
		
		int[] parentPos = TSGraphicsUtil.getPositionInWindow(mParentView);
		x += parentPos[0];
		y += parentPos[1];
		
		if (x < 0) {
			x = 0;
		}
		
		rectPool.recycleRect(tsRect);

		int x2 = parentPos[0] + mParentView.getMeasuredWidth();
		// Clamps to the parent's right edge after the left clamp, so the right edge wins when the
		// bubble is wider than the parent.
		if (x + needW > x2) {
			x = x2 - needW;
		}
		
		if (isShowing()) {
			update(x, y, needW, needH);
			reDraw();
			
			
		} else {
			// The size is changed only when it differs or when rectView is given; with LEFT|TOP
			// gravity, x and y are window coordinates.
			if (getWidth() != needW || getHeight() != needH || rectView != null) {
				setWidth(needW);
				setHeight(needH);
				
			}
			showAtLocation(mParentView, Gravity.LEFT | Gravity.TOP, x, y);
		}

	}

}
