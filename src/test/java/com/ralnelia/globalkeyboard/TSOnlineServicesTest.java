/*
 * Checks the screens that load online data: the free tab of the skin catalogue, the dictionary
 * pack list, the version check in settings, and the help page's WebView and JavaScript bridge.
 * HttpTestRunner sends the requests to the test server, and the expected skin names, language
 * codes, versions and links come from the catalogue it serves. Answers arrive off the main thread,
 * so waitFor keeps driving the main looper until the screen shows them.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnelia.gkbd.TSDebugModeManager;
import com.ralnelia.gkbd.framework.TSPreferenceItem;
import com.ralnelia.gkbd.framework.TSWebViewBridge;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguagePackManager;
import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The screens that ask the app's web services, answered by stubs/server (stubs/server/with-server).
 */
@RunWith(HttpTestRunner.class)
public class TSOnlineServicesTest {
	/** The services answer on their own threads; the screens hear of it through the main looper. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs up to 100 rounds, each giving 50 ms of looper time and 50 ms of real sleep, which
		// is about 5 s in all. done is called once more for the final assertion, so an answer that
		// arrives late still passes.
		for (int i = 0; i < 100 && !done.call(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue("the stand-in server answered", done.call());
	}

	@Test
	public void skinScreensFreeTabListsTheCataloguesFreeSkins() throws Exception {
		// The deftab extra makes the screen open on its free skins tab.
		Intent intent = new Intent().putExtra("deftab", TSSkinSettingActivity.MODE_FREE_SKIN);
		final TSSkinSettingActivity screen = Robolectric.buildActivity(TSSkinSettingActivity.class, intent).setup().get();
		final TSSimpleListView list = (TSSimpleListView) screen.findViewById(R.id.ts_setting_list_view);
		waitFor(() -> screen.getTSSimpleListViewItemCount(list) > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < screen.getTSSimpleListViewItemCount(list); i++)
			names.add(((TSOnLineSkinInfo) screen.getTSSimpleListViewItemObject(list, i)).mSkinName);
		// Names from the catalogue that are not free must not appear. The joined list of names is
		// used as the failure message.
		assertTrue(names.toString(), names.contains("Ocean") && names.contains("Forest"));
		assertFalse(names.toString(), names.contains("Gold") || names.contains("Night"));
	}

	@Test
	public void dictionaryScreenOffersTheCataloguesPacks() throws Exception {
		final TSDictionaryDownloadActivity screen = Robolectric.buildActivity(TSDictionaryDownloadActivity.class).setup().get();
		final TSSimpleListView list = (TSSimpleListView) screen.findViewById(R.id.ts_setting_list_view);
		// Waits on the pack manager's flag that the online pack data has arrived, and not on the
		// list itself.
		waitFor(() -> TSLanguagePackManager.isAvaliableOnlineLanguagePackData());
		int german = -1;
		for (int i = 0; i < screen.getTSSimpleListViewItemCount(list); i++) {
			String iso = ((TSLanguage) screen.getTSSimpleListViewItemObject(list, i)).mISO;
			// A row must be enabled exactly when its ISO code is de, fr or ru; the failure message
			// names the code.
			assertEquals(iso, iso.equals("de") || iso.equals("fr") || iso.equals("ru"), screen.isEnableItemOnTSSimpleListView(list, i));
			if (iso.equals("de"))
				german = i;
		}
		// The German row's view is built straight from the screen's cell view method, so its
		// download button can be clicked without a layout pass.
		View row = screen.getTSSimpleListViewCellView(list, german, null);
		row.findViewById(R.id.btn_download).performClick();
		ShadowLooper.idleMainLooper();
		Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
		// Outside debug mode, the button opens the Play Store page for the pack's package.
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.ralnelia.gkbd.langpack.de", opened.getDataString());
		// in debug mode the button asks the vendor for the pack's APK at the catalogue's version
		TSDebugModeManager.getInstance(screen).enableDebugMode(true);
		row.findViewById(R.id.btn_download).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https://m.vendor.example/appmng/keyboard/dic_download_apk.php?ver=2&type=apk&package=com.ralnelia.gkbd.langpack.de",
				Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionRowReportsTheNewerVersionAndOffersTheUpdate() throws Exception {
		TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
		TSSimpleListView list = (TSSimpleListView) settings.findViewById(R.id.ts_pref_list);
		// Finds the preference row whose key is ver and clicks it, which starts the version check.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("ver".equals(((TSPreferenceItem) settings.getTSSimpleListViewItemObject(list, i)).mKey))
				settings.onTSSimpleListViewItemClick(list, i);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("1.7.2"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button opens a market details link.
		assertTrue(Shadows.shadowOf(settings).getNextStartedActivity().getDataString().startsWith("market://details"));
	}

	@Test
	public void helpPageButtonsReachTheApp() throws Exception {
		TSKeyboardHelpDetailActivity help = Robolectric.buildActivity(TSKeyboardHelpDetailActivity.class).setup().get();
		WebView page = KeyboardHarness.find(help.getWindow().getDecorView(), WebView.class);
		// The help activity loads the help site's index page with a p parameter.
		assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("https://help.example/online_help/index.php?p="));
		// a page reaches only the bridge methods marked for JavaScript
		Object bridge = Shadows.shadowOf(page).getJavascriptInterface("androidApp");
		// getMethod finds only public methods. The annotation is required because Android exposes
		// only methods marked @JavascriptInterface to page scripts.
		Method button = bridge.getClass().getMethod("onWebButtonClicked", String.class);
		assertTrue(button.isAnnotationPresent(JavascriptInterface.class));
		// Calling the bridge with lang_setting starts the language settings activity through the
		// application context.
		button.invoke(bridge, "lang_setting");
		assertEquals(TSLanguageSettingActivity.class.getName(),
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// the help site's own links stay in the page; another site's open in the browser, away from the bridge
		WebViewClient client = Shadows.shadowOf(page).getWebViewClient();
		// shouldOverrideUrlLoading returns true in both cases. For the help site, the client loads
		// the link into the page itself; for another site, the page stays put and an ACTION_VIEW
		// intent is started instead.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://help.example/online_help/keys.php"));
		assertEquals("https://help.example/online_help/keys.php", Shadows.shadowOf(page).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
		assertEquals("https://help.example/online_help/keys.php", Shadows.shadowOf(page).getLastLoadedUrl());
		Intent browser = Shadows.shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://elsewhere.example/", browser.getDataString());

		// goURL, called from the script's thread, navigates on the view's thread
		final List<Thread> loads = new ArrayList<Thread>();
		// This subclass records the thread of every loadUrl call, so the test can tell where the
		// bridge's navigation ran.
		WebView view = new WebView(help) {
			@Override
			public void loadUrl(String url) {
				loads.add(Thread.currentThread());
				super.loadUrl(url);
			}
		};
		help.addContentView(view, new ViewGroup.LayoutParams(1, 1));
		// The first load gives the page a base address, against which goURL's relative name is
		// resolved inside the help directory.
		view.loadUrl("https://help.example/online_help/index.php");
		final TSWebViewBridge viewBridge = new TSWebViewBridge(view);
		// goURL runs on a separate thread. After joining it, draining the main looper runs the
		// load that was posted, and the last recorded call must be on the test thread, which is
		// the main looper's thread here.
		Thread script = new Thread(() -> viewBridge.goURL("keys.php?k=1"));
		script.start();
		script.join();
		ShadowLooper.idleMainLooper();
		assertEquals(Thread.currentThread(), loads.get(loads.size() - 1));
		assertEquals("https://help.example/online_help/keys.php", Shadows.shadowOf(view).getLastLoadedUrl());
	}

}
