package com.beldetro.pro.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldetro.pro.core.SQLiteManager;
import com.beldetro.pro.models.CurrentUser;
import com.beldetro.pro.models.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the logged-in user in the SDK's database (BeldeTroSDK.db): one row of the current_user
 * table, whose columns are the keys of CurrentUser.toMap(). Nothing is cached, so a deleted
 * database (logout) means no current user. The table is created when first needed, also after the
 * database was deleted.
 */
public class CurrentUserRepo {

    private static final String TABLE = "current_user";
    private static final String[] COLUMNS = {
            CurrentUser.KEY_UID, CurrentUser.KEY_NAME, CurrentUser.KEY_AVATAR, CurrentUser.KEY_LINK,
            CurrentUser.KEY_ROLE, CurrentUser.KEY_STATUS, CurrentUser.KEY_LAST_ACTIVE_AT,
            CurrentUser.KEY_AUTH_TOKEN, CurrentUser.KEY_IDENTITY, CurrentUser.KEY_SECRET};

    /**
     * Replaces the stored user with the one in map (column name to value).
     */
    public static void insertCurrentUser(Map<String, String> map) {
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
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
     * The stored user with its session keys, or null when no user is logged in.
     */
    public static CurrentUser getCurrentUser() {
        Cursor cursor = getDatabase().query(TABLE, COLUMNS, null, null, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            for (String column : COLUMNS) {
                map.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
            return CurrentUser.fromMap(map);
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored user as the app sees it, without the session keys, or null.
     */
    public static User getLoggedInUser() {
        CurrentUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return null;
        }
        User user = new User(currentUser.getUid(), currentUser.getName());
        user.setAvatar(currentUser.getAvatar());
        user.setLink(currentUser.getLink());
        user.setRole(currentUser.getRole());
        user.setStatus(currentUser.getStatus());
        user.setLastActiveAt(currentUser.getLastActiveAt());
        return user;
    }

    public static void clearUser() {
        getDatabase().delete(TABLE, null, null);
    }

    private static SQLiteDatabase getDatabase() {
        SQLiteDatabase database = SQLiteManager.getInstance().getWritableDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(COLUMNS[i]).append(" TEXT");
        }
        database.execSQL(sql.append(")").toString());
        return database;
    }
}
