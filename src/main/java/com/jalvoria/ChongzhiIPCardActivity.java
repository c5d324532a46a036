/*
 * Runs the same card top-up as ChongzhiActivity, but with the chongzhiipcard layout and the
 * bundle's phoneNum shown in czs2_tip1.
 */
package com.jalvoria;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Top-up with the operator's own call card, for the bound number phoneNum.
 */
public class ChongzhiIPCardActivity extends ChongzhiActivity {

    @Override
    protected int getLayout() {
        return R.layout.chongzhiipcard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view and bundle, so it must run first.
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.czs2_tip1)).setText(bundle.getString("phoneNum"));
    }
}
