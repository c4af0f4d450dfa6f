/*
 * A single shared holder for three start/end ranges, the old and new selections and the candidate
 * span, stored as Points with x as start and y as end.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Point;

public class TSEditViewSelectionInfo {

    private static TSEditViewSelectionInfo singletone;
    /**
     * Created on the first call and reused afterwards, so all callers see the same Points.
     */
    public static TSEditViewSelectionInfo getInstance() {
        if(singletone == null) {
            singletone = new TSEditViewSelectionInfo();
        }
        return singletone;
    }
    private TSEditViewSelectionInfo() { }

    public Point mOldSel = new Point();
    public Point mNewSel = new Point();
    public Point mCandidates = new Point();
    public void set(int olds, int olde, int news, int newe, int cands, int cande) {
        mOldSel.set(olds, olde);
        mNewSel.set(news, newe);
        mCandidates.set(cands, cande);
    }

    /**
     * True when the new range's ends differ, whether x is below or above y.
     */
    public boolean hasSelection() {
        if(mNewSel.x != mNewSel.y) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer output = new StringBuffer();
        output.append("NewSel:(" + mNewSel.x + "," + mNewSel.y + ")");
        output.append(",OldSel:(" + mOldSel.x + "," + mOldSel.y + ")");
        output.append(",Candi:(" + mCandidates.x + "," + mCandidates.y + ")");
        return output.toString();
    }
}
