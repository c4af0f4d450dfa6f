/*
 * Draws the space key while it is being slid: a center label flanked by two neighbor labels, left
 * and right arrows, and the space icon in the bottom third. setLabel stores the three strings, and
 * draw translates and clips the canvas to the target rect before doDrawOnScreen lays everything
 * out. That layout shifts the label rects horizontally by the inherited mCurrentMoveRatio, a
 * signed percentage, and interpolates font size and alpha so the label moving toward the center
 * grows. Each LabelInfo caches its fitting min/max font sizes and recomputes them only when its
 * text, small-key flag or the center rect size changes.
 */
package com.ralnelia.gkbd.view.inputview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSArrowDrawable;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/**
 * <PRE> 스페이스 키를 슬라이드할 때 라벨 3개(왼쪽/가운데/오른쪽)와 좌우 화살표,
 * 하단의 스페이스 아이콘을 그려주는 클래스
 * </PRE>
 */

public class TSSpaceSlideDrawable extends TSSlideDrawable {

    private Rect[] rArrawRect; //< 화살표위치
    private Rect[] rLabelRect; //< 라벨영역
    private LabelInfo[] mLabelInfo;  //< 라벨영역에 출력될 요소

    private Paint mPaint; ///< scrach용 
    private Rect mTotalRect; ///< 전부표시영역
    private Rect mIconRect; ///< 아이콘표시영역

    private boolean mbSmallKey;
    private TSArrowDrawable[] mArrowDrawable; //< 이전,이후 화살표이미지 그려줌용
    
    
    public TSSpaceSlideDrawable(Context context, TSKey key, boolean bforBubble)
    {
    	super(context, key, bforBubble);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFakeBoldText(false);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        mLabelInfo = new LabelInfo[3];
        for(int i=0; i<mLabelInfo.length; i++)
        {
        	mLabelInfo[i] = new LabelInfo();
        }
        
        rArrawRect = new Rect[2];
        rLabelRect = new Rect[3];
        for(int i=0; i<rLabelRect.length; i++)
        {
        	rLabelRect[i] = new Rect();
        	// Only two arrow rects exist, so they are created in the same loop as the first two
        	// label rects.
        	if(i<rArrawRect.length)
        		rArrawRect[i] = new Rect();
        }
        mTotalRect = new Rect();
    }
    /**
     * Labels go in order: left, center, right. The small-key flag also selects the 60% instead of
     * the 66% center width in portrait.
     */
    public void setLabel(boolean bSmallKey, String first, String second, String third)
    {
    	mbSmallKey = bSmallKey;
        mLabelInfo[0].setLabel(bSmallKey, first);
        mLabelInfo[1].setLabel(bSmallKey, second);
        mLabelInfo[2].setLabel(bSmallKey, third);
    }

	@Override
	public int getDefNeedHeight()
	{
		return 0;
	}
	@Override
	public int getDefNeedWidth()
	{
		// Only a bubble in portrait gets a width, which is 40% of the screen width: a 1080-wide
		// screen gives 432. Every other case, and any exception, yields 0.
		int fberror = 0;
		try{
			Rect day = DeviceInfo.getInstance().getScreenRect();
			boolean bIMEisLandScape = day.width()>day.height();
			if(mbForBubble)	
			{	
				if(bIMEisLandScape)
					return (int)fberror;
				else
					return ((int)(day.width()*0.4f));
			}
		}
		catch(Exception e)
		{
		}
		return (int)fberror;
	}
	@Override
	public boolean hasOwnBackground()
	{
		return false;
	}
	
