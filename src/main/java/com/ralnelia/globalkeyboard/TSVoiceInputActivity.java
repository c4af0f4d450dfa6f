/*
 * Runs speech recognition for the keyboard and hands the chosen phrase back to the input method.
 * The static startActivity passes a language in the intent, onCreate reads it and posts a delayed
 * start, and onDelayEvent dispatches the three message codes. When the recognizer returns, its
 * phrases go into the static mResultOut and are listed in a TSMenuDlg with retry and cancel
 * buttons. Picking a phrase stores it in mResultString, sends it to TSGlobalIME through
 * onVoiceInputDone, and then finishes the activity.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.popup.TSMenuDlg;

import java.util.ArrayList;

public class TSVoiceInputActivity extends TSActivity
{
	static final String TAG = "TSVoiceInputActivity";

	
	static ArrayList<String> mResultOut;
	static String mResultString;
	static final int MSG_START_VOICEINPUT = 2020;
	static final int MSG_DONE_VOICEINPUT = 2021;
	static final int MSG_FINISH_ME = 2022;
	private String mLanguage;
	static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	TSMenuDlg mVoiceInputCandiDlg;
	private static final int BTN_ID_RETRY = 0;
	private static final int BTN_ID_CANCEL = 1;
	static final String EXTRA_LANG = "language";
	private static final int[] mButtonIDS = { BTN_ID_RETRY, BTN_ID_CANCEL };
	private String[] mButtonLabels;
	LinearLayout mContentView;

	/**
	 * The new-task flag lets a context that is not an activity start this screen, such as the
	 * input method service.
	 */
	public static void startActivity(Context context_in, String lang)
	{
		Intent ret = new Intent("android.intent.action.VIEW");
		ret.setClass(context_in, TSVoiceInputActivity.class);
		ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ret.putExtra(EXTRA_LANG, lang);
		context_in.startActivity(ret);
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, false);
		mContentView = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mContentView.setLayoutParams(lp);
		setContentView(mContentView);
		this.mLanguage = this.getIntent().getStringExtra(EXTRA_LANG);
		Log.e(TAG, "this.mLanguage:" + this.mLanguage);
		// The labels array is indexed by button id, which works because ids 0 and 1 equal their
		// positions in mButtonIDS.
		this.mButtonLabels = new String[mButtonIDS.length];
		this.mButtonLabels[BTN_ID_RETRY] = this
				.getString(R.string.btn_retry_voice_input);
		this.mButtonLabels[BTN_ID_CANCEL] = this
				.getString(R.string.dlg_change_keyboard_btn_cancel);
		// Recognition is not launched directly here; it starts 10 ms later from onDelayEvent.
		sendDelayEvent(MSG_START_VOICEINPUT, 10);
	}

	@Override
	public void onDelayEvent(int what_in, Object argp_in)
	{
		switch (what_in)
		{
		case MSG_START_VOICEINPUT:
			startVoiceRecognitionActivity();
			break;
		case MSG_DONE_VOICEINPUT:
			// mResultString holds the phrase selected in the candidate dialog.
			TSGlobalIME.getIme().onVoiceInputDone(mResultString);
			// Finishing is posted as a separate event so it runs after the phrase has been handed
			// to the input method.
			sendDelayEvent(MSG_FINISH_ME, 0);
			break;
		case MSG_FINISH_ME:
			finish();
			break;
		}
	}

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity()
	{
		// Clearing both statics drops the results of an earlier attempt, so a retry never shows
		// stale candidates.
		mResultOut = null;
		mResultString = null;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
				this.mLanguage);
				
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.app_name));
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Handle the results from the voice recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other outcome, such as the user cancelling recognition, skips the dialog and closes
		// the activity 10 ms later.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK)
		{
			mResultOut = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			showCandidates();
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		sendDelayEvent(MSG_FINISH_ME, 10);
	}

	public void showCandidates()
	{
		// Every callback reads the static mResultOut. The list is only replaced when recognition
		// restarts, so it stays stable while the dialog is shown.
		mVoiceInputCandiDlg = new TSMenuDlg(this, "", mContentView,
				new TSMenuDlg.Callback()
				{
					@Override
					public void onMenuDlgItemSelected(TSMenuDlg menu_dlg,
							int selected_index)
					{
						mResultString = mResultOut.get(selected_index);
						sendDelayEvent(MSG_DONE_VOICEINPUT, 10);
					}

					@Override
					public void onMenuDlgButtonClicked(TSMenuDlg menu_dlg,
							int button_id)
					{
						// Only id 0 (retry) restarts recognition; any other id, including cancel,
						// finishes the activity.
						if (button_id == mButtonIDS[BTN_ID_RETRY])
						{
							sendDelayEvent(MSG_START_VOICEINPUT, 10);
						} else
						{
							sendDelayEvent(MSG_FINISH_ME, 10);
						}
					}

					@Override
					public String getMenuDlgLabelText(TSMenuDlg menu_dlg,
							int item_index)
					{
						return mResultOut.get(item_index);
					}

					@Override
					public int getMenuDlgItemCount(TSMenuDlg menu_dlg)
					{
						return mResultOut.size();
					}

				});
		// Buttons are added in mButtonIDS order, retry first and then cancel.
		for (int iter = 0; iter < mButtonIDS.length; ++iter)
		{
			mVoiceInputCandiDlg
					.addButton(mButtonLabels[iter], mButtonIDS[iter]);
		}
		mVoiceInputCandiDlg.show();
	}

}
