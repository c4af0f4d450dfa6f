/*
 * Turns an integer setting into a display label. The value is offset by an adder, printed either
 * as an integer or divided down to two decimals, and followed by an optional unit. The result then
 * replaces a placeholder tag inside a caller-supplied format string.
 */
package com.ralnelia.gkbd.util;

public class IntLabelFormat {
	public String mUnit;
	public int mDefault, mMax;
	public int mDividVal, mAdder;
	public IntLabelFormat(String unit, int defaultVal, int maxVal, int dividVal, int adder) {
		mUnit = unit == null? "" : unit;
		mDefault = defaultVal;
		mMax = maxVal;
		mDividVal = dividVal;
		// A zero divisor is forced to 1, so the integer branch is taken instead of dividing by
		// zero.
		if (mDividVal == 0) mDividVal = 1;
		mAdder = adder;
	}

	protected static final String VALUE_TAG = "##_value_##";
	public String makeValueString(int value) {
		StringBuffer sb = new StringBuffer();
		value += mAdder;
		if (mDividVal == 1) {
			sb.append(String.format("%d", value));
		} else {
			// Example: value 150 with adder 0 and divisor 100 gives 1.50 in a dot-decimal locale,
			// and with unit "s" the label becomes "1.50 s".
			sb.append(String.format("%.02f", (float)value / mDividVal));
		}
		if (mUnit.length() > 0) {
			sb.append(" ");
			sb.append(mUnit);
		}
		return sb.toString();
	}
	public String format(String formatStr, int value) {
		if (formatStr == null) return null;
		StringBuffer sb = new StringBuffer();
		// Only the first occurrence of the tag is replaced; a string without the tag comes back
		// unchanged.
		int pos1 = formatStr.indexOf(VALUE_TAG);
		if (pos1 > -1) {
			if (pos1 > 0) {
				sb.append(formatStr.substring(0, pos1));
			}
			sb.append(makeValueString(value));
			pos1 += VALUE_TAG.length();
			if (pos1 < formatStr.length()) {
				sb.append(formatStr.substring(pos1));
			}
			sb.append("");
		} else {
			sb.append(formatStr);
		}
		return sb.toString();
	}
}
