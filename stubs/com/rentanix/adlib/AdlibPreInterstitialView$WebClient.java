/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

import android.webkit.WebViewClient;

final class AdlibPreInterstitialView$WebClient extends WebViewClient {
	final AdlibPreInterstitialView view;

	AdlibPreInterstitialView$WebClient(AdlibPreInterstitialView view, byte unused) {
		this.view = view;
	}
}
