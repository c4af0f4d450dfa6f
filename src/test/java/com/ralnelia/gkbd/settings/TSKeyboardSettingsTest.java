/*
 * Checks that TSKeyboardSettings fills its stored values from defaults when first created, and
 * that it reloads changes after releaseInstance drops the singleton. It also checks that the
 * purchase manager's trial survives two starts while offline. Each test releases the instance
 * first, so getInstance builds a fresh one from storage instead of reusing another test's.
 */
package com.ralnelia.gkbd.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TSKeyboardSettingsTest {
	@Test
	public void storedDefaultsComeFromPrefDefine() {
		Context context = RuntimeEnvironment.getApplication();
		TSKeyboardSettings.releaseInstance();
		TSKeyboardSettings settings = TSKeyboardSettings.getInstance(context);
		// bool, int and string entries are written to the settings table
		assertEquals("false", settings.getString("use_autocap", null));
		assertEquals("4", settings.getString("kbd_size", null));
		assertEquals("skin_shadowgray", settings.getString("currentskin", null));
		// select entries only give options: the getter's own default applies
		assertNull(settings.getString("key_tone", null));
		assertEquals("keytone_default", settings.getKeytoneID());

		// The release and reacquire show that setInt writes through to storage, not only to the
		// instance in memory.
		settings.setInt("kbd_size", 7);
		TSKeyboardSettings.releaseInstance();
		assertEquals(7, TSKeyboardSettings.getInstance(context).getKeyboardSize());
	}

	@Test
	public void installDateSetOfflineKeepsTheFullTrialOnTheNextStart() {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, the install time can only come from the package manager's
		// firstInstallTime, set here to an hour ago.
		Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// installed an hour ago, as the package manager reports it
		Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - 3600 * 1000;
		TSKeyboardSettings.releaseInstance();
		TSKeyboardSettings.getInstance(context);
		// The second start must keep the recorded install date rather than restart or shorten the
		// 30-day trial.
		TSKeyboardSettings.releaseInstance();
		TSKeyboardSettings.getInstance(context);
		assertEquals(30, TSPurchaseManager.getInstance(context).getTrialDays());
		assertFalse(TSPurchaseManager.getInstance(context).isExpired());
	}
}
