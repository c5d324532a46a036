/*
 * Saves a signed-in number as the SIP account. It sets the shared Common account fields and writes
 * one account to the default shared preferences: the number, Common.iPassword and a domain.
 * Subclasses call clientInterfaceOne once the number is known and Common.iPassword already holds
 * its password.
 */
package com.jalvoria;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jalvoria.http.RequestTaskInterface;

/**
 * Sign-in screens: stores the SIP account of a number that has signed in.
 */
public abstract class BaseActivity extends Activity implements RequestTaskInterface {

    protected void clientInterfaceOne(String number) {
        Common.iSipAccount = number;
        Common.iSippassword = Common.iPassword;
        // The domain is the server URL's host, a colon, then Common.iSipPort(); the URL's scheme
        // and path are dropped.
        String domain = Uri.parse(Common.iServerUrl).getHost() + ":" + Common.iSipPort();
        // commit() writes synchronously, so the values are stored when this method returns.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putInt(getString(R.string.pref_extra_accounts), 1)
                .putString(getString(R.string.pref_username_key), number)
                .putString(getString(R.string.pref_passwd_key), Common.iPassword)
                .putString(getString(R.string.pref_domain_key), domain)
                .commit();
    }
}
