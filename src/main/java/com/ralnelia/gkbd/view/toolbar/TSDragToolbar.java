/*
 * Implements a keyboard toolbar that shows a window of the text around the editor cursor, one
 * character per fixed-width cell, and lets the user drag a character to a new place, drop it on a
 * trash popup to delete it, or tap between characters to move the cursor. updateDragViewData pulls
 * a TSDragToolbarInfo from TSEditingUtil, copies it into mDrawInfo and rebuilds mDrawStruct, which
 * drawing and hit-testing then read. prepareToDraw lays out mCharecterRect from the view size
 * before each draw. Touch down, move and up share mSelectCharacterIndex and mNewPosCharacterIndex,
 * and touch up reports the result through TSGlobalIME.onDragAction using edit-box positions, that
 * is, view index plus mDrawStruct.mDrawStartInEditBox.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSEditingUtil;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.view.popup.TSBubbleForDrag;
import com.ralnelia.gkbd.view.popup.TSTrashPopup;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * A single instance is shared by every owner view; the trash popup and drag bubble are bound to
 * whichever owner was passed last.
 */
public class TSDragToolbar extends TSToolBar
{
	public static final int DRAG_ACTION_DELETE = 0;
	public static final int DRAG_ACTION_CHARMOVE = 1;
	public static final int DRAG_ACTION_MOVE_CURSOR = 2;
	public static final int DRAG_ACTION_TOUCHDOWN = 3;
	
	public static final long UPDATE_DATA_TERM = 250;
	private static final int CHAR_DRAW_TYPE_NORMAL = 0;
	private static final int CHAR_DRAW_TYPE_OVER = 1;
	private static final int CHAR_DRAW_TYPE_NEWPOS = 2;
	private static final int CHAR_DRAW_TYPE_DISABLED = 3;
	private TSDragToolbarDrawingStructrue mDrawStructBuff;
	private boolean mLock;
	private int[] mCharacterColorOfType;
	private Drawable mIconForEnter;
	private Drawable mIconForSpace;
	private Drawable mIconForCursor;
	private int mMaxDrawableTextCount;
	private float mTextSize;
	private Rect[] mCharecterRect;
	private Rect mRect;
	private Rect mContentRect;
	
	private Rect afterRect;
	private Rect beforeRect;
	private int mSelectCharacterIndex;
	private int mNewPosCharacterIndex;
	private TSTrashPopup mTrashPopup;
	private TSBubbleForDrag mBubble;
	private int mOldWidth;
	private int mOldHeight;
	private TSDragToolbarInfo mDrawInfo;
	private int mOneCharWidth;
	private Rect mCursorRect;
	private Rect mSelectedCharRect;
	private TSDragToolbarDrawingStructrue mDrawStruct;
	
	private static TSDragToolbar singletone;
	
	/**
	 * The first call builds the instance; each later call only moves it and its popups to the
	 * given owner.
	 */
	public static TSDragToolbar getInstance(View owner) {
		if(singletone==null) {
			singletone = new TSDragToolbar(owner);
		} else {
			singletone.setOwnerView(owner);
		}
		
		return singletone; 
	}
	
	private TSDragToolbar(View owner)
	{
		super(owner);
		
		Context context = getContext();
		// -1 means no character is grabbed and no drop target is set.
		mSelectCharacterIndex = -1;
		mNewPosCharacterIndex = -1;
		
		mDrawStructBuff = new TSDragToolbarDrawingStructrue();
		
		// Default colours indexed by the CHAR_DRAW_TYPE constants; onSkinChanged overwrites all
		// four from the skin.
		mCharacterColorOfType = new int[4];
		mCharacterColorOfType[CHAR_DRAW_TYPE_NORMAL] = (int) 0xFF000000;
		mCharacterColorOfType[CHAR_DRAW_TYPE_OVER] = (int) 0xA0000000;
		mCharacterColorOfType[CHAR_DRAW_TYPE_NEWPOS] = (int) 0xA00000FF;
		mCharacterColorOfType[CHAR_DRAW_TYPE_DISABLED] = (int) 0xFF808080;
		
		ResourceLoader loader = ResourceLoader.getInstance(context);
		mIconForEnter = loader.getDrawable("drag_char_icon_enter", null);
		mIconForSpace = loader.getDrawable("drag_char_icon_space", null);
		mIconForCursor = loader.getDrawable("drag_char_icon_cursor", null);
		
		mRect = new Rect();
		mContentRect = new Rect();
		afterRect = new Rect();
		beforeRect = new Rect();
		mCursorRect = new Rect();
		mSelectedCharRect = new Rect();
		
		mDrawInfo = new TSDragToolbarInfo();
	}
	
