/*
 * Registers a TSPackageReceiver on the application context and checks that package broadcasts
 * reach its callback. Each one carries the package name from the data URI and a code for the
 * action. After unregistering, no more broadcasts arrive.
 */
package com.ralnelia.gkbd.receiver;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSPackageReceiverTest {
	@Test
	public void registeredReceiverHandsPackageChangesToItsCallback() {
		Context context = RuntimeEnvironment.getApplication();
		final List<String> heard = new ArrayList<String>();
		TSPackageReceiver receiver = new TSPackageReceiver(new TSPackageReceiver.Callback() {
			@Override
			public void onSystemPackageChanged(String packageName, int what, String action) {
				heard.add(packageName + ":" + what);
			}
		});
		receiver.registerMe(context);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.skin.blue")));
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.skin.red")));
		// Broadcasts are delivered on the main looper, so it must be idled before the callback has
		// run. Removal is reported as 4 and addition as 1, in the order they were sent.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("com.example.skin.blue:4", "com.example.skin.red:1"), heard);

		receiver.unRegisterMe(context);
		// A second unregister must not throw. The green removal must then not reach the callback,
		// which leaves two entries.
		receiver.unRegisterMe(context);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.skin.green")));
		ShadowLooper.idleMainLooper();
		assertEquals(2, heard.size());
	}
}
