/*
 * Renders the keyboard and the app's screens under Robolectric with native graphics and saves each
 * as a PNG under target/screens, named after the keyboard ID or the screen. The keyboard test
 * cycles through every keyboard of every language after the first in the language set, marking
 * each as the default before showing it again. The screens test waits for the online catalogues to
 * load before capturing them. The launcher test steps through the installer wizard, faking the
 * system events that would enable and select the input method between its steps.
 */
package com.ralnelia.globalkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The program's start here (mvn -q test -Dtest=Start): the keyboard is shown in an editor field,
 * the launcher walks through its setup wizard, and what each shows is written to target/screens.
 */
@RunWith(HttpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * The directory is created if missing, and a file of the same name is overwritten on each run;
	 * PNG is lossless, so the quality argument of 100 has no effect.
	 */
	static void save(Bitmap bitmap, String name) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screens/" + name + ".png");
	}

	static void save(Activity activity, String name) throws Exception {
		// Advancing the looper 400 ms lets posted layout passes and short animations finish, so
		// the capture shows the screen as it settles; the decor view must already have a non-zero
		// size, or createBitmap throws.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		save(bitmap, name);
	}

	@Test
	public void keyboard() throws Exception {
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
		save(k.render(), "keyboard");
		// each language's keyboards, as the languages screen enables them
		com.ralnelia.gkbd.database.TSKeyboardDB db = com.ralnelia.gkbd.database.TSKeyboardDB.getDatabase(k.ime);
		com.ralnelia.gkbd.languagepack.TSLanguageSet languages = com.ralnelia.gkbd.languagepack.TSLanguageSet.getInstance();
		// Index 0 of the language set is skipped; the first capture above already shows the
		// keyboard with its starting settings.
		for (int i = 1; i < languages.getLanguageCount(); i++) {
			String iso = languages.getLanguageInfoAt(i).mISO;
			db.enableLanguage(iso, true);
			for (String id : com.ralnelia.gkbd.key.TSKeyboardPool.getInstance().getKeyboardIDsForLang(iso)) {
				// The database entry and the main language are set before start() because start()
				// brings up the keyboard chain from them, so each capture shows keyboard id.
				db.setDefaultKeyboardID(iso, id);
				com.ralnelia.gkbd.settings.TSKeyboardSettings.getInstance(k.ime).setMainLanguage(iso);
				k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
				save(k.render(), id);
			}
		}
		db.close();
	}

	/** The settings, sentence, emoticon, dictionary, skin, languages and purchase screens as the app opens them. */
	@Test
	@Config(qualifiers = "w320dp-h800dp")
	public void screens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TSGlobalIME.initGlobalInstance(context);
		TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
		android.widget.ListView list = (android.widget.ListView) settings.findViewById(R.id.ts_pref_list);
		// Selecting the last item scrolls the list to its end, so the capture shows the bottom of
		// the settings.
		list.setSelection(list.getAdapter().getCount() - 1);
		save(settings, "settings");
		save(Robolectric.buildActivity(TSFQUSEditActivity.class).setup().get(), "fqus_edit");
		save(Robolectric.buildActivity(TSEmoticonEditActivity.class).setup().get(), "emoticon_edit");
		// the dictionary catalogue and the skin list come from the web services
		TSDictionaryDownloadActivity dic = Robolectric.buildActivity(TSDictionaryDownloadActivity.class).setup().get();
		// Capturing before the online language pack data arrives would show an empty catalogue, so
		// the test waits for it first.
		TSOnlineServicesTest.waitFor(() -> com.ralnelia.gkbd.languagepack.TSLanguagePackManager.isAvaliableOnlineLanguagePackData());
		save(dic, "dic_download");
		Intent skins = new Intent().putExtra("deftab", TSSkinSettingActivity.MODE_FREE_SKIN);
		TSSkinSettingActivity skin = Robolectric.buildActivity(TSSkinSettingActivity.class, skins).setup().get();
		com.ralnelia.gkbd.view.customview.TSSimpleListView skinList = (com.ralnelia.gkbd.view.customview.TSSimpleListView) skin.findViewById(R.id.ts_setting_list_view);
		// The skin list fills asynchronously, so the wait ends only once the list view reports at
		// least one item.
		TSOnlineServicesTest.waitFor(() -> skin.getTSSimpleListViewItemCount(skinList) > 0);
		save(skin, "skins");
		save(Robolectric.buildActivity(TSLanguageSettingActivity.class).setup().get(), "languages");
		Intent purchase = new Intent(context, TSPurchaseActivity.class).putExtra("withConfirm", false);
		save(Robolectric.buildActivity(TSPurchaseActivity.class, purchase).setup().get(), "purchase");
	}

	@Test
	public void launcher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<TSKeyboardInstallerMain> controller = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup();
		TSKeyboardInstallerMain wizard = controller.get();
		Button next = (Button) wizard.findViewById(R.id.btn_next);
		// This polls at most 500 times, each advancing the looper 20 ms and sleeping 5 ms of real
		// time so background threads can progress; that is at most 10 s of looper time, and the
		// screenshot is taken whether or not the button became enabled.
		for (int i = 0; i < 500 && !next.isEnabled(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		save(wizard, "wizard0_welcome");
		((Button) wizard.findViewById(R.id.btn_next)).performClick();
		save(wizard, "wizard1_turn_on");
		// the user turns the keyboard on in the system's settings and comes back
		((Button) wizard.findViewById(R.id.btn_next)).performClick();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		InputMethodInfo mine = new InputMethodInfo(context.getPackageName(), TSGlobalIME.class.getName(), "Global Keyboard", null);
		// The shadow input method manager now reports this input method as enabled, and pausing
		// then resuming the activity makes the wizard check again, as it would on returning from
		// system settings.
		Shadows.shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(mine));
		controller.pause().resume();
		save(wizard, "wizard2_select");
		// then selects it in the picker
		((Button) wizard.findViewById(R.id.btn_next)).performClick();
		// Writing the secure default-input-method setting stands in for the user's pick, and the
		// 600 ms idle gives the wizard time to react before the capture.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, mine.getId());
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		save(wizard, "wizard3_languages");
		// The names are indexed by step number, so the four empty entries keep names[4] through
		// names[7] aligned with the remaining steps.
		String[] names = {"", "", "", "", "wizard4_skin", "wizard5_size", "wizard6_feel", "wizard7_done"};
		for (int step = 4; step <= 7; step++) {
			((Button) wizard.findViewById(R.id.btn_next)).performClick();
			save(wizard, names[step]);
		}
	}
}
