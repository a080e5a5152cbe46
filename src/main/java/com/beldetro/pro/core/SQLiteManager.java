package com.beldetro.pro.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the SDK's database helper, set up by BeldeTro.init, for the repos. Values go to SQLite as
 * parameters (ContentValues, selection arguments).
 */
public class SQLiteManager {

    private static SQLiteManager sqLiteManager;
    private SQLiteHelper sqLiteHelper;

    private SQLiteManager(SQLiteHelper sqLiteHelper) {
        this.sqLiteHelper = sqLiteHelper;
    }

    public static void init(SQLiteHelper sqLiteHelper) {
        sqLiteManager = new SQLiteManager(sqLiteHelper);
    }

    public static SQLiteManager getInstance() {
        return sqLiteManager;
    }

    public SQLiteDatabase getWritableDatabase() {
        return sqLiteHelper.getWritableDatabase();
    }

    /**
     * Deletes the database file at logout. The next access creates it again, empty.
     */
    public void deleteDatabase(Context context) {
        sqLiteHelper.close();
        context.deleteDatabase(sqLiteHelper.getDatabaseName());
    }
}
