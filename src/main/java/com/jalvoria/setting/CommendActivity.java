/*
 * Screen where the user enters a friend's number and sends a recommendation to the server. The
 * commit button in the title bar runs submitCommend, which checks the input and posts the account,
 * own number, password and friend's number. postExecute then shows a success or failure message.
 * The screen itself stays unchanged, so the user may send again.
 */
package com.jalvoria.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvoria.Common;
import com.jalvoria.R;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.RetParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Recommends the app to a friend's number through the server's commend call.
 */
public class CommendActivity extends Activity implements RequestTaskInterface {
    private EditText numberText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commend);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.app_commend);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        numberText = (EditText) findViewById(R.id.commend_now_address);
        // Made visible here so this screen's title bar offers a send action.
        findViewById(R.id.more_title_commit).setVisibility(View.VISIBLE);
        findViewById(R.id.more_title_commit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCommend();
            }
        });
    }

    private void submitCommend() {
        String number = numberText.getText().toString().trim();
        // Input of only spaces counts as empty after the trim; an error message shows and no
        // request goes out.
        if (number.length() == 0) {
            Common.showErrorInfo(this, R.string.app_commend_3).show();
            return;
        }
        String url = Common.iServerUrl + Common.iCommendFirendPath();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", Common.iAccount);
        map.put("msisdn", Common.iMyPhoneNumber);
        map.put("password", Common.iPassword);
        map.put("commendnumber", number);
        new RequestTask(this, url, Common.Map2String(map), "POST", this).execute(url);
    }

    @Override
    public void postExecute(String result) {
        // Success means code "0"; a null or unreadable reply gives an empty map and so the failure
        // message.
        if (RetParser.ok(RetParser.parse(result))) {
            Common.showErrorInfo(this, R.string.app_commend_1).show();
        } else {
            Common.showErrorInfo(this, R.string.app_commend_2).show();
        }
    }
}
