package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;
import com.ralnelia.gkbd.view.toolbar.TSArrowKeyToolbar;
import com.ralnelia.gkbd.view.toolbar.TSDragToolbar;
import com.ralnelia.gkbd.view.toolbar.TSEditToolbar;
import com.ralnelia.gkbd.view.toolbar.TSNumPadToolbar;
import com.ralnelia.gkbd.view.toolbar.TSToolbarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The keyboard's suggestion strip, toolbars, menu, hardware keys and voice input, in one session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSGlobalIMEToolsTest {
	private static View toolbar() {
		ViewGroup column = (ViewGroup) TSInputView.getInputView().getParent();
		return column.getChildAt(0);
	}

	private static void touch(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The framework tells the input method where the editor's cursor is. */
	private static void syncSelection(KeyboardHarness k) {
		int s = k.edit.getSelectionStart(), e = k.edit.getSelectionEnd();
		k.ime.onUpdateSelection(s, e, s, e, -1, -1);
	}

	private static void tapEditButton(KeyboardHarness k, int index) {
		k.render();
		Rect frame = TSEditToolbar.getInstance(toolbar()).getFrame();
		touch(toolbar(), frame.left + frame.width() * (index + 0.5f) / 5, frame.exactCenterY());
		syncSelection(k);
	}

	@Test
	public void suggestionsToolbarsMenuHardwareKeysVoiceAndAds() throws Exception {
		KeyboardHarness k = new KeyboardHarness().start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);

		// a prefix shows the dictionary's words in the strip; tapping the first replaces the word
		k.type("hel");
		assertTrue(k.ime.hasSuggestions());
		k.render();
		int h = toolbar().getHeight();
		touch(toolbar(), h + 6, h / 2f);
		assertEquals("help ", k.text());
		assertFalse(k.ime.hasSuggestions());

		// the edit toolbar selects all, copies, and pastes at the end
		syncSelection(k);
		tapEditButton(k, TSEditToolbar.EDIT_ACTION_SELECT_ALL);
		assertEquals(0, k.edit.getSelectionStart());
		tapEditButton(k, TSEditToolbar.EDIT_ACTION_COPY);
		k.edit.setSelection(k.text().length());
		syncSelection(k);
		tapEditButton(k, TSEditToolbar.EDIT_ACTION_PASTE);
		assertEquals("help help ", k.text());

		// the favourite button opens the sentence keyboard; its first key sends its sentence
		k.render();
		touch(toolbar(), h * 0.4f, h / 2f);
		assertEquals("kbd_fqus_sentence", k.currentKeyboard().mKeyboardID);
		k.tap(KeyEvent.KEYCODE_A);
		assertEquals("help help Hello, nice to meet you.", k.text());
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);

		// a hardware key types through the automata
		k.ime.onKeyDown(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		k.ime.onKeyUp(KeyEvent.KEYCODE_Z, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
		assertTrue(k.text().endsWith("z"));

		// the settings key opens the menu; its first item opens the settings screen
		k.tap(TSKeyCode.KEYCODE_USER_SETTINGS);
		PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		View items = menu.getContentView();
		touch(items, items.getWidth() / 2f, items.getHeight() * 0.25f);
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TSKeyboardSettingActivity.class.getName(), started.getComponent().getClassName());

		// voice: the recognised text picked in the voice screen lands when the field comes back
		k.edit.setText("");
		Intent voiceIntent = new Intent(RuntimeEnvironment.getApplication(), TSVoiceInputActivity.class).putExtra("language", "en");
		ActivityController<TSVoiceInputActivity> voice = Robolectric.buildActivity(TSVoiceInputActivity.class, voiceIntent).setup();
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent recognize = Shadows.shadowOf(voice.get()).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("good morning");
		Shadows.shadowOf(voice.get()).receiveResult(recognize, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		AlertDialog candidates = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = KeyboardHarness.find(candidates.getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(voice.get().isFinishing());
		k.ime.onStartInputView(k.editorInfo, true);
		assertEquals("good morning", k.text());

		// a drag-toolbar cursor move keeps the drag toolbar, not the suggestion strip
		k.edit.setText("hel");
		k.edit.setSelection(0);
		syncSelection(k);
		((TSToolbarContainer) toolbar()).setCurToolbarID(1, true);
		k.render();
		// the system timer's thread loads the field's text into the drag toolbar
		Thread.sleep(600);
		k.render();
		// a touch behind the last letter puts the cursor after "hel", a word with suggestions
		Rect frame = TSDragToolbar.getInstance(toolbar()).getFrame();
		touch(toolbar(), frame.right - 2, frame.exactCenterY());
		syncSelection(k);
		assertEquals(3, k.edit.getSelectionStart());
		assertFalse(((TSToolbarContainer) toolbar()).getDicToolbar().isShown());

		// the arrow toolbar's left arrow reaches the field as a key and moves its cursor
		((TSToolbarContainer) toolbar()).setCurToolbarID(2, true);
		k.render();
		frame = TSArrowKeyToolbar.getInstance(toolbar()).getFrame();
		touch(toolbar(), frame.left + frame.width() / 8f, frame.exactCenterY());
		assertEquals(2, k.edit.getSelectionStart());

		// a finger slid onto the number toolbar's next key types that key; the first key's long
		// press does not fire early and swallow it
		k.edit.setText("");
		syncSelection(k);
		((TSToolbarContainer) toolbar()).setCurToolbarID(3, true);
		k.render();
		frame = TSNumPadToolbar.getInstance(toolbar()).getFrame();
		float y = frame.exactCenterY(), key = frame.width() / 10f;
		long t = SystemClock.uptimeMillis();
		toolbar().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.left + key / 2, y, 0));
		ShadowLooper.idleMainLooper(TSInputView.LONG_PRESS_TIMER_DELAY * 2 / 3, java.util.concurrent.TimeUnit.MILLISECONDS);
		toolbar().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, frame.left + key * 1.5f, y, 0));
		ShadowLooper.idleMainLooper(TSInputView.LONG_PRESS_TIMER_DELAY * 2 / 3, java.util.concurrent.TimeUnit.MILLISECONDS);
		toolbar().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, frame.left + key * 1.5f, y, 0));
		ShadowLooper.idleMainLooper();
		assertEquals("2", k.text());

		// with the ad option chosen and its time come, showing the keyboard opens the interstitial
		TSKeyboardSettings.getInstance(k.ime).setFullAdUsed();
		k.ime.onWindowShown();
		started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TSInterstialAdActivity.class.getName(), started.getComponent().getClassName());

		TSInterstialAdActivity ad = Robolectric.buildActivity(TSInterstialAdActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		ViewGroup main = (ViewGroup) ad.findViewById(R.id.purchase_main_view);
		assertEquals(0, main.getChildCount());
		// no ad fills: after ten seconds of loading the purchase confirm shows instead
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof TSPurchaseConfirmView);
	}

}
