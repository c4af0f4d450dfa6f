/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

/** The page's "gotoAds" bridge. */
final class AdlibPreInterstitialView$AndroidBridge {
	final AdlibPreInterstitialView view;

	AdlibPreInterstitialView$AndroidBridge(AdlibPreInterstitialView view) {
		this.view = view;
	}
}
