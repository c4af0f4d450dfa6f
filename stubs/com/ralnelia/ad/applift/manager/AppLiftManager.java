/* Stand-in for the AppLift ad SDK (not served): only what this app calls; it never serves an ad. */
package com.ralnelia.ad.applift.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppLiftManager {
	private static AppLiftManager instance;

	/** Packages it advertises; nothing unless the SDK adds one. */
	final List<String> advertised = new ArrayList<String>();

	public static synchronized AppLiftManager getInstance(Context context) {
		if (instance == null)
			instance = new AppLiftManager();
		return instance;
	}

	public void removeAdByName(String packageName) {
		advertised.remove(packageName);
	}

	public static void release(AppLiftManager manager) {
	}
}
