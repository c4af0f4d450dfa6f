/*
 * Draws a title bar and keeps everything it shows in fields. The setters for the icon, the title,
 * the background color and the background drawable store their value and call invalidate, and
 * onDraw reads all the fields on each pass. The text size is recomputed on every draw from the
 * area left beside the icon. That area is a Rect borrowed from RectPool and handed back before
 * onDraw returns.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

/**
 * Title bar painted entirely in onDraw: background color first, then the background drawable over
 * it, then the icon at the left, then the title text.
 */
public class TSActivityTitleView extends View{
	/**
	 * Created on the first onDraw with anti-aliasing on, then reused; its color and text size are
	 * set again on every draw.
	 */
	Paint mPaint;
	Drawable mBgImage;
	Drawable mIcon;
	String mTitle;
	/**
	 * With the default transparent color, drawColor in its default source-over mode leaves the
	 * canvas unchanged, so only the drawable shows.
	 */
	int mBgColor = Color.TRANSPARENT;
	int mTextColor = Color.WHITE;
	
	public TSActivityTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TSActivityTitleView(Context context) {
		super(context);
	}
	
	public void setIcon(Drawable icon){
		mIcon = icon;
		invalidate();
	}
	
	public void setTitleText(CharSequence titleText)
	{
		// A null CharSequence becomes a null String, which onDraw treats as "no title".
		String titleString = titleText == null ? null : titleText.toString();
		setTitleText(titleString);
	}
	
	public void setTitleText(String titleText)
	{
		mTitle = titleText;
		invalidate();
	}
	
	public void setTitleColor(int color){
		mTextColor = color;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		RectPool rectPool = RectPool.getInstance();
		canvas.drawColor(mBgColor);
		TSGraphicsUtil.drawImage(canvas, mBgImage, 0, 0, getWidth(), getHeight());
		// Stays 0 without an icon, so the text area then starts at the left edge plus the inset.
		int iconSize = 0;
		if(mIcon!=null){
			// The icon gets a square slot whose side is the view height; for example, a bar 48px
			// tall reserves a 48x48 area on the left.
			iconSize = getHeight();
			TSGraphicsUtil.drawImage(canvas, mIcon, 0, 0, iconSize, getHeight());
		}
		
		if(mPaint==null){
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}
		
		// A null or empty title ends drawing after the background and icon, before any Rect is
		// borrowed, so nothing is left unrecycled.
		if(mTitle==null || mTitle.length()<1)
			return;
		
		mPaint.setColor(mTextColor);
		
		
		// The pooled rect must go back through recycleRect at the end of this method.
		TSRect maxRect = rectPool.obtainRect(0, 0, getWidth(), getHeight());
		Rect rect = maxRect.rect;
		// 3dp left inset after the icon; the text area keeps the full view height.
		rect.left = iconSize + (int)UnitUtil.pixcelFromDP(3.0f);
		
		// The size is fitted to the fixed sample "ABC" within the text width and half the height,
		// so it depends on the bar's size and not on the title's length.
		float fontSize = 
				TSGraphicsUtil.calcFitFontSizeForRect(
						mPaint, 
						"ABC", rect.width(), rect.height()*0.5f);
		mPaint.setTextSize(fontSize);

		TSGraphicsUtil.drawString(
				canvas, 
				mPaint,
				rect, mTitle, 
				32);
		
		
		rectPool.recycleRect(maxRect);
	}
	
	/**
	 * Does not call super, so the color reaches the screen only through onDraw.
	 */
	@Override
	public void setBackgroundColor(int color) {
		mBgColor = color;
		invalidate();
	}
	
	/**
	 * Does not call super; the drawable is painted in onDraw over the background color, stretched
	 * to the whole view.
	 */
	@Override
	public void setBackgroundDrawable(Drawable background) {
		mBgImage = background;
		invalidate();
	}
	

	
	
}
