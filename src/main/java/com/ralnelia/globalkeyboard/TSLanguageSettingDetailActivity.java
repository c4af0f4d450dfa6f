/*
 * Lets the user pick the default keyboard for the one language named in the intent extra.
 * createKeyboardList fetches that language's keyboard IDs from the keyboard pool and the current
 * default from the keyboard database. The activity then acts as both data source and delegate of a
 * TSSimpleListView. Each cell shows a keyboard name with its radio button checked when it is the
 * current default, and a tap writes the new default to the database and reloads the list. The list
 * is rebuilt in onCreate and again in every onResume, so returning to the screen re-reads the
 * database.
 */
package com.ralnelia.globalkeyboard;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.util.ArrayList;

public class TSLanguageSettingDetailActivity extends TSActivity implements TSSimpleListView.DataSource, TSSimpleListView.Delegate
{
    public static final String INTENT_EXTRA_STRING_LANG_CODE  = "langcode";
    String              mCurLangCode;
    ArrayList<String>   mKeyboardIdList;
    String              mCurKeyboardID;

    TSSimpleListView    mListView;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.language_setting_activity);

        mListView = (TSSimpleListView)findViewById(R.id.ts_setting_list_view);
        String langCode = getIntent().getStringExtra(INTENT_EXTRA_STRING_LANG_CODE);

        TSGlobalIME.initGlobalInstance(this);
        createKeyboardList(langCode);

        // Runs after createKeyboardList so the list's first data request already sees the loaded
        // IDs; if loading failed, the count is 0.
        mListView.prepareSource(this, this);
    }

    /**
     * Returns without change on a null or empty code. The three fields are replaced together only
     * when the pool lookup produced a non-null list. An exception, or a null list from the pool,
     * leaves any earlier list, selection and language in place.
     */
    public void createKeyboardList(String langCode)
    {
        if (langCode == null || langCode.length() <= 0) {
            return;
        }

        ArrayList<String> keyboardIds = null;
        String curKeyboardID = null;
        TSKeyboardDB db = null;

        try {
            ArrayList<String> ids = TSKeyboardPool.getInstance().getKeyboardIDsForLang(langCode);

            db = TSKeyboardDB.getDatabase(this);

            curKeyboardID = db.getDefaultKeyboardID(langCode);
            // The list is only taken once the default keyboard is known
            keyboardIds = ids;
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Reached whether or not the lookup threw, so a database opened before a failure is still
        // closed.
        if (db != null)
        {
            db.close();
        }

        if (keyboardIds != null) {
            mKeyboardIdList     = keyboardIds;
            mCurKeyboardID      = curKeyboardID;
            mCurLangCode        = langCode;
        }
    }

    public int getPrefIntVal(String key, int def) {
        return 0;
    }

    public void setPrefIntVal(String key, int val) {

    }

    @Override
    public boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView, int index){
        return true;
    }

    /**
     * mCurKeyboardID changes before the write, so if getDatabase returns null the list still
     * redraws with the new choice checked but nothing is stored. An exception anywhere skips the
     * reload.
     */
    @Override
    public void onTSSimpleListViewItemClick(TSSimpleListView listView, int index) {
        try {
            String keyboardID = (String)getTSSimpleListViewItemObject(listView, index);
            mCurKeyboardID = keyboardID;

            TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
            if (db != null)
            {
                db.setDefaultKeyboard(mCurLangCode,mCurKeyboardID);
                db.close();
            }

            listView.reloadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getTSSimpleListViewItemCount(TSSimpleListView listView) {
    	// A missing list throws NullPointerException here and is reported as 0 rows.
    	try {
    		return mKeyboardIdList.size();
    	} catch (Exception e) {
    		return 0;
    	}
    }

    @Override
    public Object getTSSimpleListViewItemObject(TSSimpleListView listView, int index) {
    	// Yields null both for an index out of range and when no list has been loaded.
    	try {
    		return mKeyboardIdList.get(index);
    	} catch (Exception e) {
    		return null;
    	}
    }

    @Override
    public View getTSSimpleListViewCellView(TSSimpleListView listView, int index, View convertView) {
        // A recycled cell is reused as is; only a null convertView inflates a new layout.
        LinearLayout contentView = (LinearLayout)convertView;

        try {
            if (contentView == null) {
                contentView = (LinearLayout) ResourceLoader.getLayout(this, R.layout.language_setting_detail_list_cell);
            }

            String keyboardID = (String)getTSSimpleListViewItemObject(listView, index);

            TextView textView = (TextView)contentView.findViewById(R.id.text_view);
            textView.setText(TSKeyboard.getKeyboardName(this, keyboardID));

            RadioButton rbtn = (RadioButton)contentView.findViewById(R.id.raido_button);
            // A null ID throws here. The exception is logged and the partly filled cell is still
            // returned.
            rbtn.setChecked(keyboardID.equals(mCurKeyboardID));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentView;
    }

    @Override
    public void onDelayEvent(int eventId, Object obj) {

    }

    @Override
    public void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView, int curScrolledY) {

    }

    @Override
    public int getTSSimpleListViewSelectItemColor(TSSimpleListView listView) {
        // Colours are ARGB ints with full alpha.
        return 0xFFF4C466;
    }

    @Override
    public int getTSSimpleListViewDividerColor(TSSimpleListView listView) {
        return 0xFF484848;
    }

    @Override
    public int getTSSimpleListViewDividerHeight(TSSimpleListView listView) {
        return 1;
    }

    protected void onResume() {
        super.onResume();

        // Repeats the onCreate lookup with the same extra.
        String langCode = getIntent().getStringExtra(INTENT_EXTRA_STRING_LANG_CODE);

        createKeyboardList(langCode);

        mListView.reloadData();
    }
}
