package com.jalvoria.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalvoria.AppTestBase;
import com.jalvoria.Common;
import com.jalvoria.FilesUtil;
import com.jalvoria.R;
import com.jalvoria.YaloeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppTestBase {

    /**
     * The number arrives through the intent, in a bundle under "key" with the field "phonenumber",
     * the same way LoginActivity's register link passes it; it is not typed.
     */
    private RegisterActivity register(String number, String password) {
        Bundle b = new Bundle();
        b.putString("phonenumber", number);
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("key", b)).setup().get();
        type(a, R.id.welcome_manual_password_etv, password);
        click(a, R.id.welcome_manual_register_btn);
        return a;
    }

    /**
     * Reuses the intent that RegisterActivity started, so ValidateActivity gets the extras that
     * RegisterActivity put in it.
     */
    private ValidateActivity validate(Intent intent, String code) {
        ValidateActivity v = Robolectric.buildActivity(ValidateActivity.class, intent).setup().get();
        type(v, R.id.welcome_validatevode, code);
        click(v, R.id.welcome_manual_validatevode_btn);
        return v;
    }

    @Test
    public void registerWithSmsCheckOpensMainScreenAndSignsIn() {
        RegisterActivity a = register("13800000002", "pass22");
        Intent toValidate = waitForStarted(a);
        assertEquals(ValidateActivity.class.getName(), toValidate.getComponent().getClassName());
        // Strips everything but digits from the texted message, so "Your code is 0427" gives
        // "0427".
        String code = server.lastSms("13800000002").replaceAll("\\D", "");

        ValidateActivity v = validate(toValidate, code);
        Intent main = waitForStarted(v);
        assertEquals(YaloeActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("13800000002", Common.iAccount);
        assertEquals("pass22", Common.iPassword);
        assertTrue(FilesUtil.readFiles(v, Common.FILENAMEDAT).contains("password=pass22"));
        assertEquals("pass22", v.getSharedPreferences("login", 0).getString("iPassword", null));
        assertEquals("13800000002", PreferenceManager.getDefaultSharedPreferences(v)
                .getString(v.getString(R.string.pref_username_key), null));

        // A normal sign-in that succeeds afterwards proves the server now holds the account with
        // this password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account_no, "13800000002");
        type(login, R.id.account_pw, "pass22");
        click(login, R.id.login_btn);
        assertEquals(YaloeActivity.class.getName(),
                waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void registerWithoutSmsCheckIsConfirmedAtOnce() {
        // Without the SMS step the validate screen is skipped, and RegisterActivity opens the main
        // screen itself.
        server.setSmsRequired(false);
        RegisterActivity a = register("13800000003", "pass33");
        assertEquals(YaloeActivity.class.getName(),
                waitForStarted(a).getComponent().getClassName());
        assertEquals("pass33", a.getSharedPreferences("login", 0).getString("iPassword", null));
        // The server holding the password shows the app confirmed the account without any code
        // from the user.
        assertEquals("pass33", server.password("13800000003"));
    }

    @Test
    public void refusedRegistrationsGiveTheirTips() {
        server.addAccount("13800000001", "secret", "0");
        register("", "x");
        waitForToast(R.string.bangding_7);
        register("13800000004", "");
        waitForToast(R.string.bangding_8);
        // The number already exists with a different password, so the server refuses it as taken.
        register("13800000001", "other");
        waitForToast(R.string.register_info_14);
    }

    @Test
    public void smsCheckRefusesEmptyAndWrongCodes() {
        RegisterActivity a = register("13800000005", "pass55");
        Intent toValidate = waitForStarted(a);
        validate(toValidate, "");
        waitForToast(R.string.app_code);
        String right = server.lastSms("13800000005").replaceAll("\\D", "");
        // Chooses a code that is sure to differ from the texted one. For example, with "0427" it
        // sends "0000".
        validate(toValidate, right.equals("0000") ? "1111" : "0000");
        waitForToast(R.string.app_sms_code_fail);
        // Failed checks must not create the account, so the server still knows no password for
        // this number.
        assertEquals(null, server.password("13800000005"));
    }
}
