package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGlobalIMETest {
	@Test
	public void typesWithShiftAndSpace() {
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);
		k.type("Hi there");
		assertEquals("Hi there", k.text());
	}
}
