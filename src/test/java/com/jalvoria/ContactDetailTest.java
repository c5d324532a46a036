/*
 * Drives the ContactDetail screen under Robolectric against the fake PhoneProvider and the
 * inherited operator server. The screen takes the name and number to show from Common.iCallName
 * and Common.iCallNumber, so open sets those before building it. The tests cover the typed number
 * rows, calling one row, editing, and deleting through a confirm dialog. They also cover the
 * invite SMS, whose text comes from the server, from a cached copy, or from a built-in string.
 */
package com.jalvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.linphone.InCallActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ContactDetailTest extends AppTestBase {

    /**
     * Each test starts with an empty provider registered under both the call-log and contacts
     * authorities. The statics hold an account that the server also holds, so requests the screen
     * sends match a known account.
     */
    @Before
    public void phone() {
        PhoneProvider.reset();
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        Common.iAccount = "13800000001";
        Common.iMyPhoneNumber = "13800000001";
        Common.iPassword = "secret";
        server.addAccount("13800000001", "secret", "0");
    }

    /**
     * Both statics are set before the activity is built, so the screen that setup creates shows
     * this name and number.
     */
    private ContactDetail open(String name, String number) {
        Common.iCallName = name;
        Common.iCallNumber = number;
        return Robolectric.buildActivity(ContactDetail.class).setup().get();
    }

    /**
     * Returns the text of view id inside the i-th row of the number list.
     */
    private static String row(ContactDetail a, int i, int id) {
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.contact_detail_layout);
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void showsNumbersWithTypesAndCallsOne() {
        // Four numbers are given type codes 1, 2, 3 and 7. The loop below expects them shown as
        // home, mobile, work and other in that order, so code 7 falls under other.
        PhoneProvider.contact("Ann", "ann", "5550001", 1, "5550002", 2, "5550003", 3, "5550004", 7);
        ContactDetail a = open("Ann", "5550001");
        assertEquals("Ann", ((TextView) a.findViewById(R.id.contact_detail_dispname)).getText().toString());
        String[] types = {"phone_type_home", "phone_type_mobile", "phone_type_work", "phone_type_other"};
        int[] ids = {R.string.phone_type_home, R.string.phone_type_mobile, R.string.phone_type_work,
                R.string.phone_type_other};
        for (int i = 0; i < types.length; i++) {
            // types[i] is only the failure message, naming which row's label differed.
            assertEquals(types[i], a.getString(ids[i]), row(a, i, R.id.contact_detail_number_type));
            assertEquals("555000" + (i + 1), row(a, i, R.id.contact_detail_number_no));
        }
        ((LinearLayout) a.findViewById(R.id.contact_detail_layout)).getChildAt(2).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5550003", call.getStringExtra("add"));

        // The title button both starts an ACTION_EDIT intent and finishes the detail screen.
        click(a, R.id.more_title_commit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void numberWithoutContactShowsAsOther() {
        // With an empty name and no matching contact, the given number is still listed as a single
        // row typed other.
        ContactDetail a = open("", "5559999");
        assertEquals(a.getString(R.string.phone_type_other), row(a, 0, R.id.contact_detail_number_type));
        assertEquals("5559999", row(a, 0, R.id.contact_detail_number_no));
    }

    /**
     * Confirms the delete on the latest dialog, then idles the main looper so work posted by the
     * click runs before the caller asserts.
     */
    private void delete(ContactDetail a) {
        click(a, R.id.contact_detail_del_button);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheContactOrReportsTheFailure() {
        PhoneProvider.contact("Ann", "ann", "5550001", 2);
        // With refuseDelete set, the provider fails the delete. The screen must show the failure
        // toast and stay open.
        PhoneProvider.refuseDelete = true;
        ContactDetail refused = open("Ann", "5550001");
        delete(refused);
        waitForToast(R.string.contact_detail_del_failed);
        assertFalse(refused.isFinishing());

        PhoneProvider.refuseDelete = false;
        ContactDetail a = open("Ann", "5550001");
        delete(a);
        assertEquals(0, PhoneProvider.count("contacts"));
        assertTrue(a.isFinishing());
    }

    /**
     * The SMS intent is only started once the invite text is obtained, so it is polled with
     * waitFor. The one-element array lets the lambda store what it found.
     */
    private ShadowActivity.IntentForResult invite(ContactDetail a) {
        click(a, R.id.contact_detail_sms_button);
        ShadowActivity.IntentForResult[] sms = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (sms[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return sms[0];
    }

    @Test
    public void inviteSendsTheServerTextAndRecommends() {
        // The invite goes to the contact's second number, 13900000002, not to the 5550001 the
        // screen was opened with, as the smsto address shows.
        PhoneProvider.contact("Ann", "ann", "5550001", 1, "13900000002", 2);
        ContactDetail a = open("Ann", "5550001");
        ShadowActivity.IntentForResult sms = invite(a);
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        assertEquals("smsto:13900000002", sms.intent.getDataString());
        assertEquals("Join me: cheap calls with this dialler.", sms.intent.getStringExtra("sms_body"));

        // Returning RESULT_OK from the SMS screen makes the detail screen report the invite, which
        // the server then records under the invited number.
        shadowOf(a).receiveResult(sms.intent, Activity.RESULT_OK, null);
        waitFor(() -> server.lastSms("13900000002") != null);
    }

    @Test
    public void inviteWithoutServerUsesCachedThenBuiltInText() throws Exception {
        PhoneProvider.contact("Ann", "ann", "13900000002", 2);
        // With the server stopped and nothing cached yet, the built-in invite_sms_conent text is
        // used.
        server.stop();
        ContactDetail a = open("Ann", "13900000002");
        assertEquals(a.getString(R.string.invite_sms_conent),
                invite(a).intent.getStringExtra("sms_body"));

        // A new server on port 0 listens on any free port. One invite made while it runs fetches
        // its text, and after it stops again the next invite still shows that text.
        server = new com.jalvoria.stub.OperatorServer(0, null);
        server.start();
        Common.iServerUrl = "http://127.0.0.1:" + server.getPort();
        invite(open("Ann", "13900000002"));
        server.stop();
        assertEquals("Join me: cheap calls with this dialler.",
                invite(open("Ann", "13900000002")).intent.getStringExtra("sms_body"));
    }
}
