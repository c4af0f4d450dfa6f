package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.view.inputview.TSInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One keyboard session: the service's state is process-wide, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSGlobalIMETest {
	@Test
	public void typing() {
		KeyboardHarness k = new KeyboardHarness();
		final int[] action = {0};
		k.edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				action[0] = actionId;
				return true;
			}
		});
		TSKeyboardSettings.getInstance(k.ime).setBoolean("use_emojikey", true);
		k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);

		// letters, one-shot shift, space, delete
		k.type("Hi there");
		assertEquals("Hi there", k.text());
		k.tap(KeyEvent.KEYCODE_DEL);
		k.tap(KeyEvent.KEYCODE_DEL);
		assertEquals("Hi the", k.text());

		// enter performs the field's action
		k.tap(KeyEvent.KEYCODE_ENTER);
		assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
		assertEquals("Hi the", k.text());

		// ?123 shows the symbols: the first key of the second row is '@' on page one
		k.tap(TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE);
		assertEquals("kbd_symbol_symbol", k.currentKeyboard().mKeyboardID);
		k.tap(KeyEvent.KEYCODE_A);
		k.tap(KeyEvent.KEYCODE_0);
		assertEquals("Hi the@1", k.text());

		// the emoticon key opens the emoticons, and again goes back to the letters
		k.tap(TSKeyCode.KEYCODE_EMOTICON_KEY);
		assertEquals("kbd_symbol_emoticon", k.currentKeyboard().mKeyboardID);
		k.tap(KeyEvent.KEYCODE_A);
		assertEquals("Hi the@1(^_^)", k.text());
		k.tap(TSKeyCode.KEYCODE_EMOTICON_KEY);
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);

		// phone and number fields open their pads
		k.edit.setText("");
		k.start(InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_NONE);
		assertEquals("kbd_symbol_phonepad", k.currentKeyboard().mKeyboardID);
		k.tap(KeyEvent.KEYCODE_1);
		k.tap(KeyEvent.KEYCODE_A);
		assertEquals("1+", k.text());
		k.start(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NONE);
		assertEquals("kbd_symbol_number", k.currentKeyboard().mKeyboardID);

		// the enter key shows the search icon for the search action only, not for 'previous'
		k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_PREVIOUS);
		TSKey enter = k.currentKeyboard().getKeyByCode(KeyEvent.KEYCODE_ENTER);
		assertSame(k.ime.getCurrentSkin().getKeyIcon("enter_normal"), TSInputView.getInputView().getImageForKey(enter, false, false));
	}
}
