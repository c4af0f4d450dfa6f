/*
 * Holds one shared Vibrator handle and turns a 0–10 strength setting into a vibration length of up
 * to 200 ms, which each vibrate call uses.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

import android.content.Context;
import android.os.Vibrator;

public class TSVibrator {
    private static final long MAX_DURATION_MILLS = 200L;
    private static TSVibrator singletone;
    public static TSVibrator getInstance(Context context) {
        if (singletone == null) {
            singletone = new TSVibrator(context);
        }
        return singletone;
    }
    
    private TSVibrator(Context context) {
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        setStrength(5);
    }
    
    public void setStrength(int strength) {
        if (strength<0) strength = 0;
        else if (strength>10) strength = 10;
        if (mStrength == strength)
            return;
        
        mStrength = strength;
        // Linear scale: strength 5 gives 100 ms and 10 gives 200 ms. Strength 0 gives 0, which
        // makes vibrate do nothing.
        mDuration = (int)(strength * (double)MAX_DURATION_MILLS / 10.0);
    }

    public void vibrate() {
        if (mDuration > 0)
            mVibrator.vibrate(mDuration);
    }
    
    private Vibrator mVibrator;
    private int mStrength;
    private long mDuration;
}
