package com.ralnelia.gkbd;

import android.content.Context;

import com.ralnelia.gkbd.settings.TSKeyboardSettings;

/**
 * Debug mode, kept in the keyboard settings so that the keyboard process sees what the settings
 * screen switched.
 */
public class TSDebugModeManager {
	private static final String KEY_DEBUG_MODE = "debug_mode";
	private static TSDebugModeManager s_instance = null;
	private Context mContext;

	private TSDebugModeManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized TSDebugModeManager getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new TSDebugModeManager(context);
		}
		return s_instance;
	}

	public boolean isDebugMode() {
		return TSKeyboardSettings.getInstance(mContext).getBoolean(KEY_DEBUG_MODE, false);
	}

	public void enableDebugMode(boolean enable) {
		TSKeyboardSettings.getInstance(mContext).setBoolean(KEY_DEBUG_MODE, enable);
	}

	public boolean isLanguagePackDebug() {
		return isDebugMode();
	}

	/**
	 * "" when debug mode is off.
	 */
	public String getSkinDebugKey() {
		return isDebugMode() ? "true" : "";
	}
}
