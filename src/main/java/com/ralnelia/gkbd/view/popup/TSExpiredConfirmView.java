/*
 * A popup panel starts hidden and, on its first show, wires three buttons found by tag so that
 * each reports a fixed code (1, 2 or 3) to a registered callback. Pressing any wired button hides
 * the panel before the callback runs, so the callback sees the view already gone.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class TSExpiredConfirmView extends LinearLayout {

	public interface Callback {
		void onTSExpiredConfirmViewDone(int nCode);
	}

	// ///////////////////////////////////////////////////////////////
	// 속성
	private Context mContext;
	/**
	 * Guards findAllViews so that button listeners are attached only once, on the first showNow.
	 */
	protected boolean mbViewIsInit;
	// ///////////////////////////////////////////////////////////////

	// ///////////////////////////////////////////////////////////////
	// 리스너

	private Callback mCallback;

	// ///////////////////////////////////////////////////////////////

	public TSExpiredConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		mbViewIsInit = false;

		// The panel stays hidden until showNow is called.
		this.setVisibility(View.GONE);
	}

	// ///////////////////////////////////////////////////////////////
	// 등록 과정용

	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}

		Button tmpBtn;

		// A tag lookup returns null when the layout has no view with that tag, and such a button
		// simply gets no listener.
		tmpBtn = (Button) findViewWithTag("btn_gochange_kdb");
		if (tmpBtn != null) {
			tmpBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doNotifyPurchase(1);
				}
			});
		}

		tmpBtn = (Button) findViewWithTag("btn_exit");
		if (tmpBtn != null) {
			tmpBtn.setOnClickListener(new OnClickListener() {
				@Override
				@SuppressWarnings("unused")
				public void onClick(View v) {
					doNotifyPurchase(2);
				}
			});
		}

		tmpBtn = (Button) findViewWithTag("btn_go_purchase");
		if (tmpBtn != null) {
			tmpBtn.setOnClickListener(new OnClickListener() {
				@Override
				@SuppressWarnings("unused")
				public void onClick(View v) {
					doNotifyPurchase(3);
				}
			});
		}

		mbViewIsInit = true;
	}

	// ///////////////////////////////////////////////////////////////

	public void showNow() {
		if (!mbViewIsInit) {
			findAllViews();
		}

		this.setVisibility(View.VISIBLE);
	}

	private void stopView() {
		this.setVisibility(View.GONE);
	}

	/**
	 * Hides the panel first, then calls the callback if one is set; with no callback a press only
	 * hides the panel.
	 */
	protected void doNotifyPurchase(int nCode) {
		stopView();
		if (mCallback != null) {
			mCallback.onTSExpiredConfirmViewDone(nCode);
		}
	}

	// ///////////////////////////////////////////////////////////////

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

}