	@Override
	public void setOwnerView(View owner) {
		super.setOwnerView(owner);
		
		Context context = owner.getContext();
		
		// The popups are created once and afterwards only re-parented, so their state survives
		// owner changes.
		if(mTrashPopup==null) {
			mTrashPopup = new TSTrashPopup(context, owner);
		} else {
			mTrashPopup.setParentView(owner);
		}
		
		if(mBubble==null) {
			mBubble = new TSBubbleForDrag(context, owner);
		} else {
			mBubble.setParentView(owner);
		}
	}
	
	/**
	 * If the skin lookup throws or has no drag-toolbar section, the current colours and bubble
	 * skin are kept unchanged.
	 */
	@Override
	public void onSkinChanged(TSSkin nextSkin)
	{
		SkinObject_DragToolbar skinData = null;
		try
		{
			skinData = nextSkin.getToolbarSkin().mDragToolbarSkin;
		}catch (Exception e){ return; }
		if(skinData==null)
			return;
		
		if(mBubble!=null) {
			mBubble.setSkin(skinData);
		}
	
		mCharacterColorOfType[CHAR_DRAW_TYPE_NORMAL] = skinData.mTxtColorNormal;
		mCharacterColorOfType[CHAR_DRAW_TYPE_OVER] = skinData.mTxtColorOver;
		mCharacterColorOfType[CHAR_DRAW_TYPE_NEWPOS] = skinData.mTxtColorNewPos;
		mCharacterColorOfType[CHAR_DRAW_TYPE_DISABLED] = skinData.mTxtColorDisabled;
		
		invalidate();
	}

	@Override
	public void releaseMemory()
	{
		super.releaseMemory();
		
		// Visible popups are hidden here because they are separate from the toolbar's own drawing.
		if(mTrashPopup!=null) {
			if(mTrashPopup.isShowing())
				mTrashPopup.show(false);
		}
		
		if(mBubble!=null) {
			if(mBubble.isShowing())
				mBubble.show(0, 0, false);
		}
	}
	
	public boolean isLock() {
		return mLock;
	}
	
	/**
	 * Skipped while a drag action is being sent, while hidden or while the screen is off, so the
	 * editor is not queried needlessly.
	 */
	public void updateDragViewData()
	{
		if(isLock())
			return;
		
		if(!isShown())
			return;
		
		// If PowerManager cannot be read, the screen is assumed on and the update goes ahead.
		boolean screenIsOn = true;
		try
		{
			PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
			screenIsOn = pm.isScreenOn();
		}
		catch (Exception e){}
		if(!screenIsOn)
			return;
		
		TSDragToolbarInfo curData = null;
		TSEditingUtil editUtil = TSEditingUtil.getInstance();
		if(editUtil!=null)
			curData = editUtil.getDragToolbarInfo(mMaxDrawableTextCount);
		
		boolean updated = false;
		// The drawing structure is rebuilt only when the editor data differs; null data clears
		// mDrawInfo instead of copying.
		if(mDrawInfo==null || !mDrawInfo.equals(curData)){
			if(curData==null)
				mDrawInfo.resetData();
			else
				mDrawInfo.copy(curData);
			updated = true;
		}
		
		if(updated) {
			createNewDrawingStructure();
			// postInvalidate is used because, unlike invalidate, it may be called off the UI
			// thread.
			postInvalidate();
		}
	}
	
	/**
	 * One buffer is reused for every rebuild; mDrawStruct stays null if setData throws, so drawing
	 * then shows only the background and hit tests return -1.
	 */
	protected void createNewDrawingStructure() {
		
		mDrawStruct = null;
		
		try {
			mDrawStructBuff.setData(mDrawInfo, mMaxDrawableTextCount, mOneCharWidth);
			mDrawStruct = mDrawStructBuff;
		} catch (Exception e) {
			e.printStackTrace();
			mDrawStruct = null;
		}
	}
	
