package com.ralnelia.gkbd.automata.pinyin;

import android.content.Context;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Double pinyin: each syllable is typed as an initial key and a final key, by the scheme in
 * assets/json/shuangpin_scheme. The pair is spelled out in full pinyin and fed to the shared
 * TSPinyin engine, ending with the syllable delimiter; other keys pass through. The private
 * keyboard shows the initials at a syllable's start (page 0) and the finals after an initial
 * (page 1).
 */
public class TSShuangpin implements TSPinyinInterface {
	static final String KEYBOARD_ID = "kbd_zh_shuangpin";

	final TSPinyin mPinyin;
	JSONObject mScheme;
	TSKeyboard[] mPages;
	int mPage = 0;
	/** The initial typed for the syllable under way, already fed to the engine. */
	String mInitial;

	public TSShuangpin(TSPinyin pinyin) {
		mPinyin = pinyin;
	}

	public void createPrivateKeyboard(Context c) {
		try {
			mScheme = JSONReader.readJsonFromResource(c, "shuangpin_scheme");
			TSKeyboard source = TSKeyboardPool.getInstance().getKeyboard(KEYBOARD_ID);
			mPages = new TSKeyboard[2];
			for (int page = 0; page < 2; page++) {
				mPages[page] = TSKeyboard.duplicate(source, KEYBOARD_ID);
				for (int row = 0; row < source.getRowNum(); row++)
					for (int col = 0; col < source.getColNumOfRow(row); col++) {
						TSKey key = mPages[page].getKeyAtIndex(row, col);
						if (key == null || key.mKeyCode < 29 || key.mKeyCode > 54)
							continue;
						char letter = (char) ('a' + key.mKeyCode - 29);
						key.mKeyLabel = page == 0 ? initialOf(letter) : finalsOf(letter);
						key.mKeyLabelShift = key.mKeyLabel;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPages = null;
		}
	}

	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		mPage = page;
		if (page == 0)
			mInitial = null;
	}

	/** The initial a key gives at a syllable's start; a zero-initial key gives its vowel. */
	String initialOf(char letter) {
		return mScheme.optJSONObject("initials").optString(String.valueOf(letter), String.valueOf(letter));
	}

	String finalsOf(char letter) {
		JSONArray finals = mScheme.optJSONObject("finals").optJSONArray(String.valueOf(letter));
		StringBuilder label = new StringBuilder();
		for (int i = 0; finals != null && i < finals.length(); i++)
			label.append(i > 0 ? "/" : "").append(finals.optJSONObject(i).optString("final"));
		return label.toString();
	}

	/** The whole syllable that the initial typed and this final key spell. */
	String syllableOf(char letter) {
		if (mScheme.optString("zeroinitials").contains(mInitial))
			return mScheme.optJSONObject("zero").optString(mInitial + letter, mInitial + letter);
		JSONArray finals = mScheme.optJSONObject("finals").optJSONArray(String.valueOf(letter));
		for (int i = 0; finals != null && i < finals.length(); i++) {
			JSONObject option = finals.optJSONObject(i);
			String after = option.optString("after", null);
			if (after == null || (" " + after + " ").contains(" " + mInitial + " "))
				return mInitial + option.optString("final");
		}
		return mInitial + letter;
	}

	/** Feeds the letters of text that the engine has not had yet. */
	boolean feed(String text) {
		boolean handled = true;
		for (int i = 0; i < text.length(); i++)
			handled = mPinyin.processKey(text.charAt(i));
		return handled;
	}

	@Override
	public boolean init() {
		setPage(0);
		return mPinyin.init();
	}

	@Override
	public TSPinyinInputContext getContext() {
		return mPinyin.getContext();
	}

	@Override
	public boolean selectOneCandidateAt(int index) {
		setPage(0);
		return mPinyin.selectOneCandidateAt(index);
	}

	@Override
	public boolean processKey(char cKey) {
		return processKey(cKey, 0, 0);
	}

	@Override
	public boolean processKey(char cKey, int param1, int param2) {
		char letter = Character.toLowerCase(cKey);
		if (letter < 'a' || letter > 'z') {
			setPage(0);
			return mPinyin.processKey(cKey, param1, param2);
		}
		if (mPage == 0) {
			mInitial = initialOf(letter);
			mPage = 1;
			return feed(mInitial);
		}
		String syllable = syllableOf(letter);
		boolean handled = feed(syllable.substring(mInitial.length())) && mPinyin.processKey(TSPinyin.VK_DELIMITER);
		setPage(0);
		return handled;
	}

	@Override
	public String getVersion() {
		return mPinyin.getVersion();
	}

	@Override
	public boolean isValidKey(char cKey) {
		return mPinyin.isValidKey(cKey);
	}

	@Override
	public int getCandidateCount() {
		return mPinyin.getCandidateCount();
	}

	@Override
	public boolean isComposing() {
		return mPinyin.isComposing();
	}

	@Override
	public TSKeyboard getPrivateKeyboard() {
		return mPages != null ? mPages[mPage] : null;
	}
}
