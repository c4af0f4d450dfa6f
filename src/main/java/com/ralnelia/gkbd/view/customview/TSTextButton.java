/*
 * A button that stretches a background drawable (normal, or "over" while pressed) across the view
 * and centres text sized to fit. Pressed state is kept in mPressed by the TSSingleTouchView touch
 * hooks rather than by the framework. A click is delivered directly from onTouchUp when the finger
 * is released inside the bounds. The default images are loaded by name through ResourceLoader.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;

public class TSTextButton extends TSSingleTouchView {

	protected Drawable[] mImages = new Drawable[2];

	protected boolean mPressed = false;
	protected String mText;

	protected View.OnClickListener mOnClickListener;

	public TSTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A missing attribute makes startsWith throw, which the catch turns into null text. An "@"
		// followed by a numeric id is resolved as a string resource.
		mText = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		try{
			if(mText.startsWith("@")){
				int id = Integer.parseInt(mText.substring(1));
				mText = context.getResources().getString(id);
			}
		}catch(Exception e){
			mText = null;
		}

		ResourceLoader rl = ResourceLoader.getInstance(context);
		setImage(rl.getDrawable("btn_default", null), rl.getDrawable("btn_default_over", null));
	}

	@Override
	public void setPressed(boolean pressed){
		mPressed = false;
		invalidate();
	}

	public void setText(int res_id){
		try{
			setText(getContext().getString(res_id));
		}catch(Exception e){
		}
	}

	public void setText(String str){
		mText = str;
		this.invalidate();
	}

	/**
	 * Redraws only if the button was showing as pressed.
	 */
	public void resetTouch(){
		if(mPressed){
			mPressed = false;
			invalidate();
		}
	}

	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		// Stored because onTouchUp calls it directly.
		mOnClickListener = l;
	}

	public void setImage(Drawable image){
		setImage(image, null);
	}

	public void setImage(Drawable image, Drawable over){
		mImages[0] = image;
		mImages[1] = over;

		try{
			invalidate();
		}catch(Exception e){
		}
	}

	Rect myRect;
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Any focus change drops the pressed look.
		mPressed = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean draw_over = mPressed;
		Drawable image;

		// A disabled button always draws the normal image.
		if(!this.isEnabled()){
			mPressed=false;
			draw_over=false;
		}

		// The rect is reused across draws; only the right and bottom edges change, since the
		// origin stays at 0,0.
		if(myRect==null)myRect = new Rect(0,0,getWidth(), getHeight());
		else{
			myRect.right = getWidth();
			myRect.bottom = getHeight();
		}

		image = draw_over?mImages[1]:mImages[0];
		// The over image falls back to the normal image when it is not set.
		if(image==null && draw_over){
			image = mImages[0];
		}
		TSGraphicsUtil.drawImage(canvas, image, myRect);

		if(mText!=null && mText.length()>0){
			Paint paint = TSGraphicsUtil.obtainPaint(null);

			float font_size;
			// Text is fitted to 80% of the width and 60% of the height. For example, a 200x50
			// button gives 160x30.
			font_size = TSGraphicsUtil.calcFitFontSizeForRect(paint, mText, myRect.width()*0.8f, myRect.height()*0.6f);

			paint.setColor(mPressed?0xFFF8F8F8:0xFF434343);

			paint.setTextSize(font_size);
			TSGraphicsUtil.drawString(canvas, paint, myRect, mText, 34);

			TSGraphicsUtil.recylePaint(paint);
		}
	}


	@Override
	protected boolean onTouchDown(float x, float y){
		// A disabled button refuses the touch sequence and stays unpressed.
		if(this.isEnabled()==false){
			mPressed = false;

			return false;
		}

		mPressed = false;
		if(x>=0 && y>=0 && x<getWidth() && y<getHeight())
			mPressed = true;

		invalidate();
		// True only when the touch starts inside the bounds.
		return mPressed;
	}

	@Override
	protected void onTouchMove(float x, float y){
		Rect rect = new Rect(0,0,getWidth(), getHeight());

		mPressed = TSRectUtil.inRect(rect, (int)x, (int)y);
		invalidate();
	}

	@Override
	protected void onTouchUp(float x, float y){
		Rect rect = new Rect(0,0,getWidth(), getHeight());

		mPressed = false;
		// The click fires only on release inside the bounds. mPressed is cleared first, so the
		// following redraw shows the normal state.
		if(TSRectUtil.inRect(rect, (int)x, (int)y)){
			if(mOnClickListener!=null)
				mOnClickListener.onClick(this);
		}

		invalidate();
	}
}
