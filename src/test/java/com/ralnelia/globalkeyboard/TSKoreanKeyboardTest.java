/*
 * Types Korean through the input method with KeyboardHarness: the harness starts a chosen
 * keyboard, taps keys by label or code, and reads back the editor text and the composing span.
 * Each test sets the Korean preferences it needs before the keyboard starts, because the keyboard
 * reads them when it is created. The tests cover the QWERTY and chunjiin layouts, multitap timing,
 * switching language by space slide, language key and long press, and hanja conversion through the
 * popup grid.
 */
package com.ralnelia.globalkeyboard;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.automata.hanja.TSKoreanHanjaResult;
import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Korean typing through the Hangul automaton, on the keyboards a Korean user picks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TSKoreanKeyboardTest {
	/** Enables Korean with the given default keyboard and shows it. */
	static KeyboardHarness korean(String keyboardID, boolean multitap) {
		// The multitap preference is written before startIn so that the keyboard is built with it;
		// the assertion confirms that the requested layout is the one showing.
		KeyboardHarness k = new KeyboardHarness();
		TSKeyboardSettings.getInstance(k.ime).setBoolean("kor_use_multitap", multitap);
		k.startIn("ko", keyboardID);
		assertEquals(keyboardID, k.currentKeyboard().mKeyboardID);
		return k;
	}

	@Test
	public void qwertyComposesSyllablesAndDeletesOneJamo() {
		KeyboardHarness k = korean("kbd_ko_qwerty", false);
		// tapLabels takes key labels separated by spaces; the text shows the syllable composed
		// from the jamo tapped so far.
		k.tapLabels("ㅎ ㅏ");
		assertEquals("하", k.text());
		k.tapLabels("ㄴ ㄱ ㅜ ㄱ");
		assertEquals("한국", k.text());
		// The ㄱ after 한 cannot join ㄴ as a double final, so it starts a new syllable and 한 is
		// committed; only 국 stays composing.
		assertEquals("국", k.composing());
		// Delete removes one jamo from the composing syllable: 국 loses its final ㄱ and becomes 구,
		// and the whole syllable is not dropped.
		k.tap(android.view.KeyEvent.KEYCODE_DEL);
		assertEquals("한구", k.text());
		// ㄱ makes 국 again; ㅇ cannot pair with ㄱ as a final, so ㅇ ㅓ build a new syllable, 어.
		k.tapLabels("ㄱ ㅇ ㅓ");
		assertEquals("한국어", k.text());
		assertEquals("어", k.composing());
	}

	@Test
	public void aWordPickedOrCompletedReplacesItsCommittedSyllablesToo() {
		KeyboardHarness k = korean("kbd_ko_qwerty", false);
		k.tapLabels("ㅎ ㅏ ㄴ ㄱ ㅜ ㄱ");
		k.tap(KeyEvent.KEYCODE_SPACE);
		// After 사, ㄹ first becomes the final of 살; the next ㅏ moves it over to start 라, and ㅇ
		// turns that into 랑. So only 랑 is composing while 사 is already committed.
		k.tapLabels("ㅅ ㅏ ㄹ ㅏ ㅇ");
		assertEquals("랑", k.composing());
		// Picking 사랑해 replaces the committed 사 as well as the composing 랑, and it adds a trailing
		// space.
		k.ime.onSuggestionSelected(k.candidates().indexOf("사랑해"), "사랑해", true);
		assertEquals("한국 사랑해 ", k.text());
		// completion on space does the same
		k.tapLabels("ㄱ ㅏ ㄹ ㅡ");
		// Space commits the completion 가르치다 in place of the typed 가르, followed by a space.
		k.tap(KeyEvent.KEYCODE_SPACE);
		assertEquals("한국 사랑해 가르치다 ", k.text());
	}

	@Test
	public void chunjiinBuildsSyllablesFromStrokesAndRepeatedConsonants() {
		KeyboardHarness k = korean("kbd_ko_chunjiin", false);
		// ㄷ pressed again is ㅌ; the strokes ㅣ and · make ㅏ
		k.tapLabels("ㄷㅌ ㄷㅌ ㅣ ·");
		assertEquals("타", k.text());
		// ㅡ and · make ㅜ under ㄴ; a third ㄱ press is ㄲ, taken as the final
		k.tapLabels("ㄴㄹ ㅡ · ㄱㅋ ㄱㅋ ㄱㅋ");
		assertEquals("타눆", k.text());
		// Delete removes the whole double final ㄲ in one step: 눆 becomes 누.
		k.tap(android.view.KeyEvent.KEYCODE_DEL);
		assertEquals("타누", k.text());
	}

	@Test
	public void multitapCyclesWithinTheDelayOnly() throws Exception {
		// The delay is set to 200 ms before the keyboard starts. A second tap within it turns ㄱ
		// into ㅋ in place, so the text holds a single letter.
		TSKeyboardSettings.getInstance(RuntimeEnvironment.getApplication()).setInt("kor_multitap_delay", 200);
		KeyboardHarness k = korean("kbd_ko_chunjiin", true);
		k.tapLabels("ㄱㅋ");
		k.tapLabels("ㄱㅋ");
		assertEquals("ㅋ", k.text());
		// the automaton times the delay on the wall clock
		Thread.sleep(400);
		k.tapLabels("ㄱㅋ");
		// After 400 ms, twice the delay, the same key starts a new ㄱ instead of cycling the ㅋ.
		assertEquals("ㅋㄱ", k.text());
	}

	@Test
	public void spaceSlideLanguageKeyAndLongPressSwitchLanguages() {
		KeyboardHarness k = new KeyboardHarness();
		TSKeyboardDB db = TSKeyboardDB.getDatabase(k.ime);
		// Korean is enabled next to English, the language key is turned on, and English is the
		// main language, so the keyboard opens on English QWERTY.
		db.enableLanguage("ko", true);
		db.close();
		TSKeyboardSettings.getInstance(k.ime).setBoolean("use_engkey", true);
		TSKeyboardSettings.getInstance(k.ime).setMainLanguage("en");
		k.start(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);

		// sliding the space bar sideways changes the language
		k.render();
		TSInputView view = TSInputView.getInputView();
		android.graphics.Rect space = k.currentKeyboard().getKeyByCode(KeyEvent.KEYCODE_SPACE).getRect();
		// The touch starts at the space key's center, lowered by 3% of the view height. Ten moves
		// 20 ms apart each go 4% of the width further right, and the touch lifts 40% of the width
		// to the right at 220 ms.
		float x = space.exactCenterX(), y = space.exactCenterY() + view.getHeight() * 0.03f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + view.getWidth() * 0.04f * i, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x + view.getWidth() * 0.4f, y, 0));
		// Idling the looper lets the posted language switch take effect before the keyboard ID is
		// read.
		KeyboardHarness.idle();
		assertEquals("kbd_ko_qwerty", k.currentKeyboard().mKeyboardID);

		// the language key goes to English and back
		k.tap(TSKeyCode.KEYCODE_USER_ENG_KEY);
		assertEquals("kbd_en_qwerty", k.currentKeyboard().mKeyboardID);
		k.tap(TSKeyCode.KEYCODE_USER_ENG_KEY);
		assertEquals("kbd_ko_qwerty", k.currentKeyboard().mKeyboardID);

		// holding the space bar lists both keyboards
		k.touch(k.currentKeyboard().getKeyByCode(KeyEvent.KEYCODE_SPACE), 1000);
		android.widget.ListView list = KeyboardHarness.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		assertEquals(2, list.getAdapter().getCount());
	}


	/** Touches the hanja popup's candidate as the user would. */
	static void pickHanja(String hanja) {
		// Child 1 of the latest popup's content view is taken as the hanja grid. If a candidate
		// appears more than once, the loop keeps the last position that matches.
		GridView grid = (GridView) ((ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(1);
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (hanja.equals(grid.getAdapter().getItem(i)))
				position = i;
		assertTrue(hanja + " is a candidate", position >= 0);
		// Laying the grid out at 320 by 2000 px gives its rows child views with real bounds;
		// getChildAt(position) relies on every row up to position fitting in that height.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 2000);
		View item = grid.getChildAt(position);
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the item's center go through the grid's own touch
		// handling, as a finger tap would.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		KeyboardHarness.idle();
	}

	@Test
	public void hanjaKeyConvertsTheWordBeforeTheCursor() {
		KeyboardHarness k = korean("kbd_ko_qwerty", false);
		k.tapLabels("ㅎ ㅏ ㄴ ㄱ ㅜ ㄱ");
		// The hanja key converts 한국, the word before the cursor, and picking 韓國 replaces it.
		k.tap(TSKeyCode.KEYCODE_USER_HANJA);
		pickHanja("韓國");
		assertEquals("韓國", k.text());

		// hanja(hangul) as kor_hanja_mode 1 says; one syllable's candidates carry their meaning
		TSKeyboardSettings.getInstance(k.ime).setInt("kor_hanja_mode", 1);
		k.tapLabels("ㅎ ㅏ ㄴ");
		k.tap(TSKeyCode.KEYCODE_USER_HANJA);
		TSKoreanHanjaResult result = TSKoreanHanjaResult.getInstance();
		// Searches the result backwards for the index of 韓 so that its meaning can be checked.
		int han = result.getHanjaCount() - 1;
		while (han >= 0 && !"韓".equals(result.getHanjaAt(han)))
			han--;
		assertFalse(result.getHanjaMean(han).isEmpty());
		pickHanja("韓");
		assertEquals("韓國韓(한)", k.text());

		// after a space there is nothing to convert
		k.tap(KeyEvent.KEYCODE_SPACE);
		// After a space there is no word before the cursor, so the key shows the can't-convert
		// toast.
		k.tap(TSKeyCode.KEYCODE_USER_HANJA);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hanja_alert_cant_convert), ShadowToast.getTextOfLatestToast());
	}
}
