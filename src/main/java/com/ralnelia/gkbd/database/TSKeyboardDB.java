/*
 * Keeps the keyboard's persistent settings in one SQLite database: the language list with each
 * language's keyboard and enabled flag, labelled groups of stored sentences, and pages of emoticon
 * strings. getDatabase is the only way to build an instance, since the constructor is private, and
 * it runs setup in a fixed order: open the connection, create the sentence tables, seed default
 * languages and sentences, then seed and cache the emoticons. The emoticon rows are also held in
 * an in-memory list that the emoticon getters and saveEmotionItem read and update. Text values are
 * placed into SQL strings after makeStringForSQL doubles their quotes.
 */
package com.ralnelia.gkbd.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnelia.gkbd.automata.TSEmoticonAutomata;
import com.ralnelia.gkbd.automata.TSEmoticonItem;
import com.ralnelia.gkbd.fqus.TSFQUSItem;
import com.ralnelia.gkbd.fqus.TSFQUSSet;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SQLite database
 */
public class TSKeyboardDB extends TSSQLite {
    private static final String mszTB_LANG_TB = "langues";
    /**
     * Prefix only: the system language code is appended, so each system language gets its own
     * label and value tables.
     */
    private static final String mszTB_FQUS_LABEL_TB_PREF = "fqus_label";
    private static final String mszTB_FQUS_VALUE_TB_PREF = "fqus_value";
    private static final String mszTB_EMOTICON = "emoticon";

    /**
     * Runs on every open through TSSQLite.checkDefaultTables; IF NOT EXISTS keeps existing rows
     * across runs.
     */
    private static final String[] sDefaultQuerys = new String[]{
            "CREATE TABLE IF NOT EXISTS " + mszTB_LANG_TB + "( _id integer primary key autoincrement, code text not null, keyboard text not null, enabled integer);",
    };

    public synchronized static TSKeyboardDB getDatabase(Context context) {
        // Each call builds and opens a new instance rather than reusing one.
        TSKeyboardDB theDB = new TSKeyboardDB(context, makeDBName(context, "lang"), sDefaultQuerys);
        theDB.open();
        // The sentence tables must exist before checkDefaultVaules, because checkDefaultFQUS
        // counts rows in the label table to decide whether to seed.
        theDB.prepareFQUSTables();
        theDB.checkDefaultVaules();
        theDB.prepareEmoticonTables();
        return theDB;
    }

    protected static String getTableNameForFQUSLabel() {
        // If the system code is "en", this yields "fqus_labelen".
        return TSKeyboardDB.mszTB_FQUS_LABEL_TB_PREF + TSLanguageSet.getSystemLanguageCode();
    }

    protected static String getTableNameForFQUSValue() {
        return TSKeyboardDB.mszTB_FQUS_VALUE_TB_PREF + TSLanguageSet.getSystemLanguageCode();
    }

