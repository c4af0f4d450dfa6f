/*
 * Draws the content of a key preview bubble and reports the size it needs. update sets the key,
 * the skin entry, the width, the height and the padded content rect; TSBubble reads the size
 * before placing the window, and onMeasure and onDraw use the same values. Text comes from a
 * string set with changeString, otherwise from the callback or the key's labels. A callback image
 * is drawn when no label is chosen, and touches are never consumed.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Bubble;
import com.ralnelia.gkbd.skinpack.SkinObject_BubbleKey;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.inputview.TSSlideDrawable;

class TSBubbleContentView extends View {
	
	private int mNeedWidth;
	private int mNeedHeight;

	/**
	 * Overrides the label while set and is cleared by update; it is used only when the callback
	 * supplies no image.
	 */
	private String mString;	
	
	public TSKey mKey;
	private SkinObject_BubbleKey mSkinKey;
	private TSBubble.Callback mCallback;
	/**
	 * The area inside the skin padding where text or an image is drawn; it is set in update.
	 */
	private Rect mContentRect;
	private float mTextSize;
	
	public TSBubbleContentView(Context context, TSBubble.Callback callback ) {
		super(context);
		
		mCallback = callback;

		mContentRect = new Rect();
	}
	
	public int getNeedWidth() {
		return mNeedWidth;
	}
	
	public int getNeedHeight() {
		return mNeedHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public void changeString(String str){
		mString = str;
		invalidate();
	}
	
	/**
	 * Measures the label at textSize and adds the skin's left and right content padding, so text
	 * 40 px wide with paddings of 8 and 8 gives 56; a null or empty label gives 0.
	 */
	private static float calckNeedWidth(CharSequence label,SkinObject_BubbleKey skinKey,float textSize){
		if ( null==label || label.length()<1 )
			return 0;
		
		Paint p = TSGraphicsUtil.obtainPaint(null);
		p.setTextSize(textSize);
		float tw = p.measureText(label,0,label.length());
		if( skinKey.mContentPadding!=null ){
			tw += skinKey.mContentPadding.left+skinKey.mContentPadding.right;
		}
		
		TSGraphicsUtil.recylePaint(p);
		return tw;
	}
	
	public void update(TSKey key, SkinObject_BubbleKey skinKey, SkinObject_Bubble skinBubble) {
		
		mString = null;
		
		mSkinKey = skinKey;
		mKey = key;
		
		// Width starts at the key width and height at the skin's bubble height.
		mNeedWidth = mKey.getRect().width();
		mNeedHeight = (int)skinBubble.mHeight;

		boolean needAskBg = true;
		boolean lockWidth = false;
		
		final TSBubble.Callback callback = mCallback;
		if( callback!=null ){
			Drawable img = callback.getImageForBubbleKey(key);//여긴 shift on/off고려안함
			if( img!=null && img instanceof TSSlideDrawable ) {
				// A drawable with its own background suppresses both the skin background and the
				// content padding.
				needAskBg = !((TSSlideDrawable)img).hasOwnBackground();
				int n = ((TSSlideDrawable)img).getDefNeedWidth();
				int k = ((TSSlideDrawable)img).getDefNeedHeight();
				
				// A positive default height alone also locks the width, leaving the key width in
				// place.
				if( k>0 ){
					mNeedHeight = k;
					lockWidth = true;
				}
				if( n>0 ){
					mNeedWidth = n;
					lockWidth = true;
				}
			}
		}
		
		CharSequence label;
		if( mCallback == null )
			label = mKey.mKeyLabel;
		else
			label = mCallback.getLabelForBubbleKey(key);
		
		// Empty labels are treated as absent, so they add no text width.
		if( label != null && label.length() <= 0 )
			label = null;
		
		// Without a callback, mTextSize keeps its previous value, which starts at 0.
		if( mCallback != null )
			mTextSize = mCallback.getLabelFontSizeForBubbleKey(mKey);
		float tw = 0;
		if( label!=null )
			tw = calckNeedWidth(label,skinKey,mTextSize);
		
		// Example: a key width of 60 and a label measured at 90 give a width of 90 unless the
		// width is locked; with mWidthMin at 100 the width becomes 100 either way.
		if( !lockWidth && tw>0 && tw>mNeedWidth ){
			mNeedWidth = (int)tw;
		}
		if( mNeedWidth<skinBubble.mWidthMin )
			mNeedWidth = (int)skinBubble.mWidthMin;
		
		
		// With a null skin entry the content rect keeps its previous value; onDraw and onMeasure
		// also skip their work in that case.
		if( mSkinKey != null ) {
			mContentRect.set(0, 0, mNeedWidth, mNeedHeight);			
			if( mSkinKey.mContentPadding != null && needAskBg ) {
				mContentRect.left += mSkinKey.mContentPadding.left;
				mContentRect.top += mSkinKey.mContentPadding.top;
				mContentRect.right -= mSkinKey.mContentPadding.right;
				mContentRect.bottom -= mSkinKey.mContentPadding.bottom;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSkinKey == null || mKey==null )
			return;
		
		final TSBubble.Callback callback = mCallback;

		final Drawable img = callback==null ? null : callback.getImageForBubbleKey(mKey);
		// Uses the same background rule as update, so drawing and padding agree.
		boolean needAskBg = !(img!=null&&img instanceof TSSlideDrawable && ((TSSlideDrawable)img).hasOwnBackground());
		
		boolean shifton = DeviceInfo.getInstance(getContext()).isShiftOn();
		if( needAskBg ){
			// Keys with more than one long-press alternative for the current shift state get the
			// mBgMore background.
			Drawable imgKey = mKey.getLongPressCount(shifton)>1 ? mSkinKey.mBgMore : mSkinKey.mBgNormal;
			TSGraphicsUtil.drawImage(canvas, imgKey, 0, 0, mNeedWidth, mNeedHeight);
		}
		
		Paint p = TSGraphicsUtil.obtainPaint(null);
		
		p.setColor(mSkinKey.mTxtColor);
		
		CharSequence label = null;

		// A label is chosen only when there is no image, so an image always takes the place of
		// text.
		if( img==null ) {
			if( mString != null && mString.length() > 0 )
				label = mString;
			else {
				if( shifton )
					label = mKey.mKeyLabelShift;
				else
					label = mKey.mKeyLabel;

				// The callback's label replaces the shift-dependent key label chosen just above.
				if( callback != null )
					label = callback.getLabelForBubbleKey(mKey);
			}

	
			if(label != null && label.equals("(+)")) {
				int alpha = p.getAlpha();
				// Draws "(+)" at half alpha here and clears the label so the general text
				// branch below does not draw it again.
				p.setAlpha(alpha>>1);
				
				p.setTextSize(mTextSize);
				p.setColor(mSkinKey.mTxtColor);
				TSGraphicsUtil.drawString(canvas, p, mContentRect, "(+)", 34);
				p.setAlpha(alpha);
				label = null;
			}
		}
		
		if(label != null && label.length() > 0) {
			p.setTextSize(mTextSize);
			p.setColor(mSkinKey.mTxtColor);
			TSGraphicsUtil.drawString(canvas, p, mContentRect, label, 34);
		} else if(img != null) {
			try {
				
				
				// Slide drawables draw themselves into the content rect; other drawables are
				// centred with bottom gravity.
				if( img instanceof TSSlideDrawable ){
					TSSlideDrawable slideDrawable = (TSSlideDrawable)img;
					slideDrawable.draw(canvas,mContentRect,false);
				}else{
					TSGraphicsUtil.drawDrawableCenter(canvas,img,mContentRect,Gravity.BOTTOM,true);
				}
			} catch(Exception e) {
				// Drawing errors are printed and ignored, so a faulty image leaves the background
				// in place.
				e.printStackTrace();
			}
		}
		
		TSGraphicsUtil.recylePaint(p);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		
		// Before update has run, the view falls back to default measurement.
		if(mSkinKey == null || mKey==null ) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// resolveSize follows the parent's measure spec, so an AT_MOST or EXACTLY limit can make
		// the view smaller than the needed size.
		int w = resolveSize(mNeedWidth, widthMeasureSpec);
		int h = resolveSize(mNeedHeight, heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}
}