	/**
	 * These static scratch arrays are shared by all instances. Indices 0..2 follow the label
	 * order.
	 */
	private static float[] sFontSize = new float[3]; ///< 그리기용임시변수 
	private static int[] sFontColor = new int[3]; ///< 그리기용임시변수 
	@Override
	public void draw(Canvas canvas, Rect targetRect, boolean bpressed)
	{			
	    TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		
		if (skin == null)
			return;
		int dw = targetRect.width();///< 전부표시영역w
		int dh = targetRect.height();///< 전부표시영역h
		
		if (dw == 0 || dh == 0)
			return;
		
		// After the translate, doDrawOnScreen works in local coordinates 0..dw and 0..dh.
		// save/restore undoes both the translate and the clip.
		canvas.save();
	    canvas.translate(targetRect.left, targetRect.top);
	    canvas.clipRect(0, 0, dw, dh);


		doDrawOnScreen(canvas, mPaint, skin, dw, dh, bpressed);
		canvas.restore();

	}
	private void doDrawOnScreen(Canvas canvas, Paint paint, TSSkin skin,
			int dw, int dh, boolean bPressed)
	{
		Rect rDay = DeviceInfo.getInstance().getScreenRect();
		
	    boolean bIMEisLandScape = rDay.width() > rDay.height();
	    
		mTotalRect.set(0, 0, dw, dh);
	    
		// This is a percentage of the key width handed to calcCenterRect, with 100 for the height.
		int nCenterWidth = 0;

		//3개 라벨과 화살표가 자리할 가운데 영역의 너비 비율값
		if(bIMEisLandScape)
			nCenterWidth = 70;
		else
		{
			if(mbSmallKey)
				nCenterWidth = 60;
			else
				nCenterWidth = 66;
		}
		
		RectPool rectPool = RectPool.getInstance();
		TSRect rTmp = rectPool.obtainRect();
		Rect rCenterRect = rTmp.rect;
		
		TSRectUtil.calcCenterRect(mTotalRect, nCenterWidth, 100, rCenterRect);
        
		// The center area is cut to the top 85% of the key height, so labels and arrows stay above
		// most of the icon band.
		rCenterRect.bottom = (int)(rCenterRect.top + mTotalRect.height() * 0.85f);
		
		//화살표하나 너비 계산
		int nArrawWidth = rCenterRect.width() * 12 /100;
		// Each arrow is 12% of the center width and sits at one end. For example, dw 300 in
		// portrait gives a 198 px center, 23 px arrows and a 152 px middle label rect.
		rArrawRect[0] = TSRectUtil.copyRect(rCenterRect, rArrawRect[0]);
		rArrawRect[1] = TSRectUtil.copyRect(rCenterRect, rArrawRect[1]);
		
    	//좌우화살표 영역을 계산한다.
		rArrawRect[0].left = rCenterRect.left;
		rArrawRect[0].right  = rArrawRect[0].left + nArrawWidth;
		rArrawRect[1].right = rCenterRect.right;
		rArrawRect[1].left  = rArrawRect[1].right - nArrawWidth;

		rLabelRect[1].set(rArrawRect[0].right, rCenterRect.top, rArrawRect[1].left, rCenterRect.bottom);
		// The pooled rect is returned here, so rCenterRect must not be used after this line.
		rectPool.recycleRect(rTmp);
		

		Drawable dImage = skin.getKeyIcon("space_normal");

		//하단 1/3 영역에 스페이스 아이콘을 그린다
		mIconRect = TSRectUtil.copyRect(mTotalRect, mIconRect); 
		mIconRect.top = mTotalRect.top + mTotalRect.height()*2/3;
		TSGraphicsUtil.drawDrawableCenter(canvas, dImage, mIconRect, 100, true);
		int nSkinFontColor;
		
		// On the keyboard the key skin supplies normal or pressed colors, while in the bubble the
		// bubble skin color is used regardless of pressed state.
		if(!mbForBubble)
		{
			SkinObject_Key kSkin = skin.getKeySkin(mKey); 
			if(bPressed)
				nSkinFontColor = kSkin.mTxtColorOver;
			else
				nSkinFontColor = kSkin.mTxtColorNormal;
		}
		else
		{
			nSkinFontColor = skin.getBubbleSkin().getBubbleForKey(mKey).mTxtColor;
		}

    	paint.setColor(nSkinFontColor); 
    	
    // Both arrow drawables are created once, lazily, with types 2 and 3 for the left and right
    // arrows.
    if(mArrowDrawable == null)
    {
    	mArrowDrawable = new TSArrowDrawable[2];
    	mArrowDrawable[0] = new TSArrowDrawable();
    	mArrowDrawable[1] = new TSArrowDrawable();
    	mArrowDrawable[0].setType(2);
    	mArrowDrawable[1].setType(3);
    	
    }
		for(int i=0; i<mLabelInfo.length; i++)
		{
	    	// Every label is fitted against the center label rect, because any of them may slide
	    	// into the center.
	    	mLabelInfo[i].calcFontSized(paint, rLabelRect[1], bIMEisLandScape);
	    	if(i<2)
	    	{
	    		mArrowDrawable[i].setBounds(rArrawRect[i]);
	    		mArrowDrawable[i].setColor(nSkinFontColor);
	    		mArrowDrawable[i].draw(canvas);

	    	}
		}
		
    	//***************************************************************
		//3개 라벨중 양옆라벨의 최소크기 폰트사이즈에 대한 넓이만큼 빼주어서 각각의 좌우라벨 자리를 찾아낸다.
		//***************************************************************
    	paint.setTextSize(mLabelInfo[0].mfMinFontSize);
    	// The side labels are measured at their minimum size, and their rects are placed just
    	// outside the arrows with exactly those widths.
    	int lTotalWidth1 = (int)paint.measureText(mLabelInfo[0].mLabel); //전체길이
    	paint.setTextSize(mLabelInfo[2].mfMinFontSize);
    	int lTotalWidth2 = (int)paint.measureText(mLabelInfo[2].mLabel); //전체길이
		
		rLabelRect[0] = TSRectUtil.copyRect(rLabelRect[1], rLabelRect[0]); 
		rLabelRect[0].right = rArrawRect[0].left;
		rLabelRect[0].left = rLabelRect[0].right - lTotalWidth1;
		
		rLabelRect[2] = TSRectUtil.copyRect(rLabelRect[1], rLabelRect[2]); 
		rLabelRect[2].left = rArrawRect[1].right;
		rLabelRect[2].right = rLabelRect[2].left + lTotalWidth2;
		
		//이동방향에 따라 가운데 라벨이 옆 라벨 자리까지 옮겨갈 전체x이동값
		int nCalcMove1 = 0;
		int nCalcMove2 = 0;; 
		// A negative ratio shifts all rects left, so that at -100 the right label lands exactly on
		// the center rect. A positive ratio shifts them right toward the left slot, and 0 leaves
		// them still. Example: center 74..226 and right 249..289 with ratio -50 give moves of -87
		// and -31 (integer division truncates), putting the right label at 162..258.
		if(mCurrentMoveRatio < 0)
		{
			nCalcMove1 = rLabelRect[2].left-rLabelRect[1].left;
			nCalcMove2 = rLabelRect[2].right-rLabelRect[1].right;
			
		}
		else if(mCurrentMoveRatio <=0)
		{
			nCalcMove1 = 0;
			nCalcMove2 = 0;
		}
    
		else
		    
		{
			nCalcMove1 = rLabelRect[1].left-rLabelRect[0].left;
			nCalcMove2 = rLabelRect[1].right-rLabelRect[0].right;
		}
		
		//이렇게 추출된 가운데 라벨이동from 가운데로 부터, 옆으로 이동될비율만큼 실제 좌우테두리를 수정한다. 
		int nXMove1 = mCurrentMoveRatio*nCalcMove1/100;
		int nXMove2 = mCurrentMoveRatio*nCalcMove2/100;
		
	    
		// Left and right edges move by different amounts, so each rect's width changes gradually
		// toward the width of the slot it is heading for.
		for(int i=0; i<rLabelRect.length; i++)
		{
			rLabelRect[i].left += nXMove1;
			rLabelRect[i].right += nXMove2;
			
			//***************************************************************
			//각 라벨의 사이즈에 대해서 이동될 비율에 따라서 다시 계산해준다.
			//***************************************************************
			sFontSize[i] = mLabelInfo[i].getCurFontSize(mCurrentMoveRatio, i!=1);
		}

		// The side label moving away from the center is held at its minimum size instead of
		// growing.
		if(mCurrentMoveRatio!=0)
		{		
			if(mCurrentMoveRatio < 0)
				sFontSize[0] = mLabelInfo[0].getCurFontSize(0, true);
			else
				sFontSize[2] = mLabelInfo[2].getCurFontSize(0, true);		    
		}

		sFontColor[1] = nSkinFontColor;

	    //양옆 라벨은 이동비율에 따라 65%~100%의 알파값으로 그린다
	    int lAlpha =(((nSkinFontColor  >> 24)&0xff)*(65+(Math.abs(mCurrentMoveRatio)*35/100))/100)<<24;
	    sFontColor[0] = (lAlpha | (nSkinFontColor & 0x00FFFFFF));
	    sFontColor[2]= sFontColor[0];
		
		
    	canvas.save();
    	// A 3 px inset on both sides cuts off labels sliding past the key edges.
    	canvas.clipRect(3, 0, mTotalRect.right-3, mTotalRect.bottom);
		for(int i=0; i<3; i++)
		{
			String strLabel = mLabelInfo[i].mLabel;
			
			paint.setColor(sFontColor[i]);						
			paint.setTextSize(sFontSize[i]);
			TSGraphicsUtil.drawString(canvas, paint, rLabelRect[i], strLabel, 34);
		}
		
		canvas.restore();
	}
	
