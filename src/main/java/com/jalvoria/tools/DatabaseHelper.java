/*
 * SQLite helper for one table, msg, whose rows hold an int type, a version text and a string.
 * Callers look rows up by type. insert always adds a row, so keeping one row per type needs delete
 * before insert.
 */
package com.jalvoria.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Caches server messages by type: one table of (type, version, string).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TABLE = "msg";

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (type INTEGER, version TEXT, string TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of schema version discards every cached row.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void delete(int type) {
        // Removes every row of that type, whatever its version.
        getWritableDatabase().delete(TABLE, "type=?", new String[]{String.valueOf(type)});
    }

    public void insert(int type, String version, String string) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("version", version);
        values.put("string", string);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public Cursor getCursor(int type) {
        // A null column list selects all three columns; the caller must close the cursor.
        return getReadableDatabase().query(TABLE, null, "type=?",
                new String[]{String.valueOf(type)}, null, null, null);
    }
}
