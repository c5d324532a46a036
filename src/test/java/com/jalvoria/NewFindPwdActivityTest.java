/*
 * Checks password recovery: ask builds the screen, types a number and submits, and the result is
 * read from a dialog or a toast. A known number gets its password shown in an alert. Empty,
 * malformed and unknown numbers each get their own toast, and when the server is set to send
 * passwords by SMS the screen says that instead.
 */
package com.jalvoria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class NewFindPwdActivityTest extends AppTestBase {

    private void ask(String number) {
        NewFindPwdActivity a = Robolectric.buildActivity(NewFindPwdActivity.class).setup().get();
        type(a, R.id.new_find_pwd, number);
        click(a, R.id.more_title_commit);
    }

    @Test
    public void knownNumberGetsItsPasswordShown() {
        server.addAccount("13800000001", "secret", "0");
        ask("13800000001");
        // The progress dialog stays the latest dialog while the request runs, so the test waits
        // for it to be replaced by the answer.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        CharSequence msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        assertTrue(String.valueOf(msg), msg.toString().endsWith("secret"));
    }

    @Test
    public void otherAnswersGiveTheirTips() {
        server.addAccount("13800000001", "secret", "0");
        ask("");
        waitForToast(R.string.bangding_2_1);
        ask("12345");
        waitForToast(R.string.chongzhi_input_number_error);
        ask("13900000009");
        waitForToast(R.string.zyx_forget_error);
        server.setPasswordBySms(true);
        ask("13800000001");
        waitForToast(R.string.yaloe_forget_dxpwd);
    }
}
