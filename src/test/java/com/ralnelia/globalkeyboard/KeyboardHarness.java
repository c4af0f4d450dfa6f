package com.ralnelia.globalkeyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.view.inputview.TSInputView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the input method as Android would: the service is created, an editor's EditorInfo and
 * InputConnection are handed to it, and its keyboard view is laid out in a window and touched.
 */
public class KeyboardHarness {
	/** The framework hands a bound service the editor's connection; here the test does. */
	public static class Ime extends TSGlobalIME {
		InputConnection connection;

		@Override
		public InputConnection getCurrentInputConnection() {
			return connection;
		}

		@Override
		public boolean isInputViewShown() {
			return true;
		}
	}

	public final Activity activity;
	public final EditText edit;
	public final Ime ime;
	public View keyboard;
	public EditorInfo editorInfo;

	public KeyboardHarness() {
		activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		edit = new EditText(activity);
		ime = Robolectric.buildService(Ime.class).create().get();
	}

	/** Focuses a field of the given input type and shows the keyboard for it. */
	public KeyboardHarness start(int inputType, int imeOptions) {
		edit.setInputType(inputType);
		edit.setImeOptions(imeOptions);
		editorInfo = new EditorInfo();
		ime.connection = edit.onCreateInputConnection(editorInfo);
		ime.onStartInput(editorInfo, false);
		if (keyboard == null) {
			keyboard = ime.onCreateInputView();
			LinearLayout root = new LinearLayout(activity);
			root.setOrientation(LinearLayout.VERTICAL);
			root.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.addView(keyboard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			activity.setContentView(root);
			edit.requestFocus();
		}
		ime.onStartInputView(editorInfo, false);
		ime.onWindowShown();
		idle();
		render();
		return this;
	}

	/** Enables a language with this default keyboard, as its settings do, and shows it in a text field. */
	public KeyboardHarness startIn(String iso, String keyboardID) {
		com.ralnelia.gkbd.database.TSKeyboardDB db = com.ralnelia.gkbd.database.TSKeyboardDB.getDatabase(ime);
		db.enableLanguage(iso, true);
		db.setDefaultKeyboardID(iso, keyboardID);
		db.close();
		com.ralnelia.gkbd.settings.TSKeyboardSettings.getInstance(ime).setMainLanguage(iso);
		return start(android.text.InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NONE);
	}

	/** The first view of this type in a view tree. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Draws the keyboard as the screen would; drawing lays its keys out. */
	public android.graphics.Bitmap render() {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, keyboard.getWidth()),
				Math.max(1, keyboard.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		keyboard.draw(new android.graphics.Canvas(bitmap));
		return bitmap;
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	public TSKeyboard currentKeyboard() {
		return TSInputView.getInputView().mCurKeyobardChain.getCurKeyboard();
	}

	/** Touches the centre of the current keyboard's key with this code. */
	public void tap(int keyCode) {
		render();
		TSKey key = currentKeyboard().getKeyByCode(keyCode);
		if (key == null)
			throw new AssertionError("no key " + keyCode + " on " + currentKeyboard().mKeyboardID);
		touch(key, 0);
	}

	/** Touches a key and holds it for the given time before lifting. */
	public void touch(TSKey key, long holdMillis) {
		TSInputView view = TSInputView.getInputView();
		Rect r = key.getRect();
		float x = r.exactCenterX();
		float y = r.exactCenterY() + view.getHeight() * 0.03f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMillis > 0)
			ShadowLooper.idleMainLooper(holdMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Types text on the current keyboard, a key per character (shift for capitals). */
	public void type(String text) {
		for (char c : text.toCharArray()) {
			if (c == ' ') {
				tap(62);
				continue;
			}
			if (Character.isUpperCase(c))
				tap(59);
			tap(com.ralnelia.gkbd.key.TSKeyCode.getKeyCodeByChar(c));
		}
	}

	/** Touches, one after another, the keys of the current keyboard with these labels (space-separated). */
	public void tapLabels(String labels) {
		for (String label : labels.split(" ")) {
			render();
			touch(keyLabelled(currentKeyboard(), label), 0);
		}
	}

	static TSKey keyLabelled(TSKeyboard keyboard, String label) {
		for (int i = 0; i < keyboard.getRowNum(); i++)
			for (int j = 0; j < keyboard.getColNumOfRow(i); j++) {
				TSKey key = keyboard.getKeyAtIndex(i, j);
				if (key != null && label.equals(key.mKeyLabel))
					return key;
			}
		throw new AssertionError("no key " + label + " on " + keyboard.mKeyboardID);
	}

	/** The field's composing text. */
	public String composing() {
		int start = android.view.inputmethod.BaseInputConnection.getComposingSpanStart(edit.getText());
		int end = android.view.inputmethod.BaseInputConnection.getComposingSpanEnd(edit.getText());
		return start < 0 ? "" : text().substring(start, end);
	}

	/** The words the suggestion strip offers. */
	public java.util.List<String> candidates() {
		java.util.List<String> words = new java.util.ArrayList<String>();
		ViewGroup column = (ViewGroup) TSInputView.getInputView().getParent();
		com.ralnelia.gkbd.dic.TSDicCandidateSet set = ((com.ralnelia.gkbd.view.toolbar.TSToolbarContainer) column.getChildAt(0))
				.getDicToolbar().getSuggestions();
		for (int i = 0; set != null && i < set.size(); i++)
			words.add(set.get(i).toString());
		return words;
	}

	public String text() {
		return edit.getText().toString();
	}
}
