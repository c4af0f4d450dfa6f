/*
 * Runs the keyboard's main settings screen on top of TSPreferenceActivity. onCreate binds the
 * "pref_main_settings" items to TSKeyboardSettings, removes items this device or market setup does
 * not use, and fills item summaries through applySettingsToView, which onResume and most clicks
 * run again. onPreferenceItemClicked sends each click to another settings activity, a dialog, a
 * share or email chooser, the purchase flow or a version check. Sound and vibration previews,
 * dialogs, debug mode and the delayed finish all go through sendDelayEvent and come back in
 * onDelayEvent, keyed by the MSG_ codes. A version check shows a loading popup until
 * onLatestVersionUpdated or onStop closes it.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.TSDebugModeManager;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.TSPreferenceItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.network.TSVersionController;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.soundandvibrator.TSKeytonePlayer;
import com.ralnelia.gkbd.util.soundandvibrator.TSVibrator;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;
import com.ralnelia.gkbd.view.popup.TSStringInputDlg;

public class TSKeyboardSettingActivity extends TSPreferenceActivity implements TSPreferenceActivity.Callback, TSVersionController.Callback {
	/**
	 * These values are compared with clicked item keys and passed to getItemByKey and
	 * removePreferenceItem, so each must equal the key its preference item carries, spelling
	 * included.
	 */
	public static final String KEY_PREF_CUSTOMESKIN = "customeskin";
	public static final String KEY_PREF_LANGUAGESET = "languageset";
	public static final String KEY_PREF_DOWNLOADDIC = "downloaddic";
	public static final String KEY_PREF_INITAIDIC = "initaidic";
	public static final String KEY_PREF_HELP = "help";
	public static final String KEY_PREF_EDIT_TOOLBARKEY = "edit_toolbar_keyboard";
	public static final String KEY_PREF_VER = "ver";
	public static final String KEY_PREF_RECOMMEND = "recommend";
	public static final String KEY_PREF_SUGGEST = "suggest";
	public static final String KEY_PREF_INFO = "info";
	public static final String KEY_PREF_PURCHASE_INFO = "puchaseinfo";
	public static final String KEY_PREF_POLICY = "policy";
	public static final String KEY_PREF_THANKSTO = "thanksto";
	
	/**
	 * Job codes for sendDelayEvent that onDelayEvent switches on, so each must differ from the
	 * others.
	 */
	protected static final int MSG_PLAY_KEY_TONE = 0;
	protected static final int MSG_VIBRATE = 1;
	protected static final int MSG_SHOW_DLG = 2;
	protected static final int MSG_SHOW_DEBUG_MODE = 3;
	protected static final int MSG_FINISH = 4;
	
	/**
	 * Typed text must equal this exactly, case included, for the password dialog in goDebugMode to
	 * turn debug mode on.
	 */
	protected static final String PASSWD_FOR_DEBUG = "DEBUG_PASSWORD_PLACEHOLDER";
	
	/**
	 * Dialog ids travel as strings inside MSG_SHOW_DLG and are parsed back in onDelayEvent before
	 * reaching onCreateDialog.
	 */
	private static final int DIALOG_SEND_SUGGEST_EMAIL = 1; 
	private static final int DIALOG_GO_UPDATE = 2;
	private static final int DIALOG_IT_IS_LATEST_VERSION = 3;

	/**
	 * Both are created lazily in applySettingsToView, and mVibrator is left null if creating it
	 * fails, so every use checks for null or sits in a try block.
	 */
	protected TSKeytonePlayer mKeytonePlayer;
	protected TSVibrator mVibrator;
	/**
	 * Only one loading popup is kept; showLoadingPopup dismisses this one before showing another.
	 */
	TSLoadingPopupDlg mLoadingPopup;
	private static final String mWebPolicyURL = "http://m.keyboard-maker.example/online_policy/";
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the given context need not be an Activity, and
	 * Android refuses a plain start from a non-Activity context.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSKeyboardSettingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onDelayEvent(int job, Object param) {
		switch(job){
		case MSG_PLAY_KEY_TONE:
			if(mKeytonePlayer!=null)
				mKeytonePlayer.playToneEffect(null);
			break;
		case MSG_VIBRATE:
			if(mVibrator!=null)
				mVibrator.vibrate();
			break;
		case MSG_SHOW_DLG:
			try{
				// The param is the dialog id as a string. A null or non-numeric param throws, and
				// the exception is swallowed, so no dialog appears.
				Dialog dlg = onCreateDialog(Integer.parseInt((String)param));
				if(dlg!=null)
					dlg.show();
			}catch(Exception e){}
			break;
			
		case MSG_SHOW_DEBUG_MODE:
			goDebugMode();
			break;
			
		case MSG_FINISH:
			// Reached through finishDelay when onCreate fails part-way.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try{
	        // This runs first because the removals and applySettingsToView below look items up by
	        // the keys this call registers.
	        setPreference("pref_main_settings", TSKeyboardSettings.getInstance(this));
	        setCallback(this);

	        // The inner try keeps a failing market check from aborting the whole setup; the
	        // download item then simply stays.
	        try{
	        	if(!TSConst.isLanguagePackReadyOnMarket()){
	        		removePreferenceItem(KEY_PREF_DOWNLOADDIC);
	        	}
	        }catch(Exception e){}
	        
	        DeviceInfo devInfo = DeviceInfo.getInstance(this);
	        // A null DeviceInfo leaves both the one-hand-mode item and the thanks item on screen.
	        if(devInfo!=null){
	        	if(!devInfo.mIsOneHandModeNeed)
	        		removePreferenceItem("use_one_hand_mode");
	        	if(!devInfo.isKoreanLocale()){
	        		removePreferenceItem(KEY_PREF_THANKSTO);
	        	}
	        }
	        
	        applySettingsToView();
        }catch(Exception e){
        	e.printStackTrace();
        	finishDelay();
        }
        return;
	}

	
	private void finishDelay() {
		sendDelayEvent(MSG_FINISH, 500);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Refreshes the summaries so that settings changed while this screen was hidden show
			// when it returns; failures are only logged.
			applySettingsToView();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		// Closes a running version-check popup so it does not outlive the visible screen. A later
		// onLatestVersionUpdated calls showLoadingPopup(false) again, which does nothing when no
		// popup remains.
		showLoadingPopup(false);
		super.onStop();
	}

	@Override
	public void onPreferenceChanged(String key, boolean newVal) {}
	@Override
	public void onPreferenceChanged(String key, int newVal) {
		if(key.equals("key_tone_vol")) {
			try {
				mKeytonePlayer.setVolume(newVal);
				playKeyTone();
			} catch (Exception e) {
			}
		} else if(key.equals("key_vib_duration")) {
			try {
				mVibrator.setStrength(newVal);
				vibrateDevice();
			}catch (Exception e) {
			}
		}
	}

	/**
	 * Cancelling before re-sending makes quick slider moves collapse into one preview; for
	 * example, three changes within 100 ms give a single vibration 100 ms after the last one.
	 */
	private void vibrateDevice() {
		cancelDelayEvent(MSG_VIBRATE);
		sendDelayEvent(MSG_VIBRATE, 100);
	}

	private void playKeyTone() {
		cancelDelayEvent(MSG_PLAY_KEY_TONE);
		sendDelayEvent(MSG_PLAY_KEY_TONE, 100);
	}
	
	@Override
	public void onPreferenceChanged(String key, String newVal) {
		if(key.equals("key_tone")) {
			try {
				mKeytonePlayer.setToneName(newVal);
				playKeyTone();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPreferenceItemClicked(String clickedItemKey) {
		if (clickedItemKey == null) {
			return;
		}

		Intent targetActivityIntent = null;
		boolean doUpdateSettingsToView = true;
		if (clickedItemKey.equals(KEY_PREF_CUSTOMESKIN)) {
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSCustomSkinActivity.class);
		} else if (clickedItemKey.equals("currentskin")) {
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSSkinSettingActivity.class);
		} else if (clickedItemKey.equals(KEY_PREF_LANGUAGESET)) {
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSLanguageSettingActivity.class);
		} else if (clickedItemKey.equals(KEY_PREF_INITAIDIC)) {
			// On OK, both the AI dictionary and the user dictionary are cleared with no undo;
			// Cancel only closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(R.string.title_setting_init_aidic)
					.setMessage(R.string.alert_msg_dic_clear)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
							TSSuggestAI suggestAi = TSSuggestAI
									.getInstance(TSKeyboardSettingActivity.this);
							suggestAi.clearAiDic();
							suggestAi.clearUserDic();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if(clickedItemKey.equals(KEY_PREF_DOWNLOADDIC)){
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSDictionaryDownloadActivity.class);
		} else if(clickedItemKey.equals(KEY_PREF_HELP)) {
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSKeyboardHelpDetailActivity.class);
		} else if(clickedItemKey.equals(KEY_PREF_EDIT_TOOLBARKEY)) {
			targetActivityIntent = new Intent(Intent.ACTION_VIEW);
			targetActivityIntent.setClass(this, TSEditToolbarKeyActivity.class);
		} else if(clickedItemKey.equals(KEY_PREF_VER)) {
			doStartVersionCheck();
		} else if(clickedItemKey.equals(KEY_PREF_RECOMMEND)) {
			recommendKeyboardToFriend();
		} else if(clickedItemKey.equals(KEY_PREF_SUGGEST)) {
			sendShowDialogMessage(DIALOG_SEND_SUGGEST_EMAIL);
		} else if(clickedItemKey.equals(KEY_PREF_INFO)) {
			showInfoDlg();
		} else if(clickedItemKey.equals(KEY_PREF_PURCHASE_INFO)) {
			showPurchaseDlg();
		} else if(clickedItemKey.equals(KEY_PREF_POLICY)) {
				// The policy page URL ends with a code mapped from the system language, so it
				// opens in the browser or any other VIEW handler.
				String localCode = getWebPolicyLangCode(TSLanguageSet.getSystemLanguageCode());
				Intent az = new Intent();
				az.setAction("android.intent.action.VIEW");
				az.setData(Uri.parse(mWebPolicyURL + localCode));
				startActivity(az);
		} else if(clickedItemKey.equals(KEY_PREF_THANKSTO)) {
			showThanksToDlg();
		}else {
			return;
		}

		// When a new activity starts, the refresh waits for onResume on return; otherwise the list
		// is refreshed right after the action.
		if (targetActivityIntent != null) {		
			startActivity(targetActivityIntent);

		}else if(doUpdateSettingsToView){
			applySettingsToView();
		}
	}
	
	/**
	 * Maps a language code case-insensitively to the policy page suffix; for example, "JA" gives
	 * "jp" and "fr" falls back to "eng". A null code throws a NullPointerException at the first
	 * comparison.
	 */
	private String getWebPolicyLangCode(String langCode) {
		String result = null;
		
		if(langCode.equalsIgnoreCase("ko"))
			result = "kor";
		else if(langCode.equalsIgnoreCase("ja"))
			result = "jp";
		else if(langCode.equalsIgnoreCase("en"))
			result = "eng";
		else if(langCode.equalsIgnoreCase("zh"))
			result = "chi";
		else
			result = "eng";

		return result;
	}

	@Override
	public void onPreferenceItemButtonClicked(String itemKey, View view) {}

	@Override
	public void onSelectDigDismissed(String selectedItemKey) {
	}
	
	/**
	 * The popup is shown first. The result then arrives through the TSVersionController.Callback
	 * method onLatestVersionUpdated, which closes it.
	 */
	protected void doStartVersionCheck() {
		showLoadingPopup(true);
		TSVersionController.getInstance(this).checkLatestVersion(this, true);
	}

	/**
	 * This item is removed in onCreate unless the locale is Korean. The message joins the names
	 * with ", " between them, and the OK button has no listener, so it only dismisses.
	 */
	protected void showThanksToDlg() {
		String title = getString(R.string.title_setting_thanksto);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String devNames[] = new String[]{"홍길동님", "reviewer1님", "이몽룡/성춘향님", "박철수님", "김영희님", "reviewer2님", "reviewer3님", "최민수님"};
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("TS 키보드 1.1.0 개발에 좋은 의견을 보내 주신  ");
		for(int i=0 ; i<devNames.length ; i++){
			if(i>0)
				sb.append(", ");
			sb.append(devNames[i]);
		}
		sb.append("께 진심으로 감사드립니다.\n");
		
		builder.setTitle(title);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setMessage(sb.toString());
		builder.show();
	}

	/**
	 * Kept so goDebugMode can hide the information dialog before showing its own prompt.
	 */
	InfomationDialog mInfoDlg;
	
	protected void showInfoDlg() {
		mInfoDlg = new InfomationDialog(this);
		mInfoDlg.show();
	}

	protected void showPolicyDlg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage("外部サイト(auスマートパス以外のサイト)に接続します。\nhttp://img.au-market.com/mapi/policy/YOUR_AU_APP_ID\nよろしいですか？")
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent az = new Intent();
						az.setAction("android.intent.action.VIEW");
						az.setData(Uri.parse("http://img.au-market.com/mapi/policy/YOUR_AU_APP_ID"));
						startActivity(az);
					}
				}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.create();
	}

	protected void showPurchaseDlg() {
		TSPurchaseManager.getInstance(this).goPurchase();
	}

	/**
	 * Builds a support email whose body is HTML turned into styled text by Html.fromHtml, followed
	 * by device, locale and app version details. If no activity can take the chooser, a toast with
	 * the cannot-send message is shown instead.
	 */
	protected void doStartSuggest() {
		Resources res = getResources();

		String emailSubject = res.getString(R.string.email_suggetion_title);
		String emailText = res.getString(R.string.email_suggtion_message);
		String title = res.getString(R.string.title_setting_suggest);
		String msg = res.getString(R.string.suggest_alert_cant_sendmail);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		
		String keyBoardVersion = TSVersionController.getInstance(this).getCurVersion();		
		
		String extra = "<FONT COLOR=BLUE><b>"
				+ emailText
				+ "</b></FONT><br><br><br><FONT COLOR=GREY><b>----------------------------------- </b></FONT><br>"
				+ "<FONT COLOR=GREY>Country: </FONT>"
				+ ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkCountryIso()
				+ "<br>"
				+ "<FONT COLOR=GREY>Brand: </FONT>"
				+ Build.BRAND
				+ "" + "<br><FONT COLOR=GREY>Model: </FONT>"
				+ Build.MODEL
				+ "" + "<br><FONT COLOR=GREY>Device: </FONT>"
				+ Build.DEVICE
				+ "" + "<br><FONT COLOR=GREY>Version: </FONT>"
				+ keyBoardVersion
				+ "" + "<br><FONT COLOR=GREY>Locale: </FONT>"
				+ getResources().getConfiguration().locale.getDisplayName()
				+ "" + "<br><FONT COLOR=GREY>Android version: </FONT>"
				+ Build.VERSION.RELEASE
				+ "<br><FONT COLOR=GREY>Market: </FONT>google<br>"
				+ "<FONT COLOR=GREY><b>----------------------------------- </b></FONT><br>";

		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extra));
		
		// EXTRA_EMAIL must be a String array, even for a single recipient.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@keyboard-maker.example"});

		try {
			startActivity(Intent.createChooser(intent, title));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shares plain text made of the body string, a newline and the store URL from
	 * TSVersionController, through a chooser titled with the recommend title.
	 */
	private void recommendKeyboardToFriend() {
		String keyboardURL = TSVersionController.getInstance(this).getURLForShare();
		String title = getString(R.string.recommend_title);
		String subject = getString(R.string.recommend_1); 
		String body = getString(R.string.recommend_2);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body + "\n" + keyboardURL);
		startActivity(Intent.createChooser(i, title));
		return;
	}
	
	/**
	 * Fills the skin, version and purchase summaries, syncs the tone player and vibrator with the
	 * stored values, then rebuilds the custom-skin subtitle; reloadData runs last so the list
	 * redraws with all changes. The tone name and volume are reapplied on every call, but the
	 * vibrator strength only when the vibrator is first created. Exceptions from the custom-skin
	 * lookup are not caught here and go back to the caller.
	 */
	protected void applySettingsToView() {
		TSKeyboardSettings prefs = TSKeyboardSettings.getInstance(this);

		applyCurrentSkinToView(prefs);
		applyRecentVersionInfoToView();
		applyPurchseInfoToView();

		String toneName = prefs.getString("key_tone", "keytone_default");

		if(mKeytonePlayer==null){
			mKeytonePlayer = TSKeytonePlayer.getInstance(this, toneName);
		}
		if(mKeytonePlayer!=null) {
			mKeytonePlayer.setToneName(toneName);
			mKeytonePlayer.setVolume(prefs.getInt("key_tone_vol", 5));
		}
		if(mVibrator==null){
			try{
				mVibrator = TSVibrator.getInstance(this);
				mVibrator.setStrength(prefs.getInt("key_vib_duration", 5));
			}catch(Exception e){
				mVibrator = null;
			}
		}
		
		TSPreferenceItem customSkinItem = getItemByKey(KEY_PREF_CUSTOMESKIN);
		TSSettingListItemWithNone v = (TSSettingListItemWithNone)customSkinItem.mView;
		// Starting from mOriginSubTitle on each call keeps the suffixes from piling up; for
		// example, a base of "Photo skin" always becomes "Photo skin [On]" or "Photo skin [Off]",
		// however often this runs.
		String origSummery = v.mOriginSubTitle;
		if (getPrefBooleanVal("usecustomskin", false)) {
			origSummery += " [On]";
		} else {
			origSummery += " [Off]";
		}
		v.setSubtitle(origSummery);
		
		mListView.reloadData();
	}
	
	/**
	 * Replaces the "##_value_##" marker in the item's original subtitle with the current skin's
	 * name, or with an empty string when no skin matches the stored id; any failure leaves the
	 * subtitle unchanged.
	 */
	private void applyCurrentSkinToView(TSKeyboardSettings prefs) {
		TSPreferenceItem item = getItemByKey("currentskin");
		try {
			TSSettingListItemWithNone v = (TSSettingListItemWithNone)item.mView;
			
			String name = "";
			String curSkinId = prefs.getCurSkinID();
			TSSkin skin = TSSkinPackManager.getInstance(this).getSkin(curSkinId);
			
			if (skin != null) {
				name = skin.getSkinName();
			}
			
			String origSummery = v.mOriginSubTitle;
			if (origSummery != null) {
				v.setSubtitle(origSummery.replace("##_value_##", name));
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Chooses the purchase item's title and summary. An expired state wins first. A purchase shows
	 * the item name, plus the purchase date unless the stored paid id matches SKU 0, 3 or 4. A
	 * purchase with no item strings shows a generic label. Otherwise the trial days are shown, so
	 * 7 days gives label1 + ": 7" + label2, with no space before label2.
	 */
	private void applyPurchseInfoToView() {

		TSPreferenceItem item = getItemByKey(KEY_PREF_PURCHASE_INFO);
		String title = getString(R.string.title_setting_puchaseinfo);
		String summary = null;
		TSCharSeq tSCharSeq = null;
		
		try {

			TSSettingListItemWithNone v = (TSSettingListItemWithNone) item.mView;
			TSPurchaseManager pManager = TSPurchaseManager.getInstance(this);;
			if(pManager!=null){
				boolean isExpired = pManager.isExpired();
				boolean isPurchased = pManager.isPurchased();
				
				if (isExpired) {
					summary = getString(R.string.label_setting_puchaseinfo_sub);
				} else {
					if (isPurchased) {
						title = getString(R.string.label_setting_puchaseinfo_title);
						
						tSCharSeq = TSCharSeq.obtainBuilder();
						
						if (pManager.getPurchasedItemString() != null) {
							TSKeyboardSettings prefs = TSKeyboardSettings.getInstance(this);
							if (TSPurchaseManager.mSKUID[0].equalsIgnoreCase(prefs.getString("paid_item_id", null))) {
								tSCharSeq.append(pManager.getPurchasedItemString()[0]);
								summary = tSCharSeq.toString();
							} else if (TSPurchaseManager.mSKUID[3].equalsIgnoreCase(prefs.getString("paid_item_id", null))|| 
									TSPurchaseManager.mSKUID[4].equalsIgnoreCase(prefs.getString("paid_item_id", null))) {
								tSCharSeq.append(pManager.getPurchasedItemString()[0]);
								summary = tSCharSeq.toString();
							}
							else{
								// item name followed by its purchase date
								tSCharSeq.append(pManager.getPurchasedItemString()[0]);
								tSCharSeq.append("   (Date of purchase: ");
								tSCharSeq.append(pManager.getPurchasedItemString()[1]);
								tSCharSeq.append(")");
								summary = tSCharSeq.toString();
							}
						} else {
							summary = getString(R.string.label_setting_puchaseinfo_sub_purchase);
						}
						
					} else {
						String label1 = getString(R.string.label_setting_puchaseinfo_sub_start);
						String label2 = getString(R.string.label_setting_puchaseinfo_sub_day);
						
						tSCharSeq = TSCharSeq.obtainBuilder();
						tSCharSeq.append(label1);
						tSCharSeq.append(": ");
						tSCharSeq.append(String.valueOf(pManager.getTrialDays()));
						tSCharSeq.append(label2);
						summary = tSCharSeq.toString();
					}

				}
			} else {
				summary = "";
			}
			v.setTitle(title);
			v.setSubtitle(summary);
		} catch (Exception e) {
		} finally {

			// The builder is recycled in finally, so it is returned even if an exception occurs.
			// toString was already taken, so the summary text stays usable.
			if (tSCharSeq != null)
				tSCharSeq.recycle();
		}
	}

	/**
	 * Builds the version subtitle as "label:current", adding ",label:latest" only when a latest
	 * version is known and differs; for example, "Cur:X" becomes "Cur:X,Last:Y". The builder is
	 * recycled in finally.
	 */
	private void applyRecentVersionInfoToView() {
		TSPreferenceItem item = getItemByKey(KEY_PREF_VER);
		TSCharSeq tSCharSeq = null;
		try {
			TSSettingListItemWithNone v = (TSSettingListItemWithNone)item.mView;
			String curVersion, lastVersion;
			TSVersionController verCtrl = TSVersionController.getInstance(this);
			curVersion = verCtrl.getCurVersion();
			
			String label1 = getString(R.string.label_cur_ver);
			tSCharSeq =  TSCharSeq.obtainBuilder();
			tSCharSeq.append(label1);
			tSCharSeq.append(":");
			tSCharSeq.append(curVersion);
			
			lastVersion = verCtrl.getLatestVersion();
			
			if(!verCtrl.isLatestVersion() && lastVersion!=null) {
				String label2 = getString(R.string.label_last_ver);
				tSCharSeq.append(",");
				tSCharSeq.append(label2);
				tSCharSeq.append(":");
				tSCharSeq.append(lastVersion);
			}
			v.setSubtitle(tSCharSeq.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(tSCharSeq!=null)
				tSCharSeq.recycle();
		}
	}
	
	/**
	 * Any existing popup is dismissed and dropped first, so at most one is ever open; show set to
	 * false only closes it.
	 */
	public void showLoadingPopup(boolean show) {
		if(mLoadingPopup!=null){
			if(mLoadingPopup.isShowing())
				mLoadingPopup.dismiss();
			mLoadingPopup = null;
		}
		
		if(show) {
			mLoadingPopup = TSLoadingPopupDlg.show(this);
		}
	}

	@Override
	public void onLatestVersionUpdated(String latestVer) {
		showLoadingPopup(false);
		applyRecentVersionInfoToView();

		if(!TSVersionController.getInstance(this).isLatestVersion()){
			sendShowDialogMessage(DIALOG_GO_UPDATE);
		}else{
			sendShowDialogMessage(DIALOG_IT_IS_LATEST_VERSION);
		}
	}
	
	/**
	 * Dialogs are posted 10 ms later, so they are built and shown outside the callback or click
	 * that asked for them.
	 */
	protected void sendShowDialogMessage(int dlgID) {
		sendDelayEvent(MSG_SHOW_DLG, String.valueOf(dlgID), 10);
	}
	

	/**
	 * Hides the information dialog first. If debug mode is already on, it turns off at once with a
	 * toast. Otherwise a password prompt opens, and only the exact PASSWD_FOR_DEBUG text enables
	 * it; any other input, null included, shows a wrong-password toast.
	 */
	protected void goDebugMode() {
		if(mInfoDlg!=null){
			try{
				mInfoDlg.hide();
				mInfoDlg = null;
			}catch(Exception e){}
		}

		TSDebugModeManager debugManager = TSDebugModeManager.getInstance(this);
		if(debugManager.isDebugMode()){
			debugManager.enableDebugMode(false);
			Toast.makeText(this, "디버깅 모드가 해제됨", Toast.LENGTH_SHORT).show();
		}else{
			TSStringInputDlg inputDlg = new TSStringInputDlg(this, 0, new TSStringInputDlg.Callback() {
				@Override
				public void onTSStringInputDlgClosed(TSStringInputDlg dlg, String value) {
					if((value!=null) && (value.equals(PASSWD_FOR_DEBUG))){
						TSDebugModeManager debugManager = TSDebugModeManager.getInstance(TSKeyboardSettingActivity.this);
						debugManager.enableDebugMode(true);
						
						Toast.makeText(TSKeyboardSettingActivity.this, 
								"디버깅 모드가 실행되었습니다.", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(TSKeyboardSettingActivity.this, 
								"비밀번호 틀림", Toast.LENGTH_LONG).show();
					}
				}
			});
			inputDlg.setTitle("Password For Debug Mode");
			inputDlg.show();
		}
	}
	/**
	 * Runs goDebugMode 10 ms later through MSG_SHOW_DEBUG_MODE, outside the caller's current
	 * handling.
	 */
	protected void goDebugModeDelay() {
		sendDelayEvent(MSG_SHOW_DEBUG_MODE , null, 10);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_SEND_SUGGEST_EMAIL:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.title_setting_suggest)
			.setMessage(R.string.dlg_suggetion_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doStartSuggest();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;

		case DIALOG_GO_UPDATE:
			TSVersionController versionController = TSVersionController.getInstance(this);
			String curVersion = versionController.getCurVersion();
			String lastVersion = versionController.getLatestVersion();
			
			String updatemsg = getString(R.string.dlg_update_body);
			String label1 = getString(R.string.label_cur_ver);
			String label2 = getString(R.string.label_last_ver);
			
			StringBuilder sb = new StringBuilder();
			sb.append(updatemsg);
			sb.append("\n\n");
			sb.append(label1);
			sb.append(": ");
			sb.append(curVersion);
			sb.append("\n");
			sb.append(label2);
			sb.append(": ");
			sb.append(lastVersion);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_setting_ver)
					.setMessage(sb.toString())
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										Intent i = TSConst.getGoMarketIntent();
										if(i!=null){
											startActivity(i);
										}
									} catch (Exception e) {
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case DIALOG_IT_IS_LATEST_VERSION:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_setting_ver)
					.setMessage(R.string.itislatestversion)
					.setNegativeButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

}
