/*
 * Uses the languages screen and the Korean detail screen under Robolectric, then starts the input
 * method with KeyboardHarness to see how the saved choices reach the keyboard. The ticks written
 * through the activity and the main language written to the shared settings are read when k.start
 * builds the keyboard. Because of that, each change is followed by a new start before anything is
 * checked.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The languages screen: which languages are ticked, and what ticking one does to the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSLanguageSettingActivityTest {
	@Test
	public void openedFirstInAProcessShowsEnglishTicked() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		// On a first open, the en preference reads true even though the fallback passed here is
		// false.
		assertTrue(screen.getPrefBooleanVal("en", false));
	}

	@Test
	public void koreanRowOpensItsSettingsWhereTheDefaultKeyboardIsChosen() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		// A button click on the ko row, with a null view, starts the Korean detail activity; the
		// test builds that activity from the recorded intent.
		screen.onListItemButtonClicked("ko", null);
		Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(TSKoreanSettingDetailActivity.class.getName(), started.getComponent().getClassName());

		TSKoreanSettingDetailActivity korean = Robolectric.buildActivity(TSKoreanSettingDetailActivity.class, started).setup().get();
		TSSimpleListView list = (TSSimpleListView) korean.findViewById(R.id.ts_setting_list_view);
		// The position of kbd_ko_chunjiin in the pool's Korean id list is used as the row index,
		// so the detail list must show Korean keyboards in the pool's order.
		int chunjiin = TSKeyboardPool.getInstance().getKeyboardIDsForLang("ko").indexOf("kbd_ko_chunjiin");
		// The click stores the keyboard as the database's default for ko, which a new handle reads
		// back.
		korean.onTSSimpleListViewItemClick(list, chunjiin);
		TSKeyboardDB db = TSKeyboardDB.getDatabase(korean);
		assertEquals("kbd_ko_chunjiin", db.getDefaultKeyboardID("ko"));
		db.close();
	}

	@Test
	public void languagesTickedHereJoinTheKeyboardAndTypeTheirScript() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		// Ticking ru and ar enables them for the keyboard; the main language chosen next decides
		// which one opens.
		screen.setPrefBooleanVal("ru", true);
		screen.setPrefBooleanVal("ar", true);

		// the keyboard opens in the main language, Russian, with Arabic in its chain
		TSKeyboardSettings.getInstance(screen).setMainLanguage("ru");
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals("ru", k.currentKeyboard().mLanguageCode);
		// mCurKeyobardChain holds one keyboard per enabled language, so Arabic is in it even while
		// Russian is showing.
		assertNotNull(TSInputView.getInputView().mCurKeyobardChain.getKeyboarByLang("ar"));
		k.tapLabels("п р и в е т");
		assertEquals("привет", k.text());

		// The text is cleared and the keyboard started again after the main language changes, so
		// it reopens in Arabic.
		k.edit.setText("");
		TSKeyboardSettings.getInstance(screen).setMainLanguage("ar");
		k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		k.tapLabels("س ل ا م");
		assertEquals("سلام", k.text());
	}

	@Test
	public void languageKeyOnEnglishNamesTheLanguageItSwitchesTo() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		TSKeyboardSettings.getInstance(screen).setBoolean("use_engkey", true);
		TSKeyboardSettings.getInstance(screen).setMainLanguage("en");
		screen.setPrefBooleanVal("ko", true);
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals("en", k.currentKeyboard().mLanguageCode);
		// On English, the language key's label names the other enabled language, in its short
		// display form.
		assertEquals(TSLanguageSet.getLanguageDisplayNameForSmallKey("ko"),
				k.currentKeyboard().getKeyByCode(TSKeyCode.KEYCODE_USER_ENG_KEY).mKeyLabel);

		// Korean gives way to Russian: the key names Russian and goes there
		screen.setPrefBooleanVal("ko", false);
		screen.setPrefBooleanVal("ru", true);
		k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals(TSLanguageSet.getLanguageDisplayNameForSmallKey("ru"),
				k.currentKeyboard().getKeyByCode(TSKeyCode.KEYCODE_USER_ENG_KEY).mKeyLabel);
		k.tap(TSKeyCode.KEYCODE_USER_ENG_KEY);
		assertEquals("ru", k.currentKeyboard().mLanguageCode);
	}
}
