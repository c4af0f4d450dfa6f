/*
 * Draws a popup menu of icon-and-label rows under a top strip whose right end is a close area, and
 * turns touches into selection callbacks. update() supplies every layout value: padding, close
 * rectangle, row height, icon and text widths, and one font size shared by all labels; until it
 * runs, onDraw draws nothing. onDraw paints the background, using the pressed image while the
 * close area is touched, then stacks the rows through drawMenuItem with pooled rectangles.
 * onTouchEvent highlights the row under the finger on down and move. On up it reports that row's
 * tag, or -1 for close, to the TSMenuPopup.Callback.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.inputview.TSInputView;

import java.util.ArrayList;

class TSMenuPopupContentView extends View {

	private ArrayList<TSMenuPopupItem> mItems=null;
	private int mItemHeight;
	private int mIconWidth;
	private int mTextWidth;
	private int mGapBeweenIconAndText;
	private int mNeedWidth;
	private int mNeedHeight;
	private float mTextSize;
	private int mSelItemIndex=-1;
	private Rect mContentPadding;
	
	private boolean mbCloseBtnPressed;
	private Rect mCloseBtnRect;
	public boolean mbNeedNewBadge;
	
	private TSMenuPopup.Callback mListener=null;
	
	private Drawable[] mBgImage;
	
	public TSMenuPopupContentView(Context context, View parent) {
		super(context);

		ResourceLoader loader=ResourceLoader.getInstance(context);
		mBgImage=new Drawable[2];
		mBgImage[0]=loader.getDrawable("menu_popup_bg", null);
		mBgImage[1]=loader.getDrawable("menu_popup_bg_over", null);
	}
	
	public void setMenuListener(TSMenuPopup.Callback listener) {
		mListener=listener;
	}
	
	public void update(ArrayList<TSMenuPopupItem> data, int width, int height, int btnHeight,int margin) {
		
		mContentPadding=new Rect();
		mContentPadding.top=btnHeight;
		mContentPadding.bottom=margin;
		mContentPadding.left=(int) UnitUtil.pixcelFromDP(10);
		mContentPadding.right=(int) UnitUtil.pixcelFromDP(30);
		mCloseBtnRect=new Rect();
		mCloseBtnRect.right=width;
		// The close area is the right padding column from the view top down to the top padding, so
		// it sits in the strip above the rows.
		mCloseBtnRect.left=mCloseBtnRect.right-mContentPadding.right;
		mCloseBtnRect.bottom=mContentPadding.top;
		
		mbCloseBtnPressed=false;
		
		mGapBeweenIconAndText=(int) UnitUtil.pixcelFromDP(4);
		
		mItems=data;
		
		mNeedWidth=width;
		mNeedHeight=height;
		int count=mItems.size();
		
		// Rows share the space between the top and bottom padding evenly, and any remainder is
		// dropped: height 300, top 40, bottom 20 and four items give 60 px rows. An empty list
		// divides by zero here.
		mItemHeight=(mNeedHeight-mContentPadding.bottom-mContentPadding.top)/count;
		mIconWidth=(int) (mItemHeight*0.8f);
		// Text gets what remains after the icon, the gap and both paddings: with width 400, a 48
		// px icon and one pixel per dp this is 400-48-4-10-30 = 308.
		mTextWidth=mNeedWidth-mIconWidth-mContentPadding.left-mContentPadding.right-mGapBeweenIconAndText;
		
		Paint text=TSGraphicsUtil.obtainPaint(null);
		float maxWidth=0;
		String maxString="";
		for (int i=0; i<count; i++) {
			TSMenuPopupItem item=mItems.get(i);
			float itemW=text.measureText(item.mLabel);
			if (itemW>maxWidth) {
				maxWidth=itemW;
				maxString=item.mLabel;
			}
		}
		// Only the widest label is measured, so the single resulting size fits every label within
		// the text width and half the row height.
		mTextSize=TSGraphicsUtil.calcFitFontSizeForRect(text, maxString, mTextWidth, (mItemHeight*0.5f));
		TSGraphicsUtil.recylePaint(text);
		
		requestLayout();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mItems==null) {
			return;
		}
		int ii;
		RectPool pool=RectPool.getInstance();
		// Pooled rectangles are handed back at the end of the method, as they are below.
		TSRect canvasTR=pool.obtainRect(0, 0, getWidth(), getHeight());
		Rect canvasArea=canvasTR.rect;
		
		Paint paint=TSGraphicsUtil.obtainPaint(null);
		
		Drawable bg=null;
		try {
			if (mbCloseBtnPressed) {
				bg=mBgImage[1];
			} else {
				bg=mBgImage[0];
			}
		} catch(Exception e) {}
		
		if (bg==null) {
			canvas.drawColor(0xffe6e6e6);
			paint.setColor(0xfff9f081);
			TSGraphicsUtil.drawBorder(canvas, paint, canvasArea);
		} else {
			TSGraphicsUtil.drawImage(canvas, bg, canvasArea);
		}
		
		paint.setTextSize(mTextSize);
		
		int count=mItems.size();
		
		// Rows start at the top padding and are inset by the side paddings; each pass of the loop
		// moves roi down one row.
		TSRect ROI=pool.obtainRect(canvasArea);
		Rect roi=ROI.rect;
		roi.left+=mContentPadding.left;
		roi.right-=mContentPadding.right;
		roi.top=mContentPadding.top;
		
		//draw each item
		for (ii=0;ii<count;ii++) {
			roi.bottom=roi.top+mItemHeight;
			drawMenuItem(canvas, paint, roi, ii, (mSelItemIndex==ii));
			roi.top=roi.bottom;
		}
		
		TSGraphicsUtil.recylePaint(paint);
		pool.recycleRect(canvasTR);
		pool.recycleRect(ROI);
	}

	
	private void drawMenuItem(Canvas canvas, Paint paint, Rect roi, int itemIndex, boolean isSel) {
		TSMenuPopupItem info=mItems.get(itemIndex);
		
		if (isSel) {
			paint.setColor(0xff080808);
			canvas.drawRect(roi, paint);
		} else {
			paint.setColor(0xff2a2a2a);
			canvas.drawRect(roi, paint);
		}
		
		RectPool pool=RectPool.getInstance();
		// Both areas start as copies of the row; the icon area keeps the row's left edge and the
		// text area keeps its right edge.
		TSRect iconAreaTR=pool.obtainRect(roi);
		TSRect textAreaTR=pool.obtainRect(roi);
		Rect iconArea=iconAreaTR.rect;
		Rect textArea=textAreaTR.rect;
		iconArea.right=iconArea.left+mIconWidth;
		
		TSGraphicsUtil.drawDrawableCenter(canvas, info.mIcon, iconArea, 100, true);
		
		textArea.left=iconArea.right+mGapBeweenIconAndText;
		paint.setColor(0xffffffff);
		TSGraphicsUtil.drawString(canvas, paint, textArea, info.mLabel, 32);
		
		if (itemIndex!=(mItems.size()-1)) {
			paint.setColor(0xff454545);
			canvas.drawLine(iconArea.left+2, roi.bottom-2, textArea.right-2, roi.bottom-2, paint);
		}
		
		// items tagged 1 can carry a "new" badge
		if (mbNeedNewBadge && info.mTag==1) {
			TSRect newIconTR=pool.obtainRect();
			Rect newIconRect=newIconTR.rect;
			// The badge is a square 60% of the icon width, centred on the icon's right edge and
			// aligned to the row top: a 48 px icon gives a 28 px badge starting 14 px left of that
			// edge.
			int bader_size=(iconArea.width()*6)/10;
			newIconRect.left=iconArea.right-(bader_size/2);
			newIconRect.right=newIconRect.left+bader_size;
			newIconRect.top=roi.top;
			newIconRect.bottom=newIconRect.top+bader_size;
						
			TSInputView.drawNewBadge(getContext(), canvas, newIconRect);
			pool.recycleRect(newIconTR);
		}
		
		pool.recycleRect(iconAreaTR);
		pool.recycleRect(textAreaTR);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the size from update() unless the parent's spec caps or fixes it.
		int w=resolveSize(mNeedWidth, widthMeasureSpec);
		int h=resolveSize(mNeedHeight, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	//==========================================
	// Touch Events
	//==========================================
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		
		int itemIndex=getItemIndexAtPos(event.getX(), event.getY());
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:	
			// Touching the close area clears the row highlight, so only one of the two shows at a
			// time.
			mbCloseBtnPressed=isInCloseBtn(event.getX(), event.getY());
			if (!mbCloseBtnPressed) {
				mSelItemIndex=itemIndex;
			} else {
				mSelItemIndex=-1;
			}
			
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			boolean selectItem=false;
			// A row is chosen only when the finger lifts on the same row that was highlighted at
			// the last down or move. Lifting outside the rows after being outside them counts as
			// close; otherwise mbCloseBtnPressed keeps its value from that last move.
			if (mSelItemIndex==itemIndex) {
				if (itemIndex>=0) {
					selectItem=true;
				}
			} else if (mSelItemIndex<0 && itemIndex<0) {
				mbCloseBtnPressed=true;
			}
			
			//close button pressed -> 아무것도 아니고 닫히는 것만
			if (mbCloseBtnPressed) {
				selectItem=false;
			}
			
			// The highlight is cleared before the callback, so the view is left unhighlighted
			// whatever the listener does.
			mSelItemIndex=-1;
			
			if (selectItem && mListener!=null) {
				mListener.onTSMenuPopupSelected(mItems.get(itemIndex).mTag);
			} else {
				if (mbCloseBtnPressed) {
					mListener.onTSMenuPopupSelected(-1);
				}
			}
			
			mbCloseBtnPressed=false;
			invalidate();
			
			break;
		default:
			invalidate();
			break;
		}
		
		// Returning true for every action keeps the whole gesture, including move and up, coming
		// to this view.
		return true;
	}
	
	private boolean isInCloseBtn(float x, float y) {
		try {
			return TSRectUtil.inRect(mCloseBtnRect, (int)x,(int)y);
					
		} catch(Exception e) {}
		
		return false;
	}

	private int getItemIndexAtPos(float x, float y) {
		try {
			// Exceptions, such as when update() has not run yet, fall through to -1.
			y-=mContentPadding.top;
			
			// y is now measured from the first row. Touches outside the view or in the bottom
			// margin map to no row, while x is not limited by the side paddings.
			if (x<0 || x>=getWidth() || y<0 || y>=(getHeight()-mContentPadding.bottom)) {
				return -1;
			}
			// With 60 px rows and a top padding of 40, y = 130 becomes 90 and maps to row 1.
			int idx=(int) (y/mItemHeight);
			if (idx>=mItems.size()) {
				return -1;
			} else {
				return idx;
			}
			
		} catch(Exception e) {}
		
		return -1;
	}
}
