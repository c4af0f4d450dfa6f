package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
