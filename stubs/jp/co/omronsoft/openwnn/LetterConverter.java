/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

/** Turns the keys typed into LAYER1 letters (romaji to kana). */
public interface LetterConverter {
	boolean convert(ComposingText text);
}
