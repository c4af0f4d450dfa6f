/* Stand-in for the Google Mobile Ads SDK (not served): only what this app calls; it never serves an ad. */
package com.google.android.gms.ads;

public class LoadAdError {
	private final String mMessage;

	public LoadAdError(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
