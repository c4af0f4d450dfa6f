/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

import android.content.Context;
import android.webkit.WebView;

public class NonLeakingWebView extends WebView {
	public NonLeakingWebView(Context context) {
		super(context.getApplicationContext());
	}
}
