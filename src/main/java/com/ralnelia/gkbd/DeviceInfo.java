/*
 * Keeps one process-wide object that holds device facts and the keyboard's shift state, plus
 * static helpers that ask the input method framework whether TSGlobalIME is enabled or is the
 * default. The no-argument getInstance returns null until getInstance(Context) has run once.
 * Screen size and orientation are read from the resources' display metrics on each call, so they
 * follow the current configuration. The shift fields change only through setShiftMode and are read
 * by the three shift queries.
 */
package com.ralnelia.gkbd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.ralnelia.globalkeyboard.TSGlobalIME;
import com.ralnelia.globalkeyboard.TSTransActivity;

import java.util.List;

/**
 * Process-wide facts about the device and the keyboard's shift state.
 * getInstance(Context) creates the instance; the screen size follows the current orientation.
 */
public class DeviceInfo {
	/**
	 * Null until the first getInstance(Context). getInstance() hands back whatever is here, null
	 * included.
	 */
	private static DeviceInfo s_instance = null;

	private Context mContext;
	public DisplayMetrics mDisplayMetrics;
	public boolean mIsOneHandModeNeed = true;

	// 0 off, 1 shift (once), 2 lock
	private int mShiftMode = 0;
	private boolean mbShiftOnByAutoCap = false;

	private DeviceInfo(Context context) {
		// The application context is kept when there is one, so the singleton does not hold on to
		// a service or activity. If there is no application context, the given context is kept
		// instead.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
	}

	public static DeviceInfo getInstance() {
		return s_instance;
	}

	/**
	 * Synchronized so that two first callers cannot both construct an instance. Later calls ignore
	 * their context argument.
	 */
	public static synchronized DeviceInfo getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new DeviceInfo(context);
		}
		return s_instance;
	}

	public Rect getScreenRect() {
		// Fetches the metrics again on each call instead of using mDisplayMetrics, so the result
		// follows the current configuration. For example, a portrait screen 1080 wide and 2340
		// tall gives Rect(0, 0, 1080, 2340).
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}

	public boolean isLandScape() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// The test is strictly greater, so a square screen counts as portrait.
		return dm.widthPixels > dm.heightPixels;
	}

	public boolean isShiftOn() {
		// Both mode 1 (once) and mode 2 (lock) count as on.
		return mShiftMode != 0;
	}

	public int getCurrentShiftMode() {
		return mShiftMode;
	}

	public boolean isShiftOnByAutoCap() {
		// The auto-cap flag only counts while shift is on. With mode 0 this is false even if the
		// flag was left true.
		return mShiftMode != 0 && mbShiftOnByAutoCap;
	}

	public void setShiftMode(int mode, boolean byAutoCap) {
		// Mode and flag are always written together, so a caller that clears shift passes false to
		// drop the flag as well.
		mShiftMode = mode;
		mbShiftOnByAutoCap = byAutoCap;
	}

	public boolean isVoiceInputEnable() {
		return SpeechRecognizer.isRecognitionAvailable(mContext);
	}

	public boolean isKoreanLocale() {
		return TSTransActivity.isKoreanLocale();
	}

	public boolean isKeyboardActivated() {
		return isKeyboardActivated(mContext);
	}

	public boolean isKeyboardRunning() {
		return isKeyboardRunning(mContext);
	}

	/**
	 * This input method is in the enabled input method list.
	 */
	public static boolean isKeyboardActivated(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> list = imm.getEnabledInputMethodList();
		if (list != null) {
			for (InputMethodInfo info : list) {
				// Compares ids as the short flattened component name, the form
				// InputMethodInfo.getId uses. A null list counts as not enabled.
				if (getInputMethodId(context).equals(info.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This input method is the current default input method.
	 */
	public static boolean isKeyboardRunning(Context context) {
		// The setting holds the default input method's id, or null. equals(null) is false, so
		// having no default means not running.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		return getInputMethodId(context).equals(id);
	}

	private static String getInputMethodId(Context context) {
		// Both checks build the id here, so they compare the same format.
		return new ComponentName(context, TSGlobalIME.class).flattenToShortString();
	}

	public static void showInputMethodSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		// NEW_TASK is required because the context may be a service or the application rather than
		// an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showInputMethodPicker(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}
}