	/**
	 * One-hand mode counts only in portrait; the width argument is not used.
	 */
	private boolean isOneHandMode(float ownerWidth) {
		if(DeviceInfo.getInstance(getContext()).isLandScape())
			return false;
		
		return TSKeyboardSettings.getInstance(getContext()).isOneHandModeRun();
	}
	
	protected synchronized void prepareToDraw(Paint paint, TSSkin skin)
	{
		int width = getWidth();
		int height = getHeight();
		
		// Layout is skipped when the size matches mOldWidth and mOldHeight.
		if(mOldWidth==width && mOldHeight==height)
			return;
		
		mRect.set(0,  0, width, height);
		mContentRect.set(0, 0, width, height);
		
		try
		{
			SkinObject_DragToolbar skinData = skin.getToolbarSkin().mDragToolbarSkin;
			
			// Skin padding shrinks the content area; if the skin lookup fails, the full view is
			// used.
			mContentRect.left	+= skinData.mContentPadding.left;
			mContentRect.right	-= skinData.mContentPadding.right;
			mContentRect.top	+= skinData.mContentPadding.top;
			mContentRect.bottom	-= skinData.mContentPadding.bottom;
			
		}catch (Exception e){}
		
		float actualWidth = mContentRect.width();
		float actualHeight= mContentRect.height();
		float reductionRatio = 1; 
		// In one-hand mode the first font fit uses 60% of the height, which gives smaller cells
		// and so more of them.
		if(isOneHandMode(width)) {
			reductionRatio = 0.6f;
		}

		mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, actualWidth, actualHeight*reductionRatio);
		paint.setTextSize(mTextSize);
		// A cell is 1.2 times the width of "W" at the fitted size. Example: content 400 px wide
		// with "W" at 30 px gives 36 px cells and 400/36 = 11 cells.
		mOneCharWidth = (int) (paint.measureText("W")*1.2f);

		//get maximum drawing count
		mMaxDrawableTextCount = mContentRect.width() / mOneCharWidth;
			
		//calc text size
		float newTextSize;
		
