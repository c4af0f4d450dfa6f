/* Stand-in for the Adlib ad SDK (not served): only what this app calls; it never serves an ad. */
package com.rentanix.adlib;

import android.content.Context;

public class AdlibConfig {
	private static AdlibConfig instance;

	/** The interstitial the SDK pre-loads; with no ad to load it stays empty. */
	public AdlibPreInterstitialView preInterstitialView;

	private AdlibConfig() {
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			preInterstitialView = new AdlibPreInterstitialView(app);
		} catch (ReflectiveOperationException e) {
			// no application yet: nothing pre-loaded
		}
	}

	public static synchronized AdlibConfig getInstance() {
		if (instance == null)
			instance = new AdlibConfig();
		return instance;
	}
}
