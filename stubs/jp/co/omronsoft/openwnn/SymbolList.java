/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Lists of symbols to pick from: "j_face" kaomoji, "j" Japanese symbols, "e" ASCII symbols. */
public class SymbolList implements WnnEngine {
	private static final String[][] LISTS = {
		{ "j_face", "(^_^) (^o^) (T_T) (>_<) (^^;) m(_ _)m (*^_^*) (-_-) (@_@) (o^^o)" },
		{ "j", "、 。 ・ ー 「 」 『 』 【 】 ※ 〒 ♪ ☆ ★ ○ ● ◎ ◇ ◆ □ ■ △ ▲ ▽ ▼ → ← ↑ ↓ 〜 …" },
		{ "e", "! ? @ # $ % & * ( ) - _ + = / \\ : ; ' \" , . < > [ ] { } ~ ^ |" },
	};
	private final List<WnnWord> mSymbols = new ArrayList<WnnWord>();
	private int mNext;

	public SymbolList(Context context, int lang) {
		setDictionary(lang == 1 ? "j" : "e");
	}

	public boolean setDictionary(String listType) {
		for (String[] list : LISTS)
			if (list[0].equals(listType)) {
				mSymbols.clear();
				for (String s : list[1].split(" "))
					mSymbols.add(new WnnWord(s, s));
				mNext = 0;
				return true;
			}
		return false;
	}

	@Override
	public void init() {
		mNext = 0;
	}

	@Override
	public int predict(ComposingText text, int minLen, int maxLen) {
		mNext = 0;
		return mSymbols.size();
	}

	@Override
	public int convert(ComposingText text) {
		return 0;
	}

	@Override
	public int makeCandidateListOf(int clausePosition) {
		return 0;
	}

	@Override
	public WnnWord getNextCandidate() {
		return mNext < mSymbols.size() ? mSymbols.get(mNext++) : null;
	}

	@Override
	public boolean learn(WnnWord word) {
		return false;
	}

	public void close() {
	}
}
