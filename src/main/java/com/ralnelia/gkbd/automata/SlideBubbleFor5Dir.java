/*
 * Runs the popup bubble for a flick-input key. It records where a touch began and where it is now,
 * sorts the drag into none, left, up, right or down, and picks the matching character from the
 * key's multitap string, where index 0 is the key's own character. setData feeds touch events in,
 * getCurrentOutData turns them into a character, and draw shows either the base character with its
 * candidates arranged around it or the chosen character with a bar on the drag side. Key code 17
 * has a fixed label and never produces output.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralnelia.gkbd.automata.japanese.Japanese12Key;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.inputview.TSSlideDrawable;
import com.ralnelia.globalkeyboard.TSGlobalIME;

class SlideBubbleFor5Dir extends TSSlideDrawable {

	public static final int ACTION_START = 0;
	public static final int ACTION_MOVE = 1;
	public static final int ACTION_END = 2;
	
	static final int MOVE_DIR_NONE = 0;
	static final int MOVE_DIR_LEFT = 1;
	static final int MOVE_DIR_UP = 2;
	static final int MOVE_DIR_RIGHT = 3;
	static final int MOVE_DIR_DOWN = 4;
	
	/**
	 * True between a start (or first move) and an end. While false, getCurrentOutData returns 0.
	 */
	boolean mbRunning;
	int mDownX;
	int mDownY;
	int mCurX;
	int mCurY;
	
	/**
	 * Set in setKey to minus half the key height and reported through getOwnDrawOffset.
	 */
	int mDrawOffset;
	String mMultitapString;
	/**
	 * Written by getCurrentOutData and read by draw, so draw calls getCurrentOutData before it
	 * places the indicator.
	 */
	private int mCurMoveDirection;
	
	/**
	 * The three text sizes start at 0 and are computed on first use from the rect at that moment,
	 * then reused for later rects.
	 */
	private float mCandiTextSize;
	private float mDefTextSize;
	private float mBigSmallTextSize;

	private int mInidatePadding;
	private int mIndicatorWidth;
	
	/**
	 * Slot i holds the cell for direction i+1: left, up, right, down.
	 */
	private Rect mCandiRects[];
	private Rect mSelCandiIndicatorRect;
	
	public SlideBubbleFor5Dir(
			Context ctx,
			TSKey key,
			boolean bShowCandidate) {
		super(ctx, key, bShowCandidate);

		
		mDrawOffset = 0;
		mMultitapString = null;
		
		mCandiTextSize = 0;
		mBigSmallTextSize = 0;
		
		mCandiRects = new Rect[4];
		for(int i=0; i<4; i++){
			mCandiRects[i] = new Rect();
		}
		
		mSelCandiIndicatorRect = new Rect();
	}

	@Override
	public void setKey(TSKey key) {
		super.setKey(key);
		
		mMultitapString = null;
		if(key != null){
			// For example, a key 80 pixels high gives an offset of -40.
			mDrawOffset = 0 - key.getRect().height()/2;

			mMultitapString = Japanese12Key
					.getMultiptapChars(key);

			// Key code 7 uses a fixed four-character string, which matches the count of 4 that
			// getCurrentCandidateCount gives code 7.
			if(key.mKeyCode == 7){
				mMultitapString = "わをんー";
			}
			
			// Set only once: 5% of the key height, at least 1. For example, height 80 gives 4 and
			// height 15 gives 1.
			if(mIndicatorWidth == 0){
				mIndicatorWidth = (int) (key.getRect().height()*0.05f);
				if(mIndicatorWidth < 1){
					mIndicatorWidth = 1;
				}
			}
			
			// 10% of the key height, for example 8 for height 80. A result of 0 is not clamped, so
			// it is computed again on the next setKey.
			if(mInidatePadding == 0){
				mInidatePadding = (int)(key.getRect().height()*0.1f);
			}
		}else{
			mMultitapString = null;
		}		
	}

	public void setData(TSKey key, float x, float y, int action) {
		setKey(key);
		
		mCurX = (int) x;
		mCurY = (int) y;

		// A move with no prior start anchors at the current point, so that first move reports no
		// direction. Other action values only update the current position.
		if (action == ACTION_START) {
			mDownX = mCurX;
			mDownY = mCurY;
			mbRunning = true;
		} else if (action == ACTION_MOVE) {

			if (!mbRunning) {
				mDownX = mCurX;
				mDownY = mCurY;
				mbRunning = true;
			}

		} else if (action == ACTION_END) {
			mbRunning = false;
		}
	}

	@Override
	public float calcSlideRatio(float threshold) {
		return 0;
	}

	
	
	/**
	 * Thresholds are half the key's width and height, and a drag must strictly exceed them.
	 * Example: key 100x80, drag (+60, -50): both exceed 50 and 40, and 60/50 = 1.2 is at most
	 * 50/40 = 1.25, so the direction is UP. A key with 3 candidates always resolves a diagonal
	 * drag vertically. Any exception, such as a missing key, yields 0.
	 */
	public char getCurrentOutData() {

		try {
			if (!mbRunning) {
				return 0;
			}

			if(mKey.mKeyCode == 17){
				return 0;
			}
			
			
			Rect rect = mKey.getRect();

			int keyCenterX = rect.width()/2;
			int keyCenterY = rect.height()/2;

			int diffX = mCurX - mDownX;
			int diffY = mCurY - mDownY;

			int diffXPos = Math.abs(diffX);
			int diffYPos = Math.abs(diffY);

			int multitapSize = getCurrentCandidateCount();
			mCurMoveDirection = MOVE_DIR_NONE;
			
			if (diffXPos > keyCenterX && diffYPos > keyCenterY) {
				float xPer = (float) diffXPos / keyCenterX;
				
				if(multitapSize == 3 || xPer <= (float) diffYPos / keyCenterY){
					mCurMoveDirection = (diffY >= 0) ? MOVE_DIR_DOWN : MOVE_DIR_UP;
				}else{
					mCurMoveDirection = (diffX >= 0) ? MOVE_DIR_RIGHT : MOVE_DIR_LEFT;
				}
				
			} else if (diffXPos > keyCenterX) {
				mCurMoveDirection = (diffX >= 0) ? MOVE_DIR_RIGHT : MOVE_DIR_LEFT;
			} else if (diffYPos > keyCenterY) {
				mCurMoveDirection = (diffY >= 0) ? MOVE_DIR_DOWN : MOVE_DIR_UP;
			}

			return getCurrentCharForDirection(mCurMoveDirection);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Counts include the base character at index 0. Codes 8 to 14 and 16 give 5, code 15 gives 3,
	 * codes 7 and 18 give 4, and all others give 0, which means no directional output.
	 */
	private int getCurrentCandidateCount(){
		if(mKey == null){
			return 0;
		}
		
		if(mKey.mKeyCode>=8 && mKey.mKeyCode<=14){
			return 5;
		}

		if(mKey.mKeyCode==15){
			return 3;
		}

		if(mKey.mKeyCode==16){
			return 5;
		}

		if(mKey.mKeyCode==7){
			return 4;
		}

		if(mKey.mKeyCode==18){
			return 4;
		}
		return 0;
	}
	
	/**
	 * With 5 candidates all four directions map to indices 1 to 4. With 4, down gives nothing.
	 * With 3, only up (index 1) and down (index 2) are used. NONE always gives 0.
	 */
	private char getCurrentCharForDirection(int direction){
		
		if(mKey == null){
			return 0;
		}
		
		int multitapSize = getCurrentCandidateCount();
		
		if(multitapSize == 5){
			switch(direction){
			case MOVE_DIR_LEFT:	return mMultitapString.charAt(1);
			case MOVE_DIR_UP:	return mMultitapString.charAt(2);
			case MOVE_DIR_RIGHT:	return mMultitapString.charAt(3);
			case MOVE_DIR_DOWN:	return mMultitapString.charAt(4);
			default:
			}
		}else if(multitapSize == 4){
			switch(direction){
			case MOVE_DIR_LEFT:	return mMultitapString.charAt(1);
			case MOVE_DIR_UP:	return mMultitapString.charAt(2);
			case MOVE_DIR_RIGHT:	return mMultitapString.charAt(3);
			default:
			}
		}else if(multitapSize == 3){
			switch(direction){
			case MOVE_DIR_UP:	return mMultitapString.charAt(1);
			case MOVE_DIR_DOWN:	return mMultitapString.charAt(2);
			default:
			}
		}
		
		return 0;
	}
	
	@Override
	public int getDefNeedWidth() {
		try{
			Rect rect = mKey.getRect();
	
			return (int)(rect.width()*1.3f);
		}catch(Exception e){
			return 0;
		}
	}

	@Override
	public int getDefNeedHeight() {
		try{
			Rect rect = mKey.getRect();
			
			return (int)(rect.height()*1.3f);
		}catch(Exception e){
			return 0;
		}
		
	}

	@Override
	public boolean hasOwnDrawOffset() {
		return true;
	}
	
	@Override
	public int getOwnDrawOffset() {
		return mDrawOffset;
	}

	@Override
	public float getStartThreshold() {
		return 0;
	}

	@Override
	public void draw(Canvas c, Rect rt, boolean bShowBackground) {
		
		TSGlobalIME ime = TSGlobalIME.getIme();
		TSSkin skin = ime.getCurrentSkin();
		if(skin == null){
			return;
		}
		
		// Every return after this point restores the canvas and recycles the paint. The skin check
		// above returns before save, so it needs neither.
		c.save();
		c.clipRect(rt);
		
		Paint p = TSGraphicsUtil.obtainPaint(null);
		
		// half-transparent variant of the bubble text color
		int dimTextColor	= 0x7F000000;
		int textColor;
		
		try{
			SkinObject_DragToolbar obj = skin.getToolbarSkin().mDragToolbarSkin;
			if(obj.mBubbleBG != null){
				obj.mBubbleBG.draw(c, p, rt);
			}
			
			textColor		= obj.mBubbleTextColor;
			// Halves the alpha and keeps the RGB. Bits 25 to 31 are the top seven alpha bits,
			// placed back as the alpha byte, so 0xFF112233 becomes 0x7F112233.
			dimTextColor = (((textColor >> 25) & 0x7F) << 24) | (textColor & 0x00FFFFFF);
			
		}catch(Exception e){
			// If the skin lookup fails, dimTextColor keeps its half-transparent black default.
			textColor = 0xFF000000;
		}
		
		// Sized so "あ" fits in 30% of the bubble's width and height.
		if(mDefTextSize == 0){
			mDefTextSize = TSGraphicsUtil.calcFitFontSizeForRect(p, "あ", rt.width()*0.3f, rt.height()*0.3f);
		}

		
		if(mKey == null){
			c.restore();
			TSGraphicsUtil.recylePaint(p);
			return;
		}
		
		if(mKey.mKeyCode == 17){
			p.setColor(textColor);
			if(mBigSmallTextSize == 0){
				mBigSmallTextSize = TSGraphicsUtil.calcFitFontSizeForRect(p, "゛ ゜\n\n大 / 小", rt.width()*0.5f, rt.height()*0.6f);
			}
			p.setTextSize(mBigSmallTextSize);
			TSGraphicsUtil.drawString(c, p, rt, "゛ ゜\n\n大 / 小", 34);
			
			c.restore();
			TSGraphicsUtil.recylePaint(p);
			return;
		}
		
		// This call also refreshes mCurMoveDirection, which the indicator below uses.
		char sel = getCurrentOutData();
		
		
		int i;
		p.setTextSize(mDefTextSize);
		// No direction yet: draw the base character dimmed at 70% size, then the candidates in a
		// cross.
		if(sel == 0){
			//draw current key value
			p.setTextSize(mDefTextSize*0.7f);
			p.setColor(dimTextColor);
			TSGraphicsUtil.drawString(c, p, rt, String.valueOf(mMultitapString.charAt(0)), 34);

			for(i=0; i<4; i++){
				mCandiRects[i].set(rt);
			}
			
			// The bubble is split into thirds. For example, a 120x90 bubble gives 40x30 cells:
			// middle-left, top-center, middle-right and bottom-center.
			final int candiScaleX = (int)(rt.width()/3f);
			final int candiScaleY = (int)(rt.height()/3f);
			
			mCandiRects[0].left = rt.left;
			mCandiRects[0].top = rt.top + candiScaleY;
			
			mCandiRects[2].left = rt.right - candiScaleX;
			mCandiRects[2].top = rt.top + candiScaleY;
			
			mCandiRects[1].left = rt.left + candiScaleX;
			mCandiRects[1].top = rt.top;
			
			mCandiRects[3].left = rt.left + candiScaleX;
			mCandiRects[3].top = rt.bottom - candiScaleY;
			
			for(i=0; i<4; i++){
				mCandiRects[i].right = mCandiRects[i].left + candiScaleX;
				mCandiRects[i].bottom = mCandiRects[i].top + candiScaleY;
			}
			
			if (mCandiTextSize == 0) {
				mCandiTextSize = TSGraphicsUtil.calcFitFontSizeForRect(p, "あ", candiScaleX, candiScaleY);
			}
			
			p.setColor(textColor);
			p.setTextSize(mCandiTextSize);
			
			for(i=0; i<4; i++){
				// Directions with no candidate return 0 and are skipped. With 3 candidates, only
				// the top and bottom cells are drawn.
				char candi = getCurrentCharForDirection(i+1);
				if(candi == 0){
					continue;
				}
				
				TSGraphicsUtil.drawString(c, p, mCandiRects[i], String.valueOf(candi), 34);
			}
		}else{
			p.setTextSize(mDefTextSize*1.5f);
			p.setColor(textColor);
			TSGraphicsUtil.drawString(c, p, rt, String.valueOf(sel), 34);
			
				// Shrinks the inset rect to a strip mIndicatorWidth wide along the edge facing the
				// drag. For example, LEFT keeps only the strip at the left edge.
				mSelCandiIndicatorRect.set(rt);
				mSelCandiIndicatorRect.left += mInidatePadding;
				mSelCandiIndicatorRect.top += mInidatePadding;
				mSelCandiIndicatorRect.right -= mInidatePadding;
				mSelCandiIndicatorRect.bottom -= mInidatePadding;

				
				int ixx = mIndicatorWidth;
				switch(mCurMoveDirection){
				case MOVE_DIR_LEFT :
					mSelCandiIndicatorRect.right = mSelCandiIndicatorRect.left + ixx;
					break;
				case MOVE_DIR_UP :
					mSelCandiIndicatorRect.bottom = mSelCandiIndicatorRect.top + ixx;
					break;
				case MOVE_DIR_RIGHT :
					mSelCandiIndicatorRect.left = mSelCandiIndicatorRect.right - ixx;
					break;
				case MOVE_DIR_DOWN :
					mSelCandiIndicatorRect.top = mSelCandiIndicatorRect.bottom - ixx;
					break;
				default:
					ixx = 0;
					break;
				}
				
				if(ixx>0){
					// Translucent red bar.
					int aColor = (int)(0xA0FF0000);
					p.setColor(aColor);
					
					c.drawRect(mSelCandiIndicatorRect, p);
				}
		}
		
		TSGraphicsUtil.recylePaint(p);

		c.restore();
	}

}
