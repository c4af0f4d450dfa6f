/*
 * Shows a purchase prompt that hosts an ad view supplied from outside and reports whether the user
 * chose to buy. findAllViews() runs once: it fills the message and finds the ad container by tag.
 * Both buttons hide the view and pass a boolean to the Callback. setExpired() can be called at any
 * time and rewrites the message immediately.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSPurchaseConfirmViewAdlib extends LinearLayout {

	private Callback mCallback;
	protected boolean mbViewIsInit = false;

	private ViewGroup mAdContainer;
	private boolean mbExpired = false;

	public TSPurchaseConfirmViewAdlib(Context context, AttributeSet attrs) {
		super(context, attrs);

		setVisibility(View.GONE);
	}

	/**
	 * Initialises first so the container is known, then replaces whatever ad view it held. If no
	 * adlib_container tag exists, the given view is not added.
	 */
	public void seAdView(View view) {
		findAllViews();

		if (mAdContainer != null) {
			mAdContainer.removeAllViews();
			mAdContainer.addView(view);
		}
	}

	public void setExpired(boolean expired) {
		mbExpired = expired;
		updateMessage();
	}

	/**
	 * Picks one of two string keys by the expired flag. The message label is looked up again on
	 * every call, so this also works before initialisation.
	 */
	private void updateMessage() {
		String szConfirmOrg;
		ResourceLoader resourceLoader = ResourceLoader.getInstance(getContext());
		if (mbExpired) {
			szConfirmOrg = resourceLoader.getString("@string/confirm_purchase", "");
		} else {
			szConfirmOrg = resourceLoader.getString("@string/confirm_purchase_no_exp", null);
		}
		TextView tempView = (TextView) findViewWithTag("tv_message");
		if (tempView != null) {
			tempView.setText(szConfirmOrg);
		}
	}

	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}

		updateMessage();

		if (mAdContainer == null) {
			mAdContainer = (ViewGroup) findViewWithTag("adlib_container");
		}

		Button btnNow = (Button) findViewWithTag("btn_purchase_now");
		if (btnNow != null) {
			btnNow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doNotifyPurchase(true);
				}
			});
		}

		Button btnLater = (Button) findViewWithTag("btn_purchase_later");
		if (btnLater != null) {
			btnLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doNotifyPurchase(false);
				}
			});
		}

		mbViewIsInit = true;
	}

	public void showNow() {
		if (mbViewIsInit == false) {
			findAllViews();
		}

		setVisibility(View.VISIBLE);
	}

	public void stopView() {
		setVisibility(View.GONE);
	}

	/**
	 * Hides the view first, then notifies the callback if one is set.
	 */
	protected void doNotifyPurchase(boolean purchase) {
		stopView();
		if (mCallback != null) {
			mCallback.onPurchaseConfirmViewDone(purchase);
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public interface Callback {
		void onPurchaseConfirmViewDone(boolean purchase);
	}
}
