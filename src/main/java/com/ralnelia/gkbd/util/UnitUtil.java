/*
 * Converts dp and sp values to pixels with TypedValue, using DisplayMetrics taken lazily from
 * DeviceInfo, and inverts the sp conversion by bisection. String inputs go through a lenient
 * parseFloat. When no metrics are available, each conversion returns its input unchanged.
 */
package com.ralnelia.gkbd.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ralnelia.gkbd.DeviceInfo;

public class UnitUtil {
	
	public static float pixcelFromDP(String dp)
	{
		return pixcelFromDP(parseFloat(dp));
	}

    public static float sizeFromSP(String sp)
    {
        return sizeFromSP(parseFloat(sp));
    }

	/**
	 * Cached on the first successful lookup; while DeviceInfo supplies none, every call tries the
	 * lookup again.
	 */
	private static DisplayMetrics displayMetrics;

    /**
     * Inverts sizeFromSP by bisecting 0..120 sp until the result is within 0.3 px of size,
     * or until the range can no longer be split.
     */
    public static float SPFromSize(float size) {

        if (displayMetrics == null) {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            if (deviceInfo != null) {
                displayMetrics = deviceInfo.mDisplayMetrics;
            }
        }

        if (displayMetrics == null) {
            return size;
        }

        float min = 0;
        float max = 120;

        float retSP = 0;
        float calcedSize = 0;
        float diff = 0;

        float delta = 0.3f;
        while (true) {
            retSP = (min + max) / 2.0f;
            // Once the float midpoint can no longer differ from an end, the loop stops. For a size
            // above what 120 sp converts to, the result creeps up toward 120.
            if (retSP == min || retSP == max) {
                break;
            }

            calcedSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, retSP, displayMetrics);

            diff = Math.abs(calcedSize - size);

            if (diff < delta) {
                break;
            }

            if (calcedSize < size) {
                min = retSP;
            } else if (calcedSize > size) {
                max = retSP;
            }
        }

        return retSP;
    }

    public static float sizeFromSP(float sp)
    {
        if( displayMetrics == null )
        {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            if( deviceInfo != null )
            {
                displayMetrics = deviceInfo.mDisplayMetrics;
            }
        }
        
        if( displayMetrics == null )
        {
            return sp;
        }
        
        float fontpixel = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp,
                UnitUtil.displayMetrics);
  
        return fontpixel;
    }
    
	public static float pixcelFromDP(float dp)
	{
        if( displayMetrics == null )
        {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            if( deviceInfo != null )
            {
                displayMetrics = deviceInfo.mDisplayMetrics;
            }
        }

        if( displayMetrics == null )
        {
            return dp;
        }

        return TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, dp, UnitUtil.displayMetrics);
	}

	/**
	 * Trims and lowercases the text, then parses a "0x" prefix as hexadecimal through long. Values
	 * up to 0xffffffff therefore wrap into negative ints; for example, "0xffffffff" gives -1.
	 * Other text goes to Integer.parseInt, which throws NumberFormatException on bad input.
	 */
	public static int parseInt(String str)
	{
		str = str.trim();
		str = TSTextUtil.toLowercase(str);

		int ret = 0;
		if(str.startsWith("0x"))
		{
			ret = (int) Long.parseLong(str.substring(2), 16);
		}
		else
		{
			ret = Integer.parseInt(str);	
		}

        return ret;
	}

	/**
	 * Keeps only digits, '.', '+' and '-', dropping unit suffixes; for example, "12.5dp" becomes
	 * 12.5. Null, empty or all-letter input returns 0. The pooled builder is recycled after
	 * parsing.
	 */
	public static float parseFloat(String str) {
		if (str == null)
			return 0.0f;

		final int strlen = str.length();

		if (strlen < 1)
			return 0.0f;

		float ret = 0.0f;

		TSCharSeq builder = TSCharSeq.obtainBuilder();

		char ch;
		for (int i = 0; i < strlen; ++i) {
			ch = str.charAt(i);

			if (ch >= '0' && ch <= '9') {
				builder.append(ch);
			} else if (ch == '.' || ch == '+' || ch == '-') {
				builder.append(ch);
			}
		}

		if (builder.length() > 0) {
			ret = Float.parseFloat(builder.toString());
		}

		builder.recycle();

		return ret;
	}

}
