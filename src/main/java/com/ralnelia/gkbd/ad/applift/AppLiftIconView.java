/*
 * Draws ad icons in a row on a black background, one equal-width cell per item in the ad list. A
 * touch-down on a cell counts as a click and is passed to the shared icon loader, and the cell
 * stays highlighted until the touch ends. onDraw lays the icons out again whenever the width
 * changes; each icon is a square 90% of the view height. Only the first draw after a layout asks
 * the loader to load each item's icon with this view as listener; later draws just paint whatever
 * drawable each item returns.
 */
package com.ralnelia.gkbd.ad.applift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnelia.ad.applift.AdItem;
import com.ralnelia.ad.applift.AdList;
import com.ralnelia.ad.applift.IconLoader;

import java.util.HashMap;
import java.util.Map;

public class AppLiftIconView extends View implements IconLoader.Listener {
    private AdList ads;

    private Paint paint;
    private Point iconSize;
    /**
     * Width the current layout was computed for; any other width on draw triggers layoutIcons.
     */
    private int lastWidth;

    private boolean forceLayout;
    /**
     * Cleared by layoutIcons so that the next onDraw requests icons again.
     */
    private boolean drawn;

    /**
     * Index of the highlighted cell, or -1 for none.
     */
    private int selectedIndex = -1;

    /**
     * Substituted by getViewWidth and getViewHeight while the view has no size yet.
     */
    private int fallbackWidth;
    private int fallbackHeight;

    public AppLiftIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        iconSize = new Point();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFakeBoldText(true);
    }

    private int getAdCount() {
        if (ads == null)
            return 0;

        return ads.size();
    }

    private void layoutIcons(int width, int height, boolean force) {
        lastWidth = 0;
        // Height 50 gives a 45 by 45 icon.
        iconSize.y = (int) (height * 0.9f);
        iconSize.x = iconSize.y;
        lastWidth = width;
        drawn = false;
    }

    private int getViewWidth() {
        int viewWidth = getWidth();
        if (viewWidth < 1)
            viewWidth = fallbackWidth;

        return viewWidth;
    }

    private int getViewHeight() {
        int viewHeight = getHeight();
        if (viewHeight < 1)
            viewHeight = fallbackHeight;

        return viewHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff000000);

        if (ads == null)
            return;

        int width = getWidth();
        int height = getHeight();

        if (lastWidth != width)
            layoutIcons(width, height, forceLayout);

        int count = getAdCount();
        if (count < 1)
            return;

        // Shift binds looser than minus, so this is (height - iconSize.y) / 2, centring
        // vertically: 50 and 45 give a top of 2.
        int iconTop = height - iconSize.y >> 1;
        // Integer division: width 320 with 3 ads gives cells of 106, leaving 2 pixels unused at
        // the right.
        int cellWidth = width / count;
        int left = 0;
        Context context = getContext();
        // icons are requested only on the first draw after a layout change
        IconLoader loader = drawn ? null : IconLoaderFactory.getIconLoader(context);
        for (int i = 0; i < count; i++, left += cellWidth) {
            AdItem ad = (AdItem) ads.get(i);
            if (loader != null && ad != null)
                loader.load(ad, this);

            drawIcon(canvas, left, iconTop, left + cellWidth, iconTop + iconSize.y, ad, this.selectedIndex == i);
        }

        drawn = true;
    }

    private void drawIcon(Canvas canvas, int l, int t, int r, int b, AdItem ad, boolean selected) {
        // Save and restore bound the clip and highlight to this one cell.
        canvas.save();
        canvas.clipRect(l, t, r, b);

        if (selected) {
            canvas.drawColor(0xff506fa6);
        }

        Drawable icon = ad.getIcon(getContext());
        if (icon != null) {
            icon.setBounds(0, 0, iconSize.x, iconSize.y);
            // Evaluates as (l + r - iconSize.x) / 2, centring the icon in the cell: l 106, r 212
            // and size 45 give x 136.
            int x = l + r - iconSize.x >> 1;
            canvas.translate(x, t);
            icon.draw(canvas);
            canvas.translate(-x, -t);
        }

        canvas.restore();
    }

    private AdItem getAd(int index) {
        try {
            // An index out of range or a null list falls into the catch and yields null.
            return (AdItem) ads.get(index);
        } catch (Exception e) {
        }

        return null;
    }

    private int indexAt(float x) {
        int count = getAdCount();
        if (count < 1)
            return -1;

        // x 250 with width 320 and 3 ads gives 250 / 106 = 2; x 319 gives 3, which is not below
        // count, so it returns -1.
        int index = (int) x / (getWidth() / count);
        if (index < count)
            return index;

        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectedIndex = indexAt(event.getX());
                if (selectedIndex >= 0) {
                    postInvalidate();
                    AdItem ad = getAd(selectedIndex);
                    if (ad != null) {
                        // The click is sent on touch-down, not on release.
                        IconLoaderFactory.getIconLoader(getContext()).click(ad);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up or cancel clears any highlight and redraws the view.
                if (selectedIndex >= 0) {
                    selectedIndex = -1;
                    postInvalidate();
                }
        }

        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    @Override
    public void onResult(boolean success, String ad_idx) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("res", ad_idx);
    }

}
