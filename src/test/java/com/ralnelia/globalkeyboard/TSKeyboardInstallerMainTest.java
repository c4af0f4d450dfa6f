/*
 * Drives the setup wizard through all seven of its steps under Robolectric, using shadows to fake
 * which input methods are enabled and which is the default, and checks that the boot receiver's
 * reminder notification opens the wizard. Each helper acts on a view and then runs the main
 * looper, so posted work finishes before the next assertion. The steps in the walk test must run
 * in order, because every click moves the same wizard instance forward and its database and
 * settings changes carry on to later steps. The step that is showing is read from the text of the
 * next button.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.receiver.TSBootCompletedReceiver;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TSKeyboardInstallerMainTest {
	/**
	 * Polls up to 500 times. Each round moves the main looper's clock on by 20 ms and sleeps 5 ms
	 * of real time so background loading can post its result, which gives at most about 10 s of
	 * looper time.
	 */
	static void waitUntil(BooleanSupplier ready) throws InterruptedException {
		for (int i = 0; i < 500 && !ready.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		// The condition is checked once more after the loop, so one that never came true fails
		// here instead of passing silently.
		assertTrue(ready.getAsBoolean());
	}

	static Button button(Activity a, int id) {
		return (Button) a.findViewById(id);
	}

	/**
	 * Returns true only when the next button exists and its label matches the string resource; the
	 * wizard reuses this one button, and its text tells which step is showing.
	 */
	static boolean showing(Activity a, int textId) {
		Button next = button(a, R.id.btn_next);
		return next != null && next.getText().toString().equals(a.getString(textId));
	}

	/**
	 * Gets a fresh row view from the adapter and passes the position as both position and id.
	 * Draining the looper afterwards applies the choice before the caller asserts.
	 */
	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void walksFromWelcomeToDone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		ActivityController<TSKeyboardInstallerMain> controller = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup();
		final TSKeyboardInstallerMain wizard = controller.get();
		// the preparing overlay holds the button until the definitions are loaded
		waitUntil(() -> button(wizard, R.id.btn_next).isEnabled());

		// not enabled: step 1 turns it on in the input method settings, coming back goes to step 2
		button(wizard, R.id.btn_next).performClick();
		assertTrue(showing(wizard, R.string.z_install_btn_activatekeyboard));
		button(wizard, R.id.btn_next).performClick();
		// getNextStartedActivity removes the recorded intent, so later checks in this test only
		// see activities started after this one.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, Shadows.shadowOf(wizard).getNextStartedActivity().getAction());
		// The id of this InputMethodInfo for the app's IME service is the value the
		// default-input-method setting must hold later.
		InputMethodInfo mine = new InputMethodInfo(context.getPackageName(), TSGlobalIME.class.getName(), "Global Keyboard", null);
		Shadows.shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(mine));
		// Pausing and resuming makes the wizard read the enabled list again, as it would after the
		// user returns from the system settings.
		controller.pause().resume();
		assertTrue(showing(wizard, R.string.z_install_btn_selectkeyboard));

		// step 2 polls until the keyboard is the current one, then shows step 3 and its tutorial
		button(wizard, R.id.btn_next).performClick();
		// After 600 ms of looper time with no default set, the step must not change, which shows
		// that polling alone does not advance it.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(showing(wizard, R.string.z_install_btn_selectkeyboard));
		// Setting the secure default to this IME's id is what the poll waits for; the next 600 ms
		// gives it time to notice the change.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, mine.getId());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(showing(wizard, R.string.btn_install_next));
		// Moving to step 3 also starts the tutorial activity.
		assertEquals(TSTransActivity.class.getName(), Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

		// step 3 lists the languages: English is on and cannot be turned off; Korean is ticked here
		ListView languages = (ListView) wizard.findViewById(R.id.ts_setting_list_view);
		// There is one row per language in the language set, and row 0 (English) is disabled so it
		// cannot be unticked.
		assertEquals(TSLanguageSet.getInstance().getLanguageCount(), languages.getAdapter().getCount());
		assertFalse(languages.getAdapter().isEnabled(0));
		// Clicking row 1 writes to the keyboard database, so a new handle sees both en and ko
		// enabled; the handle is closed once it has been read.
		clickRow(languages, 1);
		TSKeyboardDB db = TSKeyboardDB.getDatabase(wizard);
		assertTrue(db.isEnabledLanguage("en"));
		assertTrue(db.isEnabledLanguage("ko"));
		db.close();

		// step 4: a skin applied here becomes the keyboard's skin
		button(wizard, R.id.btn_next).performClick();
		ListView skins = (ListView) wizard.findViewById(R.id.ts_setting_list_view);
		// Four skins are listed, and clicking row 2 stores skin_mint as the current skin in the
		// shared settings right away.
		assertEquals(4, skins.getAdapter().getCount());
		clickRow(skins, 2);
		assertEquals("skin_mint", TSKeyboardSettings.getInstance(wizard).getCurSkinID());

		// steps 5 and 6 are settings lists; back goes one step back
		button(wizard, R.id.btn_next).performClick();
		ListView size = (ListView) wizard.findViewById(R.id.ts_setting_list_view);
		// Step 5's list has one row and step 6's has six, so the row count tells the two steps
		// apart.
		assertEquals(1, size.getAdapter().getCount());
		button(wizard, R.id.btn_next).performClick();
		// A back key-up on step 6 returns to step 5, which shows as the one-row list again; the
		// next click moves forward to step 6.
		wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, ((ListView) wizard.findViewById(R.id.ts_setting_list_view)).getAdapter().getCount());
		button(wizard, R.id.btn_next).performClick();
		assertEquals(6, ((ListView) wizard.findViewById(R.id.ts_setting_list_view)).getAdapter().getCount());

		// step 7: the options open the settings, close ends the wizard
		button(wizard, R.id.btn_next).performClick();
		button(wizard, R.id.btn_options).performClick();
		assertEquals(TSKeyboardSettingActivity.class.getName(), Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		button(wizard, R.id.btn_close).performClick();
		assertTrue(wizard.isFinishing());
	}

	/**
	 * Calls the receiver directly with ACTION_BOOT_COMPLETED. Exactly one notification must be
	 * posted, and the shadow of its content PendingIntent gives back the intent it wraps.
	 */
	@Test
	public void bootReminderOpensTheWizard() {
		Context context = RuntimeEnvironment.getApplication();
		new TSBootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TSKeyboardInstallerMain.class.getName(), open.getComponent().getClassName());
	}
}
