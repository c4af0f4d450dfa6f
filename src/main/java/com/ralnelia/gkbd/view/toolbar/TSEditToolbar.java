/*
 * Draws a one-row toolbar of five edit buttons and forwards taps on them to the IME; one instance
 * is shared through getInstance. On each draw, checkButtons refreshes the localized labels and the
 * button geometry, and drawOnCanvasImple paints skin images and labels with the pressed button
 * highlighted. The touch callbacks track which button is under the finger. On release over a
 * button, that button's index, one of the EDIT_ACTION_* values, is passed to
 * TSGlobalIME.onEditAction.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.skinpack.SkinObject_EditToolbar;
import com.ralnelia.gkbd.skinpack.SkinObject_Image;
import com.ralnelia.gkbd.skinpack.SkinObject_Toolbar;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.Locale;

public class TSEditToolbar extends TSToolBar {
	/**
	 * For each button, mImageRects is the top 70% of the matching mBtnRects entry and holds the
	 * icon.
	 */
	Rect[] mImageRects;
	Rect[] mBtnRects;
	SkinObject_Image[] mImages;
	/**
	 * Index of the button currently pressed, or -1 when none is.
	 */
	int mDonwBtnIndex; 
	float mTextSize;
	
	/**
	 * These values double as indexes into mLabels, mImages and the rect arrays, and are the codes
	 * passed to onEditAction.
	 */
	public static final int EDIT_ACTION_COPY = 0;
	public static final int EDIT_ACTION_CUT = 1;
	public static final int EDIT_ACTION_SELECT = 2;
	public static final int EDIT_ACTION_PASTE = 3;
	public static final int EDIT_ACTION_SELECT_ALL = 4;
	
	/**
	 * English fallbacks, used when ResourceLoader has no string for the key at the same index in
	 * defLabelKeys.
	 */
	private static final String[] defLabelVals = new String[] {
		"Copy",
		"Cut",
		"Select",
		"Paste",
		"All Select",
	}; 
	
	private static final String[] defLabelKeys = new String[] {
		"toolbar_str_copy",
		"toolbar_str_cut",
		"toolbar_str_select",
		"toolbar_str_paste",
		"toolbar_str_selectall",
	};
	
	String[] mLabels = new String[defLabelVals.length]; 
	
	private String mCurLangCode;
	
	private static TSEditToolbar singletone = null;
	
	/**
	 * Creates the instance on the first call; later calls only rebind it to the given owner view.
	 */
	public static TSEditToolbar getInstance(View ownerView) {
		if (singletone==null) {
			singletone = new TSEditToolbar(ownerView);
		}
		else {
			singletone.setOwnerView(ownerView);
		}
		return singletone;
	}
	
	private TSEditToolbar(View ownerView) {
		super(ownerView);
		
		int i;
		Context context = this.getContext();
		
		this.mDonwBtnIndex = - 1;
		
		ResourceLoader rl = ResourceLoader.getInstance(context);
		for(i=0;i<this.mLabels.length;i++) {
			mLabels[i] = rl.getString("@string/"+defLabelKeys[i], defLabelVals[i]);
		}
		
		mCurLangCode = Locale.getDefault().getLanguage();
		
	}
	
	private void checkLanguage() {
		// 최초 생성시가 아니라 사용시마다 확인
		String curLangCode = Locale.getDefault().getLanguage();
		if(curLangCode==null) return;
		
		// Labels are reloaded only when the current language differs from the one last loaded.
		if(curLangCode.equals(mCurLangCode)) return;
		
		int i;
		Context context = this.getContext();
		
		ResourceLoader rl = ResourceLoader.getInstance(context);
		for(i=0;i<this.mLabels.length;i++) {
			mLabels[i] = rl.getString("@string/"+defLabelKeys[i], defLabelVals[i]);
		}
		
		mCurLangCode = curLangCode;
		
		// Zeroing the stored size keeps the size comparison in checkButtons from matching a
		// nonzero view, so the rects and the text size are recomputed for the new labels.
		oldWidth = 0;
		oldHeight = 0;
		
	}
	
	int oldWidth;
	int oldHeight;
	
	protected void checkButtons(Paint mPaint) {
	  
	  checkLanguage();
	  
		int width = this.getWidth();
		int height = this.getHeight();
		
		// Skips the rebuild only when both rect arrays exist and the view size equals oldWidth and
		// oldHeight.
		if (mBtnRects!=null && mImageRects!=null &&
			oldWidth==width && oldHeight==height) return;
		
		if (mBtnRects==null) mBtnRects = new Rect[mLabels.length];
		if (mImageRects==null) mImageRects = new Rect[mLabels.length];
		
		// Leftover pixels from the integer division go one each to the leftmost buttons. Width 103
		// gives btnWidth 20 with 3 extra, so the widths are 21, 21, 21, 20, 20.
		int btnWidth = width  / mBtnRects.length;
		int skewBtnWidth = width - mBtnRects.length * btnWidth;
		
		int i, start, end;
		float w;
		float minWidth = 0;
		String textForMinWidth = "";
		
		// The update runs i++ before start is read, so each button starts at the previous button's
		// right edge, including any extra pixel.
		for(i=0,start=0;i<mBtnRects.length;i++,start=mBtnRects[i-1].right) {
			end = start + btnWidth;
			
			mBtnRects[i] = new Rect(start, 0, end, height);
			
			if (skewBtnWidth>0) {
				mBtnRects[i].right ++;
				skewBtnWidth --;
			}
			
			mImageRects[i] = new Rect(mBtnRects[i]);
			mImageRects[i].bottom = height *70 /100; 
			
			// Only the widest label is kept, and it decides the text size shared by all buttons.
			w = mPaint.measureText(this.mLabels[i]);
			if (w>minWidth) {
				minWidth = w;
				textForMinWidth = this.mLabels[i];
			}
		}
		
		// Text gets the 30% of the height below the icon area. The size is fitted to the first
		// button's width, which is among the widest after the pixel spread.
		int textHeight = height - mImageRects[0].height();
		this.mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(mPaint, textForMinWidth, 
			mBtnRects[0].width(), textHeight);
	}
	
	@Override
	protected void onSkinChanged(TSSkin skin) {
		// Dropping the images makes the next draw fetch them from the new skin.
		mImages = null;
	}
	
	@Override
	protected void drawOnCanvasImple(Canvas canvas) {
		TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		if (skin==null) return;
		
		SkinObject_Toolbar skin2 = skin.getToolbarSkin();
		if (skin2==null|| skin2.mEditToolbarSkin==null) return;
		
		// Obtained only after the skin checks, so each early return happens before a paint is
		// taken; recylePaint hands it back at the end.
		Paint mPaint = TSGraphicsUtil.obtainPaint(null);
		
		this.checkButtons(mPaint);

		int i, textColor;
		SkinObject_EditToolbar skinObject = skin2.mEditToolbarSkin; 
		
		// Filled only while null; onSkinChanged clears these images so the new skin's are loaded.
		if (mImages==null) {
			// Slots follow the EDIT_ACTION_* order, so image i pairs with label i and rect i.
			mImages = new SkinObject_Image[5];
			mImages[EDIT_ACTION_COPY]	= skinObject.mCopyImage;
			mImages[EDIT_ACTION_CUT]	= skinObject.mCutImage;
			mImages[EDIT_ACTION_SELECT]	= skinObject.mSelectImage;
			mImages[EDIT_ACTION_PASTE]	= skinObject.mPasteImage;
			mImages[EDIT_ACTION_SELECT_ALL]	= skinObject.mSelectAllImage;
		}
		
		Drawable drawable;
		boolean isOver;
		
		mPaint.setTextSize(mTextSize);
		for(i=0;i<mImages.length;i++) {
			drawable = mImages[i].getNormalImage();
			
			if (mDonwBtnIndex == i) {
				Drawable overImage = mImages[i].getOverImage();
				textColor = skinObject.mTxtColorOver;
				// 눌림 이미지가 따로 없을 때만 배경을 칠함
				isOver = (overImage==null || overImage.equals(drawable));
				if (overImage!=null) drawable = overImage;
			}
			else {
				isOver = false;
				textColor = skinObject.mTxtColorNormal;
			}
			
			if (isOver)  {
				mPaint.setColor(skin.getDefaultOverColor());
				
				tmpBgRect.set(mBtnRects[i].left, mBtnRects[i].top, mBtnRects[i].right, mBtnRects[i].bottom);
				// Corner radius is 10% of the button height.
				float radius = mBtnRects[i].height() * 0.1f;
				
				canvas.drawRoundRect(this.tmpBgRect, radius, radius, mPaint);
			}
			
			// The icon is centered in the upper image rect, while the label is drawn against the
			// whole button rect.
			TSGraphicsUtil.drawDrawableCenter(canvas, drawable, mImageRects[i], 100, true);
			
			mPaint.setColor(textColor);
			TSGraphicsUtil.drawString(canvas, mPaint, mBtnRects[i], mLabels[i], 66);
		}
		
		TSGraphicsUtil.recylePaint(mPaint);
	}
	private RectF tmpBgRect = new RectF(); 

	@Override
	protected boolean onTouchDown(float x, float y) {
		// Returns true only when the touch starts on a button.
		this.mDonwBtnIndex = getButtonIndexAtPos(x, y);
		this.invalidate();
		return this.mDonwBtnIndex>=0;
	}
	
	@Override
	protected void onTouchMove(float x, float y) {
		int index = getButtonIndexAtPos(x, y);
		
		// Repaints only when the finger moves onto another button or off all buttons (index -1).
		if (this.mDonwBtnIndex!=index) {
			this.mDonwBtnIndex = index;
			this.invalidate();
		}
	}
	
	@Override
	protected void onTouchUp(float x, float y) {
		// The action is taken from the release position, so releasing over a different button from
		// the one pressed fires the button under the finger.
		final int index = getButtonIndexAtPos(x, y);
		
		// The highlight is cleared and repainted before the action runs; an exception from the
		// action is only printed.
		this.mDonwBtnIndex = -1;
		this.invalidate();
		
		if (index>=0) {
			try {
				TSGlobalIME.getIme().onEditAction(index);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Coordinates are truncated to int. Before the first layout mBtnRects is null; the resulting
	 * exception is caught, and -1 is returned.
	 */
	protected int getButtonIndexAtPos(float x, float y) {
		try {
			int i;
			for(i=0;i<mBtnRects.length;i++) {
				if (TSRectUtil.inRect(mBtnRects[i], (int)x, (int)y)) {
					return i; 
				}
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		
		return -1;
	}
}
