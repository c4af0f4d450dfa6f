/*
 * Draws a guide panel sized from the screen, with a line of guide text in a band near the top and
 * a guide image filling the space below it. The layout rectangles, the text and image resources
 * and the fitted font size are all built lazily in prepareMembers. They are rebuilt only when the
 * view's size changes, so repeated draws at the same size skip that work.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.globalkeyboard.R;

public class TSEmoticonEditGuideView extends View {

	private Drawable mImage;
	private Rect mImageRect;
	private Paint mPaint;
	
	private Rect mStringRect;
	private String mString;

	private float mTextSize;
	
	/**
	 * Size the cached rectangles were last built for. Because these start at 0,0, a view laid out
	 * at zero size never builds them.
	 */
	private int nMeasuredW,nMeasuredH;
	
	public TSEmoticonEditGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
		Rect deviceRect = deviceInfo.getScreenRect();
		
		// Width is the screen's shorter side and height is its longer side divided by 3.3, before
		// resolveSize applies the parent's limits. For example, a 1080x1920 screen asks for
		// 1080x581.
		int width = Math.min(deviceRect.width(),deviceRect.height());
		int height = (int) ((float)Math.max(deviceRect.width(),deviceRect.height()) / 3.3f);
		
		setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void draw(Canvas canvas) {
		
		//prepare
		prepareMembers(getWidth(), getHeight());
		
		// This is still null only while the view has never had a nonzero size, so there is nothing
		// laid out to draw yet.
		if(mStringRect == null) {
			return;
		}
		
		Paint paint = mPaint;
		paint.setColor(Color.WHITE);
		paint.setTextSize(mTextSize);
		TSGraphicsUtil.drawString(canvas, paint, mStringRect, mString, 34);
		TSGraphicsUtil.drawDrawableCenter(canvas, mImage, mImageRect, 100, true);
		
	}
	
	private void prepareMembers(int measuredW,int measuredH) {
		if(mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}
		
		if((nMeasuredW != measuredW)||(nMeasuredH != measuredH)) {
			
			// The text band is a tenth of the height and starts half a band down. For example,
			// height 580 gives h 58 and y 29, so the text sits in 29..87.
			int h = (int) (measuredH / 10f);
			int y = (int) (h / 2f);
			
			if(mStringRect == null) {
				mStringRect = new Rect(0,y, measuredW, y+h);
			} else {
				mStringRect.set(0, y, measuredW, y+h);
			}
			
			// The image starts after the band plus the same gap again: 29 + 58 + 29 = 116, so it
			// fills 116..580.
			y += h + y;
			if(mImageRect == null) {
				mImageRect = new Rect(0,y, measuredW, measuredH);
			} else {
				mImageRect.set(0, y, measuredW, measuredH);
			}
			
			Resources resources = getContext().getResources();
			
			//set strings
			if(mString == null) {
				mString = resources.getString(R.string.edit_emoticon_guide);
			}
			
			//set images
			if(mImage == null) {
				mImage = resources.getDrawable(R.drawable.edit_emoticon_guide);
			}
			
			//set text size
			mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(mPaint, mString, (float)mStringRect.width() * 0.85f, (float)mStringRect.height());
			
			// The size is recorded only after the font has been fitted to 85% of the band width
			// and the full band height, so the next draw at this size skips all of the work above.
			nMeasuredW = measuredW;
			nMeasuredH = measuredH;
			
		}
	}
	
}
