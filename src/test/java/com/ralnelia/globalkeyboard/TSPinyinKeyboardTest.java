package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.toolbar.TSToolbarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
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

	static List<String> candidates(KeyboardHarness k) {
		List<String> words = new ArrayList<String>();
		ViewGroup column = (ViewGroup) TSInputView.getInputView().getParent();
		TSDicCandidateSet set = ((TSToolbarContainer) column.getChildAt(0)).getDicToolbar().getSuggestions();
		for (int i = 0; set != null && i < set.size(); i++)
			words.add(set.get(i).toString());
		return words;
	}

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
		assertEquals("ni'hao", k.text());
		List<String> words = candidates(k);
		assertTrue(words.toString(), words.contains("你好"));
		k.tap(KeyEvent.KEYCODE_DEL);
		assertEquals("ni'ha", k.text());
		k.type("o");
		k.ime.onSuggestionSelected(candidates(k).indexOf("你好"), "你好", true);
		assertEquals("你好", k.text());
		assertTrue(candidates(k).isEmpty());

		// hao in full, then in two keys of the double-pinyin scheme
		k.type("hao");
		List<String> full = candidates(k);
		k.tap(KeyEvent.KEYCODE_SPACE);
		k.edit.setText("");
		chinese(k, "kbd_zh_shuangpin");
		Rect q = k.currentKeyboard().getKeyByCode(KeyEvent.KEYCODE_Q).getRect();
		int[] before = pixels(k.render(), q);
		k.type("h");
		// after an initial the keys show the finals: q's label changes
		assertFalse(Arrays.equals(before, pixels(k.render(), q)));
		k.type("k");
		assertEquals(full, candidates(k));
	}
}
