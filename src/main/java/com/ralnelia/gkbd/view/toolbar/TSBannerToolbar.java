/*
 * Provides a single shared toolbar that animates a two-frame purchase banner and starts the
 * purchase flow when touched. Each draw paints the current frame stretched over the toolbar, moves
 * to the next frame, and asks the handler to invalidate the owner view 300 ms later. The drawing
 * itself drives the loop, so the animation runs only while the owner keeps redrawing this toolbar.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;

public class TSBannerToolbar extends TSToolBar {
	private static TSBannerToolbar singletone;
	private Drawable mBannerImages[];
	private int mFrameIDX = 0;
	
	public static TSBannerToolbar getInstance(View _ownerView) {
		if (singletone == null) {
			singletone = new TSBannerToolbar(_ownerView);
		}
		else
			singletone.setOwnerView(_ownerView);
		return singletone;
	}
	
	private TSBannerToolbar(View _ownerView) {
		super(_ownerView);
	}
	
	@Override
	protected void onSkinChanged(TSSkin _skin) {
	}
	
	/**
	 * Drops any pending message before posting, so repeated draws leave at most one invalidate
	 * queued.
	 */
	static class BannerAniHandler extends Handler {
		TSBannerToolbar mToolBar;
		
		public BannerAniHandler(TSBannerToolbar _toolbar) {
			super();
			mToolBar = _toolbar;
		}
		
		public void postInvalidateDelayed(long time) {
			removeMessages(0);
			sendEmptyMessageDelayed(0, time);
		}
		
		public void handleMessage(Message _msg) {
			super.handleMessage(_msg);
			if (_msg.what == 0) {
				mToolBar.mOwnerView.invalidate();
				
				removeMessages(0);
			}
		}
	}
	
	private BannerAniHandler mHandler = new BannerAniHandler(this);
	
	@Override
	protected void drawOnCanvasImple(Canvas _c) {
		if (mBannerImages == null) {
			mBannerImages = new Drawable[2];
			
			ResourceLoader rl = ResourceLoader.getInstance(getContext());
			mBannerImages[0] = rl.getDrawable("banner_purchase_01", null);
			mBannerImages[1] = rl.getDrawable("banner_purchase_02", null);
		}
		
		// If either image fails to load, nothing is drawn and no next frame is scheduled, which
		// stops the animation.
		if (mBannerImages[0] != null && mBannerImages[1] != null) {
			mBannerImages[mFrameIDX].setBounds(0, 0, getWidth(), getHeight());
			mBannerImages[mFrameIDX].draw(_c);
			
			// With two images the frame goes 0, 1, 0, 1 on successive draws.
			mFrameIDX++;
			mFrameIDX = mFrameIDX % mBannerImages.length;
			
			mHandler.postInvalidateDelayed(300);
		}
		
	}
	
	/**
	 * Any touch starts the purchase flow and is consumed; move and up are ignored.
	 */
	@Override
	protected boolean onTouchDown(float _x, float _y) {
		TSPurchaseManager.getInstance(getContext()).goPurchase();
		return true;
	}
	
	@Override
	protected void onTouchMove(float _x, float _y) {
	}
	
	@Override
	protected void onTouchUp(float _x, float _y) {
	}
	
}
