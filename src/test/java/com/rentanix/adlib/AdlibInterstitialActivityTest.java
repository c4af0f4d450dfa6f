/*
 * Opens the interstitial activity with a sec extra of 1. It checks that the shared preloaded view
 * gets attached, that the shown and closed broadcasts are sent, and that the activity finishes by
 * itself after about a second.
 */
package com.rentanix.adlib;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdlibInterstitialActivityTest {
	/**
	 * Searches every broadcast the application shadow recorded for one with the given action.
	 */
	private static boolean broadcast(String action) {
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (Intent intent : sent)
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void showsForItsSecondsThenCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdlibInterstitialActivity.class).putExtra("sec", 1);
		// The preloaded view is taken from the config singleton before setup, so the test can
		// check afterwards that the activity attached it.
		AdlibPreInterstitialView preloaded = AdlibConfig.getInstance().preInterstitialView;
		ActivityController<AdlibInterstitialActivity> controller = Robolectric.buildActivity(AdlibInterstitialActivity.class, intent).setup();
		assertTrue(preloaded.isAttachedToWindow());
		assertTrue(broadcast("com.rentanix.adlib.interstitial_showed"));
		// At 900 ms the activity is still open, and by 1300 ms it is finishing, which brackets the
		// one-second timer.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertFalse(controller.get().isFinishing());
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertTrue(controller.get().isFinishing());
		// The closed broadcast is checked only after the activity has been paused.
		controller.pause();
		assertTrue(broadcast("com.rentanix.adlib.interstitial_closed"));
	}
}
