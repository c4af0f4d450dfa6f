/*
 * Reads keyboard definitions through JSONReader. The Ex reader replaces an include with the
 * packaged fragment, and a resource that does not exist must throw.
 */
package com.ralnelia.gkbd.util;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONReaderTest {
	@Test
	public void includeIsReplacedByThePackagedFragment() throws Exception {
		JSONObject kbd = JSONReader.readJsonFromResourceEx(RuntimeEnvironment.getApplication(), "kbd_en_qwerty");
		JSONArray rows = kbd.getJSONArray("row");
		// three letter rows, then the bottom rows of kbd_row_bottom
		assertEquals(7, rows.length());
		// Row 3, the first after the three letter rows, comes from the fragment. So the include
		// supplied four rows and placed them after the letter rows.
		assertEquals("KEYCODE_USER_NUMBER_TOGGLE", rows.getJSONObject(3).getJSONArray("key").getJSONObject(0).getString("code"));
	}

	@Test(expected = Exception.class)
	public void missingFileIsAnError() throws Exception {
		JSONReader.readJsonFromResource(RuntimeEnvironment.getApplication(), "no_such_definition");
	}
}
