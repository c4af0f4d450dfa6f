/*
 * Lists every language in TSLanguageSet, using one prebuilt row view per language. Tapping a row
 * toggles whether that language is enabled, and the change is written both to an in-memory list of
 * enabled codes and to the keyboard database. A row's settings button, which is visible only for
 * languages with more than one keyboard, opens that language's own settings activity or
 * TSLanguageSettingDetailActivity. If the purchase manager reports expiry, a purchase popup is
 * shown instead with an after-action string, which onResume later replays from
 * TSPurchaseActivity.AFTER_ACTION. Language packs are reloaded through a delayed message, and rows
 * stay disabled until that reload finishes. While the activity is running, a package receiver
 * forwards system package changes to the language pack manager.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguagePackManager;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.listcells.TSLanguageSettingListItem;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;

import java.util.ArrayList;

/**
 * 언어 설정과 사전 다운로드를 위한 Activity이다.
 * 
 */
public class TSLanguageSettingActivity extends TSActivity implements TSSettingListItemWithNone.Callback,
		TSSimpleListView.DataSource, TSSimpleListView.Delegate {
	/**
	 * After-action prefixes; the language code is appended, and onResume strips the prefix with
	 * substring. For example, AFTER_ACTION_GO_DOWNLOAD_DIC + "ko" yields "ko" again.
	 */
	private static final String AFTER_ACTION_GO_DOWNLOAD_DIC = "TSLanguageSettingActivity.GODOWNLOAD_DIC";
	private static final String AFTER_ACTION_GO_DETAIL_SETTING = "TSLanguageSettingActivity.GODETAIL_SETTINGS";

	/**
	 * Message IDs dispatched in onDelayEvent.
	 */
	private final int MSG_RELOAD_LANGUAGE_PACK = 0;
	private final int MSG_GO_DOWNLOAD_LANGUAGE_PACK = 1;

	private TSSimpleListView mListView;

	private TSKeyboardPool mKeyboardPool;
	private TSLanguageSet mLanguages;

	/**
	 * Holds one view per language index, all built in onCreate. Cell requests return these views
	 * rather than recycling cellView, so each index must be below the language count captured at
	 * creation.
	 */
	private TSLanguageSettingListItem[] mItemViewCache;

	private TSPackageReceiver mPackageReceiver;
	private TSLanguagePackManager mLangPackManager;
	private TSLoadingPopupDlg mLoadingPopup;
	private String mLastSelectedLanguageID;
	/**
	 * False from the moment a reload is requested until MSG_RELOAD_LANGUAGE_PACK has finished;
	 * while false, every row is drawn disabled.
	 */
	private boolean mbDataLoadCompleted;

	public static void startActivity(final Context context) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSLanguageSettingActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	protected void goLanguagePackDownload(final String langCode) {
		// The language code travels as the message object and is cast back to a String in
		// onDelayEvent.
		sendDelayEvent(MSG_GO_DOWNLOAD_LANGUAGE_PACK, langCode, 0);
	}

	protected void reloadLanguagePacks() {
		// Cleared before posting so that any cells drawn before the message runs appear disabled.
		mbDataLoadCompleted = false;
		sendDelayEvent(MSG_RELOAD_LANGUAGE_PACK, 0);
	}

	/**
	 * Enabled language codes, read from the database in onCreate and updated together with the
	 * database in setPrefBooleanVal.
	 */
	private ArrayList<String> mEnableLangCache = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TSKeyboardSettings settings = TSKeyboardSettings.getInstance(this);
		settings.setLanguageSettingShown();

		TSGlobalIME.initGlobalInstance(this);
		final TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
		mEnableLangCache = db.getEnabledLanguageCodes();

		db.close();

		setContentView(R.layout.language_setting_activity);

		mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);

		mKeyboardPool = TSKeyboardPool.getInstance();
		mLanguages = TSLanguageSet.getInstance();
		final int langCount = mLanguages.getLanguageCount();

		mItemViewCache = new TSLanguageSettingListItem[langCount];

		// 언어 리스트에 대해 미리 item view를 생성한다.
		for (int i = 0; i < langCount; ++i) {
			mItemViewCache[i] = TSLanguageSettingListItem.create(this, this);

			// language명을 설정한다.
			final TSLanguage item = mLanguages.getLanguageInfoAt(i);
			mItemViewCache[i].setKey(item.mISO, false);
			mItemViewCache[i].setTitle(item.getNameForList());

			// 키보드가 여러 개인 언어만 setting button을 보인다.
			if (mKeyboardPool.getKeyboardCount(item.mISO) > 1) {
				mItemViewCache[i].mSettingButton.setVisibility(View.VISIBLE);
			} else {
				mItemViewCache[i].mSettingButton.setVisibility(View.GONE);
			}
		}

		mListView.prepareSource(this, this);

		reloadLanguagePacks();

		// 패키지 리시버 등록
		registerPackageReceiver();

		// A loading popup covers the screen while online language pack data is fetched, and the
		// callback dismisses it.
		if (!TSLanguagePackManager.isAvaliableOnlineLanguagePackData()) {
			showLoadingPopup(true);

			TSLanguagePackManager.checkOnlineLanguagePack(this, new TSLanguagePackManager.Callback() {
				@Override
				public void onTSLanguagePackManagerOnlineDataChanged() {
					showLoadingPopup(false);
				}
			});
		}
	}

	private void registerPackageReceiver() {
		// Registration happens only when no receiver exists, so the calls from both onCreate and
		// onResume register it once; onStop nulls it so the next onResume registers again.
		if (mPackageReceiver == null) {
			mPackageReceiver = new TSPackageReceiver(new TSPackageReceiver.Callback() {
				@Override
				public void onSystemPackageChanged(final String packageName, final int what, final String intent) {
					final TSLanguagePackManager pMan = TSLanguagePackManager.getInstance(TSLanguageSettingActivity.this);
					if (pMan != null) {
						pMan.onSystemPackageChanged(packageName, what, intent);
					}
				}
			});

			mPackageReceiver.registerMe(this);
		}
	}

	private void showLoadingPopup(final boolean bShow) {
		// Any existing popup is dismissed and dropped first, so at most one is tracked, and
		// showLoadingPopup(false) only closes.
		if (mLoadingPopup != null) {
			if (mLoadingPopup.isShowing()) {
				mLoadingPopup.dismiss();
			}

			mLoadingPopup = null;
		}

		if (bShow) {
			mLoadingPopup = TSLoadingPopupDlg.show(this);
		}
	}

	@Override
	protected void onDestroy() {
		onExitActivity();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// onExitActivity runs in both onStop and onDestroy; the second call does nothing because
		// the receiver and popup are already null.
		onExitActivity();

		super.onStop();
	}

	private void onExitActivity() {
		if (mPackageReceiver != null) {
			mPackageReceiver.unRegisterMe(this);
			mPackageReceiver = null;
		}

		showLoadingPopup(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerPackageReceiver();

		reloadLanguagePacks();

		mListView.reloadData();
		// Calling the scroll callback with state 0 resets the touch state of every settings button
		// after returning to the screen.
		onTSSimpleListViewScrollStateChanged(mListView, 0);
		mListView.invalidateViews();

		// A pending after-action set before a purchase popup is run once here and then cleared, so
		// it is not repeated on the next resume.
		if (TSPurchaseActivity.AFTER_ACTION != null) {
			if (TSPurchaseActivity.AFTER_ACTION.startsWith(AFTER_ACTION_GO_DETAIL_SETTING)) {
				goDetailSettings(TSPurchaseActivity.AFTER_ACTION.substring(AFTER_ACTION_GO_DETAIL_SETTING.length()));
			} else if (TSPurchaseActivity.AFTER_ACTION.startsWith(AFTER_ACTION_GO_DOWNLOAD_DIC)) {
				doAfeterEnableLang(TSPurchaseActivity.AFTER_ACTION.substring(AFTER_ACTION_GO_DOWNLOAD_DIC.length()));
			}

			TSPurchaseActivity.AFTER_ACTION = null;
		}
	}

	protected void showLanguagePackDownloadDialog(final String langCode) {
		// The code is kept in a field that the positive button reads when it is clicked.
		mLastSelectedLanguageID = langCode;

		new AlertDialog.Builder(this).setTitle(R.string.title_dic_download_activity)
				.setMessage(R.string.alert_msg_dic_download)
				.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						goLanguagePackDownload(mLastSelectedLanguageID);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	public void onDelayEvent(final int msgID, final Object obj) {
		if (msgID == MSG_RELOAD_LANGUAGE_PACK) {
			mbDataLoadCompleted = false;
			mLangPackManager = TSLanguagePackManager.getInstance(this);
			// The reload runs inside the delayed-message handler; only after it returns is the
			// flag set and the list reloaded, which enables the rows.
			mLangPackManager.reLoadAllLanguagePacks();

			mbDataLoadCompleted = true;
			mListView.reloadData();
		} else if (msgID == MSG_GO_DOWNLOAD_LANGUAGE_PACK) {
			final String langCode = (String) obj;
			TSLanguagePackManager.goLanguagePackDownLoad(this, langCode);
		}
	}

	@Override
	public void onListItemButtonClicked(final String key, final View view) {
		// CheckBox clicks are ignored here. Any other row button opens detail settings for key,
		// the language code set on the row with setKey, unless a purchase is needed first.
		if (!(view instanceof CheckBox)) {
			try {
				final TSPurchaseManager pManager = TSPurchaseManager.getInstance(this);
				if (pManager != null && pManager.isExpired()) {
					pManager.showNeedPurchsePopup(AFTER_ACTION_GO_DETAIL_SETTING + key);
				} else {
					goDetailSettings(key);
				}
			} catch (final Exception ex) {
			}
		}
	}

	@Override
    public void setPrefBooleanVal(final String key, final boolean value) {
		int idx = -1;
		if (mEnableLangCache == null) {
			idx = -1;
		} else {
			idx = mEnableLangCache.indexOf(key);
		}

		// A code is added only when it is absent, so the cache holds no duplicates, and it is
		// removed only when present. The list is created on demand if it was null.
		if (value == true) {
			if (idx < 0) {
				if (mEnableLangCache == null) {
					mEnableLangCache = new ArrayList<String>();
				}

				mEnableLangCache.add(key);
			}
		} else {
			if (idx > -1) {
				mEnableLangCache.remove(idx);
			}
		}

		// The database write is independent of the cache update, so if it throws, the cache still
		// shows the new state.
		try {
			final TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
			db.enableLanguage(key, value);
			db.close();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}

		mListView.reloadData();
	}

	@Override
	public boolean getPrefBooleanVal(final String key, final boolean defaultVal) {
		try {
			// A null cache throws here and is caught, so defaultVal is returned.
			return (mEnableLangCache.indexOf(key) > -1);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return defaultVal;
	}

	@Override
	public void setPrefStringVal(final String key, final String value) {
	}

	@Override
	public String getPrefStringVal(final String key, final String defaultVal) {
		return null;
	}

	@Override
	public int getPrefIntVal(final String key, final int defaultVal) {
		return 0;
	}

	@Override
	public void setPrefIntVal(final String key, final int value) {
	}

	@Override
	public int getTSSimpleListViewDividerColor(final TSSimpleListView simpleListView) {
		return 0xFF484848;
	}

	@Override
	public int getTSSimpleListViewDividerHeight(final TSSimpleListView simpleListView) {
		return 1;
	}

	@Override
	public int getTSSimpleListViewSelectItemColor(final TSSimpleListView simpleListView) {
		return 0xFFF4C466;
	}

	@Override
	public void onSelectDigDismissed(final String keyValue) {
	}

	private void goDetailSettings(final String langCode) {
		final TSLanguage li = mLanguages.getLanguageInfoByCode(langCode);

		Class<?> aClass = TSLanguageSettingDetailActivity.class;
		if (li.mSettingActivity != null) {
			aClass = li.mSettingActivity;
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(TSLanguageSettingActivity.this, aClass);

		// The extra key defined on TSKoreanSettingDetailActivity is used whatever the target
		// activity is.
		intent.putExtra(TSKoreanSettingDetailActivity.INTENT_EXTRA_STRING_LANG_CODE, li.mISO);
		startActivity(intent);
	}

	@Override
	public void onTSSimpleListViewItemClick(final TSSimpleListView simpleListView, final int index) {
		try {
			final TSLanguage li = (TSLanguage) getTSSimpleListViewItemObject(simpleListView, index);
			// Toggles the current enabled state, with a code missing from the cache counting as
			// disabled.
			final boolean val = !getPrefBooleanVal(li.mISO, false);

			setPrefBooleanVal(li.mISO, val);

			simpleListView.reloadData();

			// The dictionary prompt appears only when enabling a language that uses a word
			// dictionary, the pack manager has been loaded, and no pack for the language is
			// installed yet.
			if (val == true && mLangPackManager != null && li.mUseWordDic
					&& mLangPackManager.getLanguagePackByLanguage(li.mISO) == null) {
				mListView.reloadData();

				final TSPurchaseManager pManager = TSPurchaseManager.getInstance(this);
				if (pManager != null && pManager.isExpired()) {
					pManager.showNeedPurchsePopup(AFTER_ACTION_GO_DOWNLOAD_DIC + li.mISO);
				} else {
					doAfeterEnableLang(li.mISO);
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	private void doAfeterEnableLang(final String langCode) {
		// The download dialog is offered only when market packs are ready and this language is
		// available on the market.
		if (TSConst.isLanguagePackReadyOnMarket() && TSLanguagePackManager.isEnableOnMarket(langCode)) {
			showLanguagePackDownloadDialog(langCode);
		}

	}

	@Override
	public void onTSSimpleListViewScrollStateChanged(final TSSimpleListView simpleListView, final int scrollState) {
		if (mItemViewCache != null) {
			final int len = mItemViewCache.length;
			for (int i = 0; i < len; ++i) {
				final TSLanguageSettingListItem v = mItemViewCache[i];
				if (v != null) {
					v.mSettingButton.resetTouch();
				}
			}
		}
	}

	@Override
	public int getTSSimpleListViewItemCount(final TSSimpleListView simpleListView) {
		int count = 0;
		try {
			count = mLanguages.getLanguageCount();
		} catch (final Exception ex) {
		}
		return count;
	}

	@Override
	public Object getTSSimpleListViewItemObject(final TSSimpleListView simpleListView, final int index) {
		Object retObj = null;
		try {
			retObj = mLanguages.getLanguageInfoAt(index);
		} catch (final Exception ex) {
			retObj = null;
		}
		return retObj;
	}

	@Override
	public boolean isEnableItemOnTSSimpleListView(final TSSimpleListView simpleListView, final int index) {
		final TSLanguage li = (TSLanguage) getTSSimpleListViewItemObject(simpleListView, index);
		// The "en" row is always disabled, so English cannot be toggled off from the list. A null
		// item is treated as enabled.
		return (li == null || li.mISO.equals("en") == false);
	}

	@Override
	public View getTSSimpleListViewCellView(final TSSimpleListView simpleListView, final int index, final View cellView) {
		final TSLanguage item = (TSLanguage) getTSSimpleListViewItemObject(simpleListView, index);
		mItemViewCache[index].setKey(item.mISO, false);

		// A row is enabled only after language packs have finished loading, and never for "en".
		if (mbDataLoadCompleted == true && (item == null || item.mISO.equals("en") == false)) {
			mItemViewCache[index].setEnabled(true, true);
		} else {
			mItemViewCache[index].setEnabled(false, true);
		}

		// The cached view for this index is always returned, and the recycled cellView is never
		// used.
		return mItemViewCache[index];
	}
}