    private void prepareEmoticonTables() {
        execSQL("CREATE TABLE IF NOT EXISTS " + TSKeyboardDB.mszTB_EMOTICON + "( _id integer primary key autoincrement, page integer null default 0, keyval text not null);");
        // Seeds only an empty table, so user edits survive. getRowCount also returns 0 on a query
        // failure, which leads here to a reseed attempt.
        if (getRowCount(TSKeyboardDB.mszTB_EMOTICON, null) == 0) {
            String[][] items = TSEmoticonAutomata.s_DEFAULT_EMOTICONS;
            for (int j = 0; j < items.length; ++j) {
                int s_count_per_page = items[j].length;
                for (int i = 0; i < s_count_per_page; ++i) {
                    ContentValues values = new ContentValues();
                    // The outer index of the default array becomes the page number, so items[2][*]
                    // are stored with page 2.
                    values.put("page", Integer.valueOf(j));
                    values.put("keyval", items[j][i]);
                    try {
                        this.mDb.insert(TSKeyboardDB.mszTB_EMOTICON, null, values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Fills the cache once; later calls to getAllEmoticonPages return this list without
        // querying.
        mEmoticonValues = getAllEmoticonPages();
    }

    public void saveEmotionItem(TSEmoticonItem item) {
        // An mID of 0 marks an item with no stored row, so there is nothing to update.
        if (item == null || item.mID == 0) {
            return;
        }
        try {
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("keyval", item.mText);
            this.mDb.update(TSKeyboardDB.mszTB_EMOTICON, updatedValues, "_id =?", new String[]{String.valueOf(item.mID)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cached object is updated as well, so readers of the cached list see the new text
        // without a reload.
        if (mEmoticonValues != null) {
            TSEmoticonItem tmp = getEmotionItemByID(item.mID);
            tmp.mText = item.mText;
        }
    }

    public TSEmoticonItem getEmotionItemByID(int id) {
        TSEmoticonItem item = null;
        // The cache is searched first; the database is queried only when there is no cache or the
        // id is not in it.
        if (mEmoticonValues != null) {
            for (TSEmoticonItem e : mEmoticonValues) {
                if (e.mID == id) {
                    return e;
                }
            }
        }
        Cursor c = null;
        try {
            c = this.mDb.query(TSKeyboardDB.mszTB_EMOTICON, new String[]{"_id", "page", "keyval"}, "_id =?", new String[]{String.valueOf(id)}, null, null, null, "1");
            if (c != null) {
                if (c.moveToFirst()) {
                    item = new TSEmoticonItem(c);
                }
            }
        } catch (Exception e11) {
            e11.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e12) {
                }
            }
        }
        return item;
    }

    /**
     * Cache of every emoticon row in _id order; null until loaded, and it stays null if the table
     * was empty.
     */
    ArrayList<TSEmoticonItem> mEmoticonValues;

    public ArrayList<TSEmoticonItem> getAllEmoticonPages() {
        if (mEmoticonValues != null) {
            return mEmoticonValues;
        }
        // Stays null when the table has no rows, so callers get null instead of an empty list, and
        // the next call queries again.
        ArrayList<TSEmoticonItem> vals = null;
        Cursor c = null;
        try {
            c = this.mDb.query(TSKeyboardDB.mszTB_EMOTICON, new String[]{"_id", "page", "keyval"}, null, null, null, null, "_id asc");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        try {
                            // A row that fails to convert is skipped, and the rest are still read.
                            TSEmoticonItem item = new TSEmoticonItem(c);
                            if (vals == null) {
                                vals = new ArrayList<TSEmoticonItem>();
                            }
                            vals.add(item);

                        } catch (Exception e) {

                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e11) {
            e11.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e12) {
                }
            }
        }
        mEmoticonValues = vals;
        return vals;
    }

    private void prepareFQUSTables() {
        final String[] fquePrefixs = new String[]{
                "CREATE TABLE IF NOT EXISTS  %s ( _id integer primary key autoincrement, label text not null);",
                "CREATE TABLE IF NOT EXISTS  %s ( _id integer primary key autoincrement, lid integer, value text not null);",
        };
        // Fills the per-language table names into the create statements.
        String szSQLTableForLabel = String.format(Locale.getDefault(), fquePrefixs[0], getTableNameForFQUSLabel());
        String szSQLTableForValue = String.format(Locale.getDefault(), fquePrefixs[1], getTableNameForFQUSValue());
        execSQL(szSQLTableForLabel);
        execSQL(szSQLTableForValue);
    }

    private TSKeyboardDB(Context con, String dbName, String[] defaultQuerys) {
        super(con, dbName, defaultQuerys);
    }

    private void checkDefaultVaules() {
        checkDefaultLanguageSet();
        checkDefaultFQUS();
    }

    private void checkDefaultFQUS() {
        // Seeds only when the label table is empty.
        if (getFQUSLabelCount() > 0) {
            return;
        }
        TSFQUSSet fqus = TSFQUSSet.getInstance(mContext);
        int idx = 1;
        String sztemp;
        // Labels are read for ids 1, 2, 3… until the set returns null, and each one is inserted in
        // that order.
        do {
            sztemp = fqus.getDefaultLabelForDBID(idx);
            if (null == sztemp) {
                break;
            }
            super.execSQL("INSERT INTO " + getTableNameForFQUSLabel() + "(label) values ('" + makeStringForSQL(sztemp) + "');");
            ++idx;
        }
        while (true);
        // Each default sentence is stored with its own idx as lid. This matches a label's _id only
        // when the labels above were given ids counting up from 1.
        idx = 1;
        do {
            sztemp = fqus.getDefaultValueForDBID(idx);
            if (null == sztemp)
                break;

            addFQUS(idx, sztemp);
            ++idx;
        }
        while (true);
    }

    public void addFQUS(int mLabelID, String mSetence) {
        // Ids below 1 and empty or null sentences are ignored without an error.
        if (mLabelID < 1)
            return;
        if (mSetence == null || mSetence.length() < 1)
            return;
        try {
            // makeStringForSQL turns "it's" into "it''s", so the quote stays inside the SQL string
            // literal.
            super.execSQL("INSERT INTO " + getTableNameForFQUSValue() + "(lid,value) values (" + mLabelID + ",'" + makeStringForSQL(mSetence) + "');");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets fquses.
     * @param mLID The category id
     */
    public ArrayList<TSFQUSItem> getFQUSItems(int mLID) {
        // selectRow has already moved to the first row. With no matching rows, the first getInt
        // throws and is caught, moveToNext returns false, and the result is an empty list. If the
        // query itself fails, the list is still empty rather than null.
        ArrayList<TSFQUSItem> mFQUS = null;
        Cursor cursor = null;
        try {
            cursor = super.selectRow(getTableNameForFQUSValue(), new String[]{"_id", "lid", "value"}, "lid=" + mLID, "_id");
            try {
                mFQUS = new ArrayList<TSFQUSItem>();
                do {
                    try {
                        TSFQUSItem awk = new TSFQUSItem();
                        awk.mDBID = cursor.getInt(0);
                        awk.mLID = cursor.getInt(1);
                        awk.mSentence = cursor.getString(2);
                        mFQUS.add(awk);
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
                cursor.close();
                cursor = null;
            } catch (Exception e) {
            }
        } catch (Exception e) {
        } finally {
            try {
                if (null != cursor)
                    cursor.close();
            } catch (Exception e2) {
            }
        }
        return mFQUS;
    }

    public String getFQUSLabel(int mLID) {
        String val = null;
        Cursor cursor = null;
        try {
            cursor = super.selectRow(getTableNameForFQUSLabel(), new String[]{"label"}, "_id =" + mLID, null);
            // No matching row makes getString throw; the catch leaves val null.
            val = cursor.getString(0);
            cursor.close();
            cursor = null;
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e1) {
            }
        }

        return val;
    }

    public ArrayList<String> getFQUSAllLabel() {
        ArrayList<String> vals = null;
        Cursor cursor = null;
        try {
            cursor = super.selectRow(getTableNameForFQUSLabel(), new String[]{"label"}, null, "_id");
            // The list is created before the first read, so an empty table gives an empty list and
            // a failed read gives the rows read so far.
            vals = new ArrayList<String>();
            do {
                String aLabel = cursor.getString(0);
                if (null == aLabel) {
                    // Inside a do-while, continue jumps to the moveToNext condition, so null
                    // labels are skipped without stopping the loop.
                    continue;
                }
                vals.add(aLabel);
            }
            while (cursor.moveToNext());
            cursor.close();
            cursor = null;
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e1) {
            }
        }
        return vals;
    }

    public void saveFQUSLabel(int symbolID, String label) {
        try {
            String szSQL = String.format("UPDATE %s set label ='%s' WHERE _id=%d;", getTableNameForFQUSLabel(), makeStringForSQL(label), symbolID);
            super.execSQL(szSQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveFQUS(TSFQUSItem theItem) {
        try {
            // A DBID below 1 means the item was never stored, so it is inserted; otherwise its row
            // is rewritten.
            if (theItem.mDBID < 1) {
                addFQUS(theItem.mLID, theItem.mSentence);
            } else {
                String szSQL = String.format("UPDATE %s set lid=%d ,value ='%s' WHERE _id=%d;", getTableNameForFQUSValue(), theItem.mLID, makeStringForSQL(theItem.mSentence), theItem.mDBID);
                super.execSQL(szSQL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeFQUS(TSFQUSItem theItem) {
        try {
            super.deleteFrom(getTableNameForFQUSValue(), "_id =" + theItem.mDBID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getFQUSLabelCount() {
        return super.getRowCount(getTableNameForFQUSLabel(), null);
    }

    private void checkDefaultLanguageSet() {
        TSLanguageSet languageSet = TSLanguageSet.getInstance();
        // A missing language set counts as zero supported languages, so nothing is inserted.
        int nSupportLangCount = languageSet == null ? 0 : languageSet.getLanguageCount();
        for (int idx = 0; idx < nSupportLangCount; ++idx) {
            TSLanguage lInfo = languageSet.getLanguageInfoAt(idx);
            if (isExistsLangCode(lInfo.mISO)) {
                continue;
            }
            // Languages added here start disabled; existing rows keep their keyboard and enabled
            // state.
            insertLanguage(lInfo.mISO, lInfo.mDefaultKeyboardID, false);
        }
        // Runs only when no language is enabled. Enabling "en" changes something only if an "en"
        // row exists, and the system language is enabled as well only when the set supports it.
        if (getEnabledLanguageCount() <= 0) {
            // default en
            enableLanguage("en", true);
            // default system language
            if (languageSet != null) {
                String szLangForSystem = TSLanguageSet.getSystemLanguageCode();
                if (languageSet.getLanguageInfoByCode(szLangForSystem) != null) {
                    enableLanguage(szLangForSystem, true);
                }
            }
        }
    }

    public int getEnabledLanguageCount() {
        return super.getRowCount(mszTB_LANG_TB, "enabled=1");
    }

    public boolean isEnabledLanguage(String szLangISO) {
        return super.getRowCount(mszTB_LANG_TB, "code='" + szLangISO + "' and enabled=1") > 0;
    }

    public String getDefaultKeyboardID(String langCode) {
        String kbdID = null;
        // A null cursor from selectRow causes an exception that is caught inside the try, so the
        // result stays null.
        Cursor cursor = super.selectRow(mszTB_LANG_TB, new String[]{"keyboard"}, String.format("code='%s'", langCode), null);
        try {
            do {
                kbdID = cursor.getString(0);
                // Returns the first non-null keyboard among the rows with this code.
                if (null != kbdID) {
                    break;
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            cursor = null;
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e1) {
            }
        }
        return kbdID;
    }

    public void setDefaultKeyboardID(String langCode, String kbdID) {
        String szSQL = String.format("update %s set keyboard='%s' where code ='%s';", mszTB_LANG_TB, kbdID, langCode);
        execSQL(szSQL);
    }

    public ArrayList<String> getEnabledLanguageCodes() {
        ArrayList<String> codes = new ArrayList<String>();
        Cursor cursor = super.selectRow(mszTB_LANG_TB, new String[]{"code"}, "enabled=1", null);
        try {
            TSLanguageSet languageSet = TSLanguageSet.getInstance();
            int nSupportLangCount = languageSet.getLanguageCount();
            // One slot per supported language, indexed by its position in the language set. The
            // result follows the set's order, not the table's, and codes that are missing from the
            // set are dropped.
            String[] orderedCodes = new String[nSupportLangCount];
            do {
                String aCode = cursor.getString(0);
                if (null == aCode) {
                    continue;
                }
                // A negative index means the code is not in the language set, so it is skipped.
                int seq = languageSet.getLanguageInextByCode(aCode);
                if (seq >= 0) {
                    orderedCodes[seq] = aCode;
                }
            }
            while (cursor.moveToNext());
            for (int idx = 0; idx < nSupportLangCount; ++idx) {
                String aCode = orderedCodes[idx];
                if (null == aCode) {
                    continue;
                }
                codes.add(aCode);
            }
            cursor.close();
            cursor = null;
        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e1) {
            }
        }
        return codes;
    }

    public int getLanguageCount() {
        return super.getRowCount(mszTB_LANG_TB, null);
    }

    private boolean isExistsLangCode(String szLangISO) {
        return super.getRowCount(mszTB_LANG_TB, "code='" + szLangISO + "'") > 0;
    }

    public void insertLanguage(String langCode, String kbdID, boolean isEnabled) {
        boolean isExists = isExistsLangCode(langCode);
        String sql = null;
        // Works as an upsert: the existing row for the code is overwritten, otherwise a new row is
        // inserted.
        if (isExists) {
            sql = String.format("update %s set keyboard='%s', enabled=%d where code ='%s';",
                    mszTB_LANG_TB, kbdID, isEnabled ? 1 : 0, langCode);
        } else {
            sql = String.format("insert into %s ( keyboard,enabled,code) VALUES ('%s',%d,'%s');",
                    mszTB_LANG_TB, kbdID, isEnabled ? 1 : 0, langCode);
        }
        execSQL(sql);
    }

    public void setDefaultKeyboard(String code, String kbdID) {
        // Keeps the language's current enabled state while replacing its keyboard; a code with no
        // row is inserted as disabled.
        insertLanguage(code, kbdID, getRowCount(mszTB_LANG_TB, "code='" + code + "' and enabled=1") > 0);
    }

    public void enableLanguage(String code, boolean enable) {
        String sql = String.format("update %s set enabled=%d where code ='%s';", mszTB_LANG_TB, enable ? 1 : 0, code);
        execSQL(sql);
    }

}
