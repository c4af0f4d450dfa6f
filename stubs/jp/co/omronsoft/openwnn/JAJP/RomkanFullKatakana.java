/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn.JAJP;

/** Romaji to full-width katakana. */
public class RomkanFullKatakana extends Romkan {
	@Override
	protected String toOutput(String kana) {
		StringBuilder out = new StringBuilder();
		for (char c : kana.toCharArray())
			out.append(c >= 0x3041 && c <= 0x3096 ? (char) (c + 0x60) : c);
		return out.toString();
	}
}
