package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.content.Intent;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The languages screen: which languages are ticked, and what ticking one does to the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TSLanguageSettingActivityTest {
	@Test
	public void openedFirstInAProcessShowsEnglishTicked() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		assertTrue(screen.getPrefBooleanVal("en", false));
	}

	@Test
	public void koreanRowOpensItsSettingsWhereTheDefaultKeyboardIsChosen() {
		TSLanguageSettingActivity screen = Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get();
		screen.onListItemButtonClicked("ko", null);
		Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(TSKoreanSettingDetailActivity.class.getName(), started.getComponent().getClassName());

		TSKoreanSettingDetailActivity korean = Robolectric.buildActivity(TSKoreanSettingDetailActivity.class, started).setup().get();
		TSSimpleListView list = (TSSimpleListView) korean.findViewById(R.id.ts_setting_list_view);
		int chunjiin = TSKeyboardPool.getInstance().getKeyboardIDsForLang("ko").indexOf("kbd_ko_chunjiin");
		korean.onTSSimpleListViewItemClick(list, chunjiin);
		TSKeyboardDB db = TSKeyboardDB.getDatabase(korean);
		assertEquals("kbd_ko_chunjiin", db.getDefaultKeyboardID("ko"));
		db.close();
	}
}
