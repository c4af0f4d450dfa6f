package com.ralnelia.gkbd;

/**
 * The store this build is published on.
 */
public final class Market {
	public static String getMarketName() {
		return "Google Play";
	}
}
