/*
 * Shows the amounts of one pay-list entry, passed as the extra "paylist", in the same row text as
 * ChongZhiListSubActivity. The entry's title becomes the screen title. A tap opens that item's url
 * with ACTION_VIEW, so payment happens in whichever app handles the address.
 */
package com.jalvoria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvoria.domxml.Paylist;

/**
 * Online top-up (type 8): each item opens its payment address.
 */
public class OtherChongzhiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_chongzhi_ui);
        final Paylist pl = (Paylist) getIntent().getSerializableExtra("paylist");
        ((TextView) findViewById(R.id.more_title_name)).setText(pl.title);
        findViewById(R.id.more_title_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.other_chongzhi_list);
        // Reusing amounts keeps one row per item, in order, so a row position indexes pl.items
        // directly.
        list.setAdapter(ChongZhiListSubActivity.amounts(this, pl));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item without a url element carries "" here.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(pl.items.get(position).url)));
            }
        });
    }
}
