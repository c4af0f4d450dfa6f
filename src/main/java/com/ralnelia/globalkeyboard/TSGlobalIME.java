/*
 * Runs the soft keyboard as an input method service. It loads shared definitions on creation and
 * builds three keyboard chains at each input start. It turns key, space, menu, toolbar, suggestion
 * and hardware-key events into editor changes through TSEditingUtil. mCurChainID picks the chain
 * the layout shows. Text changes end with updateSuggestions and then updateAutoCap, so the strip
 * and the one-shot shift follow the text before the cursor. Shift state lives in DeviceInfo, and
 * the layout hears of every flip through onShiftModeChanged.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.automata.TSAutomataResult;
import com.ralnelia.gkbd.automata.TSDefaultEngAutomata;
import com.ralnelia.gkbd.automata.TSHardKeyMap;
import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.dic.TSInputSituation;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.key.TSKeyType;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardChain;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.TSEditViewSelectionInfo;
import com.ralnelia.gkbd.util.TSEditingUtil;
import com.ralnelia.gkbd.util.TSFont;
import com.ralnelia.gkbd.util.timer.TSSystemTimer;
import com.ralnelia.gkbd.view.TSInputViewLayout;
import com.ralnelia.gkbd.view.TSInputViewSizeInfo;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.popup.TSMenuPopup;
import com.ralnelia.gkbd.view.popup.TSSelectOneDlgV2;
import com.ralnelia.gkbd.view.toolbar.TSDicToolbar;
import com.ralnelia.gkbd.view.toolbar.TSDragToolbar;
import com.ralnelia.gkbd.view.toolbar.TSEditToolbar;

import java.util.ArrayList;

/**
 * The input method service. TSInputViewLayout is the whole keyboard view; every editor call goes
 * through TSEditingUtil. Chain 0 holds the enabled languages, chain 1 the number, symbol and
 * emoticon keyboards, chain 2 the frequently used sentences.
 */
public class TSGlobalIME extends InputMethodService {
	public static final int CHAIN_MAIN = 0;
	public static final int CHAIN_SYMBOL = 1;
	public static final int CHAIN_FQUS = 2;

	private static final String KBD_NUMBER = "kbd_symbol_number";
	private static final String KBD_PHONE = "kbd_symbol_phonepad";
	private static final String KBD_SYMBOL = "kbd_symbol_symbol";
	private static final String KBD_EMOTICON = "kbd_symbol_emoticon";
	private static final String KBD_FQUS = "kbd_fqus_sentence";
	// places in the symbol chain, which holds the landscape variants in landscape
	private static final int SYMBOL_PAD = 0;
	/**
	 * These indexes follow the order in which buildKeyboardChains adds the three keyboards. Place
	 * 0 holds the phone pad for phone fields and the number pad otherwise.
	 */
	private static final int SYMBOL_SYMBOL = 1;
	private static final int SYMBOL_EMOTICON = 2;

	// menu ids; 1 carries the new-skins badge
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_CHANGE_SKIN = 1;
	private static final int MENU_ONE_HAND = 2;
	private static final int MENU_TOOLBAR = 3;
	private static final int MENU_PURCHASE = 4;

	/**
	 * getCurrentWord reads one character more than this, so the separator just before a
	 * 25-character word is still seen and the word comes out whole.
	 */
	private static final int MAX_WORD_LENGTH = 25;

	/**
	 * Set in onCreate. onDestroy clears it only if it still points to this instance, so an older
	 * service's destroy cannot wipe a newer one.
	 */
	private static TSGlobalIME s_ime = null;

	private TSInputViewLayout mInputViewLayout;
	private FrameLayout mContainer;
	private TSSkin mCurrentSkin;
	private String mCurrentSkinID;
	private TSInputViewSizeInfo mViewSizeInfo;
	/**
	 * Indexed by CHAIN_MAIN, CHAIN_SYMBOL and CHAIN_FQUS. All stay null until the first
	 * onStartInputView that has a layout builds them.
	 */
	private TSKeyboardChain[] mChains = new TSKeyboardChain[3];
	private int mCurChainID = CHAIN_MAIN;
	/**
	 * The chain that showFQUSKeyboard(false) returns to. Reset to the main chain at each input
	 * start.
	 */
	private int mChainBeforeFQUS = CHAIN_MAIN;
	private EditorInfo mEditorInfo;
	/**
	 * Voice text waiting for the field to come back. onStartInputView sends it and clears it.
	 */
	private String mPendingVoiceText;
	/**
	 * Length of the word before the cursor at the last updateSuggestions. applyComposingResult
	 * uses it to know how much committed text to delete. Updates and language changes reset it to
	 * zero.
	 */
	private int mCurrentWordLength = 0;
	private boolean mbToolbarHidden = false;
	private AlertDialog mLanguageDlg;

	public static TSGlobalIME getIme() {
		return s_ime;
	}

