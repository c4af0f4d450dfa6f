/*
 * Draws a standalone preview of the numpad toolbar for a given character string and skin, sized
 * from the device screen rather than from a live keyboard. onMeasure fixes the toolbar rectangle.
 * onDraw then recomputes the key rectangles, paints the skin background over a keyboard-height
 * area and draws the ten keys centred in the view. setString resets the text size to zero, which
 * tells checkRects to fit the font again.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.skinpack.SkinObject_Background;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;

public class TSNumPadToolbarPreview extends View {
	
	private int mKeyboardHeight;
	private float mTextSize;
	private Rect mToolbarRect = new Rect(0,0,0,0);
	private String mCurStringSet;
	private Rect[] mKeyRects;
	private TSSkin mSkin;
    private static float[] mKeyWidthRatios;	
    private static int[]   mKeyWidth;


	public TSNumPadToolbarPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setString(String str)
	{
		mCurStringSet = str;
		mTextSize = 0f;
		this.postInvalidate();
	}

	public void setSkin(TSSkin skin)
	{
		// A null skin is ignored and the previous one kept; a redraw is still posted.
		if(skin!=null)
		{
			skin.readyToDraw();
			mSkin = skin;
		}
		this.postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// On a 1080×1920 screen longLen is 1920 and shortLen 1080, so the keyboard area is 960
		// high and the toolbar 134 high (1920·7/100 truncated) and 972 wide. The view then asks
		// for 1944 wide, subject to the measure spec.
		DeviceInfo devInfo = DeviceInfo.getInstance(getContext());
		Rect screenRect = devInfo.getScreenRect();
		int longLen = Math.max(screenRect.width(), screenRect.height());
		int shortLen = Math.min(screenRect.width(), screenRect.height());
		int toolbarHeight, toolbarWidth;
		mKeyboardHeight = longLen/2;
		toolbarHeight = longLen*7/100;
		toolbarWidth = shortLen*90/100;
		mToolbarRect.set(0,0,toolbarWidth,toolbarHeight);
		int measuredWidth = resolveSize(toolbarWidth*2, widthMeasureSpec);
		int measuredHeight = resolveSize(toolbarHeight, heightMeasureSpec);
		this.setMeasuredDimension(measuredWidth, measuredHeight);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until setString supplies a string; that string needs at least ten
		// characters, since every slot reads charAt(i) with no fallback.
		if(mCurStringSet==null)
			return;
		Paint paint = TSGraphicsUtil.obtainPaint(null);

		checkRects(paint);
		
		canvas.save();

		// offsets that center the toolbar in the view
		float mTX = (float)(getWidth()-mToolbarRect.width())/2f;
		float mTY = (float)(getHeight()-mToolbarRect.height())/2f;
		
		SkinObject_Background backgroundSkin = null;
	    if(mSkin!=null)
	    	backgroundSkin = mSkin.getBackgroundSkin();
	    // The background is drawn before the translation, so it starts at the view's top-left
	    // corner and covers the full width and mKeyboardHeight down.
	    if(backgroundSkin!=null)
	    	backgroundSkin.draw(canvas, paint, 0, 0, getWidth(), mKeyboardHeight);
		
		canvas.translate(mTX, mTY);
		int length = mKeyRects.length;
		TSCharSeq tsCS = TSCharSeq.obtainBuilder();

		for(int i=0; i<length; ++i)
		{
			tsCS.clear();
			tsCS.append(mCurStringSet.charAt(i));
			drawKey(canvas, paint, tsCS, mKeyRects[i]);
		}
		
		TSGraphicsUtil.recylePaint(paint);

		canvas.restore();
	}


    private Rect tmpKeyRect;
    private void makeTempKeyRect(Rect keyRect) {
    	if( tmpKeyRect==null )
    		tmpKeyRect = new Rect(keyRect);
    	else
    		tmpKeyRect.set(keyRect);
    	tmpKeyRect.left += 1;
    	tmpKeyRect.right -= 1;
	}

	private void drawKey(Canvas canvas, Paint paint, CharSequence tmpTxt, Rect keyRect)
    {
		makeTempKeyRect(keyRect);
        
        // Draw Key !
        Drawable bgImage = null;
        SkinObject_Key keySkin = null;
        // With no skin set, mSkin is null and the call throws; the catch leaves keySkin null, so
        // the key falls back to a plain grey rectangle with black text.
        try {
			keySkin = mSkin.getKeySkinForKeyType(1);
        } catch (Exception e) {
        }
        if( keySkin==null || keySkin.mBgNormal==null )
        {
        	paint.setColor(0xFFCDCDCD);
        	canvas.drawRect(tmpKeyRect, paint);
        }
        else{
        	bgImage = keySkin.mBgNormal;
        	TSGraphicsUtil.drawImage(canvas, bgImage, tmpKeyRect);
        }
        
        int key_txt_color = 0xFF000000;
        if(keySkin!=null)
        	key_txt_color = keySkin.mTxtColorNormal;
        
        paint.setTextSize(mTextSize);
        paint.setColor(key_txt_color);
        TSGraphicsUtil.drawString(canvas, paint, tmpKeyRect, tmpTxt, 34);

    }	
    
	private void checkRects(Paint paint)
	{
		// Recomputed on every draw from mToolbarRect, which onMeasure sets.
		int tmpWidth = mToolbarRect.width();
		int tmpHeight = mToolbarRect.height();
		
		float originalHeight = tmpHeight*0.1f;
		if(mKeyRects==null)
		{
			int numPadKeyCount = 10;
			mKeyRects = new Rect[numPadKeyCount];
			for(int i=0; i<numPadKeyCount; ++i)
				mKeyRects[i] = new Rect();
		}

		if( mKeyWidthRatios==null ){
			mKeyWidthRatios = new float[10];
			mKeyWidth = new int[10];
		}

		final int frameWidth = tmpWidth-4;
		TSRectUtil.devide_area(frameWidth, mKeyWidthRatios, mKeyWidth);

		final int startY = (int)originalHeight;
		// The height is trimmed equally top and bottom: a 134-pixel toolbar gives startY 13 and
		// keyHeight 108, so keys span 13 to 121.
		final int keyHeight = tmpHeight-(startY*2);
		int startX = 2;
		for (int i = 0, length = mKeyWidth.length; i < length; i++) {
			mKeyRects[i].set(startX, startY, (startX+mKeyWidth[i]), (startY+keyHeight));
			startX += mKeyWidth[i];
		}
		makeTempKeyRect(mKeyRects[0]);
		
		// Fitted once per string: the widest of the first ten characters is fitted into the
		// trimmed first key's width and 70% of its height.
		if(mTextSize==0f)
		{
			float keyWidths[] = new float[11];
			paint.getTextWidths(mCurStringSet, keyWidths);
			char maxChar;
			float maxCharWidth = 0;
			maxChar = mCurStringSet.charAt(0);
			for(int i=0; i<10; ++i)
			{
				if(keyWidths[i]>maxCharWidth){
					maxChar = mCurStringSet.charAt(i);
					maxCharWidth = keyWidths[i];
				}
			}
			mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, String.valueOf(maxChar), tmpKeyRect.width(), tmpKeyRect.height()*0.7f);
		}

	}
}
