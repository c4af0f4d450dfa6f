/*
 * A bottom-anchored alert dialog attaches to a parent view's window, lists menu labels in a simple
 * list view and offers up to three buttons. The callback supplies the item count and labels on
 * demand through the list's data-source methods, and it receives item taps and button presses.
 * Buttons fill the positive, then negative, then neutral slots in call order. Buttons must be
 * added before show, and dismiss acts only on a dialog that show has created.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

public class TSMenuDlg extends AlertDialog.Builder implements
		TSSimpleListView.DataSource, TSSimpleListView.Delegate {
	// ///////////////////////////////////////////////////////////////
	Context mContext;
	int mMenuDlgID;
	Callback mCallback;

	View mParentView;
	AlertDialog mDlg;
	TSSimpleListView mListView;

	// ///////////////////////////////////////////////////////////////
	// 버튼 정보의 캐쉬
	protected class MenuDlgButtonData {
		String mLabel;
		int mButtonID;

		public MenuDlgButtonData(String label, int buttonID) {
			mLabel = label;
			mButtonID = buttonID;
		}
	}

	/**
	 * addButton fills these slots in order, and a null slot means it is still free.
	 */
	MenuDlgButtonData mPositiveButton;
	MenuDlgButtonData mNegativeButton;
	MenuDlgButtonData mNeutralButton;

	// ///////////////////////////////////////////////////////////////
	public TSMenuDlg(Context context, String title, View parentView,
			Callback listener) {
		super(context);

		mContext = context;
		mParentView = parentView;

		setTitle(title);
		mCallback = listener;
	}

	public void setMenuDlgID(int dlgID) {
		mMenuDlgID = dlgID;
	}

	public int getMenuDlgID() {
		return mMenuDlgID;
	}

	public void addButton(String labelText, int buttonID) {
		if (mPositiveButton == null) {
			mPositiveButton = new MenuDlgButtonData(labelText, buttonID);
			this.setPositiveButton(mPositiveButton.mLabel,
					new DialogInterface.OnClickListener() {
						@Override
						@SuppressWarnings("unused")
						public void onClick(DialogInterface dialog, int which) {
							mCallback.onMenuDlgButtonClicked(TSMenuDlg.this,
									mPositiveButton.mButtonID);
						}
					});
		} else if (mNegativeButton == null) {
			mNegativeButton = new MenuDlgButtonData(labelText, buttonID);
			this.setNegativeButton(mNegativeButton.mLabel,
					new DialogInterface.OnClickListener() {
						@Override
						@SuppressWarnings("unused")
						public void onClick(DialogInterface dialog, int which) {
							mCallback.onMenuDlgButtonClicked(TSMenuDlg.this,
									mNegativeButton.mButtonID);
						}
					});
		} else {
			// A third or later call lands here and replaces the neutral button, so only the last
			// label and ID are kept.
			mNeutralButton = new MenuDlgButtonData(labelText, buttonID);
			this.setNeutralButton(mNeutralButton.mLabel,
					new DialogInterface.OnClickListener() {
						@Override
						@SuppressWarnings("unused")
						public void onClick(DialogInterface dialog, int which) {
							mCallback.onMenuDlgButtonClicked(TSMenuDlg.this,
									mNeutralButton.mButtonID);
						}
					});
		}
	}

	@Override
	public AlertDialog show() {
		setView(makeContentView(mContext));
		mDlg = create();

		Window win = mDlg.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// The parent view's window token attaches the dialog to that window, so the parent must be
		// attached to a window when show runs.
		lp.token = mParentView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		win.setAttributes(lp);

		win.setGravity(Gravity.BOTTOM);
		// These flags invert the window's interaction with the input method and let it extend past
		// the screen bounds.
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (!mDlg.isShowing()) {
			mDlg.show();
		}

		return mDlg;
	}

	public void dismiss() {
		if (mDlg != null) {
			if (mDlg.isShowing()) {
				mDlg.dismiss();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////
	// 뷰 등록

	private View makeContentView(Context context) {
		ViewGroup topWindow;
		int numChi;

		topWindow = (ViewGroup) ResourceLoader.getLayout(context, "dlg_menu");
		numChi = topWindow.getChildCount();

		// Only direct children are scanned, and the last TSSimpleListView found is used; if there
		// is none, the list is left as it was and is not prepared.
		for (int i = 0; i < numChi; i++) {
			View childView = topWindow.getChildAt(i);
			if (childView instanceof TSSimpleListView) {
				mListView = (TSSimpleListView) childView;
			}
		}

		if (mListView != null) {
			mListView.setBackgroundColor(Color.WHITE);
			// This object serves as both data source and delegate for the list and forwards each
			// request to the callback.
			mListView.prepareSource(this, this);
		}

		return topWindow;
	}

	// ///////////////////////////////////////////////////////////////
	// Delegate
	// ///////////////////////////////////////////////////////////////
	@Override
	public void onTSSimpleListViewItemClick(TSSimpleListView whichList, int pos) {
		mCallback.onMenuDlgItemSelected(this, pos);
	}

	@Override
	@SuppressWarnings("unused")
	public void onTSSimpleListViewScrollStateChanged(
			TSSimpleListView whichList, int scrollState) {
	}

	// ///////////////////////////////////////////////////////////////
	// Datasource
	// ///////////////////////////////////////////////////////////////
	@Override
	public int getTSSimpleListViewItemCount(TSSimpleListView whichList) {
		return mCallback.getMenuDlgItemCount(this);
	}

	@Override
	public int getTSSimpleListViewDividerHeight(TSSimpleListView whichList) {
		return 1;
	}

	@Override
	public int getTSSimpleListViewDividerColor(TSSimpleListView whichList) {
		// Both colours are ARGB with an alpha of FF, so they are fully opaque.
		return 0xFFA6A6A6;
	}

	@Override
	public int getTSSimpleListViewSelectItemColor(TSSimpleListView whichList) {
		return 0xFFF4C466;
	}

	@Override
	public boolean isEnableItemOnTSSimpleListView(TSSimpleListView whichList,
			int pos) {
		return true;
	}

	@Override
	public Object getTSSimpleListViewItemObject(TSSimpleListView whichList,
			int pos) {
		try {
			// An exception from the callback becomes a null label, which the cell shows as empty
			// text.
			return mCallback.getMenuDlgLabelText(this, pos);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public View getTSSimpleListViewCellView(TSSimpleListView whichList,
			int pos, View convertView) {
		TextView textView = (TextView) convertView;

		// Any error while sizing or labelling the cell is swallowed, and the view is returned as
		// far as it was built.
		try {
			// A new cell is built only when no view is passed in for reuse; a reused cell keeps
			// the size, padding and colour set here and only gets new text.
			if (textView == null) {
				textView = new TextView(mContext);

				float height = UnitUtil.pixcelFromDP(50.0f);
				// If pixcelFromDP(50) yields 100 pixels, the top and bottom padding is 20, the
				// left padding 60, and fitSize is (100 - 40) * 0.8 = 48.
				int topBottomPadding = (int) (height * 0.2f);
				int leftRightPadding = (int) (height * 0.6f);

				float fitSize = ((height - topBottomPadding * 2) * 0.8f);

				textView.setTextSize(UnitUtil.SPFromSize(TSGraphicsUtil
						.calcFitFontSizeForRect(null, fitSize, fitSize)));

				textView.setPadding(leftRightPadding, topBottomPadding, 0,
						topBottomPadding);
				textView.setTextColor(Color.BLACK);
			}

			String labelStr = (String) getTSSimpleListViewItemObject(mListView,
					pos);
			textView.setText(labelStr);
		} catch (Exception e) {
		}

		return textView;
	}

	// ///////////////////////////////////////////////////////////////
	// Callback Interface

	public interface Callback {
		int getMenuDlgItemCount(TSMenuDlg menuDlg);

		String getMenuDlgLabelText(TSMenuDlg menuDlg, int pos);

		void onMenuDlgItemSelected(TSMenuDlg menuDlg, int pos);

		void onMenuDlgButtonClicked(TSMenuDlg menuDlg, int buttonID);
	}

	// ///////////////////////////////////////////////////////////////
}
