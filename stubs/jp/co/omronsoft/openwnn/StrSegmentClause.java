/* Stand-in for the OpenWnn conversion library (not served; its engine is native code for a phone): only what this app calls, written from its callers. */
package jp.co.omronsoft.openwnn;

/** A conversion clause: its word and the reading segments it covers. */
public class StrSegmentClause extends StrSegment {
	public WnnWord clause;

	public StrSegmentClause(WnnWord clause, int from, int to) {
		super(clause.candidate, from, to);
		this.clause = clause;
	}
}
