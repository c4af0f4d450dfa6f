/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

/** The interstitial's time is up: it closes. */
final class AdlibInterstitialActivity$1 implements Runnable {
	private final AdlibInterstitialActivity activity;

	AdlibInterstitialActivity$1(AdlibInterstitialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.scheduleClose();
	}
}
