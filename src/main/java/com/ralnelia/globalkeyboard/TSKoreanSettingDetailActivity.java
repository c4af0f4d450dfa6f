/*
 * Shows one settings list for a language: the first rows are the keyboard IDs available for the
 * language code passed in the intent, drawn as radio-button cells, and the remaining rows are
 * preference items loaded from the "pref_korean_detail_settings" resource. createKeyboardList
 * fills the ID list, the current default ID and the detail items in onCreate and again on each
 * onResume, and the list view is then reloaded. Every list callback maps a row index below the ID
 * count to a keyboard ID and any other index to the detail item at index minus that count. Tapping
 * a keyboard row stores it as the language's default in the keyboard database.
 */
package com.ralnelia.globalkeyboard;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.TSPreferenceItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.util.ArrayList;

public class TSKoreanSettingDetailActivity extends TSActivity implements TSSimpleListView.DataSource,
		TSSimpleListView.Delegate, TSSettingListItemWithNone.Callback {

	/**
	 * Intent Extra key string. language code.
	 */
	public static final String INTENT_EXTRA_STRING_LANG_CODE = "langcode";

	/**
	 * Backs rows 0 to size-1 of the list. It starts empty rather than null so that row counts and
	 * index checks work even when no load has succeeded.
	 */
	ArrayList<String> mKeyboardIdList = new ArrayList<String>();
	ArrayList<TSPreferenceItem> mDetailSettingItems;
	/**
	 * Default keyboard ID for the language; the row whose ID equals it gets a checked radio
	 * button.
	 */
	String mCurKeyboardID;
	String mCurLangCode;
	TSPreferenceActivity.TSSharedPreference mPreferecne;

	TSSimpleListView mListView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.language_setting_activity);

		mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);

		mPreferecne = TSKeyboardSettings.getInstance(this);

		final String langCode = getIntent().getStringExtra(INTENT_EXTRA_STRING_LANG_CODE);
		TSGlobalIME.initGlobalInstance(this);
		createKeyboardList(langCode);

		// Called after createKeyboardList so the first count and cell requests already see the
		// loaded IDs and detail items.
		mListView.prepareSource(this, this);
	}

	/**
	 * Returns with nothing changed when the code is null or empty. If the pool or database lookup
	 * throws, the previous ID list, default ID and mCurLangCode are kept, but the detail items are
	 * still reloaded.
	 */
	public void createKeyboardList(final String langCode) {
		if (langCode == null || langCode.length() <= 0)
			return;

		ArrayList<String> idlist = null;
		String curKeyboardID = null;
		TSKeyboardDB db = null;
		try {
			final ArrayList<String> ids = TSKeyboardPool.getInstance().getKeyboardIDsForLang(langCode);

			db = TSKeyboardDB.getDatabase(this);
			curKeyboardID = db.getDefaultKeyboardID(langCode);
			// Assigned only after both the pool lookup and the default-ID read succeed, so a
			// failure in either leaves idlist null and the commit below is skipped.
			idlist = ids;
		} catch (final Exception e) {
		}

		if (db != null) {
			// The database is closed whether or not the lookup threw, provided it was opened.
			db.close();
		}

		// 문제가 없어야한다.
		if (idlist != null) {
			mKeyboardIdList = idlist;
			mCurKeyboardID = curKeyboardID;

			mCurLangCode = langCode;
		}

		mDetailSettingItems = TSPreferenceItem.loadItemFromResource(this, "pref_korean_detail_settings", mPreferecne,
				this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		createKeyboardList(getIntent().getStringExtra(INTENT_EXTRA_STRING_LANG_CODE));

		mListView.reloadData();
	}

	@Override
	public void onTSSimpleListViewItemClick(final TSSimpleListView listView, final int index) {
		// Splits on the keyboard count. For example, with 3 IDs, index 2 selects the third
		// keyboard and index 3 is the first detail item.
		if (index < mKeyboardIdList.size()) {
			try {
				mCurKeyboardID = (String) getTSSimpleListViewItemObject(listView, index);
				final TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
				if (db != null) {
					db.setDefaultKeyboard(mCurLangCode, mCurKeyboardID);
					db.close();
				}

				// Reloading redraws every radio cell against the new mCurKeyboardID, so the
				// previously checked row is cleared.
				listView.reloadData();
			} catch (final Exception e) {
				e.printStackTrace();
			}

		} else {
			final TSPreferenceItem item = (TSPreferenceItem) getTSSimpleListViewItemObject(listView, index);
			// Only detail rows whose view is a TSSettingListItemWithNone receive the click; other
			// item views ignore it.
			if (item.mView instanceof TSSettingListItemWithNone) {
				((TSSettingListItemWithNone) item.mView).onItemClicked();
			}
		}
	}

	@Override
    public void onDelayEvent(final int msgID, final Object obj) {
	}

	@Override
    public void onListItemButtonClicked(final String key, final View view) {
	}

	@Override
    public void setPrefBooleanVal(final String key, final boolean value) {
		try {
			mPreferecne.setBoolean(key, value);

			// The list is reloaded because detail rows with a dependency key take their enabled
			// state from boolean preferences when their cells are built.
			mListView.reloadData();
		} catch (final Exception e) {
		}
	}

	@Override
    public boolean getPrefBooleanVal(final String key, final boolean defaultVal) {
		// Each getter falls back to defaultVal when the settings object throws.
		boolean ret = defaultVal;
		try {
			ret = mPreferecne.getBoolean(key, defaultVal);
		} catch (final Exception e) {
		}
		return ret;
	}

	@Override
    public void setPrefStringVal(final String key, final String value) {
		try {
			mPreferecne.setString(key, value);
		} catch (final Exception e) {
		}
	}

	@Override
    public String getPrefStringVal(final String key, final String defaultVal) {
		String ret = defaultVal;
		try {
			ret = mPreferecne.getString(key, defaultVal);
		} catch (final Exception e) {
		}
		return ret;
	}

	@Override
    public int getPrefIntVal(final String key, final int defaultVal) {
		int ret = defaultVal;
		try {
			ret = mPreferecne.getInt(key, defaultVal);
		} catch (final Exception e) {
		}
		return ret;
	}

	@Override
    public void setPrefIntVal(final String key, final int value) {
		try {
			mPreferecne.setInt(key, value);
		} catch (final Exception e) {
		}
	}

	@Override
    public void onSelectDigDismissed(final String keyValue) {

	}

	@Override
    public void onTSSimpleListViewScrollStateChanged(final TSSimpleListView listView, final int scrollState) {

	}

	@Override
    public int getTSSimpleListViewItemCount(final TSSimpleListView listView) {
		// The total is the keyboard count plus the detail count. Each part is guarded separately,
		// so a null detail list adds zero; for example, 2 IDs and null items gives 2.
		int total = 0;

		try {
			final int keyboardCount = mKeyboardIdList.size();
			total += keyboardCount;
		} catch (final Exception ex) {

		}

		try {
			total += mDetailSettingItems.size();
		} catch (final Exception ex) {

		}

		return total;
	}

	@Override
    public Object getTSSimpleListViewItemObject(final TSSimpleListView listView, final int index) {
		Object retObj = null;

		try {
			final int keyboardCount = mKeyboardIdList.size();
			if (index < keyboardCount) {
				retObj = mKeyboardIdList.get(index);
			} else {
				retObj = mDetailSettingItems.get(index - keyboardCount);
			}
		} catch (final Exception ex) {
			retObj = null;
		}

		return retObj;
	}

	@Override
    public boolean isEnableItemOnTSSimpleListView(final TSSimpleListView listView, final int index) {
		try {
			// Keyboard rows are always enabled, and detail rows use their mEnabled flag. Any
			// exception, such as a null item, makes the row disabled.
			if (index < mKeyboardIdList.size()) {
				return true;
			} else {
				final TSPreferenceItem obj = (TSPreferenceItem) getTSSimpleListViewItemObject(listView, index);
				return obj.mEnabled;
			}
		} catch (final Exception ex) {
		}
		return false;
	}

	@Override
    public View getTSSimpleListViewCellView(final TSSimpleListView listView, final int index, final View cellView) {
		// A recycled cellView is reused only when it is not a detail-item view and contains the
		// radio button; otherwise a new cell is inflated from language_setting_detail_list_cell.
		if (index < mKeyboardIdList.size()) {
			View view = cellView;

			// Detail rows hand out their own views, so one of those can come back here as cellView
			// after scrolling; it is dropped so a fresh radio cell is used instead.
			if (view instanceof TSSettingListItemWithNone) {
				view = null;
			}

			LinearLayout cellLayout = (LinearLayout) view;
			if (cellLayout != null) {
				RadioButton button = null;
				try {
					button = (RadioButton) cellLayout.findViewById(R.id.raido_button);
				} catch (final Exception ex) {
					ex.printStackTrace();
					return cellLayout;
				}

				if (button == null) {
					cellLayout = null;
				}
			}

			if (cellLayout == null) {
				try {
					cellLayout = (LinearLayout) ResourceLoader.getLayout(this, R.layout.language_setting_detail_list_cell);
				} catch (final Exception ex) {
					ex.printStackTrace();
					return cellLayout;
				}
			}

			try {
				final String keyboardID = (String) getTSSimpleListViewItemObject(listView, index);

				final TextView txt = (TextView) cellLayout.findViewById(R.id.text_view);
				txt.setText(TSKeyboard.getKeyboardName(this, keyboardID));

				final RadioButton button = (RadioButton) cellLayout.findViewById(R.id.raido_button);
				// The radio button is checked only for the row equal to the stored default, so at
				// most one keyboard row is checked.
				button.setChecked(keyboardID.equals(mCurKeyboardID));
			} catch (final Exception ex) {
				ex.printStackTrace();
			}

			return cellLayout;
		} else {
			final TSPreferenceItem item = (TSPreferenceItem) getTSSimpleListViewItemObject(listView, index);
			// Items with a dependency key are enabled only while that boolean preference is true,
			// defaulting to false when it is unset.
			if (item.mDependKey != null) {
				item.setEnable(getPrefBooleanVal(item.mDependKey, false));
			}
			return item.mView;
		}
	}

	@Override
    public int getTSSimpleListViewSelectItemColor(final TSSimpleListView listView) {
		return 0xFFF4C466;
	}

	@Override
    public int getTSSimpleListViewDividerHeight(final TSSimpleListView listView) {
		return 1;
	}

	@Override
    public int getTSSimpleListViewDividerColor(final TSSimpleListView listView) {
		return 0xFF484848;
	}
}
