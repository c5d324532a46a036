/*
 * Lists the amounts of one pay-list entry, passed as the serializable extra "paylist", with a
 * title from the bundle "key". Tapping a row builds a new "key" bundle under the m_ names that
 * ChongzhiActivity reads, then starts that screen. The bundle carries the row's money, destmoney
 * and url, plus the entry's type and title. amounts builds the row texts and is shared with
 * OtherChongzhiActivity.
 */
package com.jalvoria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvoria.domxml.Paylist;

import java.util.ArrayList;

/**
 * The amounts of one pay-list entry; an amount opens ChongzhiActivity for it.
 */
public class ChongZhiListSubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chongzhisublist);
        // Both extras must be present: bundle and pl are used below without null checks.
        final Bundle bundle = getIntent().getBundleExtra("key");
        final Paylist pl = (Paylist) getIntent().getSerializableExtra("paylist");
        ((TextView) findViewById(R.id.more_title_name)).setText(bundle.getString("title"));
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.chongzhisub_list);
        list.setAdapter(amounts(this, pl));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is an index into pl.items because amounts adds one row per
                // item, in order.
                Paylist.Item item = pl.items.get(position);
                Bundle b = new Bundle();
                // The entry's type becomes m_mtype, which ChongzhiActivity sends as the card type;
                // m_type is always empty here.
                b.putString("m_mtype", bundle.getString("type"));
                b.putString("m_type", "");
                b.putString("m_title", bundle.getString("title"));
                b.putString("m_money", item.money);
                b.putString("m_destmoney", item.destmoney);
                b.putString("m_url", item.url);
                Intent intent = new Intent(ChongZhiListSubActivity.this, ChongzhiActivity.class);
                intent.putExtra("key", b);
                startActivity(intent);
            }
        });
    }

    /** One row for each amount of the entry: what is paid and what is credited. */
    static ArrayAdapter<String> amounts(Activity activity, Paylist pl) {
        ArrayList<String> rows = new ArrayList<String>();
        for (Paylist.Item item : pl.items) {
            // Each row is chongzhi_1 filled with the paid amount, then the credited amount.
            // Example: money 50 and destmoney 55 fill its two placeholders in that order.
            rows.add(activity.getString(R.string.chongzhi_1, item.money, item.destmoney));
        }
        return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows);
    }
}
