/*
 * Exercises the suggestion engine on the app's English language pack, which openEnglish opens
 * before each test. The tests cover prefix completion, learning which word follows the previous
 * one fed through setBeforeWord, and forgetting through clearAiDic. They also cover persistence:
 * switching to another dictionary starts background saves tracked in mSaveDicThreads, and
 * afterwards a fresh singleton must load the learned word back.
 */
package com.ralnelia.gkbd.dic;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralnelia.gkbd.languagepack.TSLanguagePack;
import com.ralnelia.gkbd.languagepack.TSLanguagePackManager;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TSSuggestAITest {
	private Context context;
	private TSSuggestAI ai;
	private TSLanguagePack english;

	@Before
	public void openEnglish() {
		context = RuntimeEnvironment.getApplication();
		TSGlobalIME.initGlobalInstance(context);
		english = TSLanguagePackManager.getInstance(context).getLanguagePackByLanguage("en");
		assertNotNull("the app's own language pack", english);
		ai = TSSuggestAI.getInstance(context);
		assertTrue(ai.openDic(english));
		assertTrue(ai.isDicOpen());
	}

	/**
	 * Flattens a candidate set into its strings, in order. A null set yields an empty list, so
	 * contains checks fail instead of throwing.
	 */
	private static List<String> words(TSDicCandidateSet set) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; set != null && i < set.size(); i++)
			list.add(set.get(i).toString());
		return list;
	}

	@Test
	public void prefixGivesDictionaryWordsByFrequency() {
		List<String> got = words(ai.getSuggestions("th"));
		assertTrue(got.size() > 3);
		assertEquals("the", got.get(0));
		for (String w : got)
			assertTrue(w, w.startsWith("th"));
	}

	@Test
	public void learnedPairIsOfferedNextAndClearingForgetsIt() {
		// Feeding zebra, crossing, zebra records crossing after zebra and leaves zebra as the
		// previous word. So crossing must lead both with no prefix and with "cr".
		ai.setBeforeWord("zebra");
		ai.setBeforeWord("crossing");
		ai.setBeforeWord("zebra");
		assertEquals("crossing", words(ai.getSuggestions("")).get(0));
		assertEquals("crossing", words(ai.getSuggestions("cr")).get(0));

		ai.clearAiDic();
		assertFalse(words(ai.getSuggestions("")).contains("crossing"));
	}

	@Test
	public void userWordSurvivesSaveAndReopen() throws Exception {
		ai.setBeforeWord("");
		ai.setBeforeWord("quokka");
		assertTrue(words(ai.getSuggestions("quo")).contains("quokka"));
		// opening a dictionary saves what changed; a new engine loads it back
		ai.openDic(TSLanguagePackManager.getInstance(context).getLanguagePackByLanguage("ko"));
		// Polls until the list of save threads is empty, for at most 250 sleeps of 20 ms (about 5
		// s). It then goes on regardless, and the final assert reports a lost save.
		for (SaveDicWait w = new SaveDicWait(); w.pending(ai); )
			Thread.sleep(20);
		// Clearing the static instance forces getInstance to build a new engine, instead of
		// returning the one that still holds the word in memory.
		TSSuggestAI.s_singletone = null;
		TSSuggestAI reopened = TSSuggestAI.getInstance(context);
		assertTrue(reopened.openDic(english));
		assertTrue(words(reopened.getSuggestions("quo")).contains("quokka"));
	}

	static class SaveDicWait {
		int tries = 0;

		boolean pending(TSSuggestAI ai) {
			// tries only advances while threads remain, so the loop ends on the first empty check
			// or after 250 waits.
			return !ai.mSaveDicThreads.isEmpty() && tries++ < 250;
		}
	}
}
