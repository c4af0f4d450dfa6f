/*
 * Checks that landscape qualifiers make a number field open the landscape number keyboard, and
 * that the emoticon key toggles to and from the landscape emoticon keyboard.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class TSGlobalIMELandscapeTest {
	@Test
	public void landscapeUsesTheLandscapeKeyboardsOfTheChain() {
		KeyboardHarness k = new KeyboardHarness();
		// The emoticon key appears only when this setting is on; without it, the tap below finds
		// no key and throws an AssertionError.
		TSKeyboardSettings.getInstance(k.ime).setBoolean("use_emojikey", true);
		k.start(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
		assertEquals("kbd_symbol_numberland", k.currentKeyboard().mKeyboardID);
		k.type("42");
		assertEquals("42", k.text());
		k.tap(TSKeyCode.KEYCODE_EMOTICON_KEY);
		assertEquals("kbd_symbol_emoticonland", k.currentKeyboard().mKeyboardID);
		k.tap(TSKeyCode.KEYCODE_EMOTICON_KEY);
		k.tap(TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE);
		assertEquals("kbd_symbol_symbol", k.currentKeyboard().mKeyboardID);
		// On the symbol keyboard, the key with code KEYCODE_0 types '1', so "42" becomes "421".
		k.tap(KeyEvent.KEYCODE_0);
		assertEquals("421", k.text());
	}
}
