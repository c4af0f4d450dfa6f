/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

/** A word: what is written (candidate) and its reading (stroke). */
public class WnnWord {
	public String candidate;
	public String stroke;

	public WnnWord(String candidate, String stroke) {
		this.candidate = candidate;
		this.stroke = stroke;
	}
}
