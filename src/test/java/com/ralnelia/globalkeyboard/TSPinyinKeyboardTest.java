/*
 * Types pinyin on the Chinese keyboards through KeyboardHarness and checks the composing text, the
 * candidate words, and what the double-pinyin keyboard draws. Rendering the input view to a bitmap
 * lets the test compare a key's pixels before and after an initial is typed.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;

import com.ralnelia.gkbd.view.inputview.TSInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * Chinese typing on the pinyin and double-pinyin keyboards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSPinyinKeyboardTest {
	static void chinese(KeyboardHarness k, String keyboardID) {
		k.startIn("zh", keyboardID);
		assertEquals(keyboardID, k.currentKeyboard().mKeyboardID);
	}

	/**
	 * Key rectangles are relative to the input view, so the view's top is added to find the same
	 * area in the rendered bitmap.
	 */
	static int[] pixels(Bitmap bitmap, Rect r) {
		int[] out = new int[r.width() * r.height()];
		bitmap.getPixels(out, 0, r.width(), r.left, r.top + TSInputView.getInputView().getTop(), r.width(), r.height());
		return out;
	}

	@Test
	public void pinyinAndShuangpinGiveWordsForWhatIsTyped() {
		KeyboardHarness k = new KeyboardHarness();
		chinese(k, "kbd_zh_pinyin");
		k.type("nihao");
		// The composing text splits the typed letters into syllables with an apostrophe.
		assertEquals("ni'hao", k.text());
		List<String> words = k.candidates();
		assertTrue(words.toString(), words.contains("你好"));
		k.tap(KeyEvent.KEYCODE_DEL);
		assertEquals("ni'ha", k.text());
		k.type("o");
		// Picking a word commits it and leaves no candidates.
		k.ime.onSuggestionSelected(k.candidates().indexOf("你好"), "你好", true);
		assertEquals("你好", k.text());
		assertTrue(k.candidates().isEmpty());

		// hao in full, then in two keys of the double-pinyin scheme
		k.type("hao");
		List<String> full = k.candidates();
		// Space commits the word typed in full pinyin, and the text is cleared before switching
		// keyboards.
		k.tap(KeyEvent.KEYCODE_SPACE);
		k.edit.setText("");
		chinese(k, "kbd_zh_shuangpin");
		Rect q = k.currentKeyboard().getKeyByCode(KeyEvent.KEYCODE_Q).getRect();
		int[] before = pixels(k.render(), q);
		k.type("h");
		// after an initial the keys show the finals: q's label changes
		assertFalse(Arrays.equals(before, pixels(k.render(), q)));
		// h and k in the double-pinyin scheme must give the same candidates as hao typed in full.
		k.type("k");
		assertEquals(full, k.candidates());
	}
}
