package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Japanese typing: romaji with kana-kanji conversion, and the 12-key kana pad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSJapaneseKeyboardTest {
	static void japanese(KeyboardHarness k, String keyboardID) {
		k.startIn("ja", keyboardID);
		assertEquals(keyboardID, k.currentKeyboard().mKeyboardID);
	}

	@Test
	public void romajiConvertsAndTwelveKeyCyclesKana() throws Exception {
		KeyboardHarness k = new KeyboardHarness();
		japanese(k, "kbd_ja_romaji");
		k.type("nihongo");
		assertEquals("にほんご", k.text());
		assertEquals("にほんご", k.composing());
		// predictions follow a moment later
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(k.candidates().contains("日本語"));

		// space converts; the candidates of the clause include 日本語, and enter commits it
		k.tap(KeyEvent.KEYCODE_SPACE);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(k.candidates().contains("日本語"));
		k.tap(KeyEvent.KEYCODE_ENTER);
		assertEquals("日本語", k.text());

		// 12-key: three taps of か give く; after a pause a tap starts a new kana; delete takes one back
		k.edit.setText("");
		japanese(k, "kbd_ja_12key");
		k.tapLabels("か か か");
		assertEquals("く", k.text());
		Thread.sleep(1100);
		k.tapLabels("か");
		assertEquals("くか", k.text());
		k.tap(KeyEvent.KEYCODE_DEL);
		assertEquals("く", k.text());
	}
}
