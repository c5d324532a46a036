/*
 * A fixed help screen: the help layout with app_help as its title, a back control that finishes
 * the screen, and app_help_intro as its text.
 */
package com.jalvoria;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Related notes: the help text.
 */
public class XGZXActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.app_help);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.help_msg)).setText(R.string.app_help_intro);
    }
}
