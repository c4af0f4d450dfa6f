/*
 * Plays a short key-click sound from a raw resource through one shared player. getInstance builds
 * the player once and passes each requested tone name to setToneName, which stops and releases any
 * previous SoundPool, resolves the raw resource, and loads it three times so that quick presses
 * can overlap. The load-complete listener records each finished sample id. playToneEffect either
 * rotates through those samples in playTone or, when ENABLE_SYSTEM_EFFECT is set and the default
 * tone is chosen, asks AudioManager for a standard click. A press that arrives before any sample
 * has loaded is remembered, and the first completed load plays it.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;

import com.ralnelia.gkbd.key.TSKey;

public class TSKeytonePlayer {
    /**
     * Number of copies of the tone loaded into the pool, and the length of both id arrays.
     */
    private final static int TONE_CHANNEL_COUNT = 3;
    private static final String DEF_KEYTONE_NAME = "keytone_default";
    private static boolean ENABLE_SYSTEM_EFFECT;
    
    private static TSKeytonePlayer s_singleTone;
    //////////////////////////////////////////////////////////////////////////////
    // static functions
    public static TSKeytonePlayer getInstance(Context context, String keytone_name) {
        // If the first construction throws, the exception is swallowed and null is returned, so
        // callers must check. Each call reapplies the tone name.
        try {
            if (s_singleTone==null) {
                s_singleTone = new TSKeytonePlayer(context);
            }
            s_singleTone.setToneName(keytone_name);
        } catch (Exception e) {
        }

        return s_singleTone;
    } // public static TSKeytonePlayer getInstance(Context context, String keytone_name)
    
    
    //////////////////////////////////////////////////////////////////////////////
    // instance and instance functions
    
    private TSKeytonePlayer(Context context) throws Exception {
        mTempVol = -1;
        mbPlayAfterLoad = false;
        mContext = context;
        // mTempVol starts at -1 so this first setVolume is never skipped by its equality check; 5
        // gives a volume of 0.5f.
        setVolume(5);
        mLoadedSoundIDS = new int[TONE_CHANNEL_COUNT];
        mPlayStreamIDS = new int[TONE_CHANNEL_COUNT];
        mLoadedSoundCount = 0;
        mCurPlaySoundIndex = 0;
        
        // When the flag is off, mAudioManager stays null and the system-effect path in
        // playToneEffect returns early.
        if (ENABLE_SYSTEM_EFFECT)
        	mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mbUsingSystemEffect = false;
    }

    /**
     * The three-argument SoundPool constructor used below is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
	public synchronized void setToneName(String tone_name) {
        if (tone_name==null)
            tone_name = DEF_KEYTONE_NAME;
        
        // Reload is skipped only when the same name is current and at least one sample has already
        // finished loading. A name whose loads are still pending is loaded again.
        if (mKeyToneName!=null 
                && mKeyToneName.equals(tone_name)
                && mLoadedSoundCount != 0)
            return;
        
        // Stops playing streams, unloads the old samples and releases the old pool before a new
        // one is built.
        releaseMemory();
        
        // Cleared first so that, if no resource is found, no name stays recorded and the next call
        // is not short-circuited.
        mKeyToneName = null;
        Resources res = mContext.getResources();
        // getIdentifier returns 0 when no such raw resource exists, which triggers the fallback to
        // the default name.
        int resource_id = res.getIdentifier(tone_name, "raw", mContext.getPackageName());
        if (resource_id <= 0) {
            resource_id = res.getIdentifier(DEF_KEYTONE_NAME, "raw", mContext.getPackageName());
        }
        if (resource_id <= 0) {
            // no tone resource available
            return;
        }
        
        // max(3+3, 10) is 10 simultaneous streams.
        int maxStream = Math.max(TONE_CHANNEL_COUNT+3, 10);
        
        mSoundPool = new SoundPool(maxStream, AudioManager.STREAM_SYSTEM, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the load succeeded. Failed loads are never counted.
                if (sampleId > 0 && status==0) {
                    // The duplicate check keeps a sample from being counted twice. Three loads are
                    // issued, so the count never exceeds the array length.
                    if (isLoadedSound(sampleId) == false) {
                        mLoadedSoundIDS[mLoadedSoundCount] = sampleId;
                        mLoadedSoundCount++;
                        
                        // Replays, once, a press that came in while nothing was loaded yet.
                        if (mbPlayAfterLoad) {
                            playToneEffect(null);
                            mbPlayAfterLoad = false;
                        }
                    }
                }
            }
        });
        
        // loads for supports polyphony
        for (int i=0; i<TONE_CHANNEL_COUNT; i++) {
            mSoundPool.load(mContext, resource_id, 1);
        }
        
        // Recorded when the loads are queued, not when they complete.
        mKeyToneName = tone_name;
        
        // The system click is used only for the default tone; any named custom tone always plays
        // from the pool.
        if (ENABLE_SYSTEM_EFFECT) {
            if (DEF_KEYTONE_NAME.equals(tone_name))
                mbUsingSystemEffect = true;
            else
                mbUsingSystemEffect = false;
        } else {
            mbUsingSystemEffect = false;
        }
        
    } // public void setToneName(String tone_name)

    /**
     * Unfilled slots hold 0, which never matches a positive sample id.
     */
    private boolean isLoadedSound(int sampleId) {
        for (int sound:mLoadedSoundIDS) {
            if (sound == sampleId)
                return true;
        }
        return false;
    }

    public void setVolume(int vol) {
        // Clamps the value to 0..10 and maps it to 0.0..1.0. For example, 7 becomes 0.7f and 15
        // becomes 1.0f.
        if (vol < 0) vol = 0;
        if (vol > 10) vol = 10;
        
        if (mTempVol == vol) {
            // if temp and now volume was same
            return;
        }
        
        mTempVol = vol;
        mVolume = ((float)vol)/10f;
    }

    public void playToneEffect(TSKey key) {
        if (mVolume == 0f) {
            // sound was muted
            return;
        }

        if (mbUsingSystemEffect==false) {
            playTone();
            return;
        }
        
        // playSoundEffect
        if (mAudioManager == null) {
            // we need system audio manager
            return;
        }
        
        int soundtype = 5; // FX_KEY_CLICK
        // Enter, delete and space get their own effects. Any other key, or a null key, keeps the
        // plain click.
        if (key != null) {
            if (key.mKeyCode == KeyEvent.KEYCODE_ENTER) {
                soundtype = 8; // FX_KEYPRESS_RETURN 
            }
            else if (key.mKeyCode == KeyEvent.KEYCODE_DEL) {
                soundtype = 7; // FX_KEYPRESS_DELETE 
            }
            else if (key.mKeyCode == KeyEvent.KEYCODE_SPACE) {
                soundtype = 6; // FX_KEYPRESS_SPACEBAR 
            }
        }
        mAudioManager.playSoundEffect(soundtype, mVolume);
    }


    private void playTone() {
        if (mVolume == 0f)
            return;

        // Nothing is loaded yet, so the request is flagged for the load-complete listener.
        if (mLoadedSoundCount==0) {
            mbPlayAfterLoad = true;
            return;
        }
        
        mbPlayAfterLoad = false;
        // The index is incremented first, then wrapped. With three loaded samples, successive
        // presses use indices 1, 2, 0, 1 and so on; with one sample, always 0.
        mCurPlaySoundIndex = ++mCurPlaySoundIndex % mLoadedSoundCount ;  
        int sound_id = mLoadedSoundIDS[mCurPlaySoundIndex];
        // The stream id is kept in the same slot so that stopTone can stop it. Both channels use
        // mVolume, with priority 1, no loop and normal rate.
        mPlayStreamIDS[mCurPlaySoundIndex] = mSoundPool.play(sound_id, mVolume, mVolume, 1, 0, 1); 
    }
    
    private void stopTone() {
        
        // Zeroes each slot whether or not it was playing, then resets the rotation and the
        // pending-play flag.
        for (int i=0; i<mPlayStreamIDS.length; i++) {
            int stream_id = mPlayStreamIDS[i];
            if (stream_id>0) {
                try {
                    mSoundPool.stop(stream_id);
                } catch (Exception e) {
                }
            }
            mPlayStreamIDS[i] = 0;
        }
        
        mCurPlaySoundIndex = 0;
        mbPlayAfterLoad = false;
    } // private void stopTone()
    
    /**
     * Streams are stopped before samples are unloaded, and samples are unloaded before the pool is
     * released.
     */
    private void releaseMemory() {
        stopTone();
        
        for (int i=0; i<mLoadedSoundIDS.length; i++) {
            int sound_id = mLoadedSoundIDS[i];
            if (sound_id > 0) {
                try {
                    mSoundPool.unload(sound_id);
                } catch(Exception e) {}
            }
            mLoadedSoundIDS[i] = 0;
        }
        
        mLoadedSoundCount = 0;
        
        try {
            mSoundPool.release();
        } catch (Exception e) {
        }
        mSoundPool = null;
    }

    private Context mContext;
    private int mTempVol;
    private boolean mbPlayAfterLoad;
    private String mKeyToneName;
    private float mVolume;
    /**
     * Sample ids in load-completion order. Only the first mLoadedSoundCount entries are valid; the
     * rest are 0.
     */
    int[] mLoadedSoundIDS;
    int mLoadedSoundCount;
    private SoundPool mSoundPool;
    int mCurPlaySoundIndex;
    /**
     * Stream id from the latest play in each slot, or 0 when that slot has not been played since
     * the last stop.
     */
    int [] mPlayStreamIDS;
    private boolean mbUsingSystemEffect;
    private AudioManager mAudioManager;
}
