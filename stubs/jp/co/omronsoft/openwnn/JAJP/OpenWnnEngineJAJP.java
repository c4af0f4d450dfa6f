/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn.JAJP;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.StrSegment;
import jp.co.omronsoft.openwnn.StrSegmentClause;
import jp.co.omronsoft.openwnn.WnnEngine;
import jp.co.omronsoft.openwnn.WnnWord;

/**
 * Kana-kanji conversion over a reading-to-words dictionary (assets/openwnn_jajp.txt, lines of
 * "reading&lt;TAB&gt;word word ..."). Prediction lists the words whose reading starts with the
 * reading typed; conversion splits the reading into clauses by longest match, unknown stretches
 * staying kana. Learned words move to the front of their reading, kept in the writable file.
 */
public class OpenWnnEngineJAJP implements WnnEngine {
	private final Map<String, List<String>> mDictionary = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<String>> mLearned = new LinkedHashMap<String, List<String>>();
	private final String mLearnedPath;
	private final List<WnnWord> mCandidates = new ArrayList<WnnWord>();
	private int mNext;
	private final List<StrSegmentClause> mSentence = new ArrayList<StrSegmentClause>();
	private int mDictionaryType;
	private int mKeyboardType;

	public OpenWnnEngineJAJP(Context context, String writableDicPath) {
		mLearnedPath = writableDicPath;
		try {
			read(context.getAssets().open("openwnn_jajp.txt"), mDictionary);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			read(new FileInputStream(writableDicPath), mLearned);
		} catch (Exception e) {
			// nothing learned yet
		}
	}

	private static void read(InputStream in, Map<String, List<String>> into) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null;) {
			String[] parts = line.split("\t");
			if (parts.length == 2) {
				List<String> words = new ArrayList<String>();
				for (String w : parts[1].trim().split(" "))
					words.add(w);
				into.put(parts[0], words);
			}
		}
		reader.close();
	}

	/** The words of a reading, learned ones first. */
	private List<String> wordsOf(String reading) {
		List<String> words = new ArrayList<String>();
		if (mLearned.containsKey(reading))
			words.addAll(mLearned.get(reading));
		if (mDictionary.containsKey(reading))
			for (String w : mDictionary.get(reading))
				if (!words.contains(w))
					words.add(w);
		return words;
	}

	private void add(String word, String reading) {
		for (WnnWord w : mCandidates)
			if (w.candidate.equals(word))
				return;
		mCandidates.add(new WnnWord(word, reading));
	}

	/** Then the reading itself, in hiragana and in katakana. */
	private void addKana(String reading) {
		add(reading, reading);
		StringBuilder katakana = new StringBuilder();
		for (char c : reading.toCharArray())
			katakana.append(c >= 0x3041 && c <= 0x3096 ? (char) (c + 0x60) : c);
		add(katakana.toString(), reading);
	}

	@Override
	public void init() {
		mCandidates.clear();
		mNext = 0;
		mSentence.clear();
	}

	@Override
	public int predict(ComposingText text, int minLen, int maxLen) {
		mCandidates.clear();
		mNext = 0;
		String reading = maxLen < 0 ? text.toString(ComposingText.LAYER1) : text.toString(ComposingText.LAYER1, 0, maxLen - 1);
		if (reading.length() == 0)
			return 0;
		for (String w : wordsOf(reading))
			add(w, reading);
		for (int extra = 1; extra <= 8; extra++)
			for (String r : mDictionary.keySet())
				if (r.length() == reading.length() + extra && r.startsWith(reading))
					for (String w : wordsOf(r))
						add(w, r);
		addKana(reading);
		return mCandidates.size();
	}

	@Override
	public int convert(ComposingText text) {
		int n = text.size(ComposingText.LAYER1);
		int forced = text.getCursor(ComposingText.LAYER1);
		List<StrSegmentClause> clauses = new ArrayList<StrSegmentClause>();
		for (int i = 0; i < n;) {
			int end = -1;
			if (i == 0 && forced > 0 && forced < n) {
				end = forced;
			} else {
				for (int j = n; j > i && end < 0; j--)
					if (mDictionary.containsKey(text.toString(ComposingText.LAYER1, i, j - 1)))
						end = j;
				if (end < 0)
					for (end = i + 1; end < n && !startsWord(text, end, n); end++)
						;
			}
			String reading = text.toString(ComposingText.LAYER1, i, end - 1);
			List<String> words = wordsOf(reading);
			clauses.add(new StrSegmentClause(new WnnWord(words.isEmpty() ? reading : words.get(0), reading), i, end - 1));
			i = end;
		}
		text.setCursor(ComposingText.LAYER2, text.size(ComposingText.LAYER2));
		text.replaceStrSegment(ComposingText.LAYER2, clauses.toArray(new StrSegment[0]), text.size(ComposingText.LAYER2));
		mSentence.clear();
		mSentence.addAll(clauses);
		return clauses.size();
	}

	private boolean startsWord(ComposingText text, int from, int n) {
		for (int j = from + 1; j <= n; j++)
			if (mDictionary.containsKey(text.toString(ComposingText.LAYER1, from, j - 1)))
				return true;
		return false;
	}

	@Override
	public int makeCandidateListOf(int clausePosition) {
		mCandidates.clear();
		mNext = 0;
		if (clausePosition < 0 || clausePosition >= mSentence.size())
			return 0;
		WnnWord clause = mSentence.get(clausePosition).clause;
		add(clause.candidate, clause.stroke);
		for (String w : wordsOf(clause.stroke))
			add(w, clause.stroke);
		addKana(clause.stroke);
		return mCandidates.size();
	}

	@Override
	public WnnWord getNextCandidate() {
		return mNext < mCandidates.size() ? mCandidates.get(mNext++) : null;
	}

	@Override
	public boolean learn(WnnWord word) {
		if (word == null || word.stroke == null || word.stroke.length() == 0)
			return false;
		List<String> words = mLearned.containsKey(word.stroke) ? mLearned.get(word.stroke) : new ArrayList<String>();
		words.remove(word.candidate);
		words.add(0, word.candidate);
		mLearned.put(word.stroke, words);
		save();
		return true;
	}

	private void save() {
		try {
			new File(mLearnedPath).getParentFile().mkdirs();
			Writer out = new OutputStreamWriter(new FileOutputStream(mLearnedPath), "UTF-8");
			for (Map.Entry<String, List<String>> e : mLearned.entrySet())
				out.write(e.getKey() + "\t" + String.join(" ", e.getValue()) + "\n");
			out.close();
		} catch (Exception e) {
			// kept in memory only
		}
	}

	/** The word typed before no longer leads the next prediction. */
	public void breakSequence() {
		mCandidates.clear();
		mNext = 0;
	}

	/**
	 * This stub only stores the type and always returns 1, so prediction and conversion search the
	 * same dictionary whatever type is set, unlike OpenWnn, where the type chooses which
	 * dictionaries the engine searches.
	 */
	public int setDictionary(int type) {
		mDictionaryType = type;
		return 1;
	}

	public void setKeyboardType(int type) {
		mKeyboardType = type;
	}

	public void close() {
		save();
	}
}
