package com.jalvoria.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvoria.AppTestBase;
import com.jalvoria.Common;
import com.jalvoria.FilesUtil;
import com.jalvoria.NewFindPwdActivity;
import com.jalvoria.R;
import com.jalvoria.YaloeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

    /**
     * Builds a fresh activity for each attempt and returns right after the click. Callers then
     * wait for the outcome themselves.
     */
    private LoginActivity login(String number, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.account_no, number);
        type(a, R.id.account_pw, password);
        click(a, R.id.login_btn);
        return a;
    }

    @Test
    public void registeredNumberSignsInAndOpensMainScreen() {
        server.addAccount("13800000001", "secret", "10");
        LoginActivity a = login("13800000001", "secret");
        Intent next = waitForStarted(a);
        assertEquals(YaloeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000001", Common.iAccount);
        assertEquals("secret", Common.iPassword);
        assertEquals("13800000001", Common.iMyPhoneNumber);
        String saved = FilesUtil.readFiles(a, Common.FILENAMEDAT);
        assertTrue(saved, saved.contains("account=13800000001,password=secret,"));
        assertTrue(saved, saved.contains("serverurl=http://127.0.0.1:" + server.getPort()));
        SharedPreferences sp = a.getSharedPreferences("login", 0);
        assertEquals("secret", sp.getString("iPassword", null));
        assertEquals("13800000001", sp.getString("iMyPhoneNumber", null));
        SharedPreferences sip = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(1, sip.getInt(a.getString(R.string.pref_extra_accounts), 0));
        assertEquals("13800000001", sip.getString(a.getString(R.string.pref_username_key), null));
        assertEquals("secret", sip.getString(a.getString(R.string.pref_passwd_key), null));
        // The SIP domain is expected with port 5060, not the server's HTTP port.
        assertEquals("127.0.0.1:5060", sip.getString(a.getString(R.string.pref_domain_key), null));
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedSignInsGiveTheirTips() {
        server.addAccount("13800000001", "secret", "10");
        login("", "secret");
        waitForToast(R.string.bangding_7);
        login("13800000001", "");
        waitForToast(R.string.bangding_8);
        LoginActivity wrong = login("13800000001", "wrong");
        waitForToast(R.string.bangding_11);
        login("13900000009", "secret");
        waitForToast(R.string.bangding_15);
        // Only the wrong-password attempt reached the server with a real account, so its screen
        // must not have opened anything.
        assertEquals(null, shadowOf(wrong).getNextStartedActivity());
        // None of the refused attempts left an account in Common.
        assertEquals("", Common.iAccount);
    }

    @Test
    public void registerAndForgetOpenWithTheNumber() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.account_no, "13800000001");
        // Finds the link by its visible label, so this text must match the English string
        // resource.
        clickText(a, "Register");
        Intent register = shadowOf(a).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("13800000001", register.getBundleExtra("key").getString("phonenumber"));
        // getNextStartedActivity removes each intent as it returns it, so this second call yields
        // the forgot-password intent, not the register one.
        clickText(a, "Forgot password");
        Intent forget = shadowOf(a).getNextStartedActivity();
        assertEquals(NewFindPwdActivity.class.getName(), forget.getComponent().getClassName());
        assertEquals("13800000001", forget.getBundleExtra("key").getString("phonenumber"));
    }
}
