/*
 * Builds the card top-up form from the bundle "key" and posts the card to the server when the
 * title bar's commit button is tapped. RequestTask delivers the reply to postExecute. Subclasses
 * swap the layout through getLayout, which onCreate calls before any findViewById, and they read
 * the bundle field after super.onCreate. An empty card number stops before any request; a
 * successful reply closes the screen.
 */
package com.jalvoria;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.RetParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Tops the account up with a card: its number and password go to the server's chongzhi call,
 * with the kind of card (m_mtype) and the amount (m_money) from the bundle "key".
 */
public class ChongzhiActivity extends Activity implements RequestTaskInterface {
    protected Bundle bundle;
    private EditText cardNumber;
    private EditText cardPassword;

    /**
     * The layout returned by an override must still hold every view id that onCreate looks up.
     */
    protected int getLayout() {
        return R.layout.chongzhi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        bundle = getIntent().getBundleExtra("key");
        // A missing bundle becomes an empty one, so the getString calls below return their
        // defaults.
        if (bundle == null) {
            bundle = new Bundle();
        }
        ((TextView) findViewById(R.id.more_title_name)).setText(bundle.getString("m_title"));
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The amount line is filled only when m_money is non-empty. destmoney defaults to money,
        // so money 50 with no destmoney shows 50 twice.
        String money = bundle.getString("m_money", "");
        if (money.length() > 0) {
            ((TextView) findViewById(R.id.czs1_tip1)).setText(getString(R.string.chongzhi_1,
                    money, bundle.getString("m_destmoney", money)));
        }
        cardNumber = (EditText) findViewById(R.id.czs1_edit1);
        cardPassword = (EditText) findViewById(R.id.czs1_edit2);
        // On this screen the shared title bar's commit button acts as submit.
        findViewById(R.id.more_title_commit).setVisibility(View.VISIBLE);
        findViewById(R.id.more_title_commit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitChongzhi();
            }
        });
    }

    private void submitChongzhi() {
        // Only the card number is required; an empty password is still sent.
        String cardno = cardNumber.getText().toString().trim();
        if (cardno.length() == 0) {
            Common.showErrorInfo(this, R.string.chongzhi_input_number).show();
            return;
        }
        String url = Common.iServerUrl + Common.iChongzhiPath();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("account", Common.iAccount);
        map.put("msisdn", Common.iMyPhoneNumber);
        // Type and money come from the bundle, "" when absent; the password is trimmed like the
        // number.
        map.put("type", bundle.getString("m_mtype", ""));
        map.put("money", bundle.getString("m_money", ""));
        map.put("cardno", cardno);
        map.put("cardpwd", cardPassword.getText().toString().trim());
        new RequestTask(this, url, Common.Map2String(map), "POST", this).execute(url);
    }

    @Override
    public void postExecute(String result) {
        // On success the message shows and the screen finishes; on failure it stays open so the
        // card can be re-entered.
        if (RetParser.ok(RetParser.parse(result))) {
            Common.showErrorInfo(this, R.string.app_chongzhi_success).show();
            finish();
        } else {
            Common.showErrorInfo(this, R.string.app_chongzhi_fail).show();
        }
    }
}
