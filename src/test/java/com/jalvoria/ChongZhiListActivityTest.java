/*
 * Checks the top-up screens end to end against an OperatorServer: the list of payment kinds from
 * the server, or the built-in list when the server is down, the amount sub-list, a card top-up
 * with its effect on the balance, and the online payment link. Helpers build each screen, type
 * into its fields and wait on the main looper until the replies arrive.
 */
package com.jalvoria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvoria.domxml.Paylist;
import com.jalvoria.setting.BalanceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChongZhiListActivityTest extends AppTestBase {

    private ChongZhiListActivity list(ListView[] out, int rows) {
        ChongZhiListActivity a = Robolectric.buildActivity(ChongZhiListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.chongzhi_list);
        // The rows depend on the server reply, so the row count is awaited before the row views
        // are built.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        out[0] = list;
        return a;
    }

    private static String title(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    private static int icon(ListView list, int i) {
        ImageView img = (ImageView) list.getChildAt(i).findViewById(R.id.img);
        // Compares drawable resource ids rather than images.
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    private void signIn() {
        // Going by cardTopUpIsAcceptedOnceAndRefusedOtherwise, the third value is the starting
        // balance: 10 plus a card worth 50 reads back as 60.
        server.addAccount("13800000001", "secret", "10");
        Common.iAccount = "13800000001";
        Common.iMyPhoneNumber = "13800000001";
    }

    @Test
    public void serverListIsSortedAndOpensEachKind() {
        ListView[] l = new ListView[1];
        ChongZhiListActivity a = list(l, 4);
        ListView list = l[0];
        // The server's kinds arrive sorted, with the own-card kind first and online payment last.
        assertEquals("Own call card", title(list, 0));
        assertEquals(R.drawable.yaloeka, icon(list, 0));
        assertEquals("Pay online", title(list, 3));
        assertEquals(R.drawable.ka_icon_8, icon(list, 3));
        assertEquals(R.drawable.ka_icon_14, icon(list, 1));

        // Before sign-in, tapping the own-card row only shows the bind-account toast.
        shadowOf(list).performItemClick(0);
        waitForToast(R.string.app_tip_bangding);
        signIn();
        shadowOf(list).performItemClick(0);
        Intent own = shadowOf(a).getNextStartedActivity();
        assertEquals(ChongzhiIPCardActivity.class.getName(), own.getComponent().getClassName());
        // The own-card screen gets the signed-in number in the "key" bundle.
        assertEquals("13800000001", own.getBundleExtra("key").getString("phoneNum"));

        shadowOf(list).performItemClick(3);
        Intent other = shadowOf(a).getNextStartedActivity();
        assertEquals(OtherChongzhiActivity.class.getName(), other.getComponent().getClassName());

        shadowOf(list).performItemClick(1);
        Intent sub = shadowOf(a).getNextStartedActivity();
        assertEquals(ChongZhiListSubActivity.class.getName(), sub.getComponent().getClassName());
        ChongZhiListSubActivity s = Robolectric.buildActivity(ChongZhiListSubActivity.class, sub)
                .setup().get();
        ListView amounts = (ListView) s.findViewById(R.id.chongzhisub_list);
        shadowOf(amounts).populateItems();
        assertEquals(2, amounts.getAdapter().getCount());
        // The second amount carries type "1", money "100" and destmoney "96" from the server's
        // data into ChongzhiActivity.
        shadowOf(amounts).performItemClick(1);
        Intent pay = shadowOf(s).getNextStartedActivity();
        assertEquals(ChongzhiActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("1", pay.getBundleExtra("key").getString("m_mtype"));
        assertEquals("100", pay.getBundleExtra("key").getString("m_money"));
        assertEquals("96", pay.getBundleExtra("key").getString("m_destmoney"));
    }

    @Test
    public void withoutServerTheLocalListOpensByPosition() {
        // With the server stopped, the list falls back to four built-in rows and
        // Common.ch_list_item_local goes from 2 to 1.
        server.stop();
        ListView[] l = new ListView[1];
        ChongZhiListActivity a = list(l, 4);
        assertEquals(1, Common.ch_list_item_local);
        assertEquals(a.getString(R.string.app_chongzhika_3), title(l[0], 0));
        shadowOf(l[0]).performItemClick(0);
        waitForToast(R.string.app_tip_bangding);
        // In this mode a phone number alone is enough; the account stays empty.
        Common.iMyPhoneNumber = "13800000001";
        shadowOf(l[0]).performItemClick(0);
        assertEquals(ChongzhiIPCardActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(l[0]).performItemClick(3);
        Intent card = shadowOf(a).getNextStartedActivity();
        // Built-in rows are chosen by position: row 3 opens the card screen with type "4".
        assertEquals(ChongzhiActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("4", card.getBundleExtra("key").getString("m_mtype"));
    }

    /**
     * Starts a card top-up screen of the given class with type "3", types the card number and
     * password, and presses commit. The caller waits for the reply.
     */
    private ChongzhiActivity topUp(Class<? extends ChongzhiActivity> type, String card, String pwd) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("m_mtype", "3");
        b.putString("m_title", "Own call card");
        b.putString("phoneNum", Common.iMyPhoneNumber);
        ChongzhiActivity c = Robolectric.buildActivity(type, new Intent().putExtra("key", b))
                .setup().get();
        type(c, R.id.czs1_edit1, card);
        type(c, R.id.czs1_edit2, pwd);
        click(c, R.id.more_title_commit);
        return c;
    }

    private String balance() {
        BalanceActivity b = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        TextView t = (TextView) b.findViewById(R.id.balance_textVew2);
        String wait = b.getString(R.string.app_progress_tip);
        // Waits until the progress text is replaced, whether by a balance or by the failure text.
        waitFor(() -> !t.getText().toString().equals(wait));
        return t.getText().toString();
    }

    @Test
    public void cardTopUpIsAcceptedOnceAndRefusedOtherwise() {
        signIn();
        server.addCard("8001", "1234", "50");
        // An empty card number is refused on the device with chongzhi_input_number; card 9999 is
        // unknown to the server and fails.
        topUp(ChongzhiActivity.class, "", "1234");
        waitForToast(R.string.chongzhi_input_number);
        topUp(ChongzhiActivity.class, "9999", "1234");
        waitForToast(R.string.app_chongzhi_fail);

        // ChongzhiIPCardActivity is a ChongzhiActivity, so the same helper drives it; this top-up
        // succeeds.
        ChongzhiActivity ok = topUp(ChongzhiIPCardActivity.class, "8001", "1234");
        // The IP-card screen shows the number it was given.
        assertEquals("13800000001", ((TextView) ok.findViewById(R.id.czs2_tip1)).getText().toString());
        waitForToast(R.string.app_chongzhi_success);
        // 10 starting balance plus 50 from card 8001 gives 60.
        assertEquals("60" + ok.getString(R.string.balance_20), balance());

        // A second use of the same card is refused, and the balance stays at 60.
        topUp(ChongzhiActivity.class, "8001", "1234");
        waitForToast(R.string.app_chongzhi_fail);
        assertEquals("60" + ok.getString(R.string.balance_20), balance());
    }

    @Test
    public void onlineTopUpOpensTheItemsAddress() {
        Paylist pl = new Paylist();
        pl.title = "Pay online";
        Paylist.Item item = new Paylist.Item();
        item.money = "20";
        item.destmoney = "20";
        item.url = "http://127.0.0.1/pay?money=20";
        pl.items.add(item);
        OtherChongzhiActivity a = Robolectric.buildActivity(OtherChongzhiActivity.class,
                new Intent().putExtra("paylist", pl)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.other_chongzhi_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Tapping an online item opens its url with ACTION_VIEW rather than a screen of the app.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(item.url, view.getDataString());
    }
}
