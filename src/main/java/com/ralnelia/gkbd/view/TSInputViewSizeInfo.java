/*
 * Derives keyboard, toolbar and one-hand button pixel sizes from a screen size and a size-ratio
 * setting. calcAllHeight places the keyboard height between a minimum and maximum share of the
 * screen height that depend on orientation. It sets the toolbar to a fifth of that height, but
 * never under 51 dp. setKeyboardSizeRatio copies the results into the public Points and recomputes
 * only when an input has changed.
 */
package com.ralnelia.gkbd.view;

import android.graphics.Point;

import com.ralnelia.gkbd.util.UnitUtil;

public class TSInputViewSizeInfo {
    public Point inputViewSize = new Point();
    public Point toolbarViewSize = new Point();
    public Point oneHandButtonSize = new Point();

    public TSInputViewSizeInfo() {
    }
    
    public TSInputViewSizeInfo(int keyboardSizeRatio, int screenW, int screenH) {
        this();
        setKeyboardSizeRatio(keyboardSizeRatio, screenW, screenH);
    }
    
    public static int heightOfTotalSize(int keyboardSizeRatio, int w, int h) {
        int[] allHeight = calcAllHeight(keyboardSizeRatio, w, h);
        return allHeight[0] + allHeight[1];
    }
    
    /**
     * Returns one static array that every call overwrites, so both values must be read before the
     * next call.
     */
    private static int [] calcAllHeight(int keyboardSizeRatio, int w, int h) {
        if (mHeightCache == null)
            mHeightCache = new int[2];
        
        float minH, maxH;
        // Width greater than height is treated as landscape, which allows a larger share of the
        // height.
        if (w > h) {
            minH = h * 40f/* 40% */ / 100f;
            maxH = h * 60f/* 60% */ / 100f;
        } else {
            minH = h * 28f/* 28% */ / 100f;
            maxH = h * 52f/* 52% */ / 100f;
        }
        
        // update by inputViewHeight
        int inputViewHeight;
        // Ratio 9 gives the maximum and ratio -1 the minimum; values above 9 go past the maximum.
        // Example: portrait with h=2000 gives a range of 560–1040; ratio 4 gives 560 + 480*0.5 =
        // 800, and the toolbar 160.
        inputViewHeight = (int) (minH + (maxH - minH) * ((keyboardSizeRatio+1)/10f));
        int toolbarViewHeight = (int) (inputViewHeight * 0.2f);
        int d = (int) UnitUtil.pixcelFromDP(51);
        if (toolbarViewHeight < d) {
            toolbarViewHeight = d;
        }
        
        mHeightCache[0] = toolbarViewHeight;
        mHeightCache[1] = inputViewHeight;
        return mHeightCache;
    }

    public void setKeyboardSizeRatio(int keyboardSizeRatio, int screenW, int screenH) {
        // The cached fields start at 0, so a first call with ratio and both screen sizes at 0
        // computes nothing and leaves the Points at zero.
        if (keyboardSizeRatio != mRatio
                || screenW != mScreenW
                || screenH != mScreenH) {
            mRatio = keyboardSizeRatio;
            mScreenW = screenW;
            mScreenH = screenH;
            
            // update inputViewSize
            if (inputViewSize==null)
                inputViewSize = new Point(); 
            inputViewSize.x = mScreenW;
            int[] allHeight = calcAllHeight(keyboardSizeRatio, screenW, screenH);
            inputViewSize.y = allHeight[1];
            toolbarViewSize.set(inputViewSize.x, allHeight[0]);

            // The one-hand button spans the full keyboard height and a third of its width; for
            // example, 1080 becomes 360.
            oneHandButtonSize.set(inputViewSize.x, inputViewSize.y);
            oneHandButtonSize.x = oneHandButtonSize.x / 3;
        }
    }
    private static int [] mHeightCache;
    private int mRatio;
    private int mScreenW;
    private int mScreenH;
}
