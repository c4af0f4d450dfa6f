/*
 * Reloads the skins the app ships and checks their ids, order, names and screenshots. It then
 * checks the version comparison that flags online updates. Last, it checks the fallback for an
 * unknown skin id, which must be fully drawable after readyToDraw.
 */
package com.ralnelia.gkbd.skinpack;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSSkinPackManagerTest {
	@Test
	public void builtInSkinsAreFoundThroughTheAppsOwnReceiver() {
		Context context = RuntimeEnvironment.getApplication();
		TSGlobalIME.initGlobalInstance(context);
		TSSkinPackManager manager = TSSkinPackManager.getInstance(context);
		manager.reLoadAllSkins();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < manager.getSkinCount(); i++) {
			TSSkin skin = manager.getSkinAt(i);
			ids.add(skin.getSkinID());
			assertNotNull(skin.getScreenShot());
		}
		assertEquals(List.of("skin_shadowgray", "skin_stylishblack", "skin_mint", "skin_lovelypink"), ids);
		assertEquals("Lovely Pink", manager.getSkin("skin_lovelypink").getSkinName());

		// an online version newer by its parts is an update, whatever their count: 1.6.7 -> 1.7
		String[] installed = manager.getSkin("skin_mint").mVersion.split("\\.");
		TSOnLineSkinInfo online = new TSOnLineSkinInfo();
		online.mSkinID = "skin_mint";
		// Keeps the first part and raises the second. For example, installed "1.6.7" gives online
		// "1.7", which must count as newer even though it has fewer parts.
		online.mVersion = installed[0] + "." + (Integer.parseInt(installed[1]) + 1);
		manager.checkVersionForOnlineSkin(online);
		assertTrue(online.mVersion, online.mHasUpdate);

		// an unknown id falls back to the default skin, which has all it needs to draw
		TSSkin skin = manager.getSkin("skin_gone");
		assertEquals(TSSkinPackManager.getDefaultSkinID(), skin.getSkinID());
		// readyToDraw is called before the skin getters below, which are all checked on the
		// fallback skin.
		skin.readyToDraw();
		assertNotNull(skin.getBubbleSkin());
		assertNotNull(skin.getLongPressPopupSkin());
		assertNotNull(skin.getToolbarSkin().mEditToolbarSkin);
		assertNotNull(skin.getKeySkinForKeyType(2));
		assertNotNull(skin.getKeyIcon("shift_lock"));
	}
}
