/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

import android.webkit.WebChromeClient;

final class AdlibPreInterstitialView$ChromeClient extends WebChromeClient {
	final AdlibPreInterstitialView view;

	AdlibPreInterstitialView$ChromeClient(AdlibPreInterstitialView view, byte unused) {
		this.view = view;
	}
}
