/*
 * Classifies a touch that went down on one key and came up on another, deciding whether the down
 * key, the up key, or both count. setKeyDown must run first to record the down key, position and
 * time; adjustKey then compares the release against that record.
 */
package com.ralnelia.gkbd.view.inputview;

import android.graphics.Rect;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.TSDateUtil;

class SlideDetectInfo{
    protected TSKey mDownKey;
    protected long mDownTime;
    protected float mDownX;
    protected float mDownY;

    static final long SLIDE_DETECT_TIME_THRESHOLD = 200;

    public static final int VALID_DOWNKEY_ONLY = 0;
    public static final int VALID_UPKEY_ONLY = 1;
    public static final int VALID_ALL = 2;
    public static final int VALID_NOT_ALL = 3;

    public SlideDetectInfo(){
    }

    public TSKey getDownKey(){
        return  mDownKey;
    }

    public void setKeyDown(TSKey key, float downX, float downY){
        mDownKey = key;
        mDownX = downX;
        mDownY = downY;
        mDownTime = TSDateUtil.relativeNowMillSecFrom1970();
    }

    /**
     * Returns VALID_DOWNKEY_ONLY when either key is missing or both are the same key, and
     * VALID_UPKEY_ONLY when more than 200 ms passed since the down event. Otherwise it compares
     * the squared travel distance with the product of the smaller width and smaller height. For
     * keys of 80x100 and 60x120 that product is 60*100=6000: a 50 px move (2500) keeps only the
     * down key, while a 90 px move (8100) gives VALID_ALL.
     */
    public int adjustKey(TSKey upKey, float upX, float upY){
        if(mDownKey == null || upKey == null)
            return VALID_DOWNKEY_ONLY;

        if(mDownKey.equals(upKey)) {
            return VALID_DOWNKEY_ONLY;
        }

        long now = TSDateUtil.relativeNowMillSecFrom1970();
        if(now - mDownTime > SLIDE_DETECT_TIME_THRESHOLD)
            return VALID_UPKEY_ONLY;

        Rect downKeyRect = mDownKey.getRect();
        Rect upKeyRect = upKey.getRect();

        int minWidth = Math.min(downKeyRect.width(), upKeyRect.width());
        int minHeight = Math.min(downKeyRect.height(), upKeyRect.height());

        float distX = mDownX - upX;
        float distY = mDownY - upY;
        float dist = (distX * distX + distY * distY);
        if(dist < minWidth * minHeight) {
            return VALID_DOWNKEY_ONLY;
        }

        return VALID_ALL;
    }
}
