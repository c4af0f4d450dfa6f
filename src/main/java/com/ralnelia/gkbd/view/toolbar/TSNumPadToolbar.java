/*
 * Draws a row of up to ten character keys inside an owner view, taking the characters from the
 * keyboard settings string, and turns touches on them into typed characters. checkRects runs at
 * the start of each draw and lays out the key rectangles and the text size. The touch handlers
 * look keys up in those rectangles, so every touch misses before the first draw. mCurrentDownIndex
 * is the shared state: it picks the highlighted key, places the drag bubble and names the
 * character committed on touch up. A long-press timer on the same index opens the toolbar-key
 * editing activity and clears the index, so the release that follows commits nothing.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.popup.TSBubbleForDrag;
import com.ralnelia.globalkeyboard.TSEditToolbarKeyActivity;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSNumPadToolbar extends TSToolBar {

	/**
	 * One instance is shared: getInstance creates it on first use and afterwards only rebinds it
	 * to the given owner view.
	 */
	private static TSNumPadToolbar singletone=null;
	
	private int mTotalWidth;
	/**
	 * Static, as is mKeyWidthRatios, so the ten key widths live outside any instance.
	 */
	private static int[] mKeyWidth;
	private Rect[] mKeyRects;
	private float mTextSize;
	private TSBubbleForDrag mBubble;
	/**
	 * Index of the key under the finger, or -1 when there is none; it is used with charAt on
	 * mCurStringSet and to index mKeyRects.
	 */
	private int            mCurrentDownIndex=-1;
	/**
	 * A what-0 message carries the key index in arg1; after handling, any what-0 message still
	 * queued is removed.
	 */
	Handler mLongPressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			handleLongPress(msg.arg1);
			super.handleMessage(msg);
			removeMessages(0);
		}
	};
	private String mCurStringSet;
    private static float[] mKeyWidthRatios;	

    
    private TSNumPadToolbar(View ownerView)
    {
    	super(ownerView);
    }
    
    public static TSNumPadToolbar getInstance(View ownerView)
    {
    	if(singletone==null)
    		singletone = new TSNumPadToolbar(ownerView);
    	else
    		singletone.setOwnerView(ownerView);
    	return singletone;
    }
    
    
	@Override
	public void setOwnerView(View ownerView) {
		super.setOwnerView(ownerView);
		// TSToolBar's constructor calls this override before this class's field initializers run;
		// mBubble has no initializer, so the bubble created then survives, and later calls only
		// move it to the new parent.
		if(mBubble==null)
			mBubble = new TSBubbleForDrag(ownerView.getContext(), mOwnerView);
		else
			mBubble.setParentView(mOwnerView);
	}
	
	@Override
	public void onSkinChanged(TSSkin skin) {
		SkinObject_DragToolbar bubbleSkin = null;
		// If reading the toolbar skin throws, bubbleSkin stays null and the bubble keeps the skin
		// it had; the redraw below still happens.
		try {
			bubbleSkin = skin.getToolbarSkin().mDragToolbarSkin;
		} catch (Exception e) {
		}
		if( bubbleSkin!=null && mBubble!=null )
		{
			mBubble.setSkin(bubbleSkin);
		}
		this.invalidate();
	}
	
	@Override
	public void releaseMemory() {
		super.releaseMemory();
		// Passing false to show hides a bubble left on screen.
		if(mBubble!=null && mBubble.isShowing())
			mBubble.show(0, 0, false);
	}

	
	@Override
	protected void drawOnCanvasImple(Canvas appear_G2) {
		
		TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		
        Paint paint = TSGraphicsUtil.obtainPaint(null);
        // measure keys 
        checkRects(paint);
        
        // Layout and text size are refreshed before the skin check, so they stay current even when
        // no skin is available to draw with.
        if(skin==null)
        {
        	TSGraphicsUtil.recylePaint(paint);
        	return;
        }

        int length = mKeyRects.length;
        TSCharSeq tsCS = TSCharSeq.obtainBuilder();
        for (int i = 0; i < length; i++) {
        	tsCS.clear();
        	char curChar;
        	// An index past the string's end falls back to a space, so a string shorter than ten
        	// characters leaves the trailing slots empty.
        	try {
        		curChar = mCurStringSet.charAt(i);
    		} catch (Exception e) {
    			curChar = ' ';
    		}
   			tsCS.append(curChar);
        	
        	// blank slots are not drawn
        	if(curChar == ' ')
        		continue;
        	
        	drawKey(appear_G2, paint, tsCS, skin, mKeyRects[i], i==mCurrentDownIndex);
        }

        if (tsCS!=null)
        	tsCS.recycle();
	}
	
	
    Rect tmpKeyRect;
    /**
     * Copies the key rect into one reused Rect and trims one pixel from each side, leaving a
     * two-pixel gap between neighbouring keys; a key from x 2 to 50 is drawn from 3 to 49.
     */
    private void makeTempKeyRect(Rect keyRect) {
    	if( tmpKeyRect==null )
    		tmpKeyRect = new Rect(keyRect);
    	else
    		tmpKeyRect.set(keyRect);
    	tmpKeyRect.left += 1;
    	tmpKeyRect.right -= 1;
	}

	private void drawKey(Canvas appear_G2, Paint paint, CharSequence tmpTxt, TSSkin skin, Rect keyRectIn, boolean isPressed)
    {
        makeTempKeyRect(keyRectIn);
        
        paint.setColor(0xF0FF0000);
        // Draw Key !
        Drawable bgImage = null;
        SkinObject_Key keySkin = null;
        try {
			// Any failure fetching the type-1 key skin leaves keySkin null, and the key is then
			// skipped entirely, text included.
			keySkin = skin.getKeySkinForKeyType(1);
        } catch (Exception e) {
        }
        if( keySkin==null )
        	return;
        
        if(isPressed)
        	bgImage = keySkin.mBgOver;
        else
        	bgImage = keySkin.mBgNormal;
        
        if( bgImage!=null )
        {
        	// A pressed key is drawn fully opaque; an unpressed one takes the input view's current
        	// alpha, or full opacity when there is no input view.
        	int alpha = 0xFF;
    		TSInputView inputView;
    		if(!isPressed && (inputView = TSInputView.getInputView())!=null)
    			alpha = inputView.getCurrentAlpha();
        	bgImage.setAlpha(alpha);
        	TSGraphicsUtil.drawImage(appear_G2, bgImage, tmpKeyRect);
        }
        
        int key_txt_color = 0xFF000000;
        if(isPressed)
        	key_txt_color = keySkin.mTxtColorOver;
        else
        	key_txt_color = keySkin.mTxtColorNormal;
        
        paint.setTextSize(mTextSize);
        paint.setColor(key_txt_color);
        TSGraphicsUtil.drawString(appear_G2, paint, tmpKeyRect, tmpTxt, 34);
    }	

    @Override
	protected boolean onTouchDown(float x, float y) {
		// The timer and bubble are updated even when the touch misses every key; with -1 they only
		// cancel the timer and hide the bubble. True is returned only for a hit, which also
		// redraws and plays key-down effects.
		mCurrentDownIndex = getKeyIndexByPos(x, y);
		startLongPressTimer(mCurrentDownIndex);
		showAndHideBubble();
		if (mCurrentDownIndex >= 0)
		{
			this.invalidate();
            TSInputView inputView = TSInputView.getInputView();
            if( inputView!=null)
                inputView.playKeyDownEffects();
			return true;
		}
		return false;
	}

	@Override
	protected void onTouchMove(float x, float y) {
		int keyIndex = getKeyIndexByPos(x, y);
		// Only a change of key restarts the long-press timer, so sliding within one key keeps the
		// original countdown; sliding off all keys sets -1, which cancels it.
		if(keyIndex!=mCurrentDownIndex)
		{
			mCurrentDownIndex = keyIndex;
			showAndHideBubble();
			this.invalidate();
			startLongPressTimer(mCurrentDownIndex);
		}
	}

	@Override
	protected void onTouchUp(float x, float y) {
		mBubble.show(0, 0, false);
		// Commits only while a key is still held; the index is reset before the final
		// startLongPressTimer, so that call only cancels the pending long press.
		if(mCurrentDownIndex>-1)
		{
			handleKeyCode(mCurrentDownIndex);
			mCurrentDownIndex = -1;
			showAndHideBubble();
			this.invalidate();
		}
		startLongPressTimer(mCurrentDownIndex);
	}
	
	private void startLongPressTimer(int keyIndex)
	{
		// Any pending long press is dropped first; a negative index posts nothing, so passing -1
		// cancels.
		mLongPressHandler.removeMessages(0);
		if( keyIndex>=0 ){
	        Message msg = mLongPressHandler.obtainMessage(0);
	        msg.arg1 = keyIndex;
	        mLongPressHandler.sendMessageDelayed(msg, TSInputView.LONG_PRESS_TIMER_DELAY);
		}
	}
	
	private void handleLongPress(int keyIndex)
	{
		if( keyIndex<0 )
			return;
		// With the index cleared here, the following touch up finds -1 and commits no character.
		mCurrentDownIndex = -1;
		showAndHideBubble();
		this.invalidate();
		TSEditToolbarKeyActivity.startActivity(TSGlobalIME.getIme());
	}

	private void handleKeyCode(int keyIndex) {
		if( keyIndex<0 )
			return;
		// Reads mCurrentDownIndex rather than keyIndex; onTouchUp passes that same value.
		// Suggestions are cleared after the character is handed to the input view.
		char keyChar = mCurStringSet.charAt(mCurrentDownIndex);
		TSInputView inputView = TSInputView.getInputView();
		if(inputView!=null)
			inputView.onHandleChar(keyChar);
		TSGlobalIME ime = TSGlobalIME.getIme();
		if( ime!=null ){
			ime.setSuggestions(null, -1);
		}
	}
	
	private void showAndHideBubble()
	{
		TSGlobalIME.getIme().getCurrentSkin();
		if(mCurrentDownIndex>-1)
		{
			char keyChar = mCurStringSet.charAt(mCurrentDownIndex);
			Rect keyRect = mKeyRects[mCurrentDownIndex];
			// For a key spanning x 2 to 50, centerX is 26; adding mFrame.left moves it into the
			// owner view's coordinates. The y passed is the bubble's own needed height.
			float centerX = (float)(keyRect.left + keyRect.right) / 2f;
			
			mBubble.setChar(keyChar);
			mBubble.show((int)centerX+mFrame.left, (int)(0f+mBubble.getNeedHeight()), true);
		}else
			mBubble.show(0, 0, false);
	}

	private int getKeyIndexByPos(float x, float y) {
		int intX = (int) x;
		int intY = (int) y;
		// Before the first checkRects there are no rects, so every position misses; otherwise the
		// first rect containing the truncated point wins.
		if (mKeyRects == null)
			return -1;
		for (int i = 0, length = mKeyRects.length; i < length; i++) {
			if (mKeyRects[i].contains(intX, intY))
				return i;
		}
		return -1;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding the toolbar mid-press drops the held key and hides its bubble.
		if( visibility!=View.VISIBLE && mCurrentDownIndex>=0 )
		{
			mCurrentDownIndex = -1;
			showAndHideBubble();
		}
	}
	
    private void checkRects(Paint paint) {

		int tmpWidth = getWidth();
		int tmpHeight = getHeight();
        TSKeyboardSettings mSetting = TSKeyboardSettings.getInstance(getContext());
		
		// Rects are rebuilt only when the width changes; a change of height alone keeps the old
		// rects.
		if(mTotalWidth!=tmpWidth)
		{
			// Keys leave 10% of the height free at top and bottom: a 40-pixel toolbar gives startY
			// 4 and bottomY 36.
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
			
			// Leaves two pixels at each side: startX begins at 2 and devide_area gets the width
			// minus 4, filling mKeyWidth with the ten widths the loop lays out left to right.
			final int frameWidth = tmpWidth-4;
			TSRectUtil.devide_area(frameWidth, mKeyWidthRatios, mKeyWidth);
			
			final int startY = (int)originalHeight;
			final int bottomY = tmpHeight-startY;
			int startX = 2;
			for (int i = 0, length = mKeyWidth.length; i < length; i++) {
				mKeyRects[i].set(startX, startY, startX+mKeyWidth[i], bottomY);
				startX += mKeyWidth[i];
			}
			// tmpKeyRect is primed from the first key, so the font fit below measures a real
			// trimmed key.
			makeTempKeyRect(mKeyRects[0]);
			
			mTotalWidth = tmpWidth;
		}
		final String curStringSet = mSetting.getNumPadToolbarString();
		// Text size is recomputed only when the settings string differs from the one in use, not
		// when the width changes.
		if(mCurStringSet==null || !mCurStringSet.equals(curStringSet))
		{
			mCurStringSet = curStringSet;
	
			// Measures each character, keeps the widest of the first ten, which stays the first
			// character if none is wider than zero, and fits the font so that character fills the
			// trimmed first key's width and 70% of its height.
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