	/**
	 * Loads the process-wide definitions: device info, key codes and types, languages, the
	 * keyboard pool, skins, settings and the input situation, in that order.
	 */
	public static synchronized void initGlobalInstance(Context context) {
		// Every singleton gets the same context: the application context, or the given one when
		// there is none.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DeviceInfo.getInstance(app);
		// A failure in key types, languages or the keyboard pool is printed and skipped, so the
		// remaining definitions still load. A failure in the other calls reaches the caller.
		TSKeyCode.initInstance(app);
		try {
			TSKeyType.initInstance(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			TSLanguageSet.initInstance(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TSFont.initInstance(app);
		try {
			TSKeyboardPool.initInstance(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TSSkinPackManager.getInstance(app);
		TSKeyboardSettings.getInstance(app);
		TSInputSituation.initInstance(app);
	}

	/**
	 * After a skin package went away: falls back to the default skin when the chosen one is gone.
	 */
	public static void checkDefaultSkinIsAlive(Context context) {
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(context);
		if (!TSSkinPackManager.getInstance(context).isInstalledSkin(ks.getCurSkinID())) {
			ks.setCurSkinID(TSSkinPackManager.getDefaultSkinID());
		}
		if (s_ime != null) {
			// Dropping the cached skin makes the next getCurrentSkin load it by id, even when the
			// id is the same.
			s_ime.mCurrentSkin = null;
			s_ime.requestReDrawView();
		}
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	public void onCreate() {
		// Published first, so code run during initialisation can already reach the service through
		// getIme.
		s_ime = this;
		super.onCreate();
		initGlobalInstance(this);
		// TSEditingUtil is given the service before any editor call goes through it.
		TSEditingUtil.setService(this);
		TSSystemTimer.enableSystemTimer(true);
	}

	@Override
	public void onDestroy() {
		if (mInputViewLayout != null) {
			mInputViewLayout.releaseMemory();
			mInputViewLayout = null;
		}
		TSSystemTimer.enableSystemTimer(false);
		if (s_ime == this)
			s_ime = null;
		super.onDestroy();
	}

	@Override
	public View onCreateInputView() {
		if (mInputViewLayout != null) {
			// A previous layout frees its memory before a new one replaces it.
			mInputViewLayout.releaseMemory();
		}
		mInputViewLayout = TSInputViewLayout.createInputViewLayout(this);
		mContainer = new FrameLayout(this);
		// The layout gets full width and the height of its own content.
		mContainer.addView(mInputViewLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return mContainer;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		mEditorInfo = attribute;
		// No composing region is known yet, so the candidates' start and end are -1. Old and new
		// selection are both the initial one.
		TSEditViewSelectionInfo.getInstance().set(attribute.initialSelStart, attribute.initialSelEnd,
				attribute.initialSelStart, attribute.initialSelEnd, -1, -1);
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		mEditorInfo = attribute;
		TSEditingUtil.getInstance().onStartInputView();
		// With no input view there is nothing to set up, and the chains are left as they were.
		if (mInputViewLayout == null)
			return;

		// Clearing the cache forces a reload even when the skin id has not changed.
		mCurrentSkin = null;
		getCurrentSkin();
		getViewSizeInfo();

		// Rebuilt at each start, so changed language settings take effect and phone fields get the
		// phone pad instead of the number pad.
		buildKeyboardChains(attribute);
		int chainID = CHAIN_MAIN;
		// Phone, number and date/time fields open on the symbol chain's pad. A TYPE_CLASS_NUMBER
		// field shows the number pad, and a phone field shows the phone pad.
		int inputClass = attribute.inputType & InputType.TYPE_MASK_CLASS;
		if (inputClass == InputType.TYPE_CLASS_PHONE || inputClass == InputType.TYPE_CLASS_NUMBER
				|| inputClass == InputType.TYPE_CLASS_DATETIME) {
			chainID = CHAIN_SYMBOL;
			mChains[CHAIN_SYMBOL].selectKeyboardByIndex(SYMBOL_PAD);
		}
		mCurChainID = chainID;
		mChainBeforeFQUS = CHAIN_MAIN;
		mInputViewLayout.onStartInputView(attribute, mChains[chainID], chainID);

		TSSuggestAI ai = mInputViewLayout.getSuggestionAI();
		if (ai != null)
			ai.setBeforeWord("");
		mCurrentWordLength = 0;
		setSuggestions(null, -1);

		// Voice text from onVoiceInputDone goes in here, once the editor is back. It is cleared
		// before sending, so it is inserted only once.
		if (mPendingVoiceText != null) {
			String text = mPendingVoiceText;
			mPendingVoiceText = null;
			onSendString(text, 0, 0);
		}
		updateAutoCap();
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		// Composing text is fixed into the editor before the view goes away, so it stays in the
		// field.
		commitAllComposing();
		setSuggestions(null, -1);
		super.onFinishInputView(finishingInput);
	}

	@Override
	public void onFinishInput() {
		commitAllComposing();
		setSuggestions(null, -1);
		if (mInputViewLayout != null)
			mInputViewLayout.onFinishInput();
		super.onFinishInput();
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		TSEditViewSelectionInfo.getInstance().set(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		TSEditingUtil.getInstance().onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		if (mInputViewLayout == null)
			return;
		boolean handled = mInputViewLayout.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		// The composition is committed when the layout did not claim the change and the cursor is
		// no longer a caret at the composition's end. Example: a caret at 5 with composing text
		// ending at 5 keeps it, while tapping to 2 or selecting a range commits it.
		if (!handled && TSEditingUtil.getInstance().getComposing().length() > 0
				&& (newSelStart != newSelEnd || newSelEnd != candidatesEnd)) {
			commitAllComposing();
		}
		// The drag and arrow toolbars (1, 2) move the cursor themselves and stay in place.
		int toolbar = TSKeyboardSettings.getInstance(this).getLastToolbarID(0);
		// With toolbar 1 or 2 last used and an empty strip, nothing is refreshed. A visible strip
		// is always refreshed.
		if (hasSuggestions() || (toolbar != 1 && toolbar != 2))
			updateSuggestions();
		updateAutoCap();
	}

	@Override
	public void onWindowShown() {
		super.onWindowShown();
		if (mInputViewLayout != null)
			mInputViewLayout.OnShow(true);
		// Chosen instead of buying, the full-screen ad keeps the keyboard going; it shows when due.
		TSPurchaseManager purchase = TSPurchaseManager.getInstance(this);
		// All three must hold: nothing was bought, the ad option was chosen in settings, and the
		// manager says the ad is due.
		if (!purchase.isPurchased() && TSKeyboardSettings.getInstance(this).getFullAdUsed() && purchase.IsAbleFullAdTime())
			purchase.showFullAd();
	}

	@Override
	public void onWindowHidden() {
		super.onWindowHidden();
		if (mInputViewLayout != null) {
			mInputViewLayout.OnShow(false);
			mInputViewLayout.onHideWindow();
		}
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		// Full screen needs both the user setting and the framework's own verdict.
		return TSKeyboardSettings.getInstance(this).isFullscreenEnabled() && super.onEvaluateFullscreenMode();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each built chain switches to its landscape or portrait variants. Chains not yet built
		// are null and are skipped.
		boolean landscape = DeviceInfo.getInstance(this).isLandScape();
		for (TSKeyboardChain chain : mChains) {
			if (chain != null)
				chain.setLandscape(landscape);
		}
		// Recomputed so the keyboard size follows the new screen width and height.
		getViewSizeInfo();
		super.onConfigurationChanged(newConfig);
	}

	// ---------------------------------------------------------------- view

	public TSSkin getCurrentSkin() {
		// Compares the settings id with the cached id, ignoring case. With no cache or a different
		// id, the skin is loaded and prepared, and every other loaded skin is released. If the
		// skin is not found, the previous one is kept, which may be null.
		String skinID = TSKeyboardSettings.getInstance(this).getCurSkinID();
		if (mCurrentSkin == null || !skinID.equalsIgnoreCase(mCurrentSkinID)) {
			TSSkinPackManager manager = TSSkinPackManager.getInstance(this);
			TSSkin skin = manager.getSkin(skinID);
			if (skin != null) {
				skin.readyToDraw();
				manager.releaseAllSkinExcept(skin.getSkinID());
				mCurrentSkin = skin;
				mCurrentSkinID = skinID;
			}
		}
		return mCurrentSkin;
	}

	public TSInputViewSizeInfo getViewSizeInfo() {
		// Created once and recomputed on every call from the size setting and the current screen.
		if (mViewSizeInfo == null)
			mViewSizeInfo = new TSInputViewSizeInfo();
		Rect screen = DeviceInfo.getInstance(this).getScreenRect();
		mViewSizeInfo.setKeyboardSizeRatio(TSKeyboardSettings.getInstance(this).getKeyboardSize(), screen.width(), screen.height());
		return mViewSizeInfo;
	}

	public void requestReDrawView() {
		if (mInputViewLayout != null)
			mInputViewLayout.redarwAllViews();
	}

	public void enableKeyboardView(boolean enable) {
		// Only a layout that is attached to a parent is changed.
		if (mInputViewLayout != null && mInputViewLayout.getParent() != null)
			mInputViewLayout.enableKeyboardView(enable);
	}

	// ---------------------------------------------------------------- text output

	/**
	 * Deletes deleteCount characters before the insertion point (composing text first), inserts
	 * text, and keeps its last compositionLength characters composing.
	 */
	public void onSendString(CharSequence text, int deleteCount, int compositionLength) {
		// Example: composing "abc", deleteCount 4, text "XY", compositionLength 1. Then
		// fromComposing is 3, before is 1, out is "XY", keep is 1 and commitLength is 1. The
		// composition is emptied, one character before it is deleted, "X" is committed and "Y" is
		// left composing.
		TSEditingUtil eu = TSEditingUtil.getInstance();
		String composing = eu.getComposing().toString();
		// Deletion takes from the composing text first. Only the rest, before, removes text
		// already in the editor.
		int fromComposing = Math.min(deleteCount, composing.length());
		int before = deleteCount - fromComposing;
		String out = composing.substring(0, composing.length() - fromComposing) + (text == null ? "" : text.toString());
		// keep is clamped to the range 0 to out.length(), so a negative or oversized composition
		// length cannot cut outside out.
		int keep = Math.max(0, Math.min(compositionLength, out.length()));
		int commitLength = out.length() - keep;

		// One batch, so the editor applies the whole sequence as a single edit.
		eu.beginBatchEdit();
		if (before > 0) {
			// The composition is emptied before deleting, so the count of before applies to the
			// committed text in front of it.
			if (composing.length() > 0)
				eu.setComposingText("", 1);
			eu.deleteSurroundingText(before, 0);
		}
		if (commitLength > 0)
			eu.commitText(out.substring(0, commitLength), 1);
		if (keep > 0)
			eu.setComposingText(out.substring(commitLength), 1);
		else if (commitLength == 0)
			eu.setComposingText("", 1);
		eu.endBatchEdit();

		// one-shot shift ends with the first character
		DeviceInfo di = DeviceInfo.getInstance(this);
		// Only mode 1 ends here; a lock (mode 2) stays. Empty text does not use up the shift.
		if (text != null && text.length() > 0 && di.getCurrentShiftMode() == 1) {
			di.setShiftMode(0, false);
			if (mInputViewLayout != null)
				mInputViewLayout.onShiftModeChanged();
		}
		updateSuggestions();
		updateAutoCap();
	}

	public void onSendKeyEvent(int keyCode, int repeatCount) {
		TSEditingUtil eu = TSEditingUtil.getInstance();
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter commits the composition first. It then runs the field's action, such as search
			// or send, or sends a raw Enter key when the field has none.
			commitAllComposing();
			if (!performEditorAction())
				eu.sendKeyEventDownUp(KeyEvent.KEYCODE_ENTER);
			break;
		case KeyEvent.KEYCODE_DEL:
			String composing = eu.getComposing().toString();
			// Backspace shortens the composition first. Failing that it deletes the selection, and
			// otherwise one character before the cursor.
			if (composing.length() > 0) {
				eu.setComposingText(composing.substring(0, composing.length() - 1), 1);
			} else if (eu.isSelectedSomeText()) {
				eu.commitText("", 1);
			} else {
				eu.deleteSurroundingText(1, 0);
			}
			break;
		case KeyEvent.KEYCODE_SPACE:
			onSpace();
			break;
		case KeyEvent.KEYCODE_TAB:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			commitAllComposing();
			eu.sendKeyEventDownUp(keyCode);
			break;
		case TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE:
			commitAllComposing();
			// From the sentence chain, the toggle goes back to where the user came from. From the
			// main chain it opens the symbol page, and from the symbol chain it returns to main.
			if (mCurChainID == CHAIN_FQUS) {
				showFQUSKeyboard(false);
			} else if (mCurChainID == CHAIN_MAIN) {
				mChains[CHAIN_SYMBOL].selectKeyboardByIndex(SYMBOL_SYMBOL);
				setKeyboardChain(CHAIN_SYMBOL);
			} else {
				setKeyboardChain(CHAIN_MAIN);
			}
			setSuggestions(null, -1);
			// Returns before the shared refresh at the end, because the strip was just cleared for
			// the new chain.
			return;
		default:
			// Other key codes change nothing and trigger no refresh.
			return;
		}
		updateSuggestions();
		updateAutoCap();
	}

	private boolean performEditorAction() {
		EditorInfo ei = mEditorInfo;
		InputConnection ic = getCurrentInputConnection();
		if (ei == null || ic == null)
			return false;
		int action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
		// No action when the field forbids the enter action or names none. The false result makes
		// Enter go out as a key event.
		if ((ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
				|| action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED)
			return false;
		return ic.performEditorAction(action);
	}

	/**
	 * Space: the recommended candidate replaces the word where auto-completion is on; a finished
	 * word is learned; two spaces after a word become ". " where auto-punctuation is on.
	 */
	private void onSpace() {
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(this);
		TSDicToolbar dic = mInputViewLayout != null ? mInputViewLayout.getDicToolbar() : null;
		// Auto-completion needs a typed word, a visible strip and a recommended index inside the
		// candidate list.
		if (ks.isAutoCompletionEnabled() && mCurrentWordLength > 0 && dic != null && hasSuggestions()) {
			int recommend = dic.getRecommandCandiIndex();
			if (recommend >= 0 && recommend < dic.getSuggestions().size()) {
				String word = matchCase(dic.getSuggestions().get(recommend).toString());
				learnWord(word);
				// The word and its composition are replaced by the candidate plus a space. For
				// example, typed "Helo" with candidate "hello" becomes "Hello ".
				applyComposingResult(word + " ");
				return;
			}
		}
		// Without a completion, the finished word is remembered so that next-word suggestions
		// follow it.
		learnWord(getCurrentWord());
		commitAllComposing();
		TSEditingUtil eu = TSEditingUtil.getInstance();
		eu.commitText(" ", 1);
		if (ks.isAutoPuncEnabled()) {
			CharSequence before = eu.getBeforeString(3);
			// Example: after "end" and two spaces, the last three characters are 'd', ' ', ' ', so
			// doAutoPunc runs. A single space or a punctuation mark before the spaces does not
			// trigger it.
			if (before != null && before.length() == 3 && Character.isLetterOrDigit(before.charAt(0))
					&& before.charAt(1) == ' ' && before.charAt(2) == ' ') {
				eu.doAutoPunc();
			}
		}
	}

	/**
	 * The word being typed starts with a capital: the candidate does too.
	 */
	private String matchCase(String candidate) {
		String word = getCurrentWord();
		// Only the first letter follows the typed word. "Wor" with candidate "world" gives
		// "World"; a lower-case word leaves the candidate unchanged.
		if (word.length() > 0 && candidate.length() > 0 && Character.isUpperCase(word.charAt(0)))
			return Character.toUpperCase(candidate.charAt(0)) + candidate.substring(1);
		return candidate;
	}

	public void commitAllComposing() {
		TSEditingUtil.getInstance().finishComposingText();
	}

	/**
	 * Replaces the current word, composing text included, with text and commits it.
	 */
	public void applyComposingResult(CharSequence text) {
		TSEditingUtil eu = TSEditingUtil.getInstance();
		eu.beginBatchEdit();
		// what of the word is committed already (all of it, or the syllables before Korean's composing one)
		int committed = mCurrentWordLength - eu.getComposing().length();
		// Example: word length 4 with 1 composing character deletes the 3 committed ones, and the
		// commit then replaces the composing one.
		if (committed > 0)
			eu.deleteSurroundingText(committed, 0);
		eu.commitText(text, 1);
		eu.endBatchEdit();
		mCurrentWordLength = 0;
		updateSuggestions();
		updateAutoCap();
	}

	public void setComposition(CharSequence composition, boolean flag) {
		// A null composition clears the composing text.
		TSEditingUtil.getInstance().setComposingText(composition == null ? "" : composition, 1);
	}

	// ---------------------------------------------------------------- suggestions

	public void setSuggestions(TSDicCandidateSet set, int recommendIndex) {
		if (mInputViewLayout != null)
			mInputViewLayout.setSuggestions(set, recommendIndex);
	}

	public boolean hasSuggestions() {
		return mInputViewLayout != null && mInputViewLayout.hasSuggestions();
	}

	public int getSelectedSuggestionIndex() {
		TSDicToolbar dic = mInputViewLayout != null ? mInputViewLayout.getDicToolbar() : null;
		return dic != null ? dic.getSelectedSuggestionIndex() : -1;
	}

	public boolean onKeyForSuggestion(int keyCode) {
		if (!hasSuggestions())
			return false;
		// The strip gets the key only while it shows candidates; false lets the caller handle it.
		return mInputViewLayout.getDicToolbar().onKeyDown(keyCode);
	}

	public void onSuggestionSelected(int index, CharSequence word, boolean fromUser) {
		if (mInputViewLayout == null || word == null)
			return;
		// The picked candidate takes the first-letter case of the word being typed.
		String picked = matchCase(word.toString());
		// learned first, so that the strip refreshed by the replacement shows what follows it
		learnWord(picked);
		mInputViewLayout.onSuggestionSelected(index, picked, fromUser);
	}

	public void onSuggestionCanceled() {
		setSuggestions(null, -1);
	}

	private void learnWord(String word) {
		TSSuggestAI ai = mInputViewLayout != null ? mInputViewLayout.getSuggestionAI() : null;
		// Null or blank words are not learned, so a space after no word keeps the previous word
		// for next-word suggestions.
		if (ai != null && word != null && word.trim().length() > 0)
			ai.setBeforeWord(word);
	}

	/**
	 * The characters before the cursor back to the last word separator.
	 */
	private String getCurrentWord() {
		if (mInputViewLayout == null)
			return "";
		CharSequence before = TSEditingUtil.getInstance().getBeforeString(MAX_WORD_LENGTH + 1);
		if (before == null)
			return "";
		// The separator rule depends on the current language. With no separator sep is -1 and all
		// characters read are returned; "hi there" gives "there".
		int sep = TSSuggestAI.findLastDicSeparatorIndex(mInputViewLayout.getCurrentLangageCode(), before);
		return before.subSequence(sep + 1, before.length()).toString();
	}

	/**
	 * The current word goes to the dictionary and its candidates to the strip; an empty word
	 * shows the words that follow the previous one.
	 */
	private void updateSuggestions() {
		// Reset first, so each early return leaves no stale word length behind.
		mCurrentWordLength = 0;
		if (mInputViewLayout == null)
			return;
		// a language with candidates of its own (pinyin, Japanese) fills the strip from its automaton
		TSInputView view = TSInputView.getInputView();
		// Such a view keeps its own strip, which is left untouched here.
		if (mCurChainID == CHAIN_MAIN && view != null && view.isNeedPrivateCandidate())
			return;
		TSSuggestAI ai = mInputViewLayout.getSuggestionAI();
		// The symbol and sentence chains, or a missing dictionary, get an empty strip.
		if (ai == null || mCurChainID != CHAIN_MAIN) {
			setSuggestions(null, -1);
			return;
		}
		String word = getCurrentWord();
		mCurrentWordLength = word.length();
		TSDicCandidateSet set = ai.getSuggestions(word);
		int recommend = -1;
		// The first candidate is recommended unless some candidate equals the typed word, ignoring
		// case. For example, typing "the" with "the" in the set recommends nothing, so space
		// leaves the word as typed.
		if (set != null && word.length() > 0) {
			recommend = 0;
			for (int i = 0; i < set.size(); i++) {
				if (set.get(i).toString().equalsIgnoreCase(word))
					recommend = -1;
			}
		}
		setSuggestions(set, recommend);
	}

	private void updateAutoCap() {
		if (mInputViewLayout == null)
			return;
		DeviceInfo di = DeviceInfo.getInstance(this);
		int mode = di.getCurrentShiftMode();
		// Caps lock is never changed by auto-cap.
		if (mode == 2)
			return;
		boolean cap = false;
		TSKeyboard keyboard = mInputViewLayout.getCurrentMainKeyboard();
		InputConnection ic = getCurrentInputConnection();
		if (TSKeyboardSettings.getInstance(this).isAutoCapEnabled() && mCurChainID == CHAIN_MAIN
				&& keyboard != null && keyboard.mAllowAutoCap && ic != null && mEditorInfo != null
				&& mEditorInfo.inputType != InputType.TYPE_NULL) {
			// The editor decides from the text before the cursor and the field type; a non-zero
			// result means capitalise here.
			cap = ic.getCursorCapsMode(mEditorInfo.inputType) != 0;
		}
		// Auto-cap turns the one-shot shift on only from off, and turns off only a shift it set
		// itself, so a shift the user pressed survives.
		if (cap && mode == 0) {
			di.setShiftMode(1, true);
			mInputViewLayout.onShiftModeChanged();
		} else if (!cap && mode == 1 && di.isShiftOnByAutoCap()) {
			di.setShiftMode(0, false);
			mInputViewLayout.onShiftModeChanged();
		}
	}

	// ---------------------------------------------------------------- keyboard chains

	private void buildKeyboardChains(EditorInfo attribute) {
		TSKeyboardPool pool = TSKeyboardPool.getInstance();
		boolean landscape = DeviceInfo.getInstance(this).isLandScape();
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(this);

		TSKeyboardChain main = new TSKeyboardChain(CHAIN_MAIN);
		TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
		try {
			// Each enabled language adds its stored default keyboard. When none is stored or the
			// pool lacks it, the language's own default keyboard is used.
			ArrayList<String> codes = db.getEnabledLanguageCodes();
			for (String code : codes) {
				String id = db.getDefaultKeyboardID(code);
				TSKeyboard keyboard = id != null ? pool.getKeyboard(id) : null;
				if (keyboard == null) {
					TSLanguage lang = TSLanguageSet.getInstance().getLanguageInfoByCode(code);
					if (lang != null)
						keyboard = pool.getKeyboard(lang.mDefaultKeyboardID);
				}
				main.addKeyboard(keyboard);
			}
		} finally {
			// Closed even when reading fails.
			db.close();
		}
		// With no enabled language, the chain still holds the English qwerty keyboard.
		if (main.getKeyboardCount() == 0)
			main.addKeyboard(pool.getKeyboard("kbd_en_qwerty"));
		// Opens on the saved main language, or on "en" when none is saved.
		main.selectKeyboardByLangage(getMainLanguageSetting(ks));

		boolean phone = (attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
		TSKeyboardChain symbol = new TSKeyboardChain(CHAIN_SYMBOL);
		symbol.addKeyboard(pool.getKeyboard(phone ? KBD_PHONE : KBD_NUMBER));
		symbol.addKeyboard(pool.getKeyboard(KBD_SYMBOL));
		symbol.addKeyboard(pool.getKeyboard(KBD_EMOTICON));
		// The symbol chain opens on the symbol page. onStartInputView moves it to the pad for
		// numeric fields.
		symbol.selectKeyboardByIndex(SYMBOL_SYMBOL);

		TSKeyboardChain fqus = new TSKeyboardChain(CHAIN_FQUS);
		fqus.addKeyboard(pool.getKeyboard(KBD_FQUS));

		mChains[CHAIN_MAIN] = main;
		mChains[CHAIN_SYMBOL] = symbol;
		mChains[CHAIN_FQUS] = fqus;
		// Every chain takes the current orientation before it is shown.
		for (TSKeyboardChain chain : mChains)
			chain.setLandscape(landscape);
	}

	private static String getMainLanguageSetting(TSKeyboardSettings ks) {
		String lang = ks.getMainLanguage();
		return lang != null ? lang : "en";
	}

	private void setKeyboardChain(int chainID) {
		// Does nothing before a layout exists or before the chains are built.
		if (mInputViewLayout == null || mChains[chainID] == null)
			return;
		mCurChainID = chainID;
		mInputViewLayout.setKeyboardChain(mChains[chainID], chainID);
		updateAutoCap();
	}

	public void showEmojiKeyPad() {
		commitAllComposing();
		TSKeyboardChain symbol = mChains[CHAIN_SYMBOL];
		if (symbol == null)
			return;
		// The emoji key toggles: pressed while the emoticon page shows, it returns to the main
		// chain.
		if (mCurChainID == CHAIN_SYMBOL && symbol.getCurKeyboardIndex() == SYMBOL_EMOTICON) {
			setKeyboardChain(CHAIN_MAIN);
		} else {
			symbol.selectKeyboardByIndex(SYMBOL_EMOTICON);
			setKeyboardChain(CHAIN_SYMBOL);
		}
		setSuggestions(null, -1);
	}

	public void onLanguageChangedOnView(String languageCode) {
		// The shown language is saved as the main language, so the next buildKeyboardChains opens
		// on it.
		TSKeyboardSettings.getInstance(this).setMainLanguage(languageCode);
		setSuggestions(null, -1);
		mCurrentWordLength = 0;
		updateAutoCap();
	}

	public void requestChangeInputModeToEnglish() {
		TSKeyboardChain main = mChains[CHAIN_MAIN];
		// Switches only while the main chain shows and has an English keyboard; otherwise nothing
		// happens.
		if (mCurChainID == CHAIN_MAIN && main != null && main.getKeyboarByLang("en") != null) {
			main.selectKeyboardByLangage("en");
			mInputViewLayout.onKeyboardChanged();
		}
	}

	public String getMainLanguageCode() {
		TSKeyboard keyboard = mInputViewLayout != null ? mInputViewLayout.getCurrentMainKeyboard() : null;
		// Falls back to the saved language when no keyboard is shown or its code is not a known
		// language.
		if (keyboard != null && keyboard.mLanguageCode != null && TSLanguageSet.getInstance().isValidLangCode(keyboard.mLanguageCode))
			return keyboard.mLanguageCode;
		return getMainLanguageSetting(TSKeyboardSettings.getInstance(this));
	}

	// ---------------------------------------------------------------- FQUS, emoticons, voice

	public void showFQUSKeyboard(boolean show) {
		if (show) {
			// A second show does not overwrite mChainBeforeFQUS with the sentence chain itself.
			if (mCurChainID != CHAIN_FQUS) {
				commitAllComposing();
				mChainBeforeFQUS = mCurChainID;
				setSuggestions(null, -1);
				setKeyboardChain(CHAIN_FQUS);
			}
		} else if (mCurChainID == CHAIN_FQUS) {
			setKeyboardChain(mChainBeforeFQUS);
		}
	}

	public boolean isFQUSShown() {
		return mCurChainID == CHAIN_FQUS;
	}

	public void showFQUSEditActivity(int labelDbId) {
		commitAllComposing();
		Intent intent = new Intent(this, TSFQUSEditActivity.class);
		// Started from the service, so it needs a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("labelid", labelDbId);
		startActivity(intent);
	}

	public void requestEditEmoticon(int emoticonId) {
		commitAllComposing();
		TSEmoticonEditActivity.startActivity(this, emoticonId);
		// The keyboard hides so the edit screen has the display.
		requestHideSelf(0);
	}

	/**
	 * The recognizer's screen covers the editor; the text goes in when the field comes back.
	 */
	public void onVoiceInputDone(String text) {
		// Only stored here. onStartInputView sends it once the field is back.
		mPendingVoiceText = text;
	}

	// ---------------------------------------------------------------- hanja

	public CharSequence getStringForTranslate(int maxLength) {
		return TSEditingUtil.getInstance().getBeforeString(maxLength);
	}

	public void applyTranslateResult(int replaceLength, CharSequence result) {
		// Replaces replaceLength characters before the cursor with the result, all of it
		// committed.
		onSendString(result, replaceLength, 0);
	}

	// ---------------------------------------------------------------- toolbars

	public void onToolbarButtonPressed(int buttonId) {
		// Button 0 toggles the sentence keyboard; other ids do nothing.
		if (buttonId == 0)
			showFQUSKeyboard(!isFQUSShown());
	}

	public void onEditAction(int action) {
		TSEditingUtil eu = TSEditingUtil.getInstance();
		// The composition is committed first, so copy, cut and select act on text that is really
		// in the editor.
		commitAllComposing();
		switch (action) {
		case TSEditToolbar.EDIT_ACTION_COPY:
			eu.performContextMenuAction(android.R.id.copy);
			break;
		case TSEditToolbar.EDIT_ACTION_CUT:
			eu.performContextMenuAction(android.R.id.cut);
			break;
		case TSEditToolbar.EDIT_ACTION_SELECT:
			eu.selectBeforeWord();
			break;
		case TSEditToolbar.EDIT_ACTION_PASTE:
			eu.performContextMenuAction(android.R.id.paste);
			break;
		case TSEditToolbar.EDIT_ACTION_SELECT_ALL:
			eu.performContextMenuAction(android.R.id.selectAll);
			break;
		}
	}

	public void onDragAction(int action, int pos1, int pos2, char ch) {
		TSEditingUtil eu = TSEditingUtil.getInstance();
		switch (action) {
		case TSDragToolbar.DRAG_ACTION_TOUCHDOWN:
			commitAllComposing();
			// A touch on the drag toolbar commits the composition and empties the strip before the
			// cursor moves.
			setSuggestions(null, -1);
			break;
		case TSDragToolbar.DRAG_ACTION_DELETE:
			eu.removeCharAt(pos1, -1);
			break;
		case TSDragToolbar.DRAG_ACTION_MOVE_CURSOR:
			eu.setSelection(pos1, pos1);
			break;
		case TSDragToolbar.DRAG_ACTION_CHARMOVE:
			// pos2 lies after the removed character, so it shifts left by one. Example: moving
			// index 2 to 6 deletes the character at 2 and inserts it at 5.
			int target = pos2 > pos1 ? pos2 - 1 : pos2;
			eu.beginBatchEdit();
			eu.setSelection(pos1 + 1, pos1 + 1);
			eu.deleteSurroundingText(1, 0);
			eu.setSelection(target, target);
			eu.commitText(String.valueOf(ch), 1);
			eu.endBatchEdit();
			break;
		}
	}

	// ---------------------------------------------------------------- menu and dialogs

	public TSMenuPopup getMenuPopup(TSInputView parent) {
		TSMenuPopup popup = new TSMenuPopup(this, parent);
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(this);
		// addMenu takes the icon before the label
		popup.addMenu(MENU_SETTINGS, R.drawable.menu_icon_go_settings, R.string.menu_str_go_settings);
		popup.addMenu(MENU_CHANGE_SKIN, R.drawable.menu_icon_change_skin, R.string.menu_str_change_skin);
		// One-hand mode is offered only when the device needs it and in portrait.
		if (DeviceInfo.getInstance(this).mIsOneHandModeNeed && !DeviceInfo.getInstance(this).isLandScape()) {
			popup.addMenu(MENU_ONE_HAND, R.drawable.menu_icon_set_onehandmode,
					ks.isOneHandModeRun() ? R.string.menu_str_disable_one_handemode : R.string.menu_str_enable_one_handemode);
		}
		popup.addMenu(MENU_TOOLBAR, R.drawable.menu_icon_show_toolbar,
				mbToolbarHidden ? R.string.menu_str_show_toolbar : R.string.menu_str_hide_toolbar);
		// The purchase entry appears only until the app is bought.
		if (!TSPurchaseManager.getInstance(this).isPurchased())
			popup.addMenu(MENU_PURCHASE, R.drawable.menu_icon_go_purchase, R.string.menu_str_go_purchase);
		return popup;
	}

	public void onSendMenuEvent(int menuId) {
		switch (menuId) {
		case MENU_SETTINGS:
			TSKeyboardSettingActivity.startActivity(this);
			break;
		case MENU_CHANGE_SKIN:
			TSSkinSettingActivity.startActivity(this);
			break;
		case MENU_ONE_HAND:
			if (mInputViewLayout != null)
				mInputViewLayout.toggleOneHandMode();
			break;
		case MENU_TOOLBAR:
			mbToolbarHidden = !mbToolbarHidden;
			// the toolbar stands beside the keys in the layout's middle column
			TSInputView keys = TSInputView.getInputView();
			// Every sibling of the key view is hidden or shown; the key view itself always stays
			// visible.
			if (keys != null && keys.getParent() instanceof ViewGroup) {
				ViewGroup column = (ViewGroup) keys.getParent();
				for (int i = 0; i < column.getChildCount(); i++) {
					if (column.getChildAt(i) != keys)
						column.getChildAt(i).setVisibility(mbToolbarHidden ? View.GONE : View.VISIBLE);
				}
			}
			break;
		case MENU_PURCHASE:
			TSPurchaseManager.getInstance(this).goPurchase();
			break;
		}
	}

	/**
	 * Long press on space: pick a keyboard of the language chain.
	 */
	public void showLanguageChangeDlg(boolean show) {
		// Any open dialog is closed first, so a call with false only dismisses.
		if (mLanguageDlg != null) {
			mLanguageDlg.dismiss();
			mLanguageDlg = null;
		}
		final TSKeyboardChain main = mChains[CHAIN_MAIN];
		if (!show || main == null || mCurChainID != CHAIN_MAIN || TSInputView.getInputView() == null)
			return;
		// The keys are disabled while the dialog is up; the dismiss listener turns them back on.
		enableKeyboardView(false);
		TSSelectOneDlgV2 dlg = new TSSelectOneDlgV2(this, TSInputView.getInputView(), true, new TSSelectOneDlgV2.Callback() {
			@Override
			public int getSelectOneDlgItemCount() {
				return main.getKeyboardCount();
			}

			@Override
			public String getSelectOneDlgLabelFor(int index) {
				return main.getKeyboardAt(index).getFulllDisplayName();
			}

			@Override
			public void onSelectOneDlgItemSelected(int index) {
				// Choosing an entry switches to that keyboard, saves its language and closes the
				// dialog, which re-enables the keys.
				TSKeyboard keyboard = main.selectKeyboardByIndex(index);
				mInputViewLayout.onKeyboardChanged();
				onLanguageChangedOnView(keyboard.mLanguageCode);
				showLanguageChangeDlg(false);
			}

			@Override
			public int getSelectOneDlgDefaultSelection() {
				return main.getCurKeyboardIndex();
			}

			@Override
			public void onOkButtonPressed(int index) {
			}

			@Override
			public void onCancelButtonPressed() {
			}
		});
		dlg.setTitle(getString(R.string.dlg_change_keyboard_title));
		dlg.setCancelButton(getString(R.string.dlg_change_keyboard_btn_cancel));
		mLanguageDlg = dlg.show();
		mLanguageDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				enableKeyboardView(true);
			}
		});
	}

	/**
	 * Shown once, the first time space is pressed with more than one keyboard.
	 */
	public void showLanguageChangeGuide() {
		// Marked as done before the view checks, so the guide is not offered again even when it
		// cannot be shown now.
		TSKeyboardSettings.getInstance(this).setNeedLanguageChangeGuide(false);
		View parent = TSInputView.getInputView();
		if (parent == null || parent.getWindowToken() == null)
			return;
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_langchange_title)
				.setNegativeButton(R.string.dlg_langchange_btn_cancel, null)
				.setPositiveButton(R.string.dlg_langchange_btn_setting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TSLanguageSettingActivity.startActivity(TSGlobalIME.this);
					}
				}).create();
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// A service has no activity window, so the dialog attaches to the keyboard view's window
		// token as an attached dialog.
		lp.token = parent.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dlg.show();
	}

	// ---------------------------------------------------------------- hardware keys

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware keys go to the keyboard only while its view is shown.
		if (mInputViewLayout == null || !isInputViewShown())
			return super.onKeyDown(keyCode, event);
		int code = TSHardKeyMap.getSoftKeyCode(keyCode, event.getScanCode());
		// System keys and Back go to the framework.
		if (TSHardKeyMap.isSystemKey(code) || code == KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		try {
			// Pressed state is recorded before the modifier checks, so held Ctrl and Alt are
			// known.
			TSHardKeyMap.setPressed(code, true);
		} catch (Exception e) {
		}
		// Ctrl chords, and Alt chords other than right Alt itself, pass through to the framework.
		if (TSHardKeyMap.isIgnorableKeycode(code) || TSHardKeyMap.isControlPressed()
				|| (TSHardKeyMap.isAltPressed() && code != KeyEvent.KEYCODE_ALT_RIGHT))
			return super.onKeyDown(keyCode, event);

		boolean used;
		if (code == KeyEvent.KEYCODE_ALT_RIGHT) {
			used = toggleEnglish();
		} else {
			// The layout gets the key first. Only keys it refuses go through the default English
			// automaton.
			used = mInputViewLayout.onHardwareKeyPressed(code, event);
			if (!used) {
				TSAutomataResult result = TSDefaultEngAutomata.getInstance().onHardwareKeyPressed(code, event);
				if (result != null) {
					onSendString(result.getOutString(), result.mDelete, result.mCompositionLength);
					used = true;
				}
			}
		}
		// Recorded so that the matching key-up is swallowed as well.
		TSHardKeyMap.setConsumed(code, used);
		return used || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = TSHardKeyMap.getSoftKeyCode(keyCode, event.getScanCode());
		try {
			TSHardKeyMap.setPressed(code, false);
		} catch (Exception e) {
		}
		// A key-up whose key-down was used is swallowed once, and the mark is cleared.
		if (TSHardKeyMap.isKeyConsumed(code)) {
			TSHardKeyMap.setConsumed(code, false);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The language key of a hardware keyboard: English and the main other language take turns.
	 */
	private boolean toggleEnglish() {
		TSKeyboardChain main = mChains[CHAIN_MAIN];
		// Needs the main chain to be showing and to hold at least two keyboards.
		if (mCurChainID != CHAIN_MAIN || main == null || main.getKeyboardCount() < 2)
			return false;
		TSKeyboard current = main.getCurKeyboard();
		TSKeyboard target;
		if (current != null && "en".equals(current.mLanguageCode)) {
			// From English, the target is the saved non-English main language, or else any
			// non-English keyboard in the chain.
			target = main.getKeyboarByLang(TSKeyboardSettings.getInstance(this).getMainLanguageExceptEnglish());
			if (target == null)
				target = main.getKeyboardByLangExceptEng();
		} else {
			target = main.getKeyboarByLang("en");
		}
		if (target == null)
			return false;
		// The composition is committed before the switch, so text typed in one language is not
		// carried into the other.
		commitAllComposing();
		main.selectKeyboardByKeyboardID(target.mKeyboardID);
		mInputViewLayout.onKeyboardChanged();
		onLanguageChangedOnView(target.mLanguageCode);
		return true;
	}
}
