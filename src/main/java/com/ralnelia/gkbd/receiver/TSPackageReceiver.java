/*
 * Forwards package broadcasts to one callback as a small number: the action's index in ACTIONS
 * plus one, so ACTION_PACKAGE_REMOVED arrives as 4. registerMe and unRegisterMe take the context
 * to register with; the mbRegistered flag makes repeated calls of either one do nothing.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Registered at run time by the screens that list packs; hands each package change to its callback.
 * what: 1 added, 2 replaced, 3 changed, 4 removed, 5 fully removed.
 */
public class TSPackageReceiver extends BroadcastReceiver {
	public interface Callback {
		void onSystemPackageChanged(String packageName, int what, String action);
	}

	/**
	 * This order fixes the what codes. Inserting an action would shift the code of every action
	 * after it.
	 */
	private static final String[] ACTIONS = {
		Intent.ACTION_PACKAGE_ADDED,
		Intent.ACTION_PACKAGE_REPLACED,
		Intent.ACTION_PACKAGE_CHANGED,
		Intent.ACTION_PACKAGE_REMOVED,
		Intent.ACTION_PACKAGE_FULLY_REMOVED,
	};

	private Callback mCallback;
	private boolean mbRegistered = false;

	public TSPackageReceiver(Callback callback) {
		mCallback = callback;
	}

	public void registerMe(Context context) {
		if (mbRegistered)
			return;
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(action);
		}
		// Package broadcasts carry a package: URI. Without this scheme the filter would match none
		// of them.
		filter.addDataScheme("package");
		context.registerReceiver(this, filter);
		mbRegistered = true;
	}

	public void unRegisterMe(Context context) {
		if (!mbRegistered)
			return;
		// Cleared before unregistering, so the object can be registered again even if the call
		// throws. The exception for a receiver the context does not know is ignored.
		mbRegistered = false;
		try {
			context.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String action = intent.getAction();
		// A broadcast with no data or no action is dropped, and so is every broadcast when there
		// is no callback.
		if (data == null || action == null || mCallback == null)
			return;
		for (int i = 0; i < ACTIONS.length; i++) {
			if (ACTIONS[i].equals(action)) {
				// For a package:name URI, the scheme-specific part is the package name.
				mCallback.onSystemPackageChanged(data.getSchemeSpecificPart(), i + 1, action);
				return;
			}
		}
	}
}
