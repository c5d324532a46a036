/*
 * Account screen that shows the signed-in account and phone number from Common and links to the
 * password change. The back button in the title bar closes it. The values are read once in
 * onCreate, so changes made elsewhere appear only when the screen is opened again.
 */
package com.jalvoria.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvoria.Common;
import com.jalvoria.R;

/**
 * Shows the account and its number; the change-password row opens ChangePasswordActivity.
 */
public class AccountManagerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountmanager);
        ((TextView) findViewById(R.id.more_title_name)).setText(R.string.setting_checkout_account);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.account_info)).setText(
                Common.iAccount + "\n" + Common.iMyPhoneNumber);
        // Starts the password screen on top, so this one stays in the back stack.
        findViewById(R.id.account_updatepwd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AccountManagerActivity.this,
                        ChangePasswordActivity.class));
            }
        });
    }
}
