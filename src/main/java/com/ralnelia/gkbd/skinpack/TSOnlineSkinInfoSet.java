/*
 * Keeps one process-wide cache of online skin lists, split into a contribution list and a paid
 * list that each remember when they were stored. A list counts as valid for four hours after
 * setSkinLinst and is dropped by clearAllInfo. Replacing or clearing a list releases the preview
 * images of its old entries.
 */
package com.ralnelia.gkbd.skinpack;

import com.ralnelia.gkbd.util.TSDateUtil;

import java.util.ArrayList;

public class TSOnlineSkinInfoSet {
    static class TSOnlineSkinInfoSetData {
        /**
         * 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours.
         */
        private static final long EXPIRED_TIME = 1000 * 60 * 60 * 4;

        public ArrayList<TSOnLineSkinInfo> mSkinList;
        public long mLoadTime;

        public TSOnlineSkinInfoSetData() {
            mSkinList = null;
            mLoadTime = 0;
        }

        public void clear() {
            if (mSkinList != null) {
                int nCount = mSkinList.size();

                for (int i = 0; i < nCount; i++) {
                    TSOnLineSkinInfo info = mSkinList.get(i);
                    if (info != null) {
                        info.releasMemory();
                    }
                }
                // Releasing each entry first frees its preview bitmap and detaches its callback
                // before the list is dropped.
                mSkinList = null;
            }
            mLoadTime = 0;
        }

        public void setData(ArrayList<TSOnLineSkinInfo> list) {
            clear();

            mSkinList = list;
            mLoadTime = TSDateUtil.absoluteNowMillSecFrom1970();
        }

        /**
         * Loaded at time T, a check at T + 3 h returns true and one at T + 4 h + 1 ms returns
         * false; exactly T + 4 h still counts as valid. A zero mLoadTime means the list was never
         * loaded or was cleared, and a null list stored by setData is never valid.
         */
        public boolean hasValidData() {
            boolean ret = false;
            if(mLoadTime == 0) {
                return ret;
            }

            long currentTime = TSDateUtil.absoluteNowMillSecFrom1970();
            if(currentTime > (mLoadTime + EXPIRED_TIME)) {
                return ret;
            } else {
                ret = mSkinList != null;
            }

            return ret;
        }
    }

    /**
     * Shared by both lists and overwritten by every setSkinLinst, so it reflects whichever list
     * was stored last.
     */
    private String mLang;
    private TSOnlineSkinInfoSetData mPaidSkinList;
    private TSOnlineSkinInfoSetData mFreeSkinList;

    private static TSOnlineSkinInfoSet mSingletone = null;

    public String getLanguage() {
        return mLang;
    }

    public static TSOnlineSkinInfoSet getInstance() {
        if(mSingletone == null) {
            mSingletone = new TSOnlineSkinInfoSet();
        }
        return mSingletone;
    }

    private TSOnlineSkinInfoSet() {
        mPaidSkinList = new TSOnlineSkinInfoSetData();
        mFreeSkinList = new TSOnlineSkinInfoSetData();
    }

    public void setSkinLinst(ArrayList<TSOnLineSkinInfo> list, boolean isContribution, String lang) {
        mLang = lang;
        if(isContribution) {
            mFreeSkinList.setData(list);
        } else {
            mPaidSkinList.setData(list);
        }
    }

    public boolean hasValidData(boolean isContribution) {
        if(isContribution) {
            return mFreeSkinList.hasValidData();
        } else {
            return mPaidSkinList.hasValidData();
        }
    }

    public void clearAllInfo() {
        mLang = null;
        if(mFreeSkinList != null) {
            mFreeSkinList.clear();
        }
        if(mPaidSkinList != null) {
            mPaidSkinList.clear();
        }
    }
    /**
     * Returns the stored list itself with no expiry check. It is null before any load and after a
     * clear; hasValidData tells whether it is current.
     */
    public ArrayList<TSOnLineSkinInfo> getSkinList(boolean isContribution) {
        if(isContribution) {
            return mFreeSkinList.mSkinList;
        } else {
            return mPaidSkinList.mSkinList;
        }
    }
}
