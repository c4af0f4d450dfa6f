/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

import android.os.Handler;
import android.os.Message;

/** What the interstitial's view reports to: any report closes the screen. */
final class AdlibInterstitialActivity$2 extends Handler {
	private final AdlibInterstitialActivity activity;

	AdlibInterstitialActivity$2(AdlibInterstitialActivity activity) {
		this.activity = activity;
		// the shown view is taken: an empty one is pre-loaded for the next showing, as the next ad would be
		AdlibConfig.getInstance().preInterstitialView = new AdlibPreInterstitialView(activity.getApplicationContext());
	}

	@Override
	public void handleMessage(Message msg) {
		activity.scheduleClose();
	}
}
