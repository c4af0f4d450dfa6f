/*
 * Drives two periodic behaviours for an input view from a shared system timer tick: key
 * auto-repeat and trace-effect redraws. The constructor registers the object with TSSystemTimer.
 * release unregisters it and clears the running flag, so any tick that still arrives does nothing.
 * startAutoRepeat and startTraceEffect only arm or disarm state. The work itself happens in
 * onSystemTimeTick, which sends repeat events through the view's message handler and calls the
 * view's trace drawing routine.
 */
package com.ralnelia.gkbd.view.inputview;

import com.ralnelia.gkbd.util.timer.TSSystemTimer;

public class InputViewLoopTimer implements TSSystemTimer.TimerCallback{

    private TSInputView mView;
    private boolean mbRunning;
    static private final long AUTO_REPEAT_TIMER_DELAY = 50;
    private long mAutoRepeatStartTime;
    private TSTouchPointer mAutoRepeatKey;
    public int mAutoRepeatCount;

    private boolean mTraceRunning;
    private long mTraceStartTime;
    public int mTraceEffectTimeElapse;

    public InputViewLoopTimer (TSInputView targetView) {
        mView = targetView;
        mbRunning = true;

        TSSystemTimer.addCallback(this);
    }

    public void release(){
        TSSystemTimer.removeCallback(this);

        mbRunning = false;
    }

    @Override
    public void onSystemTimeTick(TSSystemTimer timer, long systemTimeMillis) {
        if(mbRunning == false)
            return;

        if(mAutoRepeatKey!=null){
            long elapsedTime;
            elapsedTime = (systemTimeMillis - mAutoRepeatStartTime);

            // Fires when more than 50 ms have passed since the last repeat, or when the tick lands
            // exactly on the start time. For example, if repeat is armed at 1000, a tick at 1051
            // sends count 2 and restarts the interval from 1051.
            if(elapsedTime == 0 || elapsedTime > AUTO_REPEAT_TIMER_DELAY){
                mAutoRepeatCount++;
                mAutoRepeatStartTime = systemTimeMillis;
                // Exceptions from the handler are caught here, so a failed send does not stop the
                // timer loop.
                try {
                    mView.mViewData.mInputViewHadler.sendAutoRepeatEvent(mAutoRepeatKey
                            , mAutoRepeatCount);
                } catch (Exception e) {
                }
            }
        }

        if(mTraceRunning && mView.mTraceEffect != null) {
            if (mView.mTraceEffect.isEmpty() == false) {
                long elapsedTime = systemTimeMillis - mTraceStartTime;
                // mTraceEffectTimeElapse is the minimum gap in ms between trace redraws. It starts
                // at 0, so until it is set, every tick that advances the clock redraws a non-empty
                // trace.
                if (elapsedTime > this.mTraceEffectTimeElapse) {
                    this.mTraceStartTime = systemTimeMillis;

                    mView.drawTraceEffectProc();
                }
            }
        }
    }

    public void startAutoRepeat(boolean needRepeat, TSTouchPointer key){
        if(needRepeat)
            mAutoRepeatKey = key;
        else
            mAutoRepeatKey = null;

        // The count is reset even when disarming. When arming, the count starts at 1 and the
        // interval is measured from now.
        mAutoRepeatCount = 0;
        if(mAutoRepeatKey != null) {
            mAutoRepeatStartTime = TSSystemTimer.now();
            mAutoRepeatCount = 1;
        }
    }

    public void startTraceEffect(boolean start){
        // Calls that repeat the current state are ignored, so a running trace does not get its
        // start time reset.
        if(mTraceRunning == start)
            return;

        mTraceRunning = start;
        if(start){
            mTraceStartTime = TSSystemTimer.now();
        }
    }
}
