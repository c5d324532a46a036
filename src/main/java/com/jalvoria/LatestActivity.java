/*
 * Shows the device call log as a list merged by number, with a slide-out keypad that filters the
 * phone contacts by prefix as keys are pressed and places calls through Common.submitCall.
 * setListItemAdapter reads CallLog.Calls newest first into calllogList, while the keypad's
 * TextWatcher builds searchList from contactList; itemType records which of the two the ListView
 * shows, so onItemClick reads the matching list. Much state is shared through static fields of
 * Common, such as the number to call, the account balance and flags that onRestart acts on after
 * another screen returns. A balance query is posted to the server 8 seconds after creation and
 * whenever the balance button is tapped, and the XML reply, delivered to postExecute, updates the
 * balance label.
 */
package com.jalvoria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.contacts.KaguPhones;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click listener for the keypad and drawer, the item-click listener for
 * the list, and the RequestTaskInterface receiver of the balance reply. As a KeyInterface and
 * OnTabReselectListener it can also be called back by the tab host.
 */
@SuppressLint("NewApi")
public class LatestActivity extends Activity implements
        YaloeActivity.KeyInterface, View.OnClickListener, RequestTaskInterface,
        AdapterView.OnItemClickListener, YaloeActivity.OnTabReselectListener {
    private static final String TAG = "LatestActivity";

    /**
     * Item ids for the list's context menu. They are added in onCreateContextMenu and dispatched
     * in onContextItemSelected.
     */
    public static final int MENU_ITEM_DELETE_CALL = 1;
    public static final int MENU_ITEM_DELETE_ALL = 2;

    private static final String[] PHONES_PROJECTION = new String[] {
            Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
            Phone.PHOTO_ID, Phone.CONTACT_ID
    };

    private ListView zuijintonghu_list;
    TextView mLeftTextView;

    LinearLayout btn_ly;

    TextView mRightButton;
    ImageView mRightImage;
    protected String sort = "DESC";

    CalllogAdapter calllogAdapter = null;

    EditText numberTextView = null;

    /**
     * btn1 to btn9 are the digit keys, btn10 the star key, btn11 zero and btn12 hash, going by the
     * ids they are bound to in onCreate.
     */
    ImageButton btn1 = null, btn2 = null, btn3 = null, btn4 = null,
            btn5 = null, btn6 = null, btn7 = null, btn8 = null, btn9 = null,
            btn10 = null, btn11 = null, btn12 = null;

    ImageView btnHide = null;
    ImageButton btnCall = null, btnDel = null, btnAdd = null;
    LinearLayout latest_sd_handle = null;

    private SlidingLayout mSlidingDraw;

    /**
     * Results of the keypad prefix search, rebuilt on every text change. Entries carry only a
     * number and a name.
     */
    ArrayList<CallLogData> searchList = new ArrayList<CallLogData>();
    /**
     * The merged call log: one entry per stripped number, newest call first, with a count of the
     * calls merged into it.
     */
    ArrayList<CallLogData> calllogList = new ArrayList<CallLogData>();

    /**
     * Shares the application's contact list by reference. It is replaced whenever contactsHandler
     * receives MSG_CONTACTS or getPhoneContacts runs.
     */
    ArrayList<KaguPhones> contactList = new ArrayList<KaguPhones>();

    private TextView index_center_tx;
    private TextView emptyText;

    /**
     * 0 while the list shows calllogAdapter and 1 while it shows search results. onItemClick uses
     * it to pick which list a clicked position indexes.
     */
    private int itemType = 0;

    private Drawable drawableIncoming;
    private Drawable drawableOutgoing;
    private Drawable drawableMissed;
    /**
     * Receives MSG_CONTACTS from YaloeApplication once it is registered at the end of onCreate.
     */
    private Handler contactsHandler;
    private ImageView yaloe_zjth_no_record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latest);
        // Registers this activity with YaloeActivity.KeyCallback so the host can reach its
        // KeyInterface methods.
        YaloeActivity.KeyCallback.SetKeyCallback(this);

        mLeftTextView = (TextView) findViewById(R.id.index_left_tx);
        mLeftTextView.setText(R.string.bar_zjth);
        mLeftTextView.setVisibility(View.VISIBLE);

        index_center_tx = (TextView) findViewById(R.id.index_center_tx);
        index_center_tx.setText(R.string.bar_zjth);
        index_center_tx.setVisibility(View.GONE);

        findViewById(R.id.index_btn_ly).setVisibility(View.VISIBLE);
        mRightButton = (TextView) findViewById(R.id.index_btn_tx);
        // The label is always Common.account_balance followed by the balance_20 string. onRestart
        // and parserXmlBalance rebuild it the same way.
        String tmp = Common.account_balance + getString(R.string.balance_20);
        mRightButton.setText(tmp);

        zuijintonghu_list = (ListView) findViewById(R.id.zuijintonghu_list);

        btn_ly = (LinearLayout) findViewById(R.id.index_btn_ly);

        mRightButton.setVisibility(View.VISIBLE);

        btn_ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same phone-and-account check is repeated inside submitQuery. This branch
                // exists only to show a toast when either value is missing.
                if (Common.iMyPhoneNumber != null
                        && Common.iMyPhoneNumber.length() > 0
                        && Common.iAccount != null
                        && Common.iAccount.length() > 0) {
                    submitQuery();
                } else {
                    String tip = getString(R.string.app_tip_bangding);
                    Toast.makeText(LatestActivity.this, tip, Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        mRightImage = (ImageView) findViewById(R.id.index_btn_img);
        mRightImage.setBackgroundResource(R.drawable.more_balance_inquiry);

        // Long presses on call-log rows open the menu built in onCreateContextMenu.
        registerForContextMenu(zuijintonghu_list);
        // This may leave contactList empty until the application sends MSG_CONTACTS to
        // contactsHandler.
        getPhoneContacts();

        // These are loaded once and shared by every row that CalllogAdapter draws.
        drawableIncoming = getResources().getDrawable(
                R.drawable.ic_call_log_list_incoming_call);
        drawableOutgoing = getResources().getDrawable(
                R.drawable.ic_call_log_list_outgoing_call);
        drawableMissed = getResources().getDrawable(
                R.drawable.ic_call_log_list_missed_call);

        mSlidingDraw = (SlidingLayout) findViewById(R.id.latest_sd);
        mSlidingDraw.setHandleid(R.id.latest_sd_hide);

        mSlidingDraw.setOtherID(new int[]{
                R.id.latest_sd_text, R.id.latest_sd_del});
        mSlidingDraw.setContentID(R.id.latest_sd_content);

        mSlidingDraw.setOnClickListener(this);
        // btnHide is looked up only further down in onCreate, so these callbacks check for null in
        // case they fire during the animateToggle call below.
        mSlidingDraw
                .setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                    public void onDrawerClosed() {

                        if (btnHide != null) {
                            btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
                        }
                    }
                });

        mSlidingDraw
                .setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                    public void onDrawerOpened() {
                        if (btnHide != null) {
                            btnHide.setBackgroundResource(R.drawable.kbnn_hide_selector);
                        }
                    }
                });

        // Toggles the drawer once at startup, which changes its initial open or closed state.
        mSlidingDraw.animateToggle();

        latest_sd_handle = (LinearLayout) findViewById(R.id.latest_sd_handle);
        // An alpha of 240 out of 255 makes the handle background slightly translucent. The keypad
        // buttons below use the same value.
        latest_sd_handle.getBackground().setAlpha(240);

        numberTextView = (EditText) findViewById(R.id.latest_sd_text);
        // With no input type, no soft keyboard is used. Text reaches the field only through
        // keyPressed, which feeds it synthetic key events from the on-screen keypad.
        numberTextView.setInputType(InputType.TYPE_NULL);

        // Every keypad press changes the text and lands here, so the list switches between search
        // results and the call log as the number is typed or cleared.
        numberTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                zuijintonghu_list.setVisibility(View.VISIBLE);
                // The search matches case-insensitive prefixes of the display name, pinyin,
                // nickname or phone number. For example, typing "13" keeps a contact whose number
                // is "13800001111".
                if (s.length() != 0) {
                    String prefixString = s.toString().toLowerCase();
                    KaguPhones data;
                    searchList.clear();

                    for (int i = 0; i < contactList.size(); i++) {
                        data = contactList.get(i);
                        String displayName = data.getDisplayName()
                                .toLowerCase();
                        String nickName = data.getNickName().toLowerCase();
                        String phoneNum = data.getPhoneNum().toLowerCase();
                        String pinYin = data.getPinYin().toLowerCase();

                        if (displayName.startsWith(prefixString)
                                || pinYin.startsWith(prefixString)
                                || nickName.startsWith(prefixString)
                                || phoneNum.startsWith(prefixString)) {

                            CallLogData logdata = new CallLogData();

                            // The stored number is the lowercased phone number. The entry has no
                            // date or type, so its row shows only a name and number.
                            logdata.number = phoneNum;
                            logdata.name = data.getDisplayName();
                            System.out.println("logdata.name" + logdata.name);
                            searchList.add(logdata);
                        }
                    }

                    CalllogAdapter adapter = new CalllogAdapter(
                            LatestActivity.this, searchList);
                    // itemType becomes 1 only when there is at least one match. With no match, the
                    // list is hidden and the empty views are shown instead.
                    if (searchList.size() > 0) {
                        emptyText.setVisibility(View.GONE);
                        yaloe_zjth_no_record.setVisibility(View.GONE);
                        zuijintonghu_list.setAdapter(adapter);
                        itemType = 1;
                    } else {
                        zuijintonghu_list.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        yaloe_zjth_no_record.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When the text is cleared, the call log is shown again. calllogAdapter is
                    // never null here, because setListItemAdapter runs in onCreate before any key
                    // can be pressed.
                    if (calllogAdapter.isEmpty()) {
                        zuijintonghu_list.setVisibility(View.GONE);
                        emptyText.setVisibility(View.VISIBLE);
                        yaloe_zjth_no_record.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                        yaloe_zjth_no_record.setVisibility(View.GONE);
                        zuijintonghu_list.setAdapter(calllogAdapter);
                        itemType = 0;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Each keypad button uses this activity's onClick, which turns the button id into a key
        // code for keyPressed.
        btn1 = (ImageButton) findViewById(R.id.popup_key_btn1);
        btn1.setOnClickListener(this);
        btn1.getBackground().setAlpha(240);

        btn2 = (ImageButton) findViewById(R.id.popup_key_btn2);
        btn2.setOnClickListener(this);
        btn2.getBackground().setAlpha(240);

        btn3 = (ImageButton) findViewById(R.id.popup_key_btn3);
        btn3.setOnClickListener(this);
        btn3.getBackground().setAlpha(240);

        btn4 = (ImageButton) findViewById(R.id.popup_key_btn4);
        btn4.setOnClickListener(this);
        btn4.getBackground().setAlpha(240);

        btn5 = (ImageButton) findViewById(R.id.popup_key_btn5);
        btn5.setOnClickListener(this);
        btn5.getBackground().setAlpha(240);

        btn6 = (ImageButton) findViewById(R.id.popup_key_btn6);
        btn6.setOnClickListener(this);
        btn6.getBackground().setAlpha(240);

        btn7 = (ImageButton) findViewById(R.id.popup_key_btn7);
        btn7.setOnClickListener(this);
        btn7.getBackground().setAlpha(240);

        btn8 = (ImageButton) findViewById(R.id.popup_key_btn8);
        btn8.setOnClickListener(this);
        btn8.getBackground().setAlpha(240);

        btn9 = (ImageButton) findViewById(R.id.popup_key_btn9);
        btn9.setOnClickListener(this);
        btn9.getBackground().setAlpha(240);

        btn10 = (ImageButton) findViewById(R.id.popup_key_btn_star);
        btn10.setOnClickListener(this);
        btn10.getBackground().setAlpha(240);

        btn11 = (ImageButton) findViewById(R.id.popup_key_btn0);
        btn11.setOnClickListener(this);
        btn11.getBackground().setAlpha(240);

        btn12 = (ImageButton) findViewById(R.id.popup_key_btn_hash);
        btn12.setOnClickListener(this);
        btn12.getBackground().setAlpha(240);

        // This is the drawer's handle button. Clicking it toggles the drawer in onClick, and the
        // open and close listeners swap its icon.
        btnHide = (ImageView) findViewById(R.id.latest_sd_hide);
        btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
        btnHide.setOnClickListener(this);

        emptyText = (TextView) findViewById(R.id.emptyText);
        emptyText.setVisibility(View.GONE);
        btnCall = (ImageButton) findViewById(R.id.popup_key_btn_call);
        btnCall.setOnClickListener(this);
        btnCall.getBackground().setAlpha(240);

        btnAdd = (ImageButton) findViewById(R.id.popup_key_btn_add);
        btnAdd.setOnClickListener(this);
        btnAdd.getBackground().setAlpha(240);

        btnDel = (ImageButton) findViewById(R.id.latest_sd_del);
        btnDel.setOnClickListener(this);

        yaloe_zjth_no_record = (ImageView) findViewById(R.id.yaloe_zjth_no_record);
        yaloe_zjth_no_record.setVisibility(View.GONE);
        // The initial fill must come after emptyText and yaloe_zjth_no_record are looked up,
        // because setListItemAdapter toggles their visibility.
        setListItemAdapter("", null);

        // Query the balance once, a while after startup
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The wait runs on its own thread so onCreate is not blocked. If the sleep is
                    // interrupted, the query is still submitted.
                    Thread.sleep(8 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                submitQuery();
            }
        }).start();

        zuijintonghu_list.setOnItemClickListener(this);
        // The Handler is created on the UI thread in onCreate, so handleMessage runs there. It
        // swaps in the application's contact list, which later searches then use.
        contactsHandler = new Handler() {
            public void handleMessage(Message msg) {

                if (msg.what == YaloeApplication.MSG_CONTACTS) {
                    contactList = YaloeApplication.getInstance().contactList;
                    Log.e("latea", "MSG_CONTACTS");
                }

            }
        };
        YaloeApplication.getInstance().RegHandler1(contactsHandler);
    }

    /**
     * Returns a new ArrayList holding the same elements in the same order, and an empty one for an
     * empty input. Because the adapter gets this separate list, calllogList.clear() in a later
     * reload does not empty the list the adapter is still showing.
     */
    private ArrayList<CallLogData> getOnlyData(ArrayList<CallLogData> list) {
        ArrayList<CallLogData> data = new ArrayList<CallLogData>();

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                data.add(list.get(i));
            }
        } else {
            return data;
        }
        return data;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "start onstart~~~");
    }

    /**
     * Runs when the user comes back from another screen. The flags below are consumed once and
     * reset before their deletions run.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The add-contact button sets this flag, so after returning from the contact editor,
        // call-log entries stored under "-2" are deleted.
        if (Common.deleteCalllogFlag) {
            Common.deleteCalllogFlag = false;
            PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this, "-2");
        }

        // This flag is not set in this class. When it is set and Common.iCallIPprf is non-empty,
        // call-log entries under that value are deleted.
        if (Common.insertCalllogFlag) {
            Common.insertCalllogFlag = false;
            if (Common.iCallIPprf != null && Common.iCallIPprf.length() > 0) {
                PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this,
                        Common.iCallIPprf);
            }
        }

        // Contacts, call log and balance label are reloaded after the deletions, so the list
        // reflects them.
        getPhoneContacts();
        setListItemAdapter("", null);

        String tmp = Common.account_balance + getString(R.string.balance_20);
        mRightButton.setText(tmp);

        Log.e(TAG, "start onRestart~~~");
    }

    /**
     * Swaps the icon of the parent activity's main_tab_zjth tab button to the active drawable
     * while this screen is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "start onResume~~~");
        Drawable drawable = getResources().getDrawable(R.drawable.xujie_down);
        // Build.VERSION.SDK is a string and is parsed to compare API levels. setCompoundDrawables
        // draws with the drawable's own bounds, which is why the older branch sets 30x30 bounds
        // first, while the other branch uses the intrinsic size.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            drawable.setBounds(0, 0, 30, 30);
            ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                    .setCompoundDrawables(null, drawable, null, null);
        } else {
            ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                            drawable, null, null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "start onPause~~~");
        // Resetting SHOW_KEYBOARD to 2 means a later onTabReselect hides the drawer unless
        // something sets the value to 1 first.
        Common.SHOW_KEYBOARD = 2;
        Drawable drawable = getResources().getDrawable(R.drawable.tab_bhjp_normal);
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            drawable.setBounds(0, 0, 30, 30);
            ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                    .setCompoundDrawables(null, drawable, null, null);
        } else {
            ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                            drawable, null, null);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "start onStop~~~");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "start onDestroy~~~");
    }

    /**
     * Rebuilds calllogList from the system call log, replaces calllogAdapter, and shows either the
     * list or the empty views. It always resets itemType to 0 when there are entries.
     */
    public void setListItemAdapter(String where, String order) {
        calllogList.clear();
        // Sorting by date descending means the first row seen for a number is its latest call, so
        // that row's name, date and type are the ones kept.
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {
                        CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE, CallLog.Calls.DATE
                }, null, null,
                CallLog.Calls.DATE + " " + "DESC");
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Log.d(TAG,
                        "cc:"
                                + cursor.getString(cursor
                                        .getColumnIndex(CallLog.Calls.NUMBER)));
                // Dashes and spaces are stripped so that differently formatted copies merge. For
                // example, "555-123 4567" and "5551234567" both become "5551234567".
                String num = cursor.getString(
                        cursor.getColumnIndex(CallLog.Calls.NUMBER)).replace(
                        "-", "").replace(" ", "");

                // Numbers shorter than 3 characters after stripping are dropped. For example, a
                // stored "-2" becomes "2" and is skipped.
                if (num.length() < 3) {
                    continue;
                }

                // Merge repeated calls to the same number into one entry
                boolean find = false;
                // Each row scans the entries kept so far. A repeat only increments times, so a
                // number called three times ends up with times 3.
                for (int i = 0; i < calllogList.size(); i++) {
                    if (calllogList.get(i).number.equals(num)) {
                        calllogList.get(i).times++;
                        find = true;
                        break;
                    }
                }

                // Date and type are kept as the cursor's strings. CalllogAdapter parses them as
                // milliseconds and as a CallLog.Calls type when drawing.
                if (!find) {
                    CallLogData data = new CallLogData();
                    data.number = num;
                    data.name = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.CACHED_NAME));// name
                    data.date = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.DATE));
                    System.out.println("时间:" + data.date);
                    data.type = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.TYPE));
                    // Entries without a cached name get In_Phone 0, which onItemClick passes to
                    // CallLogDetail as the "inphone" extra.
                    if (data.name == null || data.name.equals("")) {
                        data.In_Phone = 0;
                    }
                    calllogList.add(data);
                }
            }
        }
        Common.closeCursor(cursor);

        // The adapter gets a copy made by getOnlyData, in the same order as calllogList, so
        // positions in the list match indexes in calllogList.
        calllogAdapter = new CalllogAdapter(this, getOnlyData(calllogList));

        if (calllogList.size() > 0) {
            zuijintonghu_list.setAdapter(calllogAdapter);
            zuijintonghu_list.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            yaloe_zjth_no_record.setVisibility(View.GONE);
            itemType = 0;
        } else {
            zuijintonghu_list.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            yaloe_zjth_no_record.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both items are always offered, whichever row is long-pressed.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);
        menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.callLog_delete_all);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // Returns false when the menu info is not an AdapterContextMenuInfo, since no row
            // position can be read from it.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }

        // Positions are taken from the list shown: the merged call log or the search results.
        CallLogData data = (CallLogData) zuijintonghu_list.getAdapter().getItem(menuInfo.position);
        if (data == null) {
            return false;
        }

        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE_CALL:
                // The private-number label is mapped to "-2", and the number is then passed
                // through PhoneNumberUtils.formatNumber before deleteCallLogByNumber receives it.
                String number = data.number;
                if (number != null && number.length() > 0) {
                    String pNumber = getString(R.string.number_private);
                    if (number.equals(pNumber)) {
                        number = "-2";
                    }
                    number = PhoneNumberUtils.formatNumber(number);
                    Log.d(TAG, "Format:" + number);
                    boolean ret = PhoneUtilsFunction.deleteCallLogByNumber(this,
                            number);
                    if (ret) {
                        String tip = getString(R.string.callLog_delete_success);
                        Toast.makeText(getApplicationContext(), tip,
                                Toast.LENGTH_SHORT).show();
                        // On success the list is reloaded from the call log so the removed entry
                        // disappears.
                        setListItemAdapter("", null);
                    } else {
                        String tip = getString(R.string.callLog_delete_fail);
                        Toast.makeText(getApplicationContext(), tip,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                handled = true;
                break;
            case MENU_ITEM_DELETE_ALL:
                // The delete-all choice only opens a confirmation dialog. The yes button runs
                // clearCallLog, and the no button has no listener, so it just dismisses the
                // dialog.
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.callLog_delDialog_title);
                dialog.setMessage(getString(R.string.callLog_delDialog_message));
                dialog.setButton(getString(R.string.callLog_delDialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface,
                                    int i) {
                                clearCallLog();
                            }

                        });
                dialog.setButton2(getString(R.string.callLog_delDialog_no),
                        (DialogInterface.OnClickListener) null);
                try {
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return handled;
    }

    /**
     * Clears the whole call log through PhoneUtilsFunction, toasts the outcome, and reloads the
     * list only on success.
     */
    private void clearCallLog() {
        boolean ret = PhoneUtilsFunction.clearCallLog(this);
        if (ret) {
            String tip = getString(R.string.callLog_delete_success);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
                    .show();
            setListItemAdapter("", null);
        } else {
            String tip = getString(R.string.callLog_delete_fail);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The private-number label cannot be opened and only shows a toast. Any other number starts
     * CallLogDetail with the "number" and "inphone" extras.
     */
    public void switchDetailActivity(String number, int inphone) {
        String pNumber = getString(R.string.number_private);
        if (number.equals(pNumber)) {
            String tip = getString(R.string.app_net_tip1);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent i = new Intent();
            i.setClass(this, CallLogDetail.class);
            i.putExtra("number", number);
            i.putExtra("inphone", inphone);
            startActivity(i);
        }
    }

    /**
     * Delegates the call to Common.submitCall, passing this activity both as context and as the
     * second argument. Callers set Common.iCallNumber first.
     */
    public void submitCall() {
        Common.submitCall(this, this, MODE_PRIVATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes the application's list by reference, not as a copy.
     */
    private void getPhoneContacts() {
        contactList = YaloeApplication.getInstance().contactList;
    }

    @Override
    public void onClick(View v) {
        int view_id = v.getId();
        Log.i(TAG, "onclick:" + view_id);

        switch (view_id) {
            // Toggling the drawer also puts the call-log adapter back and resets itemType to 0,
            // even if search text is still in the field.
            case R.id.latest_sd_hide:
                mSlidingDraw.animateToggle();
                zuijintonghu_list.setAdapter(calllogAdapter);
                itemType = 0;
                break;
            // The cursor is shown only when the field already holds text.
            case R.id.latest_sd_text:
                if (numberTextView.length() != 0) {
                    numberTextView.setCursorVisible(true);
                }
                break;
            case R.id.popup_key_btn1:
                keyPressed(KeyEvent.KEYCODE_1);
                break;
            case R.id.popup_key_btn2:
                keyPressed(KeyEvent.KEYCODE_2);
                break;
            case R.id.popup_key_btn3:
                keyPressed(KeyEvent.KEYCODE_3);
                break;
            case R.id.popup_key_btn4:
                keyPressed(KeyEvent.KEYCODE_4);
                break;
            case R.id.popup_key_btn5:
                keyPressed(KeyEvent.KEYCODE_5);
                break;
            case R.id.popup_key_btn6:
                keyPressed(KeyEvent.KEYCODE_6);
                break;
            case R.id.popup_key_btn7:
                keyPressed(KeyEvent.KEYCODE_7);
                break;
            case R.id.popup_key_btn8:
                keyPressed(KeyEvent.KEYCODE_8);
                break;
            case R.id.popup_key_btn9:
                keyPressed(KeyEvent.KEYCODE_9);
                break;
            case R.id.popup_key_btn_star:
                keyPressed(KeyEvent.KEYCODE_STAR);
                break;
            case R.id.popup_key_btn0:
                keyPressed(KeyEvent.KEYCODE_0);
                break;
            case R.id.popup_key_btn_hash:
                keyPressed(KeyEvent.KEYCODE_POUND);
                break;
            // Opens the system contact editor prefilled with the typed number. Setting
            // deleteCalllogFlag makes onRestart delete "-2" call-log entries when this screen is
            // shown again.
            case R.id.popup_key_btn_add:

                String number = numberTextView.getText().toString();

                if (number != null && number.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_INSERT,
                            ContactsContract.Contacts.CONTENT_URI);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE,
                            number);
                    startActivity(intent);
                    Common.deleteContactFlag = true;
                    Common.deleteCalllogFlag = true;
                }
                break;
            // An empty field only shows a toast. Otherwise the typed number becomes
            // Common.iCallNumber for submitCall, and clearing the field afterwards fires the
            // TextWatcher, which shows the call log again.
            case R.id.popup_key_btn_call:
                if (numberTextView.getText() == null
                        || numberTextView.getText().toString().equals("")) {
                    com.jalvoria.csipsimple.utils.Log.i(TAG, "null number");
                    String tip = getString(R.string.app_msg_phone_number_1);
                    Toast.makeText(this, tip,
                            Toast.LENGTH_SHORT).show();
                } else {

                    String num = numberTextView.getText().toString();

                    if (num != null) {
                        Common.iCallNumber = num;
                    }

                    submitCall();
                    numberTextView.setText("");
                }

                break;
            case R.id.latest_sd_del:
                keyPressed(KeyEvent.KEYCODE_DEL);
                break;

            default:
                break;
        }
    }

    /**
     * Converts v's hit rectangle, which is in its parent's coordinates, to screen coordinates by
     * offsetting it by the parent's screen position. For example, a parent at (0, 200) and a hit
     * rect of (10, 20, 110, 70) give (10, 220, 110, 270). If the parent is not a View, v's own
     * screen position is used.
     */
    public Rect getRectOnScreen(View v) {
        Rect rect = new Rect();
        int[] location = new int[2];
        View parent = v;
        if (v.getParent() instanceof View) {
            parent = (View) v.getParent();
        }
        parent.getLocationOnScreen(location);

        v.getHitRect(rect);
        rect.offset(location[0], location[1]);
        return rect;
    }

    /**
     * Sends a synthetic ACTION_DOWN event to the number field, which inserts the digit or deletes
     * a character for KEYCODE_DEL. The resulting text change then drives the search.
     */
    private void keyPressed(int keyCode) {
        com.jalvoria.csipsimple.utils.Log.i(TAG, "keycode:" + keyCode);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        boolean b = numberTextView.onKeyDown(keyCode, event);
        com.jalvoria.csipsimple.utils.Log.i(TAG, "keycode result:" + b);

        int len = Common.iCallNumber.length();
        if (len > 0) {
            Common.iCallNumber = Common.iCallNumber.substring(0, len - 1);
        }
    }

    /**
     * Posts the account and phone number, encoded by Common.Map2String, to the query URL through
     * RequestTask. The reply comes back to postExecute. Nothing is sent unless both values are
     * non-empty.
     */
    private void submitQuery() {
        if (Common.iMyPhoneNumber != null
                && Common.iMyPhoneNumber.length() > 0 && Common.iAccount != null
                && Common.iAccount.length() > 0) {
            String url = Common.iServerUrl + Common.iQueryPath();
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("account", Common.iAccount);
            map.put("msisdn", Common.iMyPhoneNumber);
            String content = Common.Map2String(map);
            RequestTask reg = new RequestTask(this, url, content, "POST", this);
            reg.execute(url);
        }

    }

    // Returns 0 on success code, -1 otherwise, -2 for an empty response
    private int parserXmlBalance(String content) {
        // ret stays -1 unless a code element holds "0". A reply such as
        // <Root><ret><code>0</code><balance>12.5</balance></ret></Root> returns 0 and sets the
        // label to "12.5" followed by the balance_20 string.
        int ret = -1;
        if (content == null || content.length() <= 0) {
            return -2;
        }

        ByteArrayInputStream byteIn = null;
        InputStreamReader charIn = null;
        try {
            // The string is re-encoded to UTF-8 bytes and read back through a UTF-8 reader, so
            // XmlReader gets a character stream.
            byteIn = new ByteArrayInputStream(content.getBytes("UTF-8"));
            charIn = new InputStreamReader(byteIn, "UTF-8");

            XmlReader parser = new XmlReader(charIn);
            parser.next();
            // A document that does not start with a Root element throws here. The catch below then
            // leaves the result at -1.
            parser.require(XmlPullParser.START_TAG, "Root");

            String tagname, name, text;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                tagname = parser.getName();
                if ("ret".equals(tagname)) {
                    parser.require(XmlPullParser.START_TAG, tagname);
                    // Child elements of ret are read while the next event is a start tag. Each
                    // branch must consume through the child's end tag so the loop lands on the
                    // next sibling.
                    while (parser.next() == XmlPullParser.START_TAG) {
                        name = parser.getName();
                        if ("code".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            // An empty code or the literal text "null" leaves ret as it was.
                            if (text.length() > 0 && !text.equals("null")) {
                                if (text.equals("0")) {
                                    ret = 0;
                                } else {
                                    ret = -1;
                                }
                            }
                            parser.require(XmlPullParser.END_TAG, name);
                        } else if ("balance".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            if (text.length() > 0 && !text.equals("null")) {
                                Common.account_balance = text;
                                String tmp = text
                                        + getString(R.string.balance_20);
                                mRightButton.setText(tmp);
                            }

                            parser.require(XmlPullParser.END_TAG, name);
                        } else if ("valid".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            parser.require(XmlPullParser.END_TAG, name);
                        } else if ("series".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            parser.require(XmlPullParser.END_TAG, name);
                        } else if ("integral".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            parser.require(XmlPullParser.END_TAG, name);
                        } else if ("grade".equalsIgnoreCase(name)) {
                            parser.require(XmlPullParser.START_TAG, name);
                            parser.next();
                            text = parser.readText();
                            parser.require(XmlPullParser.END_TAG, name);
                        } else {
                            continue;
                        }
                    }
                    parser.require(XmlPullParser.END_TAG, tagname);
                } else {
                    continue;
                }
            }
            parser.require(XmlPullParser.END_DOCUMENT, null);
            charIn.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (charIn != null) {
                    charIn.close();
                }
                if (byteIn != null) {
                    byteIn.close();
                }
            } catch (IOException e) {
            }
        }
        return ret;
    }

    /**
     * RequestTask callback for the balance query. The reply is parsed for its balance and then
     * logged.
     */
    @Override
    public void postExecute(String Result) {
        parserXmlBalance(Result);
        Log.i(TAG, "rrr:" + Result);
    }

    @Override
    public void popup() {

    }

    /**
     * Adapter over a list of CallLogData, used both for the merged call log and for search
     * results. It keeps the list it is given without copying it.
     */
    class CalllogAdapter extends BaseAdapter {

        final int DAY = 1440;

        Context context;

        private ArrayList<CallLogData> arraylist;

        public CalllogAdapter(Context context, ArrayList<CallLogData> objects) {
            super();
            this.context = context;
            this.arraylist = objects;
        }

        public int getCount() {
            // A null list counts as empty, which is what the isEmpty check in the TextWatcher
            // relies on.
            return (null == arraylist) ? 0 : arraylist.size();
        }

        @Override
        public Object getItem(int position) {
            return (null == arraylist) ? null : arraylist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse the viewholder stored in the view's tag, so findViewById runs only
         * when a row is first inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            viewholder holder = null;
            final CallLogData data = arraylist.get(position);

            if (convertView == null) {
                holder = new viewholder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.latest_list_item, null);
                holder.number = (TextView) convertView
                        .findViewById(R.id.TextNumber);
                holder.name = (TextView) convertView.findViewById(R.id.TextName);
                holder.date = (TextView) convertView.findViewById(R.id.TextDuration);
                holder.mailButton = (ImageView) convertView.findViewById(R.id.MailButton);
                holder.type = (ImageView) convertView.findViewById(R.id.call_type_icon);
                convertView.setTag(holder);
            } else {
                holder = (viewholder) convertView.getTag();
            }

            System.out.println("data.number" + data.number);
            System.out.println("data.name" + data.name);

            // The name line shows the private-number label for "-2" or an empty number. Otherwise
            // it shows the cached name, or the number when there is no name.
            if (data.number.equals("-2") || data.number == null || data.number.equals("")) {
                holder.name.setText(context.getString(R.string.number_private));
            } else if (data.name == null || data.name.equals("")) {
                holder.name.setText(data.number);
            } else {
                holder.name.setText(data.name);
            }

            // The date is in milliseconds and is shown relative to now at minute resolution with
            // abbreviated units. Search results carry no date and skip this step.
            if (data.date != null && data.date != "") {
                long date = Long.parseLong(data.date);
                int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
                holder.date.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
            }

            // Merged entries show their count. For example, a number with times 3 appears as
            // "5551234567(3)".
            if (data.number == null || data.number.equals("-2") || data.number.equals("")) {
                holder.number.setText(context.getString(R.string.number_private));
            } else if (data.times > 1) {
                holder.number.setText(data.number + "(" + data.times + ")");
            } else {
                holder.number.setText(data.number);
            }


            // The type string is parsed to the CallLog.Calls constant to pick the incoming,
            // outgoing or missed icon.
            if (data.type != null && data.type != "") {
                int type = Integer.parseInt(data.type);
                if (CallLog.Calls.INCOMING_TYPE == type) {
                    holder.type.setImageDrawable(drawableIncoming);
                } else if (CallLog.Calls.OUTGOING_TYPE == type) {
                    holder.type.setImageDrawable(drawableOutgoing);
                } else if (CallLog.Calls.MISSED_TYPE == type) {
                    holder.type.setImageDrawable(drawableMissed);
                }
            }

            // New listeners are bound on every getView call, so a recycled row's buttons always
            // act on the number of the row now shown.
            final String number = data.number;
            holder.mailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An smsto: URI with ACTION_SENDTO opens a message editor addressed to the
                    // number.
                    Uri smsToUri = Uri.parse("smsto:" + number);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    context.startActivity(smsIntent);
                }
            });

            ImageView callButton = (ImageView) convertView.findViewById(R.id.latest_btn_call);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Common.iCallNumber is set before the private-label check, and submitCall
                    // reads it from there.
                    Common.iCallNumber = number;
                    String pNumber = getString(R.string.number_private);
                    if (number.equals(pNumber)) {
                        String tip = getString(R.string.app_net_tip1);
                        Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                    } else {
                        submitCall();
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView can skip repeated lookups.
     */
    public class viewholder {
        public TextView name, date, number;
        public ImageView type, mailButton;
    }

    /**
     * itemType tells which list the shown adapter was built from. Search results always pass 1 as
     * inphone, while call-log entries pass their own In_Phone.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        String numberText;

        if (itemType == 0) {
            numberText = calllogList.get(position).number;
            Common.iCallName = calllogList.get(position).name;

            if (numberText != null) {
                switchDetailActivity(numberText, calllogList.get(position).In_Phone);
            }

        } else {
            numberText = searchList.get(position).number;
            Common.iCallName = searchList.get(position).name;

            if (numberText != null) {
                switchDetailActivity(numberText, 1);
            }
        }
    }

    /**
     * Reselecting the tab shows the keypad drawer only when Common.SHOW_KEYBOARD is 1, and hides
     * it otherwise. The tab icon is swapped to match, using the same API-level split as onResume.
     */
    @Override
    @SuppressLint("NewApi")
    public void onTabReselect() {
        if (Common.SHOW_KEYBOARD == 1) {
            mSlidingDraw.setVisibility(View.VISIBLE);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.xujie_down);
            int sysVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sysVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                drawable.setBounds(0, 0, 30, 30);
                ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                        .setCompoundDrawables(null, drawable, null, null);
            } else {
                ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                drawable, null, null);
            }
        } else {
            mSlidingDraw.setVisibility(View.GONE);
            Drawable drawable = getResources().getDrawable(R.drawable.tab_bhjp_pressed);
            int sysVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sysVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                drawable.setBounds(0, 0, 30, 30);
                ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                        .setCompoundDrawables(null, drawable, null, null);
            } else {
                ((RadioButton) getParent().findViewById(R.id.main_tab_zjth))
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                                drawable, null, null);
            }
        }

    }

}
