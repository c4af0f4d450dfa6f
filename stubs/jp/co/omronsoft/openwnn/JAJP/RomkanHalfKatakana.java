/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn.JAJP;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/** Romaji to half-width katakana, voiced marks as separate characters. */
public class RomkanHalfKatakana extends RomkanFullKatakana {
	static final Map<Character, String> HALF = new HashMap<Character, String>();

	static {
		// each half-width form, alone and with its voiced marks, gives its full-width katakana
		for (char c = 0xFF66; c <= 0xFF9D; c++)
			for (String mark : new String[] { "", "\uFF9E", "\uFF9F" }) {
				String full = Normalizer.normalize(c + mark, Normalizer.Form.NFKC);
				if (full.length() == 1 && !HALF.containsKey(full.charAt(0)))
					HALF.put(full.charAt(0), c + mark);
			}
	}

	@Override
	protected String toOutput(String kana) {
		StringBuilder out = new StringBuilder();
		for (char c : super.toOutput(kana).toCharArray())
			out.append(HALF.containsKey(c) ? HALF.get(c) : String.valueOf(c));
		return out.toString();
	}
}
