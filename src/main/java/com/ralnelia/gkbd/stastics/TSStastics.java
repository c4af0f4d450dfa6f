/*
 * Keeps one process-wide instance, created from the first Context passed in, that records the
 * wall-clock session start; endSession resets it to zero, and nothing else in the class reads that
 * value.
 */
package com.ralnelia.gkbd.stastics;

import android.content.Context;

public class TSStastics {
	private static TSStastics singletone;
	public static TSStastics getInstance(Context context) {
		if (singletone == null) {
			singletone = new TSStastics(context);
		}
		return singletone;
	}
	private Context mContext;
	private TSStastics(Context context) {
		mContext = context;
	}
	private long mSessionStartTime;
	public void startSession() {
		mSessionStartTime = System.currentTimeMillis();
	}
	public void endSession() {
		if (mSessionStartTime > 0) {
			mSessionStartTime = 0;
		}
	}
}
