/*
 * Offers screen that asks the server's message call for message type 12, version "1.0", and shows
 * the returned text. Until the reply arrives the view holds the progress text. A failed or empty
 * reply falls back to the built-in intro text.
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
 * Shows the operator's current offers (message type 12).
 */
public class NewFavourableActivity extends Activity implements RequestTaskInterface {
    private TextView msgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newfavourable);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.app_newfavourable_title);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        msgView = (TextView) findViewById(R.id.newfavourable_msg);
        msgView.setText(R.string.app_progress_tip);

        String url = Common.iServerUrl + Common.iGetMsgPath();
        Map<String, Object> map = new HashMap<String, Object>();
        // The body carries no account or number, so it asks the same thing for every user.
        map.put("msg_type", 12);
        map.put("msg_version", "1.0");
        new RequestTask(this, url, Common.Map2String(map), "POST", this).execute(url);
    }

    @Override
    public void postExecute(String result) {
        Map<String, String> ret = RetParser.parse(result);
        String msg = ret.get("msg");
        if (RetParser.ok(ret) && msg != null && msg.length() > 0) {
            // A literal backslash followed by n in the text becomes a real line break.
            msgView.setText(msg.replace("\\n", "\n"));
        } else {
            msgView.setText(R.string.app_newfavourable_intro);
        }
    }
}
