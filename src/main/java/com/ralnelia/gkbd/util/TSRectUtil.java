/*
 * Integer rectangle helpers: centring a percentage-scaled rect, null-tolerant copying,
 * edge-inclusive hit tests, centre points, and splitting a length into parts by percentage.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Point;
import android.graphics.Rect;

public class TSRectUtil {

	/**
	 * Example: a view spanning 0-200 at 50% gives rw 100 and left (0+200-100)/2 = 50.
	 */
	public static void calcCenterRect(Rect view, int w_percent, int h_percent,
			Rect out) {

		int vw = view.width();
		int vh = view.height();

		int rw = (vw * w_percent) / 100;
		int rh = (vh * h_percent) / 100;

		int dx = (view.left + view.right - rw) / 2;
		int dy = (view.top + view.bottom - rh) / 2;

		out.left = dx;
		out.top = dy;
		out.right = out.left + rw;
		out.bottom = out.top + rh;
	}

	/**
	 * A null from returns to unchanged; a null to is replaced by a new copy.
	 */
	public static Rect copyRect(Rect from, Rect to) {
		if (from == null) {
			if (to == null) {
				return null;
			} else {
				return to;
			}
		}
		if (to == null) {
			to = new Rect(from);
		} else {
			to.set(from);
		}
		return to;
	}

	public static boolean inRect(Rect rect, int xValue, int yValue)
    {
        if (inVertialRange(rect, yValue) && inHorizontalRange(rect, xValue))
        {
            return true;
        }

        return false;
    }

    /**
     * Both edges count as inside, unlike Rect.contains, which excludes right and bottom.
     */
    public static boolean inVertialRange(Rect rect, int value)
    {
        if(rect == null)
        {
            return false;
        }

        if (value >= rect.top && value <= rect.bottom)
        {
            return true;
        }

        return false;
    }

    public static boolean inHorizontalRange(Rect rect, int value)
    {
        if(rect == null)
        {
            return false;
        }

        if (value >= rect.left && value <= rect.right)
        {
            return true;
        }

        return false;
    }
    
    public static Point getCenterPoint(Rect rect)
    {
        Point point = new Point();
        point.x = (rect.left + rect.right) / 2;
        point.y = (rect.top + rect.bottom) / 2;

        return point;
    }

	/**
	 * Each non-zero rate is a percentage and gets floor(total*rate/100). Zero-rate slots share
	 * what remains, and leftover units add 1 to the earliest of them. Example: total 100 with
	 * rates {30,0,0} gives 30, 35, 35.
	 */
	public static void devide_area(int totalWLen, float[] rates,
			int[] retOutWidth) {
		final int outWCount = retOutWidth.length;

		int remainLen = 0;
		int countOffixed = 0;
		float rate;
		if (rates == null) {
			// A zero-filled array makes every slot share the length. Example: total 10 with 3
			// slots gives 4, 3, 3.
			rates = new float[outWCount];
			for (int i = 0; i < outWCount; ++i) {
				retOutWidth[i] = 0;	
			}
			countOffixed = outWCount;
			remainLen = totalWLen;
		} else {
			remainLen = totalWLen;
			for (int i = 0; i < outWCount; ++i) {
				rate = rates[i];
				if (rate == 0.0f) {
					retOutWidth[i] = 0;
					++countOffixed;
					continue;
				}
				retOutWidth[i] = (int) (totalWLen * rate / 100.0f);

				remainLen -= retOutWidth[i];
			}
		}

		if (remainLen > 0 && countOffixed > 0) {
			int assignWidth = remainLen / countOffixed;
			
			int rest = remainLen - (assignWidth*countOffixed); 

			for (int i = 0; i < outWCount; ++i) {
				rate = rates[i];
				
				if (rate != 0.0f) {
					continue;
				}
				
				retOutWidth[i] = assignWidth;					
				
				if( rest > 0 )
				{
					retOutWidth[i] += 1;
					--rest;
				}
			}
		}
	}
}
