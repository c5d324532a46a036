/*
 * Stand-in for the SIP call screen of the phone engine: it shows the address it is calling.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class InCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Calling " + getIntent().getStringExtra("add"));
        setContentView(text);
    }
}
