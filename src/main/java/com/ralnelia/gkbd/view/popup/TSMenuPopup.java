/*
 * A popup menu appears just above a keyboard key and is sized to its item count. Items, each built
 * from a menu ID and two further IDs, are collected by addMenu. showMenu then places the popup
 * from the key's rectangle plus the parent view's offset in its window, refreshes the content view
 * with the items and sizes, and either moves an open popup or opens a new one. Selections go to
 * the listener held by the content view.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;

import java.util.ArrayList;

public class TSMenuPopup extends PopupWindow {
	// ///////////////////////////////////////////////////////////////
	private Context mContext;
	private ArrayList<TSMenuPopupItem> mItems;
	private int TOP_PADDING;
	private int BOTTOM_PADDING;
	private int mItemHeight;
	private int mItemWidth;
	private View mParentView;

	private TSMenuPopupContentView mContentView;

	// ///////////////////////////////////////////////////////////////

	public TSMenuPopup(Context context, View parentView) {
		super(context);
		mContext = context;

		TOP_PADDING = (int) UnitUtil.pixcelFromDP(30);
		BOTTOM_PADDING = (int) UnitUtil.pixcelFromDP(10);
		mItemHeight = (int) UnitUtil.pixcelFromDP((float) 45);
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

		mItems = null;
		mParentView = parentView;

		Rect screenRect = deviceInfo.getScreenRect();
		// Width is 80% of the screen's shorter side, so 1080x1920 gives 1080*8/10 = 864 pixels in
		// either orientation.
		mItemWidth = Math.min(screenRect.width(), screenRect.height());
		mItemWidth = mItemWidth * 8 / 10;

		setTouchable(true);

		setBackgroundDrawable(null);

		mContentView = new TSMenuPopupContentView(mContext, mParentView);

		setContentView(mContentView);
	}

	public void setMenuListener(Callback listener) {
		mContentView.setMenuListener(listener);
	}

	public void addMenu(int menuID, int nameTextID, int nameImageID) {
		TSMenuPopupItem item = new TSMenuPopupItem(mContext, menuID,
				nameTextID, nameImageID);

		if (mItems == null) {
			mItems = new ArrayList<TSMenuPopupItem>();
		}
		mItems.add(item);
	}

	public int getItemCount() {
		try {
			// mItems stays null until the first addMenu, and the catch turns that case into 0.
			return mItems.size();
		} catch (Exception e) {
			return 0;
		}
	}

	public void showMenu(TSKey sourceKey, boolean bShow, boolean bNewBadge) {
		// The badge flag is cleared on every call and set again only when showing.
		mContentView.mbNeedNewBadge = false;

		if (bShow) {
			mContentView.mbNeedNewBadge = bNewBadge;

			Rect keyRect = sourceKey.getRect();

			int width = mItemWidth;
			// Height grows with the item count: 3 items give 30dp + 3*45dp + 10dp, about 175dp in
			// pixels.
			int height = TOP_PADDING + getItemCount() * mItemHeight
					+ BOTTOM_PADDING;

			int leftMargin = 3;
			int topMargin = 10;
			int desX = keyRect.left + leftMargin;
			// The popup's bottom lands 10 pixels below the key's top, overlapping the key, and its
			// left edge sits 3 pixels right of the key's left edge.
			int desY = keyRect.top - height + topMargin;

			// 화면내 포지션 구하기
			int[] relative = TSGraphicsUtil.getPositionInWindow(mParentView);

			// Adds the parent view's offset within its window to the key-based coordinates.
			desX = desX + relative[0];
			desY = desY + relative[1];

			mContentView.update(mItems, width, height, TOP_PADDING,
					BOTTOM_PADDING);

			// A popup that is already open is moved and resized in place instead of being shown
			// again.
			if (isShowing()) {
				update(desX, desY, width, height);
			} else {
				setWidth(width);
				setHeight(height);
				showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, desX,
						desY);
			}
		} else {
			if (isShowing()) {
				dismiss();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////

	public interface Callback {
		void onTSMenuPopupSelected(int menuID);
	}

	// ///////////////////////////////////////////////////////////////
}