	/**
	 * <PRE> 스페이스에 라벨3개를 그려주기 위해서 사용되는 기록정보와 각종계산처리를 해주는곳
	 * 	 </PRE> 
	 */
	private static class LabelInfo
	{
		public String mLabel;

		/**
		 * setLabel sets this flag when the text or small-key flag changes, and calcFontSized
		 * clears it.
		 */
		private boolean mbDataChanged;
		private boolean mbSmallKey;		
		public float mfMaxFontSize;
		public float mfMinFontSize;
		
		/**
		 * These hold the rect size from the last fit, used to detect size changes.
		 */
		private int mOldW;
		private int mOldH;
		
		public void setLabel(boolean bSmallKey, String label)
		{

			// A null previous label always counts as a change, so the first call forces a fit.
			if(mLabel == null || !mLabel.equals(label) || (mbSmallKey != bSmallKey))
				mbDataChanged = true;
			
			mbSmallKey = bSmallKey;
			mLabel = label;
		}
		/** 
		 * 주어진 비율에 따라서, 가운데 테두리로 부터 얼만큼 떨어졌는지의 거리에 따른 현재 라벨의 글씨크기를 추출한다.
		 * @return 폰트사이즈 
		 */
		public float getCurFontSize(int nRatio, boolean isLeft)
		{
			// Side labels (isLeft true) grow from min to max as the absolute ratio goes 0→100, and
			// the center label shrinks the opposite way. Example with min 20, max 40 and ratio 30:
			// a side label gets 26, the center gets 34.
			int rel = nRatio < 0 ? -nRatio : nRatio;
			if(rel == 0)
			{
				return isLeft ? mfMinFontSize : mfMaxFontSize ;	
			}
			else if(rel == 100)
			{
				return isLeft ? mfMaxFontSize : mfMinFontSize;		
			}
			else
			{
				if(!isLeft)
					rel = 100 - rel;
			
				return mfMinFontSize + getFontGap()*rel/100.0f;
			}
		}
		public float getFontGap()
		{
			return mfMaxFontSize-mfMinFontSize;
		}
        /** 
         * 라벨이 주어진 영역에 들어가는 최대/최소 폰트크기를 계산한다.
         * 라벨이나 영역크기가 바뀌었을 때만 다시 계산한다.
         * @param rect 가운데 라벨 영역
         * @param bIMEisLandScape 가로모드 여부
         */
		public void calcFontSized(Paint paint, Rect rect, boolean bIMEisLandScape)
		{
		// A refit happens on changed data, on a never-computed size (min 0), or on any
		// width/height change.
		boolean bRefreshRequest =mbDataChanged;
		if(mfMinFontSize==0 || mOldW ==0 || mOldW !=rect.width() || mOldH !=rect.height())
			bRefreshRequest = true;
		
		mbDataChanged = false;
        	float maxFont = 0.1f;
        	float minFont = 0.1f;
        	
			mOldW = rect.width();
			mOldH = rect.height();
			
        	if(bRefreshRequest)
        	{
        		// The minimum size fits 30% (portrait) or 50% (landscape) of the rect height, and
        		// the maximum fits 70%/90%. Both use the full rect width.
        		float maxRatio = bIMEisLandScape?0.5f:0.3f;
        	
        		float maxRate = bIMEisLandScape?0.9f:0.7f;
    			maxFont = TSGraphicsUtil.calcFitFontSizeForRect(paint, mLabel, mOldW, mOldH * maxRate);
    			mfMaxFontSize = maxFont;
            	
    			minFont = TSGraphicsUtil.calcFitFontSizeForRect(paint, mLabel, mOldW, mOldH * maxRatio);
    			
        		mfMinFontSize = minFont;
        	}       	
        }
	}
	
	/**
	 * Sliding starts after 10% of the key width, for example 20 px on a 200 px key. Without a key
	 * or rect the result is 0.
	 */
	@Override
	public float getStartThreshold()
	{
		if(mKey != null)
		{
			Rect r = mKey.getRect();
			if(r != null)
				return (r.width() * 10)/100.0f;
		}
		return 0;
	}
	/**
	 * The sign of deltaX is kept, so -50 px on a 200 px key gives -25.
	 */
	@Override
	public float calcSlideRatio(float deltaX)
	{
		if(mKey != null)
		{
			Rect r = mKey.getRect();
			if(r != null)
				return (deltaX*100.0f)/r.width();
		}
	
		return 0;
	}
}
