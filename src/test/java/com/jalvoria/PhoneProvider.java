/*
 * An in-memory SQLite content provider that stands in for the phone's call log and contacts. Tests
 * fill it through the static helpers, and the app reads and changes it through the ContentProvider
 * methods, which share one static database. reset must run before anything else, because db is
 * null until then. Each URI is mapped to a table by its path prefix. A delete through raw_contacts
 * removes matching rows from both phones and contacts.
 */
package com.jalvoria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's call log and contacts, in place of the phone's own providers (authorities
 * call_log and com.android.contacts): one table a path.
 */
public class PhoneProvider extends ContentProvider {
    /**
     * Shared by every provider instance and by the static helpers, so all of them see the same
     * rows.
     */
    private static SQLiteDatabase db;
    /** When set, contacts cannot be deleted, as on a phone that refuses. */
    public static boolean refuseDelete;

    /** A new, empty call log and phone book. */
    public static void reset() {
        // Closes the previous in-memory database, so each reset starts from empty tables.
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        // Cleared here so that a test which sets it does not affect the next one.
        refuseDelete = false;
        // query passes projection and selection to SQLite unchanged, so these column names are the
        // ones callers must use.
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
                + " type INTEGER, date INTEGER, duration INTEGER, new INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " has_phone_number INTEGER, lookup TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " display_name TEXT, data1 TEXT, data2 INTEGER, sort_key TEXT, photo_id INTEGER)");
    }

    /**
     * The new flag is always stored as 0, and SQLite assigns _id.
     */
    public static void call(String number, String name, int type, long date, long duration) {
        db.execSQL("INSERT INTO calls (number, name, type, date, duration, new) VALUES (?,?,?,?,?,0)",
                new Object[]{number, name, type, date, duration});
    }

    /**
     * numbersAndTypes alternates number and type. For example, contact("Ann", "an", "123", 2,
     * "456", 1) adds one contacts row and two phones rows with data2 set to 2 and 1, both with
     * sort_key "an". An odd count of arguments fails at i + 1.
     */
    public static long contact(String name, String pinyin, Object... numbersAndTypes) {
        db.execSQL("INSERT INTO contacts (display_name, has_phone_number, lookup) VALUES (?,1,?)",
                new Object[]{name, name});
        // Reads the _id that SQLite assigned to the contacts row just inserted, so that the phones
        // rows can point to it.
        Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        for (int i = 0; i < numbersAndTypes.length; i += 2) {
            db.execSQL("INSERT INTO phones (contact_id, display_name, data1, data2, sort_key)"
                    + " VALUES (?,?,?,?,?)", new Object[]{id, name, numbersAndTypes[i],
                    numbersAndTypes[i + 1], pinyin});
        }
        return id;
    }

    public static int count(String table) {
        Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Matching is by prefix, so /data/phones/5 maps to phones. Any other path, /contacts included,
     * falls to contacts. raw_contacts has no table of its own; delete turns it into deletes on
     * phones and contacts.
     */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/calls")) {
            return "calls";
        } else if (path.startsWith("/data/phones")) {
            return "phones";
        } else if (path.startsWith("/raw_contacts")) {
            return "raw_contacts";
        }
        return "contacts";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String order) {
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI. If the insert fails, SQLiteDatabase.insert
        // returns -1, and the URI ends in -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if ("raw_contacts".equals(table(uri))) {
            if (refuseDelete) {
                // Reports 0 rows deleted and leaves every row in place.
                return 0;
            }
            // A selection such as "contact_id=?" with args {"7"} deletes the phones rows of
            // contact 7. The rewritten "_id=?" then deletes contacts row 7. Only the contacts
            // count is returned.
            String where = selection.replace("contact_id", "_id");
            db.delete("phones", selection, args);
            return db.delete("contacts", where, args);
        }
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
