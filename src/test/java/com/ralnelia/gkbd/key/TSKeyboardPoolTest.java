/*
 * Loads every keyboard definition through the global IME's keyboard pool. It checks them against
 * the id list in the keyboard_id_def resource, against each language's default keyboard, against
 * keys that come from an included bottom-row fragment, and against the two-way link between a
 * portrait keyboard and its landscape copy. A second test covers TSKeyCode's string lookup, which
 * needs initInstance first.
 */
package com.ralnelia.gkbd.key;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSKeyboardPoolTest {
	@Test
	public void everyListedKeyboardLoadsWithParentsAndIncludes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The global instance is initialised first because the pool and the language set used
		// below are read from it.
		TSGlobalIME.initGlobalInstance(context);
		TSKeyboardPool pool = TSKeyboardPool.getInstance();
		JSONArray ids = JSONReader.readJsonFromResource(context, "keyboard_id_def").getJSONArray("ids");
		// The pool must hold exactly as many keyboards as the list names, and every listed id must
		// also resolve below.
		assertEquals(ids.length(), pool.getKeyboardCount());
		for (int i = 0; i < ids.length(); i++)
			assertNotNull(ids.getString(i), pool.getKeyboard(ids.getString(i)));

		// every language's default keyboard is there and is that language's
		TSLanguageSet languages = TSLanguageSet.getInstance();
		for (int i = 0; i < languages.getLanguageCount(); i++) {
			TSLanguage language = languages.getLanguageInfoAt(i);
			TSKeyboard keyboard = pool.getKeyboard(language.mDefaultKeyboardID);
			assertNotNull(language.mISO, keyboard);
			assertEquals(language.mISO, keyboard.mLanguageCode);
		}

		// the bottom rows come from an #include, their keys named in keycode_def
		TSKeyboard qwerty = pool.getKeyboard("kbd_en_qwerty");
		assertNotNull(qwerty.getKeyByCode(TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE));
		assertNotNull(qwerty.getKeyByCode(TSKeyCode.KEYCODE_USER_SETTINGS));
		assertNotNull(qwerty.getKeyByCode(TSKeyCode.KEYCODE_SPACE));
		assertEquals("en", qwerty.mLanguageCode);

		// a landscape keyboard is its parent's copy and leads back to it
		TSKeyboard land = pool.getKeyboard("kbd_symbol_numberland");
		TSKeyboard port = pool.getKeyboard("kbd_symbol_number");
		// The landscape copy has the same row count as its portrait parent. It names the parent in
		// mKeyboardID_ForPortrait, and the parent names it back in mKeyboardID_ForLandScape.
		assertEquals(port.getRowNum(), land.getRowNum());
		assertEquals("kbd_symbol_number", land.mKeyboardID_ForPortrait);
		assertEquals("kbd_symbol_numberland", port.mKeyboardID_ForLandScape);
		assertEquals("symbol", land.mLanguageCode);
	}

	@Test
	public void unknownNamesAndCharactersGiveNoCode() {
		TSKeyCode.initInstance(RuntimeEnvironment.getApplication());
		// Lookup accepts a full name in lower case, the short name "ub" and a single letter. A
		// numeric string is not read as a code, and an unmatched string gives 0.
		assertEquals(TSKeyCode.KEYCODE_EMOTICON_KEY, TSKeyCode.getKeyCodeByString("keycode_emoticon_key"));
		assertEquals(TSKeyCode.KEYCODE_USER_B, TSKeyCode.getKeyCodeByString("ub"));
		assertEquals(TSKeyCode.KEYCODE_A, TSKeyCode.getKeyCodeByString("A"));
		assertEquals(0, TSKeyCode.getKeyCodeByString("62"));
		assertEquals(0, TSKeyCode.getKeyCodeByString("KEYCODE_NOT_THERE"));
	}
}
