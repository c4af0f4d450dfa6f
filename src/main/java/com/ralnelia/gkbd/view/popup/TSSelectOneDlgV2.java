/*
 * Builds and shows a single-choice AlertDialog whose items, default selection and outcome all go
 * through a Callback. The setters return the instance, so title, icon and button labels can be
 * chained before show(). show() asks the callback for the item count and each label, then adds
 * only the buttons that have non-empty labels. It also attaches the dialog to the parent view's
 * window. The current selection lives in mCurSel, which is updated on each item click and passed
 * to the OK handler.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class TSSelectOneDlgV2 {
	
	Context mContext;
	View mParentView;
	String mTitle;
	Drawable mIcon;
	String mCancelBtn;
	String mOkButton;
	private boolean mbNeedRadioButton;
	Callback mCallback;
	
	
	/**
	 * Selected index. It is seeded from the callback once, in the constructor, and kept across
	 * show() calls on the same instance.
	 */
	int mCurSel;

	public TSSelectOneDlgV2(Context context, View parentView, boolean needRadioButton, Callback callback) {
		mContext = context;
		mCallback = callback;
		mParentView = parentView;
		mbNeedRadioButton = needRadioButton;
		
		// The callback is used here at once, so it must not be null.
		mCurSel = callback.getSelectOneDlgDefaultSelection();
	}
	
	public TSSelectOneDlgV2 setTitle(String title){
		mTitle = title;
		return this;
	}
	
	public TSSelectOneDlgV2 setIcon(Drawable icon) {
		mIcon = icon;
		return this;
	}
	
	public TSSelectOneDlgV2 setCancelButton(String title) {
		mCancelBtn = title;
		return  this;
	}
	
	public TSSelectOneDlgV2 setOkButton(String title) {
		mOkButton = title;
		return this;
	}
	
	public AlertDialog show() {
		// Labels are fetched fresh on every show(), so changes in the callback's data appear the
		// next time the dialog opens.
		int nNum = mCallback.getSelectOneDlgItemCount();
		String[] items = new String[nNum];
		for(int i=0; i<nNum; i++) {
			String label = mCallback.getSelectOneDlgLabelFor(i);
			items[i] = label;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if(mTitle != null && mTitle.length() > 0) {
			builder = builder.setTitle(mTitle);
			
		}
		if(mCancelBtn != null && mCancelBtn.length() > 0) {
			builder = builder.setNegativeButton(mCancelBtn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCallback.onCancelButtonPressed();
					dialog.dismiss();
				}
			});
		}
		if(mOkButton != null && mOkButton.length() > 0) {
			builder = builder.setPositiveButton(mOkButton, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCallback.onOkButtonPressed(mCurSel);
					dialog.dismiss();
				}
			});
		}
		if(mIcon != null) {
			builder = builder.setIcon(mIcon);
		}


		// With radio buttons the dialog stays open on a click, and the OK button confirms the
		// choice. A plain list closes the dialog as soon as an item is tapped, after reporting it.
		if (mbNeedRadioButton) {
			builder.setSingleChoiceItems(items, mCurSel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCurSel = which;
					mCallback.onSelectOneDlgItemSelected(mCurSel);
				}
			});
		} else {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCurSel = which;
					mCallback.onSelectOneDlgItemSelected(mCurSel);
				}
			});
		}
		
		AlertDialog dialog = builder.create();
		// The parent view must be attached to a window when show() runs, since its window token is
		// reused for the dialog.
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		// Attach the dialog to the parent view's window so it can be shown from the keyboard
		lp.token = this.mParentView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (!dialog.isShowing()) {
			dialog.show();
		}
		return dialog;
	}
	
	public interface Callback {
		int getSelectOneDlgItemCount();
		String getSelectOneDlgLabelFor(int index);
		void onSelectOneDlgItemSelected(int index);
		int getSelectOneDlgDefaultSelection();
		void onOkButtonPressed(int index);
		void onCancelButtonPressed();
	}
	
}
