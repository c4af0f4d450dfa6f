package com.ralnelia.gkbd;

import android.content.Intent;
import android.net.Uri;

import com.ralnelia.globalkeyboard.BuildConfig;

/**
 * Build-wide constants of this (Google Play) build.
 */
public final class TSConst {
	public static final boolean S_ENABLE_MULTITOUCH = true;

	private static final String GOOGLE_DETAIL_URL = "https://play.google.com/store/apps/details?id=";
	private static final String INFO_URL = "https://m.vendor.example/appmng/keyboard";

	/**
	 * Opens this app's page in the store; usable from a service or a notification.
	 */
	public static Intent getGoMarketIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static String getGoogleDetailURL(String packageName) {
		return GOOGLE_DETAIL_URL + packageName;
	}

	public static boolean isLanguagePackReadyOnMarket() {
		return true;
	}

	public static String getInfoURL() {
		return INFO_URL;
	}
}
