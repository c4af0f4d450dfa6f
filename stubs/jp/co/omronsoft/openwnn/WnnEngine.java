/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

/** A conversion engine: predictions and clause candidates are read with getNextCandidate. */
public interface WnnEngine {
	void init();

	/** Words for the reading of LAYER1 (up to maxLen segments, -1 for all); returns their count. */
	int predict(ComposingText text, int minLen, int maxLen);

	/** Replaces LAYER2 with the clauses of the reading; returns their count. */
	int convert(ComposingText text);

	/** Prepares the candidates of one clause of the last conversion; returns their count. */
	int makeCandidateListOf(int clausePosition);

	/** The next candidate, or null at the end. */
	WnnWord getNextCandidate();

	boolean learn(WnnWord word);
}
