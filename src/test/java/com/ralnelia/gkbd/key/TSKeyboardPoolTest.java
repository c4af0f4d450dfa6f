package com.ralnelia.gkbd.key;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSKeyboardPoolTest {
	@Test
	public void everyListedKeyboardLoads() {
		Context context = RuntimeEnvironment.getApplication();
		TSGlobalIME.initGlobalInstance(context);
		TSKeyboardPool pool = TSKeyboardPool.getInstance();
		assertNotNull(pool);
		assertEquals(8, pool.getKeyboardCount());
		TSKeyboard qwerty = pool.getKeyboard("kbd_en_qwerty");
		assertNotNull(qwerty);
		assertEquals(KeyEvent_SPACE, qwerty.getKeyByCode(KeyEvent_SPACE).mKeyCode);
	}
	static final int KeyEvent_SPACE = 62;
}
