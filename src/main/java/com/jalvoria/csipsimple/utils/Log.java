/*
 * Forwards info-level messages to android.util.Log.i with the same tag and text.
 */
package com.jalvoria.csipsimple.utils;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
