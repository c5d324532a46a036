/*
 * Starts a callback call. onCreate posts the account, this phone's number, the password and the
 * callee to the server's call path through RequestTask, which passes the reply to postExecute. On
 * a successful reply the screen switches to its waiting text and writes an outgoing entry for the
 * callee into the system call log; otherwise it shows call_error.
 */
package com.jalvoria;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.RetParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Callback call: asks the server to ring this phone and then the callee.
 */
public class CallWaitActivity extends Activity implements RequestTaskInterface {
    private TextView tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callwait);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.call_wait_tip);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        tip = (TextView) findViewById(R.id.callwait_wait_tip1);
        // The callee shown and sent is Common.iCallTrueNumber, not Common.iCallNumber.
        tip.setText(getString(R.string.call_wait_init, Common.iCallTrueNumber));

        String url = Common.iServerUrl + Common.iCallPath();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", Common.iAccount);
        map.put("msisdn", Common.iMyPhoneNumber);
        map.put("password", Common.iPassword);
        map.put("callee", Common.iCallTrueNumber);
        new RequestTask(this, url, Common.Map2String(map), "POST", this).execute(url);
    }

    @Override
    public void postExecute(String result) {
        if (RetParser.ok(RetParser.parse(result))) {
            tip.setText(R.string.app_callwait_wait);
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.NUMBER, Common.iCallTrueNumber);
            values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            values.put(CallLog.Calls.DATE, System.currentTimeMillis());
            // The row gets zero duration, and NEW set to 0 so it is not flagged as unseen.
            values.put(CallLog.Calls.DURATION, 0);
            values.put(CallLog.Calls.NEW, 0);
            getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            // Raised only after the insert, marking that this screen added a call-log row.
            Common.insertCalllogFlag = true;
        } else {
            tip.setText(R.string.call_error);
        }
    }
}
