/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

public class AdlibManager {
	/** The pre-loaded interstitial's page reported that it loaded. */
	public void onInterstitialLoaded() {
	}
}
