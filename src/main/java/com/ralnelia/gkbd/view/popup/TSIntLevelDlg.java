/*
 * An alert dialog holds a seek bar and a text label taken from a layout resource, letting the user
 * pick an integer level up to a maximum. Each progress change updates the label and notifies the
 * listener, which also supplies the label text. The seek bar exists only after show has built the
 * content view, so setMaxVal, setCurVal and getCurLevel must be called after show.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSIntLevelDlg extends AlertDialog.Builder {
	// ///////////////////////////////////////////////////////////////
	private Context mContext;
	private int mDlgID;
	private Callback mListener;

	private int mCurVal;
	private int mMaxVal;

	private TextView mLevelTextView;
	private SeekBar mSeekBar;

	// ///////////////////////////////////////////////////////////////

	public TSIntLevelDlg(Context context, int DlgID, int initVal, int maxVal) {
		super(context);

		mContext = context;
		mDlgID = DlgID;
		// The initial values are only stored here; they reach the seek bar when show builds the
		// view.
		mCurVal = initVal;
		mMaxVal = maxVal;
		mListener = null;
	}

	public void setDlgListener(Callback listener) {
		mListener = listener;
	}

	public void setMaxVal(int maxVal) {
		mMaxVal = maxVal;
		mSeekBar.setMax(maxVal);
	}

	public void setCurVal(int curVal) {
		mSeekBar.setProgress(curVal);
	}

	public int getCurLevel() {
		return mSeekBar.getProgress();
	}

	public int getDlgID() {
		return mDlgID;
	}

	@Override
	public AlertDialog show() {
		// Each call inflates a fresh content view and replaces the seek bar and label references;
		// the OK button has no handler, so it only closes the dialog.
		setView(makeContentView(mContext));
		setPositiveButton(android.R.string.ok, null);
		create();

		return super.show();
	}

	// ///////////////////////////////////////////////////////////////
	// 뷰 등록

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			mLevelTextView.setText(getValueLabelText(progress));

			if (mListener != null) {
				mListener.onTSIntLevelDlgLebelChanged(TSIntLevelDlg.this,
						progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Reports the current value when a drag starts, so the listener hears the level even
			// if the drag never changes it.
			if (mListener != null) {
				mListener.onTSIntLevelDlgLebelChanged(TSIntLevelDlg.this,
						seekBar.getProgress());
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private View makeContentView(Context context) {
		ViewGroup topWindow;
		int numChi;

		topWindow = (ViewGroup) ResourceLoader.getLayout(context,
				"dlg_setting_int_level");
		numChi = topWindow.getChildCount();
		// Only direct children are scanned, and the last SeekBar and last TextView found are the
		// ones kept.
		for (int i = 0; i < numChi; i++) {
			View childView = topWindow.getChildAt(i);
			if (childView instanceof SeekBar) {
				mSeekBar = (SeekBar) childView;
			} else if (childView instanceof TextView) {
				mLevelTextView = (TextView) childView;
			}
		}
		mSeekBar.setMax(mMaxVal);
		mSeekBar.setProgress(mCurVal);
		mSeekBar.setOnSeekBarChangeListener(seekBarListener);

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		mLevelTextView.setTextSize(40);
		mLevelTextView.setText(getValueLabelText(mSeekBar.getProgress()));
		// A display height of exactly 480 pixels gets a bottom padding of 20 instead of 5.
		if (display.getHeight() == 480) {
			mLevelTextView.setPadding(0, 10, 0, 20);
		} else {
			mLevelTextView.setPadding(0, 10, 0, 5);
		}

		return topWindow;
	}

	// ///////////////////////////////////////////////////////////////

	public String getValueLabelText(int progress) {
		// Falls back to the plain number when no listener is set (the call on null throws) or when
		// the listener throws, so progress 7 becomes "7".
		try {
			return mListener.makeValueString(progress);
		} catch (Exception e) {
			return String.valueOf(progress);
		}
	}

	// ///////////////////////////////////////////////////////////////
	// Callback

	public interface Callback {
		void onTSIntLevelDlgLebelChanged(TSIntLevelDlg whichDlg, int changedLevel);

		String makeValueString(int progress);
	}

	// ///////////////////////////////////////////////////////////////
}
