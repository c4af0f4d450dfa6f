/* Stand-in for the Google Mobile Ads SDK (not served): only what this app calls; it never serves an ad. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
