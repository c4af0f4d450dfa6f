/*
 * Shows a dialog holding only a spinning progress bar, using a style looked up by name at runtime.
 * The shorter show overloads fill in defaults (indeterminate true, not cancelable, no cancel
 * listener) and pass them to the six-argument one. The indeterminate flag decides whether the back
 * key may close the dialog.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class TSLoadingPopupDlg extends Dialog {
	boolean mIndeterminate = false;

	protected TSLoadingPopupDlg(Context context, int theme) {
		super(context, theme);
	}

	public static TSLoadingPopupDlg show(Context context) {
		return show(context, null, null, true, false, null);
	}

	public static TSLoadingPopupDlg show(Context context, CharSequence title,
			CharSequence message) {
		return show(context, title, message, true, false, null);
	}

	public static TSLoadingPopupDlg show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static TSLoadingPopupDlg show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static TSLoadingPopupDlg show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		try {
			Log.d("TSLoadingPopupDlg", "TSLoadingPopupDlg ***42 context="+context+"");
			// getIdentifier returns 0 when no such style exists, and Dialog then falls back to its
			// default theme.
			int idTheme = context.getResources().getIdentifier(
					"LoadingPopupDlg", "style", context.getPackageName());
			TSLoadingPopupDlg dialog = new TSLoadingPopupDlg(context, idTheme);
			dialog.mIndeterminate = indeterminate;

			dialog.setTitle(title);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			Log.d("TSLoadingPopupDlg",
					"TSLoadingPopupDlg ***51 title=" + title + "");
			dialog.addContentView(new ProgressBar(context),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			dialog.show();
			return dialog;
		} catch (Exception ex) {
			Log.d("TSLoadingPopupDlg", "TSLoadingPopupDlg ***59 return null");
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back closes the dialog only when it is not indeterminate; every key press is consumed,
		// because the method returns true in all cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mIndeterminate) {
				dismiss();
				return true;
			}
		}
		return true;
	}
}
