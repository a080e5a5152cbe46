/*
 * Stores string settings keyed by gid in one two-column table, which the helper creates when the
 * database is first opened. Each method opens the database through the shared helper and closes
 * the helper in a finally block, so no connection stays open between calls. insert replaces an
 * existing row through the primary-key conflict. update changes only a row that already exists.
 */
package com.obberix.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obberix.application.Base;

/**
 * Key/value settings (login type and credentials) in the app's SQLite database, one row per gid.
 */
public class SettingsDatabaseAdapter {

	private static final String DATABASE_NAME = "settings.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "settings";
	private static final String COLUMN_GID = "gid";
	private static final String COLUMN_VALUE = "value";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The gid primary key is what lets insert's CONFLICT_REPLACE overwrite a row instead
			// of adding a second one.
			db.execSQL("CREATE TABLE " + TABLE + " ("
				+ COLUMN_GID + " TEXT PRIMARY KEY, "
				+ COLUMN_VALUE + " TEXT)");
		}

		/**
		 * Nothing is migrated, so the table keeps the shape onCreate gave it.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	public SettingsDatabaseAdapter() {
		helper = new DatabaseHelper(Base.getInstance().getApplicationContext());
	}

	/**
	 * The stored value, or "" when there is none.
	 */
	public String getByGid(String gid) {
		String value = "";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, new String[] {COLUMN_VALUE}, COLUMN_GID + " = ?",
			new String[] {gid}, null, null, null);
		try {
			// A missing row and a NULL value both leave the result at "".
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				value = cursor.getString(0);
			}
		} finally {
			cursor.close();
			// Closing the helper also closes db, so the database must be reopened on the next
			// call.
			helper.close();
		}
		return value;
	}

	/**
	 * Callers insert whenever getByGid gives "", which is also the case for a stored empty value,
	 * so an existing row is replaced.
	 */
	public void insert(String gid, String value) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_GID, gid);
		values.put(COLUMN_VALUE, value);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			helper.close();
		}
	}

	public void update(String gid, String value) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_VALUE, value);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// When the gid was never inserted, no row matches and nothing is stored. The returned
			// row count is ignored.
			db.update(TABLE, values, COLUMN_GID + " = ?", new String[] {gid});
		} finally {
			helper.close();
		}
	}
}
