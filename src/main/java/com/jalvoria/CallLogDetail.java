/*
 * Lists every call-log entry for the number in the extra "number", newest first, showing date,
 * direction and duration. The extra "inphone" (default 0) picks the second button. A value of 1
 * shows the edit label and opens ContactDetail; any other value shows the add label and opens the
 * system insert-contact screen. Both the call button and ContactDetail hand-off leave the number
 * in Common.iCallNumber just before they run.
 */
package com.jalvoria;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One number's calls from the call log, with buttons to call it and to open or add its contact.
 */
public class CallLogDetail extends Activity {
    private String number;
    private int inphone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllogdetail);
        number = getIntent().getStringExtra("number");
        inphone = getIntent().getIntExtra("inphone", 0);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.calllog_detail_title);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The shown name comes from Common.iCallName rather than the intent; a null or empty name
        // falls back to the number.
        String name = Common.iCallName;
        ((TextView) findViewById(R.id.callogdetail_name)).setText(
                name == null || name.length() == 0 ? number : name);

        ((ListView) findViewById(R.id.calllogdetail_list)).setAdapter(new SimpleAdapter(this,
                calls(), R.layout.calllogdetail_item,
                new String[]{"date", "type", "duration"}, new int[]{
                R.id.calllogdetail_item_date, R.id.calllogdetail_item_type,
                R.id.calllogdetail_item_duration}));

        findViewById(R.id.calllog_detail_num_call_layout).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // submitCall takes no number argument, so the target is placed in
                        // Common.iCallNumber first.
                        Common.iCallNumber = number;
                        Common.submitCall(CallLogDetail.this, CallLogDetail.this, MODE_PRIVATE);
                    }
                });
        ((TextView) findViewById(R.id.calllogdetail_edit_add_text)).setText(
                inphone == 1 ? R.string.calllog_detail_edit : R.string.calllog_detail_add);
        findViewById(R.id.calllogdetail_edit_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inphone == 1) {
                    // The intent carries no extras; the number is left in Common.iCallNumber for
                    // the next screen.
                    Common.iCallNumber = number;
                    startActivity(new Intent(CallLogDetail.this, ContactDetail.class));
                } else {
                    // Opens the system new-contact editor with the number prefilled as its phone.
                    Intent intent = new Intent(Intent.ACTION_INSERT,
                            ContactsContract.Contacts.CONTENT_URI);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                    startActivity(intent);
                }
            }
        });
    }

    /** This number's calls, newest first, matched as the recent-calls list merges them. */
    private ArrayList<HashMap<String, String>> calls() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // Reads the whole call log sorted by date descending. Filtering happens in Java below, so
        // numbers stored with dashes or spaces still match.
        Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{
                CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
                CallLog.Calls.DURATION}, null, null, CallLog.Calls.DATE + " DESC");
        // A null cursor skips the loop and yields an empty list.
        while (c != null && c.moveToNext()) {
            String n = c.getString(0);
            // A row matches when its number, with dashes and spaces removed, equals number
            // exactly; number itself is not stripped. Example: a stored "12-34 5" becomes "12345"
            // and matches only a number of "12345".
            if (n == null || !PhoneUtilsFunction.strip(n).equals(number)) {
                continue;
            }
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("date", DateUtils.formatDateTime(this, c.getLong(1),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            // Incoming and outgoing get their own labels; every other type, such as missed, uses
            // calllog_call_wjt.
            int type = c.getInt(2);
            row.put("type", getString(type == CallLog.Calls.INCOMING_TYPE
                    ? R.string.calllog_type_in : type == CallLog.Calls.OUTGOING_TYPE
                    ? R.string.calllog_type_out : R.string.calllog_call_wjt));
            // DURATION is the call length in seconds, formatted into the calllogdetail_sec text.
            row.put("duration", getString(R.string.calllogdetail_sec, c.getLong(3)));
            rows.add(row);
        }
        // The cursor is handed to Common.closeCursor after the loop, also when the query returned
        // null.
        Common.closeCursor(c);
        return rows;
    }
}
