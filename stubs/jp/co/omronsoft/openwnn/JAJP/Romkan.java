/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn.JAJP;

import java.util.HashMap;
import java.util.Map;

import jp.co.omronsoft.openwnn.ComposingText;
import jp.co.omronsoft.openwnn.LetterConverter;
import jp.co.omronsoft.openwnn.StrSegment;

/**
 * Romaji to hiragana by the Hepburn and Kunrei spellings: the letters before the LAYER1 cursor,
 * longest first, become kana; a doubled consonant gives っ and n before a consonant ん, the
 * consonant staying to be converted; punctuation and digits become their full-width forms.
 */
public class Romkan implements LetterConverter {
	static final Map<String, String> TABLE = new HashMap<String, String>();

	static void row(String consonant, String kana) {
		String[] k = kana.split(" ");
		String vowels = "aiueo";
		for (int i = 0; i < 5; i++)
			if (!k[i].equals("-"))
				TABLE.put(consonant + vowels.charAt(i), k[i]);
	}

	static void pairs(String list) {
		String[] p = list.split(" ");
		for (int i = 0; i + 1 < p.length; i += 2)
			TABLE.put(p[i], p[i + 1]);
	}

	static {
		row("", "あ い う え お");
		row("k", "か き く け こ");
		row("s", "さ し す せ そ");
		row("t", "た ち つ て と");
		row("n", "な に ぬ ね の");
		row("h", "は ひ ふ へ ほ");
		row("m", "ま み む め も");
		row("y", "や - ゆ いぇ よ");
		row("r", "ら り る れ ろ");
		row("w", "わ うぃ - うぇ を");
		row("g", "が ぎ ぐ げ ご");
		row("z", "ざ じ ず ぜ ぞ");
		row("d", "だ ぢ づ で ど");
		row("b", "ば び ぶ べ ぼ");
		row("p", "ぱ ぴ ぷ ぺ ぽ");
		row("f", "ふぁ ふぃ ふ ふぇ ふぉ");
		row("j", "じゃ じ じゅ じぇ じょ");
		row("x", "ぁ ぃ ぅ ぇ ぉ");
		row("l", "ぁ ぃ ぅ ぇ ぉ");
		row("v", "ゔぁ ゔぃ ゔ ゔぇ ゔぉ");
		String[][] palatal = { { "ky", "き" }, { "sy", "し" }, { "sh", "し" }, { "ty", "ち" }, { "ch", "ち" }, { "cy", "ち" },
				{ "ny", "に" }, { "hy", "ひ" }, { "my", "み" }, { "ry", "り" }, { "gy", "ぎ" }, { "zy", "じ" }, { "jy", "じ" },
				{ "dy", "ぢ" }, { "by", "び" }, { "py", "ぴ" } };
		for (String[] p : palatal)
			row(p[0], p[1] + "ゃ " + p[1] + "ぃ " + p[1] + "ゅ " + p[1] + "ぇ " + p[1] + "ょ");
		pairs("shi し chi ち tsu つ wu う xya ゃ xyu ゅ xyo ょ lya ゃ lyu ゅ lyo ょ xtu っ ltu っ xtsu っ xwa ゎ lwa ゎ "
				+ "nn ん n' ん xn ん - ー . 。 , 、 [ 「 ] 」 / ・ ? ？ ! ！ ~ 〜");
		for (char c = '0'; c <= '9'; c++)
			TABLE.put(String.valueOf(c), String.valueOf((char) (c - '0' + 0xFF10)));
	}

	@Override
	public boolean convert(ComposingText text) {
		int cursor = text.getCursor(ComposingText.LAYER1);
		for (int len = 4; len >= 1; len--) {
			if (cursor - len < 0)
				continue;
			StringBuilder keys = new StringBuilder();
			for (int i = cursor - len; i < cursor; i++) {
				String s = text.getStrSegment(ComposingText.LAYER1, i).string;
				if (s.length() != 1 || s.charAt(0) >= 0x80)
					break;
				keys.append(Character.toLowerCase(s.charAt(0)));
			}
			if (keys.length() != len)
				continue;
			String kana = kanaOf(keys.toString());
			if (kana != null) {
				replace(text, cursor, len, kana);
				return true;
			}
		}
		return false;
	}

	/** The kana of these keys, a pending consonant last where one stays to be converted. */
	static String kanaOf(String keys) {
		String kana = TABLE.get(keys);
		if (kana != null || keys.length() != 2)
			return kana;
		char first = keys.charAt(0), second = keys.charAt(1);
		boolean consonant = "bcdfghjklmpqrstvwxyz".indexOf(second) >= 0;
		if (first == second && consonant)
			return "っ" + second;
		if (first == 'n' && consonant && second != 'y')
			return "ん" + second;
		return null;
	}

	private void replace(ComposingText text, int cursor, int len, String kana) {
		StrSegment first = text.getStrSegment(ComposingText.LAYER1, cursor - len);
		StrSegment last = text.getStrSegment(ComposingText.LAYER1, cursor - 1);
		String converted = toOutput(kana);
		StrSegment[] segments;
		if (kana.charAt(kana.length() - 1) < 0x80) {
			// the pending consonant stays a segment of its own
			segments = new StrSegment[] { new StrSegment(converted.substring(0, converted.length() - 1), first.from, last.to - 1),
					new StrSegment(kana.substring(kana.length() - 1), last.to, last.to) };
		} else {
			segments = new StrSegment[] { new StrSegment(converted, first.from, last.to) };
		}
		text.replaceStrSegment(ComposingText.LAYER1, segments, len);
	}

	/** The kana as this converter writes them; hiragana here. */
	protected String toOutput(String kana) {
		return kana;
	}
}
