/*
 * Shows a popup that holds a TSTrashView and ignores touches. It sits centred on a parent view:
 * below the parent in landscape, above it in portrait. It keeps its own rectangle in
 * parent-relative coordinates so inRect can hit-test points given in those same coordinates. The
 * open state lives in the content view, and every show call resets it to closed.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

public class TSTrashPopup extends PopupWindow {
	private TSTrashView mContentView = null;
	private View mParentView;

	public TSTrashPopup(Context _context, View _parent) {
		super(_context);
		mParentView = _parent;
		mContentView = new TSTrashView(_context, _parent);
		mPopupRect = new Rect();
		setTouchable(false);
		setBackgroundDrawable(null);
		setContentView(mContentView);
	}

	public void setParentView(View _parent) {
		mParentView = _parent;
		mContentView.setParentView(_parent);
	}

	/**
	 * Parent-relative coordinates, filled by show(true) before they are turned into window
	 * coordinates.
	 */
	private Rect mPopupRect;

	/**
	 * x is inclusive at both ends and y is half-open. When the popup lies above the parent, its
	 * bottom is negative, and any y at or above the parent's top (y <= 0) counts as inside.
	 */
	public boolean inRect(int _x, int _y) {
		if (!isShowing())
			return false;

		if (_x < mPopupRect.left || _x > mPopupRect.right)
			return false;

		if (mPopupRect.bottom < 0) {
			return _y <= 0;
		}
		else {
			if (_y < mPopupRect.top || _y >= mPopupRect.bottom)
				return false;
		}
		return true;
	}

	public boolean isTrashOpen() {
		if (isShowing()) {
			return mContentView.isTrashOpen();
		}
		return false;
	}

	public void setTrashOpen(boolean _open) {
		if (mContentView != null)
			mContentView.setTrashOpen(_open);
	}

	/**
	 * The gap is 3% of the longer screen side. In portrait on 1080x1920 the gap is 57, so the
	 * popup top is -(114 + height), above the parent. In landscape the popup starts just below the
	 * parent, an eighth of the gap past its bottom.
	 */
	public void show(boolean _show) {
		setTrashOpen(false);

		if (_show) {
			Rect screen = DeviceInfo.getInstance(mContentView.getContext()).getScreenRect();
			mContentView.update(screen);

			int width = mContentView.mNeedWidth;
			int height = mContentView.mNeedHeight;
			int space = Math.max(screen.width(), screen.height()) * 3 / 100;

			int winX = (mParentView.getWidth() - width) / 2;
			int winY = 0;
			if (screen.width() > screen.height()) {
				winY = mParentView.getHeight();
				winY += space / 8;
			}
			else {
				winY = -(space * 2 + height);
			}

			mPopupRect.left = winX;
			mPopupRect.right = mPopupRect.left + width;
			mPopupRect.top = winY;
			mPopupRect.bottom = mPopupRect.top + height;

			// Turns the parent-relative origin into window coordinates for showAtLocation and
			// update.
			int[] pos = TSGraphicsUtil.getPositionInWindow(mParentView);
			winX += pos[0];
			winY += pos[1];

			// A popup that is already showing is moved and resized in place instead of being shown
			// again.
			if (isShowing()) {
				update(winX, winY, width, height);
			}
			else {
				setWidth(width);
				setHeight(height);
				showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, winX, winY);
			}

			mContentView.requestLayout();
			mContentView.invalidate();
		}
		else {
			if (isShowing())
				dismiss();
		}
	}
}
