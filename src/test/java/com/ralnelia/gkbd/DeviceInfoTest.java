/*
 * Checks DeviceInfo against a keyboard driven through KeyboardHarness and against Robolectric's
 * input method and secure settings shadows. The first test turns on auto-capitalisation, starts a
 * text field that capitalises sentences, and steps the shift mode through taps of key 59 and some
 * typing. The second test changes the enabled input method list and the default input method, and
 * shows that "activated" and "running" are judged separately.
 */
package com.ralnelia.gkbd;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.globalkeyboard.KeyboardHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Test
	public void shiftCyclesAndAutoCapShiftDoesNotLock() {
		KeyboardHarness k = new KeyboardHarness();
		// The setting is stored before start so that the first field already applies auto-cap.
		TSKeyboardSettings.getInstance(k.ime).setBoolean("use_autocap", true);
		k.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_NONE);
		DeviceInfo di = DeviceInfo.getInstance(k.ime);
		// an empty sentence field starts with a capital
		assertEquals(1, di.getCurrentShiftMode());
		assertTrue(di.isShiftOnByAutoCap());
		// An auto-cap shift of 1 drops to 0 on one tap. A manual 1 goes to 2 on the next tap, and
		// 2 stays on across letters ("ab" becomes "AB") until another tap returns it to 0.
		k.tap(59);
		assertEquals("auto-cap shift goes off, not to lock", 0, di.getCurrentShiftMode());
		k.tap(59);
		assertEquals(1, di.getCurrentShiftMode());
		k.tap(59);
		assertEquals(2, di.getCurrentShiftMode());
		k.type("ab");
		assertEquals("AB", k.text());
		k.tap(59);
		assertEquals(0, di.getCurrentShiftMode());
		k.type("c");
		assertEquals("ABc", k.text());
	}

	@Test
	public void activatedAndRunningFollowTheInputMethodSettings() {
		Context context = RuntimeEnvironment.getApplication();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		InputMethodInfo mine = new InputMethodInfo(context.getPackageName(), TSGlobalIMEName, "Global Keyboard", null);
		InputMethodInfo other = new InputMethodInfo("com.example.other", "com.example.other.Ime", "Other", null);

		// With only the other keyboard enabled and set as the default, ours is neither activated
		// nor running.
		Shadows.shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(other));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, other.getId());
		assertFalse(DeviceInfo.isKeyboardActivated(context));
		assertFalse(DeviceInfo.isKeyboardRunning(context));

		// Being enabled is enough for activated, but running also needs ours as the default input
		// method.
		Shadows.shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(other, mine));
		assertTrue(DeviceInfo.isKeyboardActivated(context));
		assertFalse(DeviceInfo.isKeyboardRunning(context));

		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, mine.getId());
		assertTrue(DeviceInfo.isKeyboardRunning(context));
	}

	/**
	 * The service class name used to build this app's InputMethodInfo. The asserts rely on
	 * DeviceInfo recognising the id made from it together with the app's package name.
	 */
	static final String TSGlobalIMEName = "com.ralnelia.globalkeyboard.TSGlobalIME";
}
