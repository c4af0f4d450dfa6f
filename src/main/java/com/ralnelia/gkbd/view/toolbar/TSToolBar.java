/*
 * Base for toolbars that are not Views themselves but are drawn inside an owner View, keeping
 * their own frame rectangle and visibility flag. Redraw requests go to the owner only while the
 * toolbar is visible. drawOnCanvas prepares the current skin and calls onSkinChanged whenever that
 * skin differs from the cached one. It then delegates to drawOnCanvasImple, and subclasses also
 * supply the touch callbacks.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public abstract class TSToolBar {

	public static final int TOOLBAR_EDIT           = 0;
	public static final int TOOLBAR_DRAG           = 1;
	public static final int TOOLBAR_ARROW          = 2;
	public static final int TOOLBAR_NUM_PAD        = 3;
	
	/**
	 * Count of the four ids above, 0 through 3.
	 */
	public static final int NUMBER_OF_TOOL_BAR     = 4;
	
	public static final int DEFAULT_TOOLBAR = TOOLBAR_EDIT;
	
	protected Rect			mFrame = new Rect();
	protected	View			mOwnerView;
	protected	int				mVisibility=View.VISIBLE;
    
    
	private TSSkin mSkinCache;
	

	/**
	 * setOwnerView is overridable and runs here, so a subclass override executes before the
	 * subclass's own field initializers.
	 */
	public TSToolBar(View ownerView)
	{
		setOwnerView(ownerView);
	}
	
	public void setOwnerView(View ownerView) {
		mOwnerView = ownerView;
	}
	
	public void setVisibility (int visibility) {
		mVisibility = visibility;
	}

	public boolean isShown()
	{
		return mVisibility==View.VISIBLE;
	}
	
	public int getVisibility()
	{
		return mVisibility;
	}
	
	/**
	 * Delegates to the owner view, which must already be set.
	 */
	public Context getContext() {
		return mOwnerView.getContext();
	}
	
	public void setFrame(Rect rect)
	{
		setFrame(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	public Rect getFrame()
	{
		return mFrame;
	}
	
	public void setFrame(int l, int t, int r, int b)
	{
        // onSizeChanged fires only on a size change: moving a frame from (0,0,100,40) to
        // (10,0,110,40) keeps width 100 and height 40, so no call is made.
        int beforeWidth = mFrame.width();
        int beforeHeight = mFrame.height();
    	mFrame.set(l,t,r,b);
        int widthNow = getWidth();
        int heightNow = mFrame.height();
        if( (beforeWidth!=widthNow) || (beforeHeight!=heightNow) )
        {
        	onSizeChanged();
        }
	}
	
	protected void onSizeChanged() {}

	public void invalidate() {
		// While the toolbar is hidden, invalidation requests are dropped.
		if( isShown() )
			mOwnerView.invalidate();
	}

	public void postInvalidate() {
		if( isShown() )
			mOwnerView.postInvalidate();
	}

	public int getWidth()
	{
		return mFrame.width();
	}
	
	public int getHeight()
	{
		return mFrame.height();
	}
	
	protected void drawOnCanvas(Canvas canvas)
	{
		TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
		if( skin!=null )
			skin.readyToDraw();
		
		// Skins are compared with equals, so the first draw always reports the skin. If no skin is
		// available, the cache stays null and onSkinChanged receives null again on every draw.
		if(mSkinCache==null || !mSkinCache.equals(skin))
		{
			onSkinChanged(skin);
			mSkinCache = skin;
		}
		drawOnCanvasImple(canvas);
	}
	

	protected abstract void drawOnCanvasImple(Canvas canvas);

	protected abstract void onSkinChanged(TSSkin skin);
	
	public void releaseMemory(){}
	
	protected abstract boolean onTouchDown(float x, float y);

	protected abstract void onTouchMove(float x, float y);

	protected abstract void onTouchUp(float x, float y);
	
}
