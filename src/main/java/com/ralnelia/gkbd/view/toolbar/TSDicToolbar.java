/*
 * Shows dictionary candidates in a one-row toolbar between a square left button and a square right
 * button, with a popup below that lists the candidates that did not fit, wrapped into scrollable
 * rows. setSuggestions fills a shared buffer, then calls drawOnCanvas(null); drawOnCanvasEx treats
 * a null canvas as a pass that resets and re-measures word widths, and a later real draw records
 * each word's x and mDrawEndCandiIndex. The popup view uses those same static width arrays and
 * that end index to lay out the rest. Touch, popup taps and keys all write mSelectedIndex, and
 * applyCurrentSelectCandidate turns it into an IME callback or a button action.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.skinpack.SkinObject_Background;
import com.ralnelia.gkbd.skinpack.SkinObject_Toolbar;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.TSInputViewSizeInfo;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.Arrays;

public class TSDicToolbar extends TSToolBar
{
	private static TSDicToolbar singletone;
	
	private TSDicCandidateSet mSuggestions;
	/**
	 * Holds a candidate index, or -1 for none, BTN_LEFT_DOWN or BTN_RIGHT_DOWN. The popup view
	 * writes it directly so the toolbar highlights the same item.
	 */
	private int 			mSelectedIndex;
	private static TSDicCandidateSet mSuggestionBuffer; //suggestion을 복사해 넣을 좌대입니다. new를 자제하기 위해 만든것입니다.
	
	/**
	 * Static and shared with the popup view; 0 means the word at that index has not been measured
	 * yet. Both arrays are zeroed only by a null-canvas pass of drawOnCanvasEx.
	 */
	private static int[] mWordWidth = new int[256];	//보류열의 넓이를 보관합니다.
	private static int[] mWordX = new int[256];		//보류열의 위치를 저장합니다.
	private static final TSDicCandidateSet EMPTY_LIST = new TSDicCandidateSet();
	private static float mTextSize = 0;
	
	private float root3 = 0;
	
	//########## 스킨재료들
	private SkinObject_Background mbgPan;
	private SkinObject_Background mbgForSel;
	private Drawable mDivider;
	private boolean mbPaddingLoaded;
	
	/**
	 * -1 means no recommended candidate; setSuggestions clamps larger values to the last index.
	 */
	private int mRecommendCandiIndex = -1;
	/**
	 * One past the last candidate that fits fully in the toolbar row; the popup starts its layout
	 * here and getItemIndexByPos hit-tests only below it.
	 */
	private int mDrawEndCandiIndex;
	
	private static final int DIVIDER_ALPHA = 60;
	private static final int POPUP_LINE_DIVID_ALPHA = 100;

	private static final int X_GAP = 10;

	/**
	 * The button codes are negative so they never collide with candidate indices stored in
	 * mSelectedIndex.
	 */
	private static final int BTN_DOWN_NONE = -1;
	
	private static final int BTN_LEFT_DOWN = -2;
	private int mLeftBtnWidth;
	
	private static final int BTN_RIGHT_DOWN = -3;
	private int mRightBtnWidth;

	private Rect mSelectedItemRect = new Rect();
	private Rect mBgPadding = new Rect(0, 0, 0, 0);
	
	private static class DicToolBarExtensionView extends View
	{
		/**
		 * Static rectangles reused by every instance; the constructor allocates only the slots
		 * that are still null.
		 */
		private static Rect[] mWordRects = new Rect[256];
		private int mDrawStartCandiIndex;
		private int mCandiCount;
		private TSDicToolbar mDicToolbar;
		private int mNeedWidth;
		private int mTotalHeight;
		
		public DicToolBarExtensionView(TSDicToolbar dicToolbar)
		{
			super(dicToolbar.getContext());
			mDicToolbar = dicToolbar;
			
			for(int i = 0; i < mWordRects.length; i++)
			{
				if(mWordRects[i] == null)
					mWordRects[i] = new Rect();				
			}
		}
		
		/**
		 * Lays out candidates from mDrawEndCandiIndex onward in rows as tall as the toolbar, using
		 * the widths cached by the toolbar draw. With width 300 and widths 120, 150, 80, the first
		 * two share row 0 (0–120, 120–270) and the third wraps to x 0 of row 1.
		 */
		public void prepareToShow(int width, int height)
		{
			mNeedWidth = width;
			mCandiCount = mDicToolbar.getSuggestionCount();
			mDrawStartCandiIndex = mDicToolbar.mDrawEndCandiIndex;
			int TOOLBAR_HEIGHT = mDicToolbar.getHeight();
			
			// Earlier candidates are shown in the toolbar itself, so their rectangles are marked
			// invalid.
			for(int i = 0; i < mDrawStartCandiIndex; i++)
				mWordRects[i].set(-1, -1, -1, -1);
			
			mTotalHeight = 0;
			
			if(mDrawStartCandiIndex < mCandiCount)
			{
				int curX = 0;
				int curY = 0;
				
				for(int i = mDrawStartCandiIndex; i < mCandiCount; i++)
				{
					int curWordWidth = mWordWidth[i];
					
					// The curX != 0 test keeps a word wider than the popup on its own row instead
					// of producing an empty row.
					if(curX !=0 && curX + curWordWidth > width){
						curX = 0;
						curY += TOOLBAR_HEIGHT;
					}
					mWordRects[i].set(curX, curY, curX + curWordWidth, curY + TOOLBAR_HEIGHT);
					curX += curWordWidth;
				}
				
				mTotalHeight = curY + TOOLBAR_HEIGHT;
			}
			
			this.setHorizontalScrollBarEnabled(false);
			// When the rows are shorter than the space below the toolbar, the view is stretched to
			// fill it and needs no vertical scroll bar.
			if(mTotalHeight < height){
				mTotalHeight = height;
				this.setVerticalScrollBarEnabled(false);
			} else {
				this.setVerticalScrollBarEnabled(true);
			}
			
			requestLayout();
		}
		
		/**
		 * Relies on rows being laid out top to bottom: once y is above a word's row, no later word
		 * can match, so it returns -1 early.
		 */
		private int getWordIndexAtPos(int x, int y)
		{
			for(int i = mDrawStartCandiIndex; i < mCandiCount; i++)
			{
				// A touch to the right of the last word in a row still selects that word, because
				// its row ends there.
				if(y >= mWordRects[i].top && y < mWordRects[i].bottom)
				{
					if(x >= mWordRects[i].left)
					{
						if(x < mWordRects[i].right)
							return i;
						else if(i == mCandiCount -1 || mWordRects[i + 1].top != mWordRects[i].top)
							return i;
					}
				}
				else if(y < mWordRects[i].top)
					return -1;
			}
			
			return -1;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Down on empty space is refused so the scroll view can handle it; move may set -1;
			// only up on a word applies it.
			int action = event.getAction();
			float xf = event.getX();
			float yf = event.getY();

			//현재 위치에 해당한 Item 를 추출한다.
			if(action ==  MotionEvent.ACTION_DOWN)
			{
				int x = (int) xf;
				int y = (int) yf;
				int cur = getWordIndexAtPos(x, y);
				
				// Returning false leaves the gesture to the enclosing ScrollView.
				if(cur < 0)
					return false;
				
				mDicToolbar.mSelectedIndex = cur;
				mDicToolbar.postInvalidate();

				invalidate();
				return true;
			}
			else if(action == MotionEvent.ACTION_MOVE)
			{
				int x = (int) xf;
				int y = (int) yf;
				int cur = getWordIndexAtPos(x, y);

				mDicToolbar.mSelectedIndex = cur;
				mDicToolbar.postInvalidate();

				invalidate();
				return true;
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				int x = (int) xf;
				int y = (int) yf;
				int cur = getWordIndexAtPos(x, y);

				// Clears the highlight first, then applies the word under the finger;
				// applyCurrentSelectCandidate without the touch flag so no index is remapped to
				// the left button.
				mDicToolbar.mSelectedIndex = -1;
				mDicToolbar.postInvalidate();

				invalidate();
				
				if(cur >= 0)
				{
					mDicToolbar.mSelectedIndex = cur;
					mDicToolbar.applyCurrentSelectCandidate();
				}
			}
			else
				if(action == MotionEvent.ACTION_CANCEL)
				{
					mDicToolbar.mSelectedIndex = -1;
					mDicToolbar.postInvalidate();
					
					invalidate();
				}

			// Up, cancel and other actions also reach the View default handling.
			return super.onTouchEvent(event);
		}			
		
		@Override
		protected void onDraw(Canvas canvas) {
			
			TSSkin curSkin = TSGlobalIME.getIme().getCurrentSkin();
			if(curSkin == null)
				return;
			
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			Paint p = TSGraphicsUtil.obtainPaint(null);
			
			// The background is drawn even when there are no candidates to list.
			if(mDicToolbar.mbgPan != null)
				mDicToolbar.mbgPan.draw(canvas, p, 0, 0, viewWidth, viewHeight);
			
			if(mDrawStartCandiIndex >= mCandiCount)
				return;
			
			int colorNormal = 0;
			int colorRecommand = 0;
			int colorOther = 0;
			int colorSel = 0;
			
			try
			{
				SkinObject_Toolbar toolbarSkin = curSkin.getToolbarSkin();
				colorNormal = toolbarSkin.mDicToolbarSkin.mColorNormal;
				colorRecommand = toolbarSkin.mDicToolbarSkin.mColorRecommend;
				colorOther = toolbarSkin.mDicToolbarSkin.mColorOther;
				colorSel = toolbarSkin.mDicToolbarSkin.mColorSelect;
			}catch(Exception e){}
			
			Rect pad = mDicToolbar.mBgPadding;
			
			// Every row has the toolbar's height, so the first laid-out rectangle gives the row
			// height.
			int y = mWordRects[mDrawStartCandiIndex].height();
			float dividerGap = mDicToolbar.getHeight() * 0.04f;
			
			p.setTextSize(mTextSize);
			// Centers the text in a row: with row height 60, text size 30 and ascent -28, the
			// baseline is 15 + 28 = 43 pixels below the row top.
			int baseline = (int)((y - p.getTextSize()) / 2 - p.ascent());
			int curY = 0;
			// line color: colorOther with POPUP_LINE_DIVID_ALPHA as alpha
			int lineColor = (POPUP_LINE_DIVID_ALPHA << 24) | (0xffffff & colorOther);
			
			if(mDicToolbar.mDivider != null)
				mDicToolbar.mDivider.setAlpha(DIVIDER_ALPHA);
			
            for (int i = mDrawStartCandiIndex; i < mCandiCount; i++) {
            	p.setFakeBoldText(false);
            	
                CharSequence suggestion = mDicToolbar.mSuggestions.get(i);
                int suggestionlen = suggestion.length();

                // Colour priority: selected, then recommended (also bold), then index 0 keeps the
                // normal colour and all others get colorOther.
                int leftColor = colorNormal;

				if(i == mDicToolbar.mSelectedIndex)
					leftColor = colorSel;
				else
					if(i == mDicToolbar.mRecommendCandiIndex)
					{
						leftColor = colorRecommand;
						p.setFakeBoldText(true);
					}
					else
						if(i != 0)
							leftColor = colorOther;


                if(i == mDicToolbar.mSelectedIndex){
                	if(mDicToolbar.mbgForSel != null)
                		mDicToolbar.mbgForSel.draw(canvas, p, mWordRects[i]);
				}

				// Draws one separator line under each row, the first time a word with a new bottom
				// is reached.
				if(curY != mWordRects[i].bottom){
					curY = mWordRects[i].bottom;

					p.setColor(lineColor);

					canvas.drawLine(0, curY + 1, viewWidth, curY + 1, p);
				}
				
                p.setColor(leftColor);
                canvas.drawText(suggestion, 0, suggestionlen, mWordRects[i].left + X_GAP, baseline + mWordRects[i].top, p);

                if (mDicToolbar.mDivider != null && i < (mCandiCount - 1) && mWordRects[i + 1].left != 0) {
                    // +0.5f is for pixel match
                	float lastX = mWordRects[i].right + 0.5f;
                	
                	// A divider follows a word only when the next word stays on the same row; a
                	// word starting at x 0 begins a new row.
                	canvas.translate(lastX, mWordRects[i].top);

                	TSGraphicsUtil.drawImage(
                            canvas,
                            mDicToolbar.mDivider,
                            0,
                            (int) (pad.top + dividerGap * 2),
                            (int)(dividerGap),
                            (int) (mWordRects[i].height() - pad.bottom - dividerGap * 2));
                	
                	canvas.translate(-lastX, -mWordRects[i].top);
                }
            }

            if(mDicToolbar.mDivider != null)
            	mDicToolbar.mDivider.setAlpha(POPUP_LINE_DIVID_ALPHA);

            // The divider alpha was changed on the shared drawable, so later draws see the value
            // set just above.
            TSGraphicsUtil.recylePaint(p);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Reports the width and total row height computed in prepareToShow, so the ScrollView
			// can scroll when the rows are taller than the popup.
			int measuredHeight = resolveSize(mTotalHeight, heightMeasureSpec);
			int measuredWidth;
			measuredWidth = resolveSize(mNeedWidth, widthMeasureSpec);
			setMeasuredDimension(measuredWidth, measuredHeight);
		}
	}
	
	private static class DicToolBarExtensionWindow extends PopupWindow
	{
		private TSDicToolbar mDicToolbar;
		private DicToolBarExtensionView mExtensionView;
		private ScrollView mScrollView;
		
		public DicToolBarExtensionWindow(TSDicToolbar dicToolbar) {
			super(dicToolbar.getContext());
			mDicToolbar = dicToolbar;
			mExtensionView = new DicToolBarExtensionView(mDicToolbar);
			mScrollView = new ScrollView(mDicToolbar.getContext());
			mScrollView.addView(mExtensionView);
			setContentView(mScrollView);
		}
		
		public void show()
		{
			// Places the popup just below the owner view, as wide as the owner and reaching to the
			// bottom of the screen.
			int[] mLocation = new int[2];

			mDicToolbar.mOwnerView.getLocationOnScreen(mLocation);

			DeviceInfo di = DeviceInfo.getInstance(mDicToolbar.mOwnerView.getContext());

			int x = mLocation[0];
			int y = mLocation[1] + mDicToolbar.mOwnerView.getHeight();
			int r = x + mDicToolbar.mOwnerView.getWidth();
			int h = di.getScreenRect().height();
			int w = r - x;
			
			// Available height is the screen height minus the popup's top edge on screen.
			h = h - y;

			//뷰의 크기를 계산한다.
			mExtensionView.prepareToShow(w, h);
			// Each show starts at the first row, even when the popup was already open.
			mScrollView.scrollTo(0, 0);

			if(isShowing())
				update(x, y, w, h);
			else
			{
				setWidth(w);
				setHeight(h);
				showAtLocation(mDicToolbar.mOwnerView, Gravity.TOP | Gravity.LEFT, x, y);
			}
		}
	};
	//확장창
	DicToolBarExtensionWindow mExtensionPopup;
	
	/**
	 * A popup that was never created counts as hidden.
	 */
	private boolean isExtensionShowing(){
		if(mExtensionPopup == null)
			return false;
		return mExtensionPopup.isShowing();
	}
	
	private void toggleExtensionView(){
		if(isExtensionShowing())
			hideExtensionView();
		else
			showExtensionView();
	}
	
	private void hideExtensionView(){
		if(mExtensionPopup == null)
			return;

		if(mExtensionPopup.isShowing()){
			mExtensionPopup.dismiss();
		}
	}
	
	private void showExtensionView(){
		if(mExtensionPopup == null)
			mExtensionPopup = new DicToolBarExtensionWindow(this);
		
		mExtensionPopup.show();
	}
	
	/**
	 * One instance is shared; later calls only rebind it to the given owner view.
	 */
	public static TSDicToolbar getInstance(View ownerView) {
		if (singletone == null)
			singletone = new TSDicToolbar(ownerView);
		else
			singletone.setOwnerView(ownerView);
		return singletone;
	}

	@Override
	public void setFrame(int l, int t, int r, int b)
	{
		super.setFrame(l, t, r, b);
		
		// Both side buttons are square, as wide as the toolbar is tall.
		mLeftBtnWidth = (b - t);
		mRightBtnWidth = mLeftBtnWidth;
	}
	
	private TSDicToolbar(View ownerView) {
		super(ownerView);

		// The buffer is static, so a new instance empties the one left by an earlier instance
		// instead of allocating another.
		if(mSuggestionBuffer == null)
			mSuggestionBuffer = new TSDicCandidateSet();
		else
			mSuggestionBuffer.clear();	
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// mVisibility comes from the superclass; hiding the toolbar also dismisses the popup.
		if(mVisibility != View.VISIBLE){
			hideExtensionView();
		}
	}

	@Override
	protected void onSkinChanged(TSSkin curSkin) {
		try {
			SkinObject_Toolbar toolbarSkin = curSkin.getToolbarSkin();
			// A skin without toolbar settings keeps the previously loaded background, selection
			// and divider.
			if(toolbarSkin == null){
				return;
			}
			
			mbgPan = toolbarSkin.mDicToolbarSkin.mTotalBg;
			mbgForSel = toolbarSkin.mDicToolbarSkin.mSelectBg;
			mDivider = toolbarSkin.mDicToolbarSkin.mDivider;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getSuggestionCount(){
		try{
			int now = mSuggestions.size();
			// Caps the count at 255, inside the 256-entry width, position and rectangle arrays;
			// any exception, such as no list, gives 0.
			if(now>=256)now=256-1;
			return now;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

    public int getSelectedSuggestionIndex() {
		return mSelectedIndex;
	}
	
    private static float calcWordWidth(Paint p, CharSequence suggestion)
    {
		int suggestionlen = suggestion.length();
		float startX = p.measureText(suggestion, 0, suggestionlen);
		int hangulChar = 0;
		
		// Counts characters in the U+0600–U+06FF block; with 5 characters of which 3 are in it, 3
		// > 5/2 = 2, so the first character's width times 1.3 is added.
		for (int j = 0; j < suggestionlen; j++) {
			char c = suggestion.charAt(j);
			if((c&0xff00) == 0x0600)
				hangulChar++;
		}
		
		if (hangulChar >0 && (hangulChar>suggestionlen/2))
        {
			// widen text made mostly of U+06xx characters
			startX += (p.measureText(suggestion, 0, 1) * 1.3f);
        }
		
		return startX;
    }

    protected void drawOnCanvasEx(Canvas canvas) {
    	if(canvas == null)
    	{
    		// A null canvas marks a measuring pass, so all cached widths and positions are cleared
    		// and measured again below.
    		Arrays.fill(mWordWidth, 0);
    		Arrays.fill(mWordX, 0);
    	}
    	
    	int width = getWidth();

    	// Candidates may use only the width left of the right button; the left button's width is
    	// skipped through the starting x.
    	width -= mRightBtnWidth;
    	
		Paint p = TSGraphicsUtil.obtainPaint(null);
		
		if(canvas != null)
			if(mbgPan != null)
				mbgPan.draw(canvas, p, 0, 0, width + mRightBtnWidth, getHeight());

		if (mSuggestions == null){
			TSGraphicsUtil.recylePaint(p);
			return;
		}

		if(!mbPaddingLoaded){
			mbPaddingLoaded = true;
		}
		
		int count = getSuggestionCount();
		
		int toolbarHeight = getHeight();

		Rect pad = mBgPadding;
		
		int x = mLeftBtnWidth;

		if(mTextSize == 0)
		{
			// Computed once and kept in a static field, fitted to the toolbar size at 70% of its
			// height.
			TSInputViewSizeInfo sizeInfo = TSGlobalIME.getIme().getViewSizeInfo();
			mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(p, sizeInfo.toolbarViewSize.x, sizeInfo.toolbarViewSize.y * 0.7f);
		}

		p.setTextSize(mTextSize);
		// Vertically centers the text in the toolbar, as the popup view does per row.
		int baseline = (int)((toolbarHeight - p.getTextSize()) / 2 - p.ascent());
		
		TSSkin curSkin = TSGlobalIME.getIme().getCurrentSkin();
		if(curSkin == null){
			TSGraphicsUtil.recylePaint(p);
			return;
		}
		
		int colorNormal = 0;
		int colorRecommand = 0;
		int colorOther = 0;
		int colorSel = 0;
		
		try
		{
			SkinObject_Toolbar toolbarSkin = curSkin.getToolbarSkin();
			colorNormal = toolbarSkin.mDicToolbarSkin.mColorNormal;
		    colorRecommand = toolbarSkin.mDicToolbarSkin.mColorRecommend;
		    colorOther = toolbarSkin.mDicToolbarSkin.mColorOther;
		    colorSel = toolbarSkin.mDicToolbarSkin.mColorSelect;
		}catch(Exception e){}
		
		float dividerGap = toolbarHeight * 0.04f;
		
		if(canvas != null)
		{
			canvas.save();
			// Clips to the candidate area so a cut-off word cannot draw over the right button.
			canvas.clipRect(0, 0, width, mFrame.height());
		}
		
		int curX = x;
		
		if(mDivider != null)
			mDivider.setAlpha(DIVIDER_ALPHA);
		
		for (int j = 0; j < count; j++) 
		{
			CharSequence suggestion = mSuggestions.get(j);

            int suggestionlen = suggestion.length();
            int startX = curX;

            //현재 글자가 차지하는 넓이를 모르는경우 계산해서 넣어줍니다.
            if(mWordWidth[j] == 0)
            {
            	// Each word's slot is its measured text width plus X_GAP on both sides.
            	float wordWidth = calcWordWidth(p, suggestion);
                mWordWidth[j] = (int) wordWidth + X_GAP * 2;
            }                            
            else
            {
            	// Positions are recorded only when the width was already known, so the measuring
            	// pass leaves them at 0 and the next real draw fills them.
            	mWordX[j] = startX;
            	mWordWidth[j] = mWordWidth[j];
            }

            int wordWidth = mWordWidth[j];

			// The measuring pass and words starting past the right edge only advance x; the first
			// word is always drawn.
			if(canvas == null || curX < 0 || curX >= width && j > 0)
			{
				curX += wordWidth;
				continue;
			}

            // With left button 40, candidate area 360 and widths 100, 120, 150, the first two end
            // at 140 and 260 and fit, setting the end index to 2; the third would end at 410.
            if (curX + wordWidth < width) {
				mDrawEndCandiIndex = j + 1; 
            } else {// 잘리는 후보는 "..."로 표시한다.
            	if(j > 0){
	                // The first word that runs past the edge is drawn as "..." instead; the first
	                // candidate is drawn as is even when cut.
	                suggestion = "...";                	
	                suggestionlen = suggestion.length();                	
            	}
            }

            // Same colour priority as the popup: selected, recommended (bold), index 0 normal,
            // others colorOther.
            int leftColor = colorNormal;
            
            if(j == mSelectedIndex)
            	leftColor = colorSel;            	
            else
                if(j == mRecommendCandiIndex)
                {
                    leftColor = colorRecommand;
                    p.setFakeBoldText(true);
                }            
        		else
        			if(j != 0){
        				leftColor = colorOther;
        			}

			if(j == mSelectedIndex){
				// The selection background starts a divider gap right of the word's slot and spans
				// the toolbar height.
				mSelectedItemRect.left = (int) (curX + dividerGap);
				mSelectedItemRect.top = pad.top;
				mSelectedItemRect.right = curX + wordWidth;
				mSelectedItemRect.bottom = toolbarHeight;
				if(mbgForSel != null)
            		mbgForSel.draw(canvas, p, mSelectedItemRect);
			}
			
        	p.setColor(leftColor);
            
        	canvas.drawText(suggestion, 0, suggestionlen, curX + X_GAP, baseline, p);

            if (mDivider != null && j < (count - 1)) {
            	
            	if(mWordWidth[j + 1] == 0)
            	{
            		float tw = calcWordWidth(p, suggestion);
            		mWordWidth[j + 1] = (int) tw + X_GAP * 2;
            	}
            	
            	if(curX + wordWidth < width)
            	{
					// +0.5f is for pixel match
	            	float lastX = curX + wordWidth + 0.5f;

	            	// Dividers are drawn only after words that fit fully inside the candidate
	            	// area.
	            	canvas.translate(lastX, 0);
	            	
		            TSGraphicsUtil.drawImage(
		                    canvas,
		                    mDivider,
		                    0,
		                    (int) (pad.top + dividerGap * 2),
		                    (int)(dividerGap),
		                    (int) (toolbarHeight - pad.bottom - dividerGap * 2));
	            	
	            	canvas.translate(-lastX, 0);
            	}
            }

            p.setFakeBoldText(false);            
            curX += wordWidth;
        }

		if(mDivider != null)
            mDivider.setAlpha(255);

		// Restores the clip set before the loop so the side buttons can draw outside it.
		if(canvas != null)
			canvas.restore();
		
		if(canvas != null && mDivider != null){
			// Both side buttons are drawn only when a divider drawable is loaded; each is
			// highlighted when mSelectedIndex holds its code.
			drawSideButton(canvas, p, curSkin, BTN_LEFT_DOWN, 0, 0, mLeftBtnWidth, getHeight(), (mSelectedIndex == BTN_LEFT_DOWN));
	    	drawSideButton(canvas, p, curSkin, BTN_RIGHT_DOWN, getWidth() - mRightBtnWidth, 0, getWidth(), getHeight(), (mSelectedIndex == BTN_RIGHT_DOWN));
		}
		
		TSGraphicsUtil.recylePaint(p);
	}
	
	/**
	 * Draws a round button: a circle filled with the selection background's colour, then a
	 * triangle for the left button or an X for the right one, in the select colour when focused
	 * and the recommend colour otherwise.
	 */
	private void drawSideButton(Canvas canvas, Paint p, TSSkin curSkin, int skinObjectIndex, int l, int t, int r, int b, boolean focused){
		if(canvas == null)
			return;
		
		p.setFakeBoldText(false);
		
		float mTotalWidth = r - l;
		float mTotalHeight = b - t;
		
		int colorRecommand = 0; 
		try
		{
			SkinObject_Toolbar toolbarSkin = curSkin.getToolbarSkin();
		    colorRecommand = focused ? toolbarSkin.mDicToolbarSkin.mColorSelect : toolbarSkin.mDicToolbarSkin.mColorRecommend;
		}catch(Exception e){}		
		
		// The circle radius is 40% of the smaller side; for a 40-pixel button that is 16, with the
		// fill at 14.4.
		float mXCircle = Math.min(mTotalWidth, mTotalHeight) * 0.4f;
		Path mPathCircle = new Path();
		
		float centerX = (l + r) / 2.0f;
		float centerY = (t + b) / 2.0f;
		{
			mXCircle *= 1.0f;
			mPathCircle.addCircle(centerX, centerY, mXCircle, Path.Direction.CW);
			mPathCircle.close();
			
			canvas.save();
			// The fill is clipped to the circle path.
			canvas.clipPath(mPathCircle);
			
			//채움
			if(mbgForSel != null){
				p.setColor(mbgForSel.mColor);
				canvas.drawCircle(centerX, centerY, mXCircle * 0.9f, p);
			}
			
			canvas.restore();
		}

		p.setColor(colorRecommand);
		canvas.save();
		canvas.translate(centerX, centerY);
		
		int mDrawShape = -1;
		float mXSymbol = 0;

		if(skinObjectIndex == BTN_LEFT_DOWN){
			// The triangle fits a circle of 0.6 × 0.8 of the button radius (7.68 pixels for radius
			// 16) and is turned 180 degrees while the popup is hidden.
			mDrawShape = 3;
			mXSymbol = mXCircle * 0.6f * 0.80f;
			
			if(!isExtensionShowing())
				canvas.rotate(180);
		}
		else if(skinObjectIndex == BTN_RIGHT_DOWN)
		{
			mDrawShape = 0;
			mXSymbol = mXCircle * 0.6f;
		}	
		
		if(mDrawShape == 3){
			if(root3 == 0)
				root3 = (float) Math.sqrt(3);
			
			// Equilateral triangle centered on the origin: apex at (0, -r), base corners at
			// (±√3·r/2, r/2).
			float[] mPrivateTrianglePoint = new float[]{
					0	, -mXSymbol,
					-(root3 * mXSymbol) / 2	, mXSymbol / 2,
					(root3 * mXSymbol) / 2	, mXSymbol / 2,
					0	, -mXSymbol
			};

			Path pathS = new Path();
			pathS.moveTo(mPrivateTrianglePoint[0], mPrivateTrianglePoint[1]);
			pathS.lineTo(mPrivateTrianglePoint[2], mPrivateTrianglePoint[3]);
			pathS.lineTo(mPrivateTrianglePoint[4], mPrivateTrianglePoint[5]);
			pathS.close();
			canvas.drawPath(pathS, p);
		}
		else if(mDrawShape == 0){//닫기
			// Rotating 45 degrees turns the plus made by the two lines into an X, drawn with a
			// 4-pixel stroke that is put back afterwards.
			canvas.rotate(45);
			float wt = p.getStrokeWidth();
			
			p.setStrokeWidth(4.0f);
			
			canvas.drawLine(0, -mXSymbol, 0, +mXSymbol, p);
			canvas.drawLine(-mXSymbol, 0, +mXSymbol, 0, p);
			
			p.setStrokeWidth(wt);
		}
		
		canvas.restore();
	}
	
	@Override
	protected void drawOnCanvasImple(Canvas canvas)
	{
		//#### background
		if(canvas != null)
		{
			// Fills the whole toolbar background, then draws candidates and buttons; a null canvas
			// skips straight to the measuring pass.
			int width = getWidth();
			int toolbarHeight = getHeight();
			
			Paint p = TSGraphicsUtil.obtainPaint(null);
			TSRect dest = RectPool.getInstance().obtainRect(0, 0, width, toolbarHeight);

			if(mbgPan != null)
				mbgPan.draw(canvas, p, dest.rect);
			
			RectPool.getInstance().recycleRect(dest);
			TSGraphicsUtil.recylePaint(p);
		}

		drawOnCanvasEx(canvas);
	}

	public TSDicCandidateSet getSuggestions() {
		return mSuggestions;
	}

	public boolean hasSuggestions(){
		if(mSuggestions == null){
			return false;
		}
		
		boolean result = false;
		
		if(mSuggestions.size() >0)
			result = true;
		
		return result;			
	}
	
	public void setSuggestions(TSDicCandidateSet suggestions, int curPos) {
		// The popup is closed first because its layout belongs to the previous list.
		hideExtensionView();
		
		int m1 = suggestions != null ? suggestions.size() : 0;
		final boolean empty = m1 < 1;
		// When both the new and the old list are empty, nothing changes and no redraw is
		// requested.
		boolean wasEmpty = mSuggestions != null ? mSuggestions.size() < 1 : true;
		
		if(empty && wasEmpty)
		{
			return;
		}
		
		clear(false);
		
		if (m1 > 0)
		{
			// mSuggestions points at the shared static buffer filled from the given set, never at
			// the caller's set.
			mSuggestionBuffer.copy(suggestions);
			
			mSuggestions = mSuggestionBuffer;
			// Clamps the recommended index: with 3 candidates and curPos 5 it becomes 2; negative
			// values stay as they are.
			mRecommendCandiIndex = curPos;
			if(mRecommendCandiIndex >= m1)
				mRecommendCandiIndex = m1-1;

			// Measures every new word before the next real draw, which then records positions and
			// the visible end index.
			drawOnCanvas(null);
		}

		invalidate();
	}

	public int getRecommandCandiIndex() {
		return mRecommendCandiIndex;
	}

	private void clear(boolean updateView) {
		// Uses the empty list rather than null so size and get calls keep working.
		mSuggestions = EMPTY_LIST;
        mSelectedIndex = -1;
        mRecommendCandiIndex = -1;

        if(updateView)
        	invalidate();
    }

	private int getItemIndexByPos(float xf, float yf) {
		// The left button zone is x <= its width and the right zone starts at frame width minus
		// its width; with height 40 and width 400, x >= 360 is the right button.
		if(xf <= mLeftBtnWidth)
			return BTN_LEFT_DOWN;

		if(xf >= (mFrame.width() - mRightBtnWidth))
			return BTN_RIGHT_DOWN;

		int sCount = getSuggestionCount();
		int mVal = -1;
		int x = (int) xf;

		// Only fully visible words are hit-tested, by their recorded x and width.
		int cnt = mDrawEndCandiIndex;
		int startX = -1;
		int widthi = 0;
		
		for (int j = 0; j < cnt; j++) 
		{
			startX = mWordX[j];
			widthi = mWordWidth[j];

			if ((x >= startX) && (x <= (startX + widthi))) 
			{
				mVal = j;
				break;
			}
		}

		// 보이는 후보 밖이면 첫 번째 숨은 후보를 돌려준다.
		if(mVal < 0)
		{
			if(mDrawEndCandiIndex < sCount)
			{
				// A touch in the gap past the visible words returns the first hidden candidate,
				// which applyCurrentSelectCandidate(true) turns into the left button.
				mVal = mDrawEndCandiIndex;
			}
		}

		return mVal;
	}

	@Override
	protected boolean onTouchDown(float xf, float yf)
	{
		// Returns false only when the touch hits neither a button nor any word and no hidden
		// candidate exists.
		mSelectedIndex = getItemIndexByPos(xf, yf);

		if(mSelectedIndex == BTN_DOWN_NONE)
			return false;

		invalidate();
		return true;
	}

	@Override
	protected void onTouchMove(float xf, float yf)
	{
		if(yf <= 0)
		{
			// Dragging up to or above the toolbar's top edge applies the current selection at
			// once.
			applyCurrentSelectCandidate(true);
		}
		else
		{
			mSelectedIndex = getItemIndexByPos(xf, yf);
			invalidate();
		}
	}

	@Override
	protected void onTouchUp(float xf, float yf)
	{
		// A touch release always tries to apply what is selected; with -1 nothing happens.
		applyCurrentSelectCandidate(true);

		invalidate();
	}

	public boolean onKeyDown(int keyCode) {
		// Returns true for every key except when Enter fails to apply a selection.
		int oldSelectedIndex = mSelectedIndex;

		int sCount = getSuggestionCount();

		if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			return this.applyCurrentSelectCandidate();
		}
		else
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { //왼쪽
				// Moving left from the first candidate or from no selection wraps to the last one;
				// landing among the visible words closes the popup.
				mSelectedIndex--;
				
				if(mSelectedIndex < 0)
					mSelectedIndex = sCount-1;

				if(mSelectedIndex < mDrawEndCandiIndex)
					hideExtensionView();
			}
		else
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 
			{ //오른쪽
				mSelectedIndex++;
				// Moving right wraps with the modulus: with 5 candidates, 4 becomes 0 and -1
				// becomes 0; reaching a hidden word opens the popup.
				mSelectedIndex = mSelectedIndex % sCount;
				
				if(mSelectedIndex >= mDrawEndCandiIndex)
					showExtensionView();
			}
		else
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
			{//아래로
				// Up and Down both toggle the popup and keep the selection.
				toggleExtensionView();
				invalidate();
				return true;
			}
			else
				if(keyCode == KeyEvent.KEYCODE_DPAD_UP)//위로
				{
					toggleExtensionView();
					invalidate();
					return true;
				}
			
			if (oldSelectedIndex != mSelectedIndex) {
				// Only a changed selection is redrawn.
				setSelectedItem(mSelectedIndex);

				invalidate();
			}
			
	    		return true;
    }    

	private void setSelectedItem(int selectedIndex) {
		mSelectedIndex = selectedIndex;
		invalidate();
    }

	private boolean applyCurrentSelectCandidate(){
		// Used by Enter and by popup taps, so no index is remapped to the left button.
		return applyCurrentSelectCandidate(false);
	}
	
	private boolean applyCurrentSelectCandidate(boolean mouseEvent)
    {
        try{
			// 터치로 첫 번째 숨은 후보를 고르면 확장창 버튼으로 처리한다.
        	if(mouseEvent && this.mSelectedIndex == mDrawEndCandiIndex)
        		mSelectedIndex = BTN_LEFT_DOWN;
        	
        	// A candidate index goes to the IME; the list lookup sits in the try, so a failing
        	// lookup returns false.
        	if (mSelectedIndex >= 0) {
                TSGlobalIME.getIme().onSuggestionSelected(mSelectedIndex, mSuggestions.get(mSelectedIndex), true);
                return true;
            } 
			else if(mSelectedIndex == BTN_LEFT_DOWN){
				// The left button toggles the popup and then drops the selection so the button is
				// no longer highlighted.
				toggleExtensionView();
				mSelectedIndex = -1;
				invalidate();
				return true;
			}
			else if(mSelectedIndex == BTN_RIGHT_DOWN){
	        	// The right button asks the IME to cancel the suggestions.
	        	TSGlobalIME.getIme().onSuggestionCanceled();
                return true;
			}

        }
        catch(Exception e){}
        // Also reached for -1 and after any swallowed exception.
        return false;
    }        

}
