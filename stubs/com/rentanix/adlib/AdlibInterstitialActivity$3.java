/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

/** Closes the interstitial when the page or the user asks. */
final class AdlibInterstitialActivity$3 implements Runnable {
	private final AdlibInterstitialActivity activity;

	AdlibInterstitialActivity$3(AdlibInterstitialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!activity.isFinishing())
			activity.finish();
	}
}
