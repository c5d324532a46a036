/*
 * Covers the More screen and the screens it opens. These are item navigation, the server-backed
 * offers, balance and recommend screens, downloading and installing an update, call settings saved
 * to files, password change and logout. Network state is faked through the ConnectivityManager
 * shadow. The inherited server is stopped or replaced to reach failure paths, while Common's
 * static fields and files carry state from screen to screen.
 */
package com.jalvoria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalvoria.setting.AccountManagerActivity;
import com.jalvoria.setting.BalanceActivity;
import com.jalvoria.setting.CallSettingActivity1;
import com.jalvoria.setting.ChangePasswordActivity;
import com.jalvoria.setting.CommendActivity;
import com.jalvoria.setting.NewFavourableActivity;
import com.jalvoria.stub.OperatorServer;
import com.jalvoria.welcome.LoginActivity;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class NewMoreActivityTest extends AppTestBase {

    private NewMoreActivity more() {
        return Robolectric.buildActivity(NewMoreActivity.class).setup().get();
    }

    /**
     * Clicks the item and returns the class name of the activity it started. It throws if nothing
     * was started.
     */
    private String opens(NewMoreActivity a, int item) {
        click(a, item);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private void signIn() {
        server.addAccount("13800000001", "secret", "7.5");
        Common.iAccount = "13800000001";
        Common.iMyPhoneNumber = "13800000001";
        Common.iPassword = "secret";
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void eachItemOpensItsScreen() {
        NewMoreActivity a = more();
        assertEquals(NewFavourableActivity.class.getName(), opens(a, R.id.setting_zixun_youhui));
        assertEquals(CommendActivity.class.getName(), opens(a, R.id.setting_zixun_tuijian));
        assertEquals(AccountManagerActivity.class.getName(), opens(a, R.id.setting_dianhua_zhgl));
        assertEquals(CallSettingActivity1.class.getName(), opens(a, R.id.setting_dianhua_bdsz));
        assertEquals(XGZXActivity.class.getName(), opens(a, R.id.setting_qita_xgsm));
        click(a, R.id.setting_qita_guanwang);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(a.getString(R.string.app_wap_url), web.getDataString());
        // The balance item needs an account: it shows the bind tip until signIn runs, then opens
        // BalanceActivity.
        click(a, R.id.setting_dianhua_cxye);
        waitForToast(R.string.app_tip_bangding);
        signIn();
        assertEquals(BalanceActivity.class.getName(), opens(a, R.id.setting_dianhua_cxye));

        // With no active network, an item that needs it shows net_con_error and starts nothing.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        click(a, R.id.setting_zixun_youhui);
        waitForToast(R.string.net_con_error);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void moreScreensShowWhatTheServerSays() {
        signIn();
        NewFavourableActivity offers = Robolectric.buildActivity(NewFavourableActivity.class).setup().get();
        // With the server up, the offers text starts with This month and the balance shows 7.5
        // followed by the balance_20 text.
        waitFor(() -> text(offers, R.id.newfavourable_msg).startsWith("This month"));
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> text(balance, R.id.balance_textVew2).equals("7.5" + balance.getString(R.string.balance_20)));
        XGZXActivity help = Robolectric.buildActivity(XGZXActivity.class).setup().get();
        assertEquals(help.getString(R.string.app_help_intro), text(help, R.id.help_msg));
        AccountManagerActivity account = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        assertTrue(text(account, R.id.account_info).contains("13800000001"));
        click(account, R.id.account_updatepwd);
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        server.stop();
        // Once the server is stopped, the offers screen falls back to its intro string and the
        // balance screen shows its failure string.
        NewFavourableActivity none = Robolectric.buildActivity(NewFavourableActivity.class).setup().get();
        waitFor(() -> text(none, R.id.newfavourable_msg).equals(none.getString(R.string.app_newfavourable_intro)));
        BalanceActivity failed = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        waitFor(() -> text(failed, R.id.balance_textVew2).equals(failed.getString(R.string.app_balance_money_fail)));
    }

    @Test
    public void recommendPostsTheFriendsNumber() {
        signIn();
        CommendActivity a = Robolectric.buildActivity(CommendActivity.class).setup().get();
        // Submitting with no friend number gives commend_3. A valid number gives commend_1, and
        // the server's SMS to the friend contains the sender's number. A wrong password gives
        // commend_2.
        click(a, R.id.more_title_commit);
        waitForToast(R.string.app_commend_3);
        type(a, R.id.commend_now_address, "13900000002");
        click(a, R.id.more_title_commit);
        waitForToast(R.string.app_commend_1);
        assertTrue(server.lastSms("13900000002").contains("13800000001"));
        Common.iPassword = "wrong";
        click(a, R.id.more_title_commit);
        waitForToast(R.string.app_commend_2);
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        NewMoreActivity a = more();
        click(a, R.id.setting_qita_zxsj);
        // The default server offers no file, so the update only shows app_update_tip1.
        waitForToast(R.string.app_update_tip1);

        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[20000]);
        server.stop();
        // A new server serves the 20000-byte file.
        server = new OperatorServer(0, apk);
        server.start();
        Common.iServerUrl = "http://127.0.0.1:" + server.getPort();
        // From Android 7 on, a world-readable folder or a file: address given to another app throws.
        a.getApplicationInfo().targetSdkVersion = android.os.Build.VERSION_CODES.N;
        click(a, R.id.setting_qita_zxsj);
        // The install intent must carry a content address with read permission granted, and
        // reading it through the resolver returns the whole file. Both progress counters end at
        // 20000.
        Intent install = waitForStarted(a);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            assertEquals(20000, in.readAllBytes().length);
        }
        assertEquals(20000.0, Common.iDownloadFileCurrentSize, 0);
        assertEquals(20000.0, Common.iDownloadFileSize, 0);

        // A download that fails before its size is known ends its progress thread too.
        apk.delete();
        click(a, R.id.setting_qita_zxsj);
        waitFor(() -> Common.iDownloadFileCurrentSize == 0);
        // Threads are matched by a class name starting with NewMoreActivity$, which covers its
        // nested and anonymous classes.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(NewMoreActivity.class.getName() + "$")));
    }

    /**
     * Clicks the settings row at position and returns the dialog it opens.
     */
    private AlertDialog row(CallSettingActivity1 a, int position) {
        android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.callsetting_list1);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callSettingsAreSavedAndShownChecked() {
        CallSettingActivity1 a = Robolectric.buildActivity(CallSettingActivity1.class).setup().get();
        // Each pair is a row and the item chosen in it. Rows 0, 2 and 3 all take item 1, which
        // sets UseCallType, callsettype and SHOW to 1. The call type is also written into
        // FILENAMEDAT.
        int[][] rows = {{0, 1}, {2, 1}, {3, 1}};
        for (int[] r : rows) {
            AlertDialog d = row(a, r[0]);
            shadowOf(d).clickOnItem(r[1]);
            ok(d);
        }
        String callset = FilesUtil.readFiles(a, Common.CALLDATA);
        assertEquals("callsettype=1|IPprf=|IPdiv=|SHOW=1|UseCallType=1", callset);
        assertTrue(FilesUtil.readFiles(a, Common.FILENAMEDAT).contains("calltype=1,"));
        // The static is changed to 2, yet the new screen's dialog still checks item 1, so the
        // checked item follows the saved setting rather than the field in memory.
        Common.iCallType = 2;
        CallSettingActivity1 again = Robolectric.buildActivity(CallSettingActivity1.class).setup().get();
        assertEquals(1, row(again, 2).getListView().getCheckedItemPosition());

        // Row 1 opens a dialog with two text fields. After OK, blanking the static and reloading
        // shows that both values were saved.
        AlertDialog ip = row(again, 1);
        ((TextView) ip.findViewById(R.id.call_dialog_ipprf)).setText("17951");
        ((TextView) ip.findViewById(R.id.call_dialog_ipdiv)).setText("#");
        ok(ip);
        Common.iCallIPprf = "";
        Common.InitCallSetData(a, 0);
        assertEquals("17951", Common.iCallIPprf);
        assertEquals("#", Common.iCallIPdiv);
    }

    @Test
    public void backedOutChoiceIsNotSaved() {
        CallSettingActivity1 a = Robolectric.buildActivity(CallSettingActivity1.class).setup().get();
        // Rows 0, 2 and 3 map to iUseCallType, iCallType and iCallShowNumber in the order the
        // final assertion lists.
        int[] rows = {0, 2, 3};
        int[] saved = new int[3];
        for (int i = 0; i < 3; i++) {
            AlertDialog d = row(a, rows[i]);
            saved[i] = d.getListView().getCheckedItemPosition();
            // The other choice is clicked and the dialog cancelled. Reopening and pressing OK with
            // no change must then save the original, so a cancelled pick does not carry over to
            // the next OK.
            shadowOf(d).clickOnItem(saved[i] == 0 ? 1 : 0);
            d.cancel();
            ok(row(a, rows[i]));
        }
        Common.InitCallSetData(a, 0);
        assertArrayEquals(saved, new int[] {Common.iUseCallType, Common.iCallType, Common.iCallShowNumber});
    }

    private ChangePasswordActivity change(String old, String pw, String again) {
        ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.changepassword_edit1, old);
        type(a, R.id.changepassword_edit2, pw);
        type(a, R.id.changepassword_edit3, again);
        click(a, R.id.more_title_commit);
        return a;
    }

    @Test
    public void passwordChangeChecksThenChangesOnServer() {
        signIn();
        // An empty old password gives changepassword_5. Five characters is too short and gives 6,
        // mismatched entries give 7, and a wrong old password gives 9. Only a full valid change
        // gives 8 and finishes the screen, with the new password stored on the server, in Common
        // and in FILENAMEDAT.
        change("", "newpass", "newpass");
        waitForToast(R.string.changepassword_5);
        change("secret", "short", "short");
        waitForToast(R.string.changepassword_6);
        change("secret", "newpass", "newpas2");
        waitForToast(R.string.changepassword_7);
        change("wrong!", "newpass", "newpass");
        waitForToast(R.string.changepassword_9);
        ChangePasswordActivity ok = change("secret", "newpass", "newpass");
        waitForToast(R.string.changepassword_8);
        assertTrue(ok.isFinishing());
        assertEquals("newpass", server.password("13800000001"));
        assertEquals("newpass", Common.iPassword);
        assertTrue(FilesUtil.readFiles(ok, Common.FILENAMEDAT).contains("password=newpass"));
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToSignIn() {
        signIn();
        SharedPreferences sip = PreferenceManager.getDefaultSharedPreferences(app);
        // One extra account and a username are seeded in the default preferences, so logout's
        // reset of them can be seen.
        sip.edit().putInt(app.getString(R.string.pref_extra_accounts), 1)
                .putString(app.getString(R.string.pref_username_key), "13800000001").commit();
        NewMoreActivity a = more();
        // Confirming logout starts LoginActivity. It clears iAccount both in Common and in the
        // login preferences, resets the seeded preferences, blanks account and password in
        // FILENAMEDAT and stops LinphoneService.
        click(a, R.id.new_more_title_change_account_btn);
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", Common.iAccount);
        assertEquals("", a.getSharedPreferences("login", 0).getString("iAccount", null));
        assertEquals(0, sip.getInt(app.getString(R.string.pref_extra_accounts), 1));
        assertEquals("", sip.getString(app.getString(R.string.pref_username_key), null));
        assertTrue(FilesUtil.readFiles(a, Common.FILENAMEDAT).contains("account=,password=,"));
        assertEquals(LinphoneService.class.getName(),
                shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }
}
