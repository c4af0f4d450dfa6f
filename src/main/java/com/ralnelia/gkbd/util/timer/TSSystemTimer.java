/*
 * Runs one shared background Timer that, every 100 ms, stores the current time from TSDateUtil in
 * a static field and passes it to each registered callback. enableSystemTimer starts or cancels
 * that timer. Callbacks live in a static list that outlasts restarts. now() returns the cached
 * time, reading the clock directly while no timer exists.
 */
package com.ralnelia.gkbd.util.timer;

import com.ralnelia.gkbd.util.TSDateUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TSSystemTimer extends Timer {
    public interface TimerCallback {
        void onSystemTimeTick(TSSystemTimer systemTimer, long nowTime);
    }
    
    private static final long SYSTEM_TIMER_TERM = 100l;
    private static TSSystemTimer singletone;
    /**
     * Static so that now() can read it without an instance.
     */
    private static long mNowTime;
    private static ArrayList<TimerCallback> mCallbacks;
    
    public static void enableSystemTimer(boolean enabled) {
        if (enabled) {
            if (singletone == null)
                singletone = new TSSystemTimer();
        } else {
            // stop
            if (singletone != null) {
                try {
                    // A cancelled Timer cannot be scheduled again, so the singleton is cleared and
                    // the next enable builds a new one.
                    singletone.cancel();
                } catch(Exception e) {
                }
                singletone = null;
            }
        }
    }
    
    private TSSystemTimer() {
        super();
        
        mNowTime = TSDateUtil.relativeNowMillSecFrom1970();
        // The first tick runs at once, then repeats at 100 ms intervals on the timer's own thread.
        this.schedule(new TimerTask() {
            @Override
            public void run() {
                doTimerTask();
            }
        }, 0, SYSTEM_TIMER_TERM);
    }
    
    private void doTimerTask() {
        mNowTime = TSDateUtil.relativeNowMillSecFrom1970();
        // The list is created lazily, because a tick can happen before any callback is added.
        checkCallbackBuff();
        
        synchronized (mCallbacks) {
            // Iterating over a copy lets a callback add or remove callbacks during the tick. An
            // exception from one callback is ignored so the others still run.
            for (TimerCallback cb:new ArrayList<TimerCallback>(mCallbacks)) {
                try {
                    cb.onSystemTimeTick(this, mNowTime);
                } catch(Exception e) {}
            }
        }
    }
    
    public static long now() {
        if (singletone==null)
            mNowTime = TSDateUtil.relativeNowMillSecFrom1970();
        
        return mNowTime;
    }
    
    private static synchronized void checkCallbackBuff() {
        if (mCallbacks==null)
            mCallbacks = new ArrayList<TSSystemTimer.TimerCallback>(); 
    }
    
    public static void addCallback(TimerCallback cb) {
        checkCallbackBuff();
        
        synchronized (mCallbacks) {
            // Null and already-registered callbacks are ignored; the match uses equals.
            if (cb!=null && mCallbacks.indexOf(cb)<0) {
                mCallbacks.add(cb);
            }
        }
    }
    
    public static void removeCallback(TimerCallback cb) {
        checkCallbackBuff();
        
        synchronized (mCallbacks) {
            if (cb!=null) {
                // check cb exist
                int idx = mCallbacks.indexOf(cb);
                if (idx >= 0) {
                    mCallbacks.remove(idx);
                }
            }
        }
    }
}
