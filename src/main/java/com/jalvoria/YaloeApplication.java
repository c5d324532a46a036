/*
 * Process-wide state. onCreate records the instance, loads the settings file through Common, and
 * starts a background thread that reads every contact phone number, sorted by the primary sort
 * key. The finished list is swapped into contactList on the main thread. Main-thread readers
 * therefore see either the old list or the complete new one, never a partly filled list.
 */
package com.jalvoria;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.jalvoria.contacts.KaguPhones;

import java.util.ArrayList;

/**
 * Loads the settings and the phone's contacts when the app starts. The screen registered with
 * RegHandler1 gets MSG_CONTACTS once contactList holds the new list.
 */
public class YaloeApplication extends Application {
    public static final int MSG_CONTACTS = 1;

    private static YaloeApplication instance;

    /**
     * Replaced whole rather than filled in place, and only on the main thread; it stays empty
     * until the load finishes.
     */
    public ArrayList<KaguPhones> contactList = new ArrayList<KaguPhones>();

    private Handler handler1;

    public static YaloeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance works for code run during the rest of onCreate.
        instance = this;
        Common.InitSettingsFile(this, MODE_PRIVATE);
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<KaguPhones> list = loadContacts();
                // Posting to the main looper keeps the swap and the message on the UI thread, in
                // that order.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        contactList = list;
                        // A handler registered after this runs gets no message; by then
                        // contactList already holds the list.
                        if (handler1 != null) {
                            handler1.sendEmptyMessage(MSG_CONTACTS);
                        }
                    }
                });
            }
        }).start();
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the package info is not found.
            return "";
        }
    }

    public void RegHandler1(Handler handler) {
        handler1 = handler;
    }

    private ArrayList<KaguPhones> loadContacts() {
        ArrayList<KaguPhones> list = new ArrayList<KaguPhones>();
        Cursor c = null;
        try {
            // The Phone table has one row per number, so a contact with two numbers yields two
            // entries.
            c = getContentResolver().query(Phone.CONTENT_URI, new String[]{
                    Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY}, null, null,
                    Phone.SORT_KEY_PRIMARY);
            while (c != null && c.moveToNext()) {
                // The sort key goes into pinYin and nickName is always empty; null columns become
                // "" in KaguPhones.
                list.add(new KaguPhones(c.getString(0), c.getString(1), c.getString(2), ""));
            }
        } catch (Exception e) {
            // Any failure, such as a refused contacts permission, keeps the rows read so far.
            e.printStackTrace();
        } finally {
            Common.closeCursor(c);
        }
        return list;
    }
}
