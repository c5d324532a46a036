/*
 * Checks the call-log detail screen against call and contact providers filled through
 * PhoneProvider. Each test starts from an empty provider registered under both the call_log and
 * contacts authorities. It builds CallLogDetail with a number and an inphone flag in its intent,
 * then asserts on the name, the list of calls and the activities the buttons start.
 */
package com.jalvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.linphone.InCallActivity;
import org.robolectric.Robolectric;

public class CallLogDetailTest extends AppTestBase {

    @Before
    public void phone() {
        // Clears calls left by earlier tests before the providers are registered.
        PhoneProvider.reset();
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
    }

    private CallLogDetail detail(String number, int inphone) {
        return Robolectric.buildActivity(CallLogDetail.class, new Intent()
                .putExtra("number", number).putExtra("inphone", inphone)).setup().get();
    }

    @Test
    public void showsTheNumbersCallsAndCallsIt() {
        // Going by the assertions below, the fourth argument orders the calls (3000 lists before
        // 2000) and the fifth is the duration in seconds (65 shows as "65 s").
        PhoneProvider.call("555-1234", null, CallLog.Calls.OUTGOING_TYPE, 2000, 65);
        PhoneProvider.call("5551234", null, CallLog.Calls.MISSED_TYPE, 3000, 0);
        PhoneProvider.call("5559999", null, CallLog.Calls.INCOMING_TYPE, 4000, 5);
        // 555-1234 and 5551234 both count as this number, so two of the three calls are listed,
        // newest first; 5559999 is left out.
        CallLogDetail a = detail("5551234", 0);
        assertEquals("5551234", ((TextView) a.findViewById(R.id.callogdetail_name)).getText().toString());
        ListView list = (ListView) a.findViewById(R.id.calllogdetail_list);
        // Creates the row views so that getChildAt can reach them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getChildAt(0);
        // The newest row is the missed call, which shows the calllog_call_wjt label.
        assertEquals(a.getString(R.string.calllog_call_wjt),
                ((TextView) newest.findViewById(R.id.calllogdetail_item_type)).getText().toString());
        View older = list.getChildAt(1);
        assertEquals(a.getString(R.string.calllog_type_out),
                ((TextView) older.findViewById(R.id.calllogdetail_item_type)).getText().toString());
        assertEquals("65 s", ((TextView) older.findViewById(R.id.calllogdetail_item_duration)).getText().toString());
        // Checks only that some date text is shown, not its format.
        assertTrue(((TextView) older.findViewById(R.id.calllogdetail_item_date)).length() > 0);

        // Tapping the number row starts InCallActivity with the number under "add".
        click(a, R.id.calllog_detail_num_call_layout);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5551234", call.getStringExtra("add"));
    }

    @Test
    public void contactButtonOpensContactOrAddsIt() {
        // Set before the screen is built; with inphone 1 this name is shown and the button leads
        // to ContactDetail.
        Common.iCallName = "Ann";
        CallLogDetail known = detail("5551234", 1);
        assertEquals("Ann", ((TextView) known.findViewById(R.id.callogdetail_name)).getText().toString());
        click(known, R.id.calllogdetail_edit_add);
        assertEquals(ContactDetail.class.getName(),
                shadowOf(known).getNextStartedActivity().getComponent().getClassName());
        // Opening the contact also stores the number in Common.
        assertEquals("5551234", Common.iCallNumber);

        Common.iCallName = "";
        CallLogDetail unknown = detail("5557777", 0);
        // With no name and inphone 0, the same button starts an insert of a new contact carrying
        // the number as "phone".
        click(unknown, R.id.calllogdetail_edit_add);
        Intent insert = shadowOf(unknown).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("5557777", insert.getStringExtra("phone"));
    }
}
