package com.ralnelia.gkbd.voiceinput;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Voice input tuning read from the secure settings, with the caller's default when absent.
 */
public final class TSVoiceInputSettingsUtil {
	public static String getSettingsString(ContentResolver cr, String key, String defaultValue) {
		String value = Settings.Secure.getString(cr, key);
		return value == null ? defaultValue : value;
	}

	public static float getSettingsFloat(ContentResolver cr, String key, float defaultValue) {
		return Settings.Secure.getFloat(cr, key, defaultValue);
	}
}
