/*
 * A content provider whose openFile returns a read descriptor on the downloaded package file.
 * getType reports the Android package MIME type, so an installer handed APK_URI treats the stream
 * as an app package. query, insert, delete and update do nothing.
 */
package com.jalvoria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the downloaded update, Yaloe.apk in the app's private folder "abc", to the installer
 * through content://com.jalvoria.update/Yaloe.apk, read-only and only to an app that the
 * installer intent grants it to. It serves that one file, whatever the address's path.
 */
public class UpdateProvider extends ContentProvider {
    public static final Uri APK_URI = Uri.parse("content://com.jalvoria.update/Yaloe.apk");

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true marks the provider as loaded.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is Common.FILE_APK in the private directory "abc", where the download must have
        // written it; getDir creates the directory if it is absent.
        File file = new File(getContext().getDir("abc", Context.MODE_PRIVATE), Common.FILE_APK);
        // The mode passed in is ignored. If the file is absent, FileNotFoundException goes to the
        // caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // There is no table behind this provider: query returns null, and the writing calls return
        // null or 0 without changing anything.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
