/*
 * Call-log helpers: delete one number's rows, clear the log, and normalise a number by dropping
 * dashes and spaces. CallLogDetail uses the same matching.
 */
package com.jalvoria;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;

public class PhoneUtilsFunction {

    /**
     * Removes every call-log row whose number equals number once spaces and dashes are dropped
     * from both. Returns true when a row went.
     */
    public static boolean deleteCallLogByNumber(Context context, String number) {
        String wanted = strip(number);
        ContentResolver cr = context.getContentResolver();
        // The delete below matches NUMBER exactly, so first every stored spelling that strips to
        // the wanted number is collected. Example: "12-34" and "12 34" both strip to "1234", and
        // both are deleted.
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER},
                null, null, null);
        while (c != null && c.moveToNext()) {
            String n = c.getString(0);
            // contains keeps each spelling once, and one delete removes all rows with that
            // spelling.
            if (n != null && strip(n).equals(wanted) && !numbers.contains(n)) {
                numbers.add(n);
            }
        }
        Common.closeCursor(c);
        int deleted = 0;
        for (String n : numbers) {
            deleted += cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
                    new String[]{n});
        }
        return deleted > 0;
    }

    public static boolean clearCallLog(Context context) {
        // A null selection deletes every row; the result is true when at least one row was
        // removed.
        return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null) > 0;
    }

    /** The number with dashes and spaces dropped, as the recent-calls list merges numbers. */
    static String strip(String number) {
        // Only '-' and ' ' go; brackets, plus signs and other characters stay. A null number
        // throws, so callers check first.
        return number.replace("-", "").replace(" ", "");
    }
}
