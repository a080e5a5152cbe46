package com.beldetro.pro.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldetro.pro.core.SQLiteManager;
import com.beldetro.pro.core.Settings;
import com.beldetro.pro.helpers.Logger;

import org.json.JSONException;

/**
 * Keeps the chat service's settings in the SDK's database (BeldeTroSDK.db): one row of the
 * settings table holding Settings.toJson(). The XMPP connection reads them back when it is set
 * up, also after the app restarted with a user still logged in. The table is created when first
 * needed, also after the database was deleted.
 */
public class SettingsRepo {

    private static final String TABLE = "settings";
    private static final String COLUMN_JSON = "json";

    public static void insertSettings(Settings settings) {
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put(COLUMN_JSON, settings.toJson());
        } catch (JSONException e) {
            Logger.error("Settings JSON Exception : " + e.getMessage());
            return;
        }
        database.beginTransaction();
        try {
            database.delete(TABLE, null, null);
            database.insert(TABLE, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The stored settings, or null before the first settings call.
     */
    public static Settings getSettings() {
        Cursor cursor = getDatabase().query(TABLE, new String[]{COLUMN_JSON}, null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return Settings.fromJson(cursor.getString(0));
        } catch (JSONException e) {
            Logger.error("Settings JSON Exception : " + e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
    }

    private static SQLiteDatabase getDatabase() {
        SQLiteDatabase database = SQLiteManager.getInstance().getWritableDatabase();
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_JSON + " TEXT)");
        return database;
    }
}
