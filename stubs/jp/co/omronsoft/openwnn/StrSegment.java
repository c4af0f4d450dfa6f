/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

/** A piece of one layer of ComposingText; from..to is the inclusive range of segments below. */
public class StrSegment {
	public String string;
	public int from;
	public int to;

	public StrSegment(String string) {
		this(string, -1, -1);
	}

	public StrSegment(String string, int from, int to) {
		this.string = string;
		this.from = from;
		this.to = to;
	}
}
