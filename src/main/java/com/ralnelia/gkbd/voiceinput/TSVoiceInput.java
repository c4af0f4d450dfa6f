/*
 * Wraps the platform SpeechRecognizer for the keyboard: the constructor reads tuning values from
 * settings (recommended package list, microphone level bounds), startListening builds a free-form
 * recognition intent with endpointer extras, and the inner listener turns recognizer callbacks
 * into status changes and UiListener calls. Status moves from DEFAULT to LISTENING when the
 * recognizer is ready, to WORKING at end of speech, then back to DEFAULT on results or to ERROR on
 * failure, and every change goes through setStatus so the UI hears of it. A separate group of
 * counters tracks edits made after a voice insertion; each increment method zeroes the other
 * kinds, so after any of them only one kind can be nonzero. Callers must call destroy to release
 * the recognizer.
 */
package com.ralnelia.gkbd.voiceinput;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TSVoiceInput {

    /**
     * Space-separated package list, used when the setting is absent; the trailing space adds no
     * empty entry because split drops trailing empty strings.
     */
    private static final String DEFAULT_RECOMMENDED_PACKAGES =
        "com.android.mms " +
        "com.google.android.gm " +
        "com.google.android.talk " +
        "com.google.android.apps.googlevoice " +
        "com.android.email " +
        "com.android.browser ";
    
    public static final String DELETE_SYMBOL = " \u00D7 ";  // times symbol

    /**
     * Status codes stored in mState and passed to UiListener.onVoiceInputStatusChanged.
     */
    public static final int DEFAULT = 0;
    public static final int LISTENING = 1;
    public static final int WORKING = 2;
    public static final int ERROR = 3;

    private final SpeechRecognizer mSpeechRecognizer;
    private final RecognitionListener mRecognitionListener;
    /**
     * Edit counters for text changed after a voice insertion; the increment methods keep at most
     * one of the three counts nonzero.
     */
    private int mAfterVoiceInputDeleteCount = 0;
    private int mAfterVoiceInputInsertCount = 0;
    private int mAfterVoiceInputInsertPunctuationCount = 0;
    /**
     * Cursor position and selection span are only stored and returned here; the counter methods
     * read the span but do not change it.
     */
    private int mAfterVoiceInputCursorPos = 0;
    private int mAfterVoiceInputSelectionSpan = 0;
    private UiListener mUiListener;
    private Context mContext;
    private Whitelist mRecommendedList;
    private Whitelist mBlacklist;
    private float mMinMicrophoneLevel;
    private float mMaxMicrophoneLevel;

    private int mState = DEFAULT;

    private static final String EXTRA_RECOGNITION_CONTEXT =
        "android.speech.extras.RECOGNITION_CONTEXT";

    private static final String EXTRA_CALLING_PACKAGE = "calling_package";

    private static final String EXTRA_SPEECH_MINIMUM_LENGTH_MILLIS =
        "android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS";

    private static final String EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS =
        "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS";

    private static final String EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS =
        "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS";

    /**
     * Kept as a string because it goes through the settings string lookup and is parsed to a long
     * in putEndpointerExtra.
     */
    private static final String INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS = "1000";

    /**
     * @param uiListener the addon that handles callbacks from voice input
     */
    public TSVoiceInput(Context context, UiListener uiListener) {
        // The listener must exist before it is registered; the recognizer reports every callback
        // to it, so status changes need no polling.
        mRecognitionListener = new ImeRecognitionListener();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
        
        mUiListener = uiListener;
        mContext = context;

        ContentResolver cr = context.getContentResolver();
        String settingRecommendedPackages = TSVoiceInputSettingsUtil.getSettingsString(cr,
                "latin_ime_voice_input_recommended_packages",
                DEFAULT_RECOMMENDED_PACKAGES);

        float minMicrophoneLevel = TSVoiceInputSettingsUtil.getSettingsFloat(cr,
                "latin_ime_min_microphone_level", 15);
        float maxMicrophoneLevel = TSVoiceInputSettingsUtil.getSettingsFloat(cr,
                "latin_ime_max_microphone_level", 30);
        // Sorting the two settings guarantees min <= max even if they are stored reversed, e.g. 40
        // and 20 give 20..40; onRmsChanged clamps against this range.
        mMinMicrophoneLevel = Math.min(minMicrophoneLevel, maxMicrophoneLevel);
        mMaxMicrophoneLevel = Math.max(minMicrophoneLevel, maxMicrophoneLevel);

        mRecommendedList = new Whitelist();
        // Each whitespace-separated token of the setting becomes one entry in the recommended
        // list.
        for (String item : settingRecommendedPackages.split("\\s+")) {
            mRecommendedList.addApp(item);
        }
        
        mBlacklist = new Whitelist();
        // The blacklist holds this single fixed entry and is not read from settings.
        mBlacklist.addApp("com.android.setupwizard");
        
    }

    /**
     * Single place where status changes, so mState and the UI listener stay in step; the listener
     * is optional here.
     */
    protected void setStatus(int state) {
        mState = state;

        if (mUiListener != null) {
            mUiListener.onVoiceInputStatusChanged(state);
        }
    }
    
    public void setCursorPos(int pos) {
    	mAfterVoiceInputCursorPos = pos;
    }
    
    public int getCursorPos() {
    	return mAfterVoiceInputCursorPos;
    }

    public void setSelectionSpan(int span) {
    	mAfterVoiceInputSelectionSpan = span;
    }
    
    public int getSelectionSpan() {
    	return mAfterVoiceInputSelectionSpan;
    }

    /**
     * Adds to the delete count and clears the other two, e.g. insert 3 then delete 2 leaves insert
     * 0 and delete 2.
     */
    public void incrementTextModificationDeleteCount(int count){
        mAfterVoiceInputDeleteCount += count;
        if(mAfterVoiceInputInsertCount > 0){
        	mAfterVoiceInputInsertCount = 0;
        }
        
        if(mAfterVoiceInputInsertPunctuationCount > 0){
        	mAfterVoiceInputInsertPunctuationCount = 0;
        }
    }

    public void incrementTextModificationInsertCount(int count){
        mAfterVoiceInputInsertCount += count;
        if(mAfterVoiceInputSelectionSpan > 0){
        	mAfterVoiceInputDeleteCount += mAfterVoiceInputSelectionSpan;
        }

        // Whatever the delete count held, including any selection span just added, is cleared, so
        // after this call only the insert count can be nonzero.
        if(mAfterVoiceInputDeleteCount > 0){
        	mAfterVoiceInputDeleteCount  = 0;
        }
        
        if(mAfterVoiceInputInsertPunctuationCount > 0){
        	mAfterVoiceInputInsertPunctuationCount = 0;
        }
    }

    public void incrementTextModificationInsertPunctuationCount(int count){
        // Adds one per call; afterwards only the punctuation count can be nonzero.
        mAfterVoiceInputInsertPunctuationCount++;
        
        if(mAfterVoiceInputSelectionSpan > 0){
        	mAfterVoiceInputDeleteCount += mAfterVoiceInputSelectionSpan;
        }

        if(mAfterVoiceInputDeleteCount > 0){
        	mAfterVoiceInputDeleteCount = 0;
        }
        
        if(mAfterVoiceInputInsertCount > 0){
        	mAfterVoiceInputInsertCount = 0;
        }
    }

    /**
     * Zeroes every positive counter; cursor position and selection span are left as they are.
     */
    public void flushAllTextModificationCounters(){
        
    	if(mAfterVoiceInputInsertCount > 0 ){
    		mAfterVoiceInputInsertCount = 0;
    	}
        if(mAfterVoiceInputDeleteCount > 0 ){
        	mAfterVoiceInputDeleteCount = 0;
         }
        if(mAfterVoiceInputInsertPunctuationCount > 0){
       		mAfterVoiceInputInsertPunctuationCount = 0;
        }
    }

    /**
     * Checks the field against the fixed blacklist built in the constructor.
     */
    public boolean isBlacklistedField(FieldContext context) {
        return mBlacklist.matches(context);
    }

    /**
     * Checks the field against the recommended list read from settings in the constructor.
     */
    public boolean isRecommendedField(FieldContext context) {
        return mRecommendedList.matches(context);
    }

    /**
     * @param context the current input field context
     * @param language recognition language to use ("en" or "en-US" for example)
     * @param maxResults the maximum number of recognition results to return
     */
    public void startListening(FieldContext context, String language, int maxResults) {
        // Clearing state.
        setStatus(DEFAULT);

        // Status is reset to DEFAULT first, so the UI leaves any earlier ERROR or WORKING state
        // before the recognizer starts.
        startListeningAfterInitialization(context, language, maxResults);

    }

    private void startListeningAfterInitialization(FieldContext context, String language,
            int maxResults) {
        Intent intent = makeIntent();
        // Free-form model, requested language, the field's context bundle, a calling package label
        // and the result cap all go to the recognition service.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM )
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(EXTRA_RECOGNITION_CONTEXT, context.getBundle())
            .putExtra(EXTRA_CALLING_PACKAGE, "VoiceIME")
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);

        // Get endpointer params from the settings.
        final ContentResolver cr = mContext.getContentResolver();
        // With no default, the minimum speech length is sent only when the setting exists.
        putEndpointerExtra(cr, intent,
                "latin_ime_speech_minimum_length_millis",
                EXTRA_SPEECH_MINIMUM_LENGTH_MILLIS,
                null);
        // Complete-silence length falls back to 1000 ms when the setting is absent.
        putEndpointerExtra(cr, intent,
                "latin_ime_speech_input_complete_silence_length_millis",
                EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
                INPUT_COMPLETE_SILENCE_LENGTH_DEFAULT_VALUE_MILLIS);
        putEndpointerExtra(cr, intent,
                "latin_ime_speech_input_possibly_complete_silence_length_millis",
                EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
                null);
        // Results, levels, audio and errors arrive later through ImeRecognitionListener.
        mSpeechRecognizer.startListening(intent);
    }

    /**
     * Reads the given endpointer extra from the settings and puts it in the intent.
     *
     * @param cr the content resolver to use for reading the settings
     * @param intent the intent to add the extra to
     * @param gservicesKey settings key name to read the value from
     * @param intentExtraKey the intent extra key name
     * @param defaultValue the value used when the setting is absent
     */
    private void putEndpointerExtra(ContentResolver cr, Intent intent,
            String gservicesKey,
            String intentExtraKey,
            String defaultValue) {
        String gservicesValue = 
            TSVoiceInputSettingsUtil.getSettingsString(cr, gservicesKey, defaultValue);

        // Null means the setting is absent and there is no default, so the intent gets no extra
        // for this key.
        if (gservicesValue != null) {
            long l = -1;

            try {
                // A parse failure is logged and leaves l at -1, so no extra is added; "1500" adds
                // 1500L, while "abc" or a stored "-1" adds nothing.
                l = Long.valueOf(gservicesValue);
            } catch (NumberFormatException e) {
                Log.e("VoiceInput", "could not parse value for " +
                        gservicesKey + ": " + gservicesValue);
            }

            if (l != -1) {
                intent.putExtra(intentExtraKey, l);
            }
        }
    }

    /**
     * Releases the recognizer; no other method here recreates it.
     */
    public void destroy() {
        mSpeechRecognizer.destroy();
    }

    private static Intent makeIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Picks the recognition service component by exact match on the platform release string.
        if (Build.VERSION.RELEASE.equals("1.5")) {
            intent = intent.setClassName("com.google.android.voiceservice",
                    "com.google.android.voiceservice.IMERecognitionService");
        } else {
            intent = intent.setClassName("com.google.android.voicesearch",
                    "com.google.android.voicesearch.RecognitionService");
        }
        return intent;
    }

    public void cancel() {
        // Status goes to DEFAULT before the recognizer is cancelled and before onCancelVoice, so
        // the UI sees the reset first.
        setStatus(DEFAULT);

        mSpeechRecognizer.cancel();
        mUiListener.onCancelVoice();
    }
    
    /**
     * Callbacks from voice input to the keyboard UI, all invoked from ImeRecognitionListener or
     * cancel.
     */
    public interface UiListener {
        /**
         * @param voiceResults a list of recognition results.  The first item on the list is the
         *   best recognition.
         */
        public void onVoiceResults(
                List<String> voiceResults);

        public void onVoiceInputStatusChanged(int status);

        /**
         * Receives the configured min and max levels and the current level already clamped into
         * that range.
         */
        public void onVoiceInputRecordingLabelChanged(float minLevel, float maxLevel, float newLevel);

    	/**
    	 * Receives the whole captured byte buffer, the offset where the latest speech began, and
    	 * the buffer's total size.
    	 */
    	public void onVoiceRecored(byte[] buffer, int offset, int length);
    	
    	public void onCancelVoice();
    }

    /**
     * Maps a SpeechRecognizer error code to a string id; a network timeout after end of speech
     * counts as a network error, before it as too much speech, and unlisted codes give
     * "voice_error".
     */
    private String getErrorStringId(int what, boolean endpointed) {
        String errorString = "voice_error";
        switch (what) 
        {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorString = endpointed ? "voice_network_error" : "voice_too_much_speech";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorString = "voice_network_error";
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                errorString = "voice_audio_error";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorString = "voice_server_error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorString = "voice_not_installed";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorString = "voice_speech_timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorString = "voice_no_match";
                break;
            default: break;
        }
        return errorString;
    }

    /**
     * Logs the mapped id, then enters the ERROR status.
     */
    private void onError(int errorType, boolean endpointed) {
    	String errorStringId = getErrorStringId(errorType, endpointed);
        Log.e("VoiceInput", errorStringId);
        onError(errorStringId);
    }

    private void onError(String errorMessage) {
        setStatus(ERROR);
    }



    /**
     * Receives recognizer callbacks, collects raw audio in mWaveBuffer and forwards levels, audio
     * and results to the UI listener.
     */
    private class ImeRecognitionListener implements RecognitionListener {
        // Waveform data
        final ByteArrayOutputStream mWaveBuffer = new ByteArrayOutputStream();
        /**
         * Buffer offset at which the current utterance's audio begins.
         */
        int mSpeechStart;
        /**
         * Set once end of speech is reported, so a later error can be classed by getErrorStringId.
         */
        private boolean mEndpointed = false;

        public void onReadyForSpeech(Bundle noiseParams) {
            setStatus(LISTENING);
        }

        public void onBeginningOfSpeech() {
            mEndpointed = false;
            // Captures the buffer size at speech start so onEndOfSpeech can pass where this
            // utterance's audio begins.
            mSpeechStart = mWaveBuffer.size();
        }

        public void onRmsChanged(float rmsdB) {
            if (mUiListener != null) {
                // Clamps into the configured range, e.g. with 15..30 a level of 42 becomes 30 and
                // 3 becomes 15.
                if (rmsdB < mMinMicrophoneLevel) {
                    rmsdB = mMinMicrophoneLevel;
                } else if (rmsdB > mMaxMicrophoneLevel) {
                    rmsdB = mMaxMicrophoneLevel;
                }
                
                mUiListener.onVoiceInputRecordingLabelChanged(mMinMicrophoneLevel, mMaxMicrophoneLevel, rmsdB);
            }
        }

        public void onBufferReceived(byte[] buf) {
            try {
                // Appends each raw audio chunk; the buffer grows in memory and is read at end of
                // speech.
                mWaveBuffer.write(buf);
            } catch (IOException e) {}
        }

        public void onEndOfSpeech() {
            // Marked before the status change, so any error after this point is reported as
            // endpointed.
            mEndpointed = true;
            setStatus(WORKING);
            
            mUiListener.onVoiceRecored(mWaveBuffer.toByteArray(), mSpeechStart,
                    mWaveBuffer.size());
        }

        public void onError(int errorType) {
            setStatus(ERROR);
            // Passes the endpointed flag so a network timeout is classified by whether speech had
            // ended.
            TSVoiceInput.this.onError(errorType, mEndpointed);
        }

        public void onResults(Bundle resultsBundle) {
            // The list is ordered best first, as UiListener expects.
            List<String> results = resultsBundle
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            // Set status before the listener is called.
            setStatus(DEFAULT);
            mUiListener.onVoiceResults(results);
        }

        /**
         * Partial results and other events are ignored; only final results reach the UI.
         */
        public void onPartialResults(final Bundle partialResults) {
        }

        public void onEvent(int eventType, Bundle params) {
        }
    }
}
