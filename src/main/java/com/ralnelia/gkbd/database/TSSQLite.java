/*
 * Wraps SQLiteOpenHelper with one writable connection that open() acquires, and helpers that catch
 * failures and return a fallback instead of throwing: false, null or 0. The schema is not managed
 * through onCreate or onUpgrade. Instead, open() runs the statements passed to the constructor
 * each time it is called, and subclasses run their own create statements.
 */
package com.ralnelia.gkbd.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *  Wrapper SQLite class.
 */
public class TSSQLite extends SQLiteOpenHelper {
    private final static int DATABASE_VERSION = 2;
    protected SQLiteDatabase mDb = null;
    protected Context mContext;
    protected String[] mDefaultQueries;

    public static String makeStringForSQL(String str) {
        // Doubles each single quote so the text can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil.
        return str.replaceAll("'", "''");
    }

    public static String makeDBName(Context context, String suffix) {
        // For the package "com.example.app" with the suffix "lang", the name is "app_dblang".
        String dbName = context.getPackageName();
        int nIndex = dbName.lastIndexOf('.');
        dbName = dbName.substring(nIndex + 1) + "_db";
        return dbName + suffix;
    }

    protected TSSQLite(Context context, String dbName, String[] defaultQueries) {
        super(context, dbName, null, DATABASE_VERSION);
        mContext = context;
        mDefaultQueries = defaultQueries;
    }

    private void checkDefaultTables(SQLiteDatabase db) {
        // A null array means there are no setup statements to run.
        if (null == this.mDefaultQueries)
            return;
        int numTable = this.mDefaultQueries.length;
        for (int idx = 0; idx < numTable; ++idx) {
            try {
                // Each statement runs on its own, so one failure does not stop the others.
                db.execSQL(this.mDefaultQueries[idx]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean open() {
        try {
            // mDb must be set before any other helper is called; they all use it directly.
            mDb = getWritableDatabase();
            checkDefaultTables(mDb);
        } catch (Exception e) {
            mDb = null;
        }
        return (mDb != null);
    }

    public boolean isOpen() {
        return (mDb != null);
    }

    public synchronized void close() {
        super.close();
        try {
            mDb.close();
            mDb = null;
        } catch (Exception e) {
        }
    }

    public boolean execSQL(String sql) {
        try {
            mDb.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public Cursor selectRow(String tableName, String[] retColoums, String whereClause, String sort) {
        try {
            Cursor cursor = mDb.query(tableName, retColoums, whereClause, null, null, null, sort);
            // The cursor is returned already on its first row, and callers read from it without
            // moving it again.
            cursor.moveToFirst();
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    public void deleteFrom(String tableName, String whereClause) {
        try {
            mDb.delete(tableName, whereClause, null);
        } catch (Exception e) {
        }
    }

    public int getRowCount(String tableName, String whereClause) {
        try {
            int retValue = 0;
            Cursor cursor = mDb.query(tableName, new String[]{"count(*) as cnt"}, whereClause, null, null, null, null);
            cursor.moveToFirst();
            // A failed query returns 0, which callers cannot tell apart from an empty result.
            retValue = cursor.getInt(0);
            cursor.close();
            return retValue;
        } catch (Exception e) {
            return 0;
        }
    }
}
