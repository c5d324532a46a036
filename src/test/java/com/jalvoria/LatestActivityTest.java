/*
 * Exercises the recent-calls tab, LatestActivity, hosted under YaloeActivity. It covers listing
 * and merging call-log rows, the empty state, the keypad drawer and its contact search, the
 * balance button, dialling under each call type, the callback wait screen, and long-press deletes.
 * The fake PhoneProvider backs the call log and contacts, and the inherited server answers balance
 * and callback requests. Routing follows Common.iCallType saved with updateCallSetData, so tests
 * set and save it before dialling. Search tests rerun the application's onCreate and wait for
 * contactList to fill, because the search reads that list.
 */
package com.jalvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.linphone.InCallActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LatestActivityTest extends AppTestBase {
    /**
     * Acts as the tab host parent; it is built fresh in every test.
     */
    private YaloeActivity main;

    @Before
    public void phone() {
        PhoneProvider.reset();
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
        main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
    }

    /** The recent-calls tab, started with its parent as the tab host would. */
    private ActivityController<LatestActivity> controller() {
        ActivityController<LatestActivity> c = Robolectric.buildActivity(LatestActivity.class);
        // The parent is attached while the activity is only constructed, so getParent already
        // returns main during the lifecycle that setup runs.
        shadowOf(c.get()).setParent(main);
        return c.setup();
    }

    private ListView list(LatestActivity a) {
        ListView list = (ListView) a.findViewById(R.id.zuijintonghu_list);
        // populateItems lays out the adapter's rows so that getChildAt returns real row views.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Presses the given keypad buttons in order.
     */
    private void keys(LatestActivity a, int... ids) {
        for (int id : ids) {
            click(a, id);
        }
    }

    private void signIn() {
        // The server holds the account with balance 12.5, and the statics are set to the same
        // account and password.
        server.addAccount("13800000001", "secret", "12.5");
        Common.iAccount = "13800000001";
        Common.iMyPhoneNumber = "13800000001";
        Common.iPassword = "secret";
    }

    @Test
    public void listsCallsNewestFirstMergedByNumber() {
        // Times are relative to now. The three spellings of 555-1234 merge into one row counted as
        // (3). Rows run newest first: the named caller at now minus 10 s, then the merged row. The
        // merged row's newest call, at now minus 30 s, is the missed one, hence the missed-call
        // icon.
        long now = System.currentTimeMillis();
        PhoneProvider.call("555-1234", null, CallLog.Calls.OUTGOING_TYPE, now - 60000, 10);
        PhoneProvider.call("5551234", null, CallLog.Calls.MISSED_TYPE, now - 30000, 0);
        PhoneProvider.call("555 12 34", null, CallLog.Calls.INCOMING_TYPE, now - 90000, 0);
        PhoneProvider.call("5559999", "Ann", CallLog.Calls.INCOMING_TYPE, now - 10000, 5);
        ListView list = list(controller().get());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ann", text(list.getChildAt(0), R.id.TextName));
        View merged = list.getChildAt(1);
        assertEquals("5551234(3)", text(merged, R.id.TextNumber));
        assertEquals("5551234", text(merged, R.id.TextName));
        assertTrue(text(merged, R.id.TextDuration).length() > 0);
        ImageView type = (ImageView) merged.findViewById(R.id.call_type_icon);
        assertEquals(R.drawable.ic_call_log_list_missed_call,
                shadowOf(type.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyLogShowsTheEmptyState() {
        LatestActivity a = controller().get();
        // With no calls, both empty-state views show and the list is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.yaloe_zjth_no_record).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.zuijintonghu_list).getVisibility());
    }

    @Test
    public void tappingTheCheckedTabHidesAndShowsTheKeypad() {
        LatestActivity a = controller().get();
        View drawer = a.findViewById(R.id.latest_sd);
        assertTrue(main.findViewById(R.id.main_tab_grsc) != null);
        assertTrue(main.findViewById(R.id.main_tab_more) != null);
        // The tab is already checked, so the first click on it hides the keypad drawer and the
        // second shows it again.
        click(main, R.id.main_tab_zjth);
        assertEquals(View.GONE, drawer.getVisibility());
        click(main, R.id.main_tab_zjth);
        assertEquals(View.VISIBLE, drawer.getVisibility());
    }

    @Test
    public void clearingASearchWithNoMatchHidesTheEmptyState() {
        PhoneProvider.call("5551234", null, CallLog.Calls.INCOMING_TYPE, 1000, 20);
        LatestActivity a = controller().get();
        TextView field = (TextView) a.findViewById(R.id.latest_sd_text);
        // 9 matches nothing, so the empty text appears. Clearing the field must bring the list
        // back and hide both empty views, not leave the no-match state in place.
        field.setText("9");
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyText).getVisibility());
        field.setText("");
        assertEquals(View.VISIBLE, a.findViewById(R.id.zuijintonghu_list).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.yaloe_zjth_no_record).getVisibility());
    }

    @Test
    public void titleButtonShowsTheBalance() {
        LatestActivity a = controller().get();
        // Without an account the button only shows the bind tip. After signIn it fetches 12.5 and
        // shows it followed by the balance_20 text.
        click(a, R.id.index_btn_ly);
        waitForToast(R.string.app_tip_bangding);
        signIn();
        click(a, R.id.index_btn_ly);
        TextView balance = (TextView) a.findViewById(R.id.index_btn_tx);
        waitFor(() -> balance.getText().toString().equals("12.5" + a.getString(R.string.balance_20)));
    }

    @Test
    public void keypadTypesDeletesAndSearchesContacts() throws Exception {
        PhoneProvider.contact("Bob", "bob", "5550001", 2);
        PhoneProvider.contact("Carol", "carol", "6660002", 2);
        ((YaloeApplication) app).onCreate();
        waitFor(() -> YaloeApplication.getInstance().contactList.size() == 2);
        LatestActivity a = controller().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = (TextView) a.findViewById(R.id.latest_sd_text);

        // 556 matches no contact, so the list is gone.
        keys(a, R.id.popup_key_btn5, R.id.popup_key_btn5, R.id.popup_key_btn6);
        assertEquals("556", field.getText().toString());
        ListView list = (ListView) a.findViewById(R.id.zuijintonghu_list);
        assertEquals(View.GONE, list.getVisibility());
        // Deleting one digit leaves 55, which matches only the contact whose number is 5550001.
        click(a, R.id.latest_sd_del);
        assertEquals("55", field.getText().toString());
        list = list(a);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", text(list.getChildAt(0), R.id.TextName));

        // The add key passes the typed digits, 55, as the phone extra of an ACTION_INSERT intent.
        click(a, R.id.popup_key_btn_add);
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("55", insert.getStringExtra("phone"));
        // Two deletes empty the field, and calling with nothing typed shows the
        // app_msg_phone_number_1 toast.
        click(a, R.id.latest_sd_del);
        click(a, R.id.latest_sd_del);
        click(a, R.id.popup_key_btn_call);
        waitForToast(R.string.app_msg_phone_number_1);
    }

    @Test
    public void searchMatchesNameAndPinyinPrefixes() {
        // The contact is stored with a name and a spaced pinyin spelling.
        PhoneProvider.contact("张伟", "zhang wei", "5550001", 2);
        ((YaloeApplication) app).onCreate();
        waitFor(() -> YaloeApplication.getInstance().contactList.size() == 1);
        LatestActivity a = controller().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = (TextView) a.findViewById(R.id.latest_sd_text);
        // Uppercase ZH still matches the pinyin, so case does not matter. The first character of
        // the name matches too.
        field.setText("ZH");
        assertEquals(1, list(a).getAdapter().getCount());
        field.setText("张");
        assertEquals(1, list(a).getAdapter().getCount());
        // wei is the second syllable only, and it matches nothing, so matching is by prefix.
        field.setText("wei");
        assertEquals(View.GONE, a.findViewById(R.id.zuijintonghu_list).getVisibility());
    }

    /**
     * Sends a down and up pair through the decor view at the centre of the view's screen position.
     * The touch therefore passes through the drawer's own touch handling, unlike performClick.
     * Idling afterwards lets the posted click run.
     */
    private static void tap(LatestActivity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchesOnTheDrawerHandleReachItsKeys() {
        LatestActivity a = controller().get();
        SlidingDrawer drawer = (SlidingDrawer) a.findViewById(R.id.latest_sd);
        // Idling for a second lets the drawer reach a settled state before it is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        boolean open = drawer.isOpened();
        TextView field = (TextView) a.findViewById(R.id.latest_sd_text);
        keys(a, R.id.popup_key_btn5, R.id.popup_key_btn5);
        // A tap on the delete key must remove one digit, turning 55 into 5, and leave the drawer
        // open or closed as it was.
        tap(a, R.id.latest_sd_del);
        assertEquals("5", field.getText().toString());
        assertEquals(open, drawer.isOpened());
    }

    /**
     * Types the number and presses call. The field is always expected to be cleared afterwards.
     * Returns the next started activity, or null when the press started none.
     */
    private Intent dial(LatestActivity a, String number) {
        TextView field = (TextView) a.findViewById(R.id.latest_sd_text);
        field.setText(number);
        click(a, R.id.popup_key_btn_call);
        assertEquals("", field.getText().toString());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void callsGoByTheirRoutes() {
        signIn();
        LatestActivity a = controller().get();
        // 10086 is treated as a system call: it goes to ACTION_CALL with a tel: address and not
        // through the app's own call screens.
        Intent system = dial(a, "10086");
        assertEquals(Intent.ACTION_CALL, system.getAction());
        assertEquals("tel:10086", system.getDataString());

        // Type 2 sends calls to the in-call screen with the number in the add extra.
        Common.iCallType = 2;
        Common.updateCallSetData(a, 0);
        Intent sip = dial(a, "5551234");
        assertEquals(InCallActivity.class.getName(), sip.getComponent().getClassName());
        assertEquals("5551234", sip.getStringExtra("add"));

        // Type 0 chooses by network. With no connected Wi-Fi the callback wait screen starts. Once
        // a connected Wi-Fi network is reported, the in-call screen starts instead.
        Common.iCallType = 0;
        Common.updateCallSetData(a, 0);
        assertEquals(CallWaitActivity.class.getName(),
                dial(a, "5551234").getComponent().getClassName());
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(InCallActivity.class.getName(),
                dial(a, "5551234").getComponent().getClassName());

        Common.iCallType = 3;
        Common.updateCallSetData(a, 0);
        // Type 3 asks first: dialling starts nothing until a choice is confirmed. Item 1 and OK
        // then start the in-call screen.
        assertEquals(null, dial(a, "5551234"));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(ask).clickOnItem(1);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(InCallActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void askDialogStartsAtTheChoiceItShowsChecked() {
        signIn();
        Common.iCallType = 3;
        Common.updateCallSetData(app, 0);
        LatestActivity a = controller().get();
        dial(a, "5551234");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is picked and then cancelled. The next dialog must start again at item 0, the
        // choice it shows checked, and OK on it leads to the callback wait screen.
        shadowOf(ask).clickOnItem(1);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dial(a, "5551234");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, ask.getListView().getCheckedItemPosition());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallWaitActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callbackCallAppearsInRecentCalls() {
        signIn();
        Common.iCallType = 1;
        Common.updateCallSetData(app, 0);
        ActivityController<LatestActivity> c = controller();
        // Type 1 always goes to the wait screen.
        Intent wait = dial(c.get(), "5551234");
        assertEquals(CallWaitActivity.class.getName(), wait.getComponent().getClassName());

        // Building the wait screen with that intent places the callback. Once the tip shows
        // app_callwait_wait, insertCalllogFlag must be set.
        CallWaitActivity w = Robolectric.buildActivity(CallWaitActivity.class, wait).setup().get();
        TextView tip = (TextView) w.findViewById(R.id.callwait_wait_tip1);
        waitFor(() -> tip.getText().toString().equals(w.getString(R.string.app_callwait_wait)));
        assertTrue(Common.insertCalllogFlag);

        // Stopping and restarting the tab makes it reload the log, which must now list the called
        // number at the top.
        c.pause().stop().restart().start().resume();
        ListView list = list(c.get());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("5551234", text(list.getChildAt(0), R.id.TextNumber));
    }

    @Test
    public void callbackRefusedShowsTheFailure() {
        // The server knows no account called nobody. The number comes from iCallTrueNumber since
        // no intent is given, so the refusal shows call_error and nothing is written to the call
        // log.
        Common.iAccount = "nobody";
        Common.iCallTrueNumber = "5551234";
        CallWaitActivity w = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
        TextView tip = (TextView) w.findViewById(R.id.callwait_wait_tip1);
        waitFor(() -> tip.getText().toString().equals(w.getString(R.string.call_error)));
        assertEquals(0, PhoneProvider.count("calls"));
    }

    /**
     * Fakes the chosen context-menu item with an AdapterContextMenuInfo for the row, using
     * position as the id too, because no real long press takes place.
     */
    private boolean menu(LatestActivity a, int item, View row, int position) {
        return a.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, position);
            }
        });
    }

    @Test
    public void longPressDeletesOneNumberOrAll() {
        long now = System.currentTimeMillis();
        // Two spellings of 5551234 merge into row 1, under the named caller's row. Deleting that
        // row removes both calls, so one call and one row remain.
        PhoneProvider.call("555-1234", null, CallLog.Calls.OUTGOING_TYPE, now - 60000, 10);
        PhoneProvider.call("5551234", null, CallLog.Calls.INCOMING_TYPE, now - 30000, 20);
        PhoneProvider.call("5559999", "Ann", CallLog.Calls.INCOMING_TYPE, now - 10000, 5);
        LatestActivity a = controller().get();
        ListView list = list(a);
        assertTrue(menu(a, LatestActivity.MENU_ITEM_DELETE_CALL, list.getChildAt(1), 1));
        waitForToast(R.string.callLog_delete_success);
        assertEquals(1, PhoneProvider.count("calls"));
        assertEquals(1, list(a).getAdapter().getCount());

        // Delete-all asks first: the call count stays at 1 until the positive button is clicked.
        // It then drops to 0 and the empty text shows.
        menu(a, LatestActivity.MENU_ITEM_DELETE_ALL, list.getChildAt(0), 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, PhoneProvider.count("calls"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PhoneProvider.count("calls"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void longPressOnASearchRowDeletesThatNumber() {
        PhoneProvider.call("5550001", null, CallLog.Calls.INCOMING_TYPE, 1000, 20);
        PhoneProvider.call("5559999", "Ann", CallLog.Calls.INCOMING_TYPE, 2000, 5);
        PhoneProvider.contact("Bob", "bob", "5550001", 2);
        ((YaloeApplication) app).onCreate();
        waitFor(() -> YaloeApplication.getInstance().contactList.size() == 1);
        LatestActivity a = controller().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) a.findViewById(R.id.latest_sd_text)).setText("5550");
        assertTrue(menu(a, LatestActivity.MENU_ITEM_DELETE_CALL, list(a).getChildAt(0), 0));
        waitForToast(R.string.callLog_delete_success);
        ListView list = list(a);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ann", text(list.getChildAt(0), R.id.TextName));
    }

    @Test
    public void rowOpensDetailAndMessage() {
        PhoneProvider.call("5551234", null, CallLog.Calls.INCOMING_TYPE, 1000, 20);
        LatestActivity a = controller().get();
        ListView list = list(a);
        // Clicking a row opens CallLogDetail with the number and inphone set to 0. The default of
        // 1 proves the extra is really set.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(CallLogDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("5551234", detail.getStringExtra("number"));
        assertEquals(0, detail.getIntExtra("inphone", 1));
        // The row's message button starts an ACTION_SENDTO intent to the number without finishing
        // the tab.
        list.getChildAt(0).findViewById(R.id.MailButton).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString().endsWith("5551234"));
        assertFalse(a.isFinishing());
    }
}
