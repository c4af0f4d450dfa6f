/*
 * Holds the closed and open trash images and works out its own size from where the parent sits on
 * screen. After calling update, the popup reads mNeedWidth and mNeedHeight to size its window.
 * setTrashOpen flips between the two image states.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

class TSTrashView extends View {
	private View mParentView;
	public int
	mNeedWidth,
	mNeedHeight;

	private boolean mbOpen = false;

	private Drawable[] mImages = new Drawable[2];

	public TSTrashView(Context _context, View _parent) {
		super(_context);

		ResourceLoader loader = ResourceLoader.getInstance(_context);
		mImages[0] = loader.getDrawable("trash_popup_close", null);
		mImages[1] = loader.getDrawable("trash_popup_open", null);

		mParentView = _parent;
		update(null);
	}

	public void setParentView(View _parent) {
		mParentView = _parent;
		update(null);
	}

	public boolean isTrashOpen() {
		return mbOpen;
	}

	/**
	 * Invalidates so the next draw reflects the new state.
	 */
	public void setTrashOpen(boolean _bOpen) {
		mbOpen = _bOpen;
		invalidate();
	}

	/**
	 * In landscape the height is 90% of the screen space below the parent. In portrait it is 70%
	 * of the parent's top on screen. The width keeps the closed image's aspect ratio. For example,
	 * a portrait parent at y=1200 gives a height of 840, and a 200x300 image then gives a width of
	 * 560. Both images must load and have a nonzero intrinsic height.
	 */
	public void update(Rect _screen) {
		if (_screen == null)
			_screen = DeviceInfo.getInstance(getContext()).getScreenRect();

		final int parentHeight = mParentView.getHeight();

		mNeedWidth = _screen.height();

		int[] ptHost = TSGraphicsUtil.getPositionOnScreen(mParentView);
		if (_screen.width() > _screen.height()) {
			mNeedHeight = (_screen.height() - (parentHeight + ptHost[1])) * 90;
			mNeedHeight /= 100;
		}
		else {
			mNeedHeight = ptHost[1] * 70;
			mNeedHeight /= 100;
		}
		int imageOrgWidth = mImages[0].getIntrinsicWidth();
		int imageOrgHeight = mImages[0].getIntrinsicHeight();
		mNeedWidth = (int) (((double) imageOrgWidth) * mNeedHeight / imageOrgHeight);
	}

	@Override
	protected void onDraw(Canvas _c) {
		Drawable dr = null;
		if (mbOpen)
			dr = mImages[1];
		else
			dr = mImages[0];
	}

	/**
	 * Uses the computed size unless the measure specs constrain it.
	 */
	@Override
	protected void onMeasure(int _widthMeasureSpec, int _heightMeasureSpec) {
		int w = resolveSize(mNeedWidth, _widthMeasureSpec);
		int h = resolveSize(mNeedHeight, _heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
}
