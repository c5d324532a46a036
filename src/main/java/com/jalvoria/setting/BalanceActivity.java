/*
 * Balance screen that posts the account and number to the server's query address when it is
 * created, and fills one text view with the answer. The view shows the progress text until
 * postExecute replaces it with the balance or a failure message.
 */
package com.jalvoria.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvoria.Common;
import com.jalvoria.R;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.RetParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the account balance that the server's query call returns.
 */
public class BalanceActivity extends Activity implements RequestTaskInterface {
    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.balance_title);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.balance_textVew1)).setText(Common.iMyPhoneNumber);
        balanceView = (TextView) findViewById(R.id.balance_textVew2);
        // Callers can detect the reply by waiting for this text to change.
        balanceView.setText(R.string.app_progress_tip);

        String url = Common.iServerUrl + Common.iQueryPath();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", Common.iAccount);
        map.put("msisdn", Common.iMyPhoneNumber);
        // The URL is also passed to execute, so RequestTask uses it as params[0].
        new RequestTask(this, url, Common.Map2String(map), "POST", this).execute(url);
    }

    @Override
    public void postExecute(String result) {
        // A null result parses to an empty map, which fails the check below and so shows the
        // failure text.
        Map<String, String> ret = RetParser.parse(result);
        String balance = ret.get("balance");
        if (RetParser.ok(ret) && balance != null && balance.length() > 0) {
            // Stored only on success; a failed query leaves the earlier value in
            // Common.account_balance.
            Common.account_balance = balance;
            balanceView.setText(balance + getString(R.string.balance_20));
        } else {
            balanceView.setText(R.string.app_balance_money_fail);
        }
    }
}