		// The cell width is recomputed so the whole cells fill the content (400/11 = 36), and the
		// font is refit to 70% of a cell's width.
		mOneCharWidth = mContentRect.width() / mMaxDrawableTextCount;
		newTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,mOneCharWidth*0.7f,mContentRect.height());
		mTextSize = newTextSize;
		paint.setTextSize(newTextSize);
		
		//create rectangle array
		if(mCharecterRect==null || mCharecterRect.length != mMaxDrawableTextCount) {
			mCharecterRect = new Rect[mMaxDrawableTextCount];
		}

		// Integer division leaves a remainder (400 - 11*36 = 4), handed out one pixel each to the
		// first cells so the last cell ends at the content edge.
		int remainOfWidth = (mContentRect.width() - mOneCharWidth*mMaxDrawableTextCount);
		for(int loop1=0, count=mCharecterRect.length; loop1<count; loop1++) {
			mCharecterRect[loop1] = TSRectUtil.copyRect(mContentRect, mCharecterRect[loop1]);
			
			// Each cell starts where the previous one ends, so the cells tile the content with no
			// gaps.
			if(loop1 > 0) {
				mCharecterRect[loop1].left = mCharecterRect[loop1-1].right;
			}
			
			mCharecterRect[loop1].right = mCharecterRect[loop1].left + mOneCharWidth;
			
			if(remainOfWidth>0) {
				mCharecterRect[loop1].right++;
				remainOfWidth--;
			}
		}
	}
	
	/**
	 * Fills rect with a one-cell-wide box centred on the boundary before character newIndex.
	 * Example: 40 px cells with cell newIndex-1 at [100,140] give [120,160], centred on 140.
	 */
	protected void getBetweenRect(int newIndex, Rect rect)
	{
		try
		{
			// For index 0 or less, the array lookup throws and the catch centres the box on the
			// content's left edge.
			if(newIndex<0) {
				beforeRect.set(mCharecterRect[newIndex]);
				beforeRect.left		-= mOneCharWidth;
				beforeRect.right	-= mOneCharWidth;
			} else {
				beforeRect.set(mCharecterRect[newIndex-1]);
			}
			
			int drawCharCount = mDrawStruct.getDrawCharLen(); 
			// At or past the last drawn character, a virtual cell one width beyond the last one
			// stands in for the missing following cell.
			if(newIndex>=drawCharCount) {
				afterRect.set(mCharecterRect[drawCharCount-1]);
				afterRect.left	+= mOneCharWidth;
				afterRect.right	+= mOneCharWidth;
			} else {
				afterRect.set(mCharecterRect[newIndex]);
			}
			
			rect.set(beforeRect);
			rect.right = afterRect.right;
			
			rect.left += mOneCharWidth/2;
			rect.right = rect.left+mOneCharWidth;
			
		} catch (Exception e)
		{
			rect.set(mContentRect);
			rect.left -= mOneCharWidth/2;
			rect.right = rect.left+mOneCharWidth;
		}
		
	}
	
	@Override
	protected void drawOnCanvasImple(Canvas canvas)
	{
		TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		if(skin==null) return;
		
		Paint tempPaint = TSGraphicsUtil.obtainPaint(null);
		
		prepareToDraw(tempPaint, skin);

		try {
			SkinObject_DragToolbar skinData = skin.getToolbarSkin().mDragToolbarSkin;		
			if(skinData==null) {
				TSGraphicsUtil.recylePaint(tempPaint);
				return;
			}
			
			canvas.drawColor(skinData.mBackground.mColor);
			TSGraphicsUtil.drawImage(canvas, skinData.mBackground.mImage, 0, 0, getWidth(), getHeight());
			
			// With no text to show, only the skin background is drawn.
			if(mDrawStruct==null || 0==mDrawStruct.getDrawCharLen()) {
				TSGraphicsUtil.recylePaint(tempPaint);
				return;
			}
			
			tempPaint.setTextSize(mTextSize);
			tempPaint.setFakeBoldText(true);
			tempPaint.setColor(skinData.mTxtColorNormal);
	
			int changed = 0;
			int charCount = mDrawStruct.getDrawCharLen();
			int mode = CHAR_DRAW_TYPE_NORMAL;
			char cTmp='\0';
			
			for(int loop1=0; loop1<charCount; loop1++) {
				mode = (loop1==mSelectCharacterIndex) ? CHAR_DRAW_TYPE_OVER : CHAR_DRAW_TYPE_NORMAL;
				// The grabbed character is greyed out and a copy drawn at the target only when a
				// real move is pending; a target equal to the grabbed index or one after it would
				// leave the text unchanged.
				if(mode==CHAR_DRAW_TYPE_OVER && 
					 mSelectCharacterIndex!=mNewPosCharacterIndex &&
					 mSelectCharacterIndex!=(mNewPosCharacterIndex-1) &&
					 mNewPosCharacterIndex>=0) 
				{
					mode = CHAR_DRAW_TYPE_DISABLED;
					changed = 1;
				}
				
				cTmp = mDrawStruct.getCharAt(loop1);				
				drawCharacterOne(canvas, tempPaint, cTmp, mCharecterRect[loop1], mode);
			}
			
			//draw new pos character
			if(changed==1) {
				// The moved copy is drawn centred on the boundary where it would be inserted.
				getBetweenRect(mNewPosCharacterIndex, mSelectedCharRect);
				cTmp = mDrawStruct.getCharAt(mSelectCharacterIndex);
				drawCharacterOne(canvas, tempPaint, cTmp, mSelectedCharRect, CHAR_DRAW_TYPE_NEWPOS);
			} else {
				// The cursor icon is drawn only when the selection is empty, centred on its
				// boundary and as wide as a space.
				if(mDrawInfo.mSelRange.y==mDrawInfo.mSelRange.x) {
					//draw cursor icon
					getBetweenRect(mDrawStruct.mSelStartInView, mCursorRect);
					int w = (int) (tempPaint.measureText(" ")+0.99f);
					mCursorRect.left = (mCursorRect.left+mCursorRect.right-w)/2;
					mCursorRect.right = mCursorRect.left+w;
					TSGraphicsUtil.drawImage(canvas, mIconForCursor, mCursorRect);
				}
			}
			
		}catch(Exception e){}

		TSGraphicsUtil.recylePaint(tempPaint);
	}
	
	protected void drawCharacterOne(Canvas canvas, Paint paint, char c, Rect rect, int mode) {
		try {
			
			int color = mCharacterColorOfType[mode];
			
			// Characters above the space code are drawn as text; newline and every other code at
			// or below space, space included, use an icon.
			if(c>' ') {
				
				String str = String.valueOf(c);
				
				paint.setColor(color);
				
				TSGraphicsUtil.drawString(canvas, paint, rect, str, 34);
			} else {
				// whitespace and line breaks are drawn as icons
				int iconW = (int) (paint.measureText("W")+0.99f);

				int left 	= rect.left;
				int top 	= rect.top;
				int right 	= rect.right;
				int bottom = rect.bottom;
				
				// The icon is as wide as "W" and centred in the cell horizontally, keeping the
				// full cell height.
				int center = (rect.left+rect.right-iconW)/2;
				left		= center;
				right		= center+iconW;
				
				if(c=='\n') {
					TSGraphicsUtil.drawImage(canvas, mIconForEnter, left, top, right, bottom);
				} else {
					TSGraphicsUtil.drawImage(canvas, mIconForSpace, left, top, right, bottom);	
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Maps x to a drop slot and ignores y: 0 left of the content, the cell index under x, the cell
	 * count when x lies past the last cell, or -1 if the layout lookup throws.
	 */
	protected int getNewCharacterIndexByPos(int x, int y) {
		try {
			if(x<mContentRect.left) {
				return 0;
			}
			
			for(int loop1=0, count=mCharecterRect.length; loop1<count; loop1++) {
				if(x>=mCharecterRect[loop1].left && x<mCharecterRect[loop1].right) {
					return loop1;
				}
			}
			
			return mCharecterRect.length;
		} catch (Exception e) {
			
		}
		return -1;
	}
	
	/**
	 * Unlike the drop-slot lookup, this hit test checks both coordinates and only drawn
	 * characters.
	 */
	protected int getCharacterIndexByPos(int x, int y) {
		
		if(mDrawStruct==null || 0==mDrawStruct.getDrawCharLen())
			return -1;
		
		for(int loop1=0, count=mDrawStruct.getDrawCharLen(); loop1<count; loop1++) {
			if(TSRectUtil.inRect(mCharecterRect[loop1], x, y)) {
				return loop1;
			}
		}
		return -1;
	}
	
	@Override
	protected boolean onTouchDown(float x, float y) {
		// The IME is told of every touch down, whether or not a character is hit.
		TSGlobalIME.getIme().onDragAction(DRAG_ACTION_TOUCHDOWN, 0, 0, '\0');
		
		int ix = (int)x;
		int iy = (int)y;
		
		mSelectCharacterIndex = getCharacterIndexByPos(ix, iy);
		// The target starts on the grabbed character, which counts as no move.
		mNewPosCharacterIndex = mSelectCharacterIndex;
		if(mSelectCharacterIndex>=0) {
			mTrashPopup.show(true);
			mBubble.setChar(mDrawStruct.getCharAt(mSelectCharacterIndex));
			// Popup positions add mFrame.left to x, converting from toolbar to owner coordinates.
			mBubble.show(ix+mFrame.left, iy, true);
		}
		invalidate();
		
		// Returns whether a character was grabbed.
		return (mSelectCharacterIndex>=0);
	}

	@Override
	protected void onTouchMove(float x, float y) {
		
		if(mBubble.isShowing()) {
			mBubble.show((int)x+mFrame.left, (int)y, true);
		}
		
		if(mSelectCharacterIndex>=0) {
			if(mTrashPopup!=null) {
				int ix = (int)x;
				int iy = (int)y;
				
				// Over the trash, the target is cleared to -1 and the trash shown open; elsewhere
				// the target follows the drop slot under x.
				if(mTrashPopup.inRect(ix, iy)) {
					mTrashPopup.setTrashOpen(true);
					mNewPosCharacterIndex = -1;
				} else {
					mTrashPopup.setTrashOpen(false);
					mNewPosCharacterIndex = getNewCharacterIndexByPos(ix, iy);
				}
			}
			
			invalidate();
		}
	}
	
	/**
	 * Returns an edit-box cursor position from a touch point, or -1 when nothing is drawn or the
	 * point misses every cell.
	 */
	private int getNewCursorPos(float x, float y) {
		try
		{
			if(mDrawStruct==null || mDrawStruct.getDrawCharLen()<=0) 
				return -1;
			
			int drawcharLen = mDrawStruct.getDrawCharLen();
			
			//per 50%
			if(x < (mCharecterRect[0].left+mCharecterRect[0].right)/2.0f) {
				return mDrawStruct.mDrawStartInEditBox;
			}
			
			// Right of the last drawn cell's midpoint snaps to just after the shown text.
			if(x > (mCharecterRect[drawcharLen-1].left+mCharecterRect[drawcharLen-1].right)/2.0f) {
				return mDrawStruct.mDrawStartInEditBox+drawcharLen;
			}
			
			for(int loop1=0, count=mCharecterRect.length; loop1<count; loop1++) {
				if(TSRectUtil.inRect(mCharecterRect[loop1], (int)x, (int)y)) {
					//per 50%
					int newPos = mDrawStruct.mDrawStartInEditBox+loop1;
					// The right half of a cell places the cursor after that character. Example:
					// start 10, touch in the right half of cell 3 gives 14.
					if(x > (mCharecterRect[loop1].left+mCharecterRect[loop1].right)/2.0f) {
						newPos += 1;
					}
					
					return newPos;
				}
			}
		} catch (Exception e)
		{
			
		}
		
		return -1;
		
	}

	@Override
	protected void onTouchUp(float x, float y) {
		mBubble.show(0, 0, false);
		
		if(mSelectCharacterIndex>=0) {
			
			// The lock makes any updateDragViewData call during the dispatched action return
			// early; the data is refreshed once the action is done.
			mLock = true;
			
			try {
				int oldSelPos = mSelectCharacterIndex;
				int oldSelPosInEditBox = oldSelPos+mDrawStruct.mDrawStartInEditBox;
				
				int newSelPos = mNewPosCharacterIndex;
				int newSelPosInEditBox = newSelPos+mDrawStruct.mDrawStartInEditBox;
				
				char moveChar = mDrawStruct.getCharAt(mSelectCharacterIndex);
				
				TSGlobalIME ime = TSGlobalIME.getIme();
				
				// An open trash deletes the grabbed character; no target, or a target equal to or
				// one after the grabbed index, is handled as a tap that moves the cursor; any
				// other target moves the character.
				if(mTrashPopup.isTrashOpen()) {
					ime.onDragAction(DRAG_ACTION_DELETE, oldSelPosInEditBox, oldSelPosInEditBox, moveChar);
				} else if(mNewPosCharacterIndex<0 || mNewPosCharacterIndex==mSelectCharacterIndex || (mNewPosCharacterIndex-1)==mSelectCharacterIndex) {
					newSelPosInEditBox = getNewCursorPos(x, y);
					if(newSelPosInEditBox>=0) {
						ime.onDragAction(DRAG_ACTION_MOVE_CURSOR, newSelPosInEditBox, 0, '\0');
					}
				} else {
					ime.onDragAction(DRAG_ACTION_CHARMOVE, oldSelPosInEditBox, newSelPosInEditBox, moveChar);
				}
			} catch (Exception e)
			{
				
			}
		
			mLock = false;
			updateDragViewData();
			

		} else {
			
			// Without a grabbed character the touch only moves the cursor, and only when it falls
			// on the text.
			int newSelPosInEditBox = getNewCursorPos(x, y);
			if(newSelPosInEditBox>=0) {
				mLock = true;
				
				TSGlobalIME ime = TSGlobalIME.getIme();
				ime.onDragAction(DRAG_ACTION_MOVE_CURSOR, newSelPosInEditBox, 0, '\0');	
				
				mLock = false;
				updateDragViewData();				
			}			
		}
		
		mTrashPopup.show(false);
		
		// Both indexes go back to -1 so the next draw shows no grab or target.
		mSelectCharacterIndex = -1;
		mNewPosCharacterIndex = -1;
		
		invalidate();
	}


}
