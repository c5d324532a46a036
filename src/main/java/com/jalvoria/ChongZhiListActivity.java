/*
 * Lists top-up options, either from fixed local resource arrays or from a list fetched from the
 * server, and opens the matching top-up screen when an entry is tapped. onCreate sets up the title
 * bar and finds the list view, and onResume fills it. In local mode, onResume builds the list from
 * the arrays; otherwise it posts the account to the server once. postExecute receives the
 * response, parses it into a PayListXml, and shows the sorted entries or falls back to the local
 * arrays. It also records the chosen mode in the shared Common.ch_list_item_local. itemClick must
 * run after each adapter change, because its listener maps a tapped position back to whichever
 * list is shown.
 */
package com.jalvoria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.domxml.PayListXml;
import com.jalvoria.domxml.Paylist;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 话费充值
 */
public class ChongZhiListActivity extends Activity implements
        RequestTaskInterface {

    private TextView mTitleView;

    private TextView index_left_tx2;

    /**
     * Icons for the four-entry local list, parallel to menu_name_array. Index i of this array
     * pairs with index i of that one, so both must keep the same length and order.
     */
    private int[] menu_image_array = { R.drawable.yaloeka, R.drawable.ka_icon_14, R.drawable.ka_icon_15, R.drawable.ka_icon_3 };
    
    /**
     * Icon for the one-entry local list used when Common.ch_list_item_zfb is 1. It pairs with
     * menu_name_array_01.
     */
    private int[] menu_image_array_01 = { R.drawable.yaloeka };

    /**
     * Titles for the four-entry local list. Positions 0 to 3 here are the positions itemClick's
     * local listeners switch on, so reordering this array changes which screen each row opens.
     */
    private int[] menu_name_array = { R.string.app_chongzhika_3, R.string.app_chongzhika_1, R.string.app_chongzhika_2, R.string.app_chongzhika_4 };

    private int[] menu_name_array_01 = { R.string.app_chongzhika_3 };
    
    /**
     * The list view that both the local and server adapters are set on. It is found in onCreate
     * and so is non-null from onResume onward.
     */
    private CornerListView cornerListView = null;
    
    //提示框
    private ProgressDialog progressDialog = null;
    
    //储存解析过来的XML信息
    private PayListXml payList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No adapter or click listener is set here; onResume and postExecute install both once the
        // list mode is known.
        setContentView(R.layout.chongzhilist);

        // 返回按钮可见
        index_left_tx2 = (TextView) findViewById(R.id.index_left_tx2);
        index_left_tx2.setVisibility(View.VISIBLE);

        // 标题设置
        String myTitle = getString(R.string.chongzhi_zhcz);
        mTitleView = (TextView) findViewById(R.id.index_center_tx2);
        mTitleView.setVisibility(View.VISIBLE);

        if (myTitle != null) {
            mTitleView.setText(myTitle);
        }

        cornerListView = (CornerListView)findViewById(R.id.chongzhi_list);
        
    }

    /**
     * Installs the tap handler that matches the list currently shown. It reads
     * Common.ch_list_item_local: 1 means the local arrays are shown, and any other value means
     * payList.payList is shown. The server branch is only reached from postExecute after a
     * successful parse, so payList is non-null there.
     */
    private void itemClick(){
        if(Common.ch_list_item_local == 1 ){
            
            if(Common.ch_list_item_zfb == 1 ){
                // With ch_list_item_zfb equal to 1 the adapter holds only menu_name_array_01's
                // single row. Only position 0 can be tapped, even though this listener handles
                // positions 0 to 3.
                cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        Intent intent = new Intent();

                        // Row 0 opens the IP card screen, which needs a bound phone number. When
                        // the number is empty, Common.InitSettingsFile is run and the number is
                        // checked again. Only if it is still empty is the binding tip toasted, and
                        // no screen is started.
                        if (position == 0) {
                                                    
                            if(Common.iMyPhoneNumber.length() == 0)
                                Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);

                            if(Common.iMyPhoneNumber.length() == 0){
                                
                                    String tip = getApplicationContext().getString(R.string.app_tip_bangding);
                                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();                             
                                
                            }else{
                            
                                Bundle bundle = new Bundle();
                                bundle.putString("m_mtype", "3");
                                bundle.putString("m_title", getString(R.string.app_chongzhika_3));
                                bundle.putString("phoneNum", Common.iMyPhoneNumber);
                                intent.putExtra("key", bundle);
                                intent.setClass(ChongZhiListActivity.this, ChongzhiIPCardActivity.class);
                                startActivity(intent);
                                
                            }


                        } else if (position == 1) {

                            // Rows 1, 2 and 3 open ChongzhiActivity with m_mtype "1", "2" and "4"
                            // and their titles. For example, tapping row 2 sends m_mtype "2" and
                            // app_chongzhika_2. Money, destination money, URL and m_type are sent
                            // as empty strings.
                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                           
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "1");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_1));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);
                            
                            startActivity(intent);

                        } else if (position == 2) {
                            
                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "2");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_2));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);
                            
                            startActivity(intent);

                        } else if (position == 3) {

                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "4");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_4));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);

                            startActivity(intent);

                        }
                    }
                });
            }else{
                // Same position-to-screen mapping as the single-entry branch, here applied to the
                // four-row list from menu_name_array, where all four positions are reachable.
                cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        Intent intent = new Intent();

                        if (position == 0) {
                                                    
                            if(Common.iMyPhoneNumber.length() == 0)
                                Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);

                            if(Common.iMyPhoneNumber.length() == 0){
                                
                                    String tip = getApplicationContext().getString(R.string.app_tip_bangding);
                                    Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();                             
                                
                            }else{
                            
                                Bundle bundle = new Bundle();
                                bundle.putString("m_mtype", "3");
                                bundle.putString("m_title", getString(R.string.app_chongzhika_3));
                                bundle.putString("phoneNum", Common.iMyPhoneNumber);
                                intent.putExtra("key", bundle);
                                intent.setClass(ChongZhiListActivity.this, ChongzhiIPCardActivity.class);
                                startActivity(intent);
                                
                            }


                        } else if (position == 1) {

                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                           
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "1");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_1));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);
                            
                            startActivity(intent);

                        } else if (position == 2) {
                            
                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "2");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_2));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);
                            
                            startActivity(intent);

                        } else if (position == 3) {

                            intent.setClass(ChongZhiListActivity.this,
                                    ChongzhiActivity.class);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("m_mtype", "4");
                            bundle.putString("m_type","");
                            bundle.putString("m_title", getString(R.string.app_chongzhika_4));
                            
                            bundle.putString("m_money", "");
                            bundle.putString("m_destmoney", "");
                            bundle.putString("m_url", "");
                            
                            intent.putExtra("key", bundle);

                            startActivity(intent);

                        }
                    }
                });
            }

        }else{
            cornerListView
            .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    
                    // position indexes payList.payList after the sort done in postExecute. The
                    // adapter was built from that same sorted list, so row and entry line up.
                    Paylist pl = payList.payList.get(position);
                    
                    if(pl != null){
                        String title = pl.title;
                        String type = pl.type;
                        
                        System.out.println("type的值:"+type);
                        
                        // Type "3" entries go to the IP card screen with the same phone-number
                        // binding check as the local row 0. The entry's own type and title are
                        // passed instead of fixed values.
                        if(type != null && type.equals("3")){
                            if(Common.iMyPhoneNumber.length() == 0)
                                Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
                            if(Common.iMyPhoneNumber.length() == 0){
                                String tip = getApplicationContext().getString(R.string.app_tip_bangding);
                                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                            }else{
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("m_mtype", type);
                                bundle.putString("m_title", title);
                                bundle.putString("phoneNum", Common.iMyPhoneNumber);
                                intent.putExtra("key", bundle);
                                intent.setClass(ChongZhiListActivity.this, ChongzhiIPCardActivity.class);
                                startActivity(intent);
                            }
                            // Ends handling here so a type "3" entry does not also fall through to
                            // the generic sub-list screen below.
                            return;
                        }
                        
                        // Type "8" opens OtherChongzhiActivity. It receives both the tapped
                        // Paylist and the whole parsed PayListXml as extras, which Intent.putExtra
                        // accepts only for Serializable or Parcelable objects.
                        if(type != null && type.equals("8")){
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("type", type);
                            bundle.putString("title", title);
                            
                            intent.putExtra("key", bundle);
                            intent.putExtra("paylist", pl);
                            intent.putExtra("paylistXml", payList);
                            
                            intent.setClass(ChongZhiListActivity.this, OtherChongzhiActivity.class);
                            startActivity(intent);
                        }else{
                            // Every other type opens ChongZhiListSubActivity with the tapped
                            // entry. The phone number is passed as it currently stands, without
                            // the binding check used for type "3", so it may be empty.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("type", type);
                            bundle.putString("title", title);
                            bundle.putString("phoneNum", Common.iMyPhoneNumber);
                            intent.putExtra("key", bundle);
                            intent.putExtra("paylist", pl);
                            intent.setClass(ChongZhiListActivity.this, ChongZhiListSubActivity.class);
                            startActivity(intent);
                        }
                        
                        
                    }
                }
            });
            
        }
    }
    
    /**
     * Builds rows from server entries, keeping the list's order. A null list gives an adapter with
     * no rows.
     */
    private SimpleAdapter getMenuAdapter(List<Paylist> pList) {

        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        if(pList != null){
            for (int i = 0; i < pList.size(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                String title = pList.get(i).title;
                // Null titles and types become empty strings, so the row shows blank text and the
                // type comparisons below do not throw.
                if(title==null)title = ""; 
                String type = pList.get(i).type;
                if(type==null)type = ""; 
                
                map.put("title", title);
                // Picks the row icon by type. For example, type "1" gets ka_icon_14, the same icon
                // as the local row that sends m_mtype "1". Types "6" and "8" have their own icons,
                // and any unrecognised type, including empty, falls back to yaloeka, the type "3"
                // icon.
                if(type != null && type.equals("6")){
                    map.put("img", R.drawable.ka_icon_6);
                }else if(type != null && type.equals("3")){
                    map.put("img", R.drawable.yaloeka);
                }else if(type != null && type.equals("1")){
                    map.put("img", R.drawable.ka_icon_14);
                }else if(type != null && type.equals("2")){
                    map.put("img", R.drawable.ka_icon_15);
                }else if(type != null && type.equals("4")){
                    map.put("img", R.drawable.ka_icon_3);
                }else if(type != null && type.equals("8")){
                    map.put("img", R.drawable.ka_icon_8);
                }else{
                    map.put("img", R.drawable.yaloeka);
                }
                data.add(map);
            }
        }
        // SimpleAdapter binds each map's "title" to R.id.title and its "img" resource id to
        // R.id.img in the more_list_item row layout.
        SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
                R.layout.more_list_item, new String[] { "title", "img" },
                new int[] { R.id.title, R.id.img });
        return simperAdapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Common.ch_list_item_local is static and shared, so the mode persists across instances.
        // After a failed fetch, postExecute sets it to 1, and later resumes take this local
        // branch.
        if(Common.ch_list_item_local == 1){
            if(Common.ch_list_item_zfb == 1){
                cornerListView.setAdapter(getMenuAdapter(menu_name_array_01, menu_image_array_01));
            }else{
                cornerListView.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
            }
            // The listener is reinstalled after every local adapter change so its position mapping
            // matches the rows just set.
            itemClick();
        }else{
            //从服务器上获取列表信息
            if(payList == null)
                submitPayList();
        }
    }

    /**
     * Builds rows from parallel resource arrays, using menuNameArray's length as the row count.
     * imageResourceArray must be at least that long, or indexing it throws
     * ArrayIndexOutOfBoundsException.
     */
    private SimpleAdapter getMenuAdapter(int[] menuNameArray,
            int[] imageResourceArray) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String title = getApplicationContext().getString(
                    menuNameArray[i]);
            map.put("title", title);
            map.put("img", imageResourceArray[i]);
            data.add(map);
        }
        SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
                R.layout.more_list_item, new String[] { "title", "img" },
                new int[] { R.id.title, R.id.img });
        return simperAdapter;
    }
    
    /**
     * 提交充值列表类型
     */
    private void submitPayList(){
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        // The dialog is created indeterminate and non-cancelable, then setCancelable(true) lets
        // the back key dismiss it. Dismissing only hides the dialog; the request keeps running and
        // postExecute still fires.
        progressDialog = ProgressDialog.show(this, title, tip, true, false);
        progressDialog.setCancelable(true);
        
        // The request goes to the server base URL followed by the pay-list path, with only the
        // account as a parameter.
        String url = Common.iServerUrl() + Common.iPayListPath();
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("account", Common.iAccount); 

        // Common.Map2String turns the parameter map into the body string sent with the POST.
        String content = Common.Map2String(map);
        
        // This activity is passed as the RequestTaskInterface callback, so the response text comes
        // back through postExecute.
        RequestTask task = new RequestTask(ChongZhiListActivity.this, url,
                content, "POST", ChongZhiListActivity.this);
        task.execute(url);
    
    }
    

    @Override
    public void postExecute(String Result) {
        // Guarded because postExecute can only follow submitPayList, but the dialog field starts
        // null.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        
        if(Result != null && Result.length()>0){  //充值列表

            payList = null;
            // doParse fills payList.code and payList.payList from the response text; the check
            // below decides whether they are usable.
            payList = new PayListXml();
            payList.doParse(Result);
            
            /**1表示使用本地的列表 2表示使用从后台获取的列表
             */
            Common.ch_list_item_local = 2; 
            
            // Success needs code "0" and a non-null entry list. An empty entry list still counts
            // as success and shows an empty menu in server mode.
            if(payList != null && payList.code != null && payList.code.equals("0") && payList.payList != null){
                //重新排列
                Collections.sort(payList.payList);
                // Collections.sort reorders the parsed list in place by Paylist's natural
                // ordering. The click handler later indexes this same reordered list.
                cornerListView.setAdapter(getMenuAdapter(payList.payList));
            }else{  
                
                //优先显示本地列表
                Common.ch_list_item_local = 1; 
                
                // A response that parsed without code "0" switches back to local mode and shows
                // the one-row or four-row list according to ch_list_item_zfb.
                if(Common.ch_list_item_zfb == 1){
                    cornerListView.setAdapter(getMenuAdapter(menu_name_array_01, menu_image_array_01));
                }else{
                    cornerListView.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
                }
            }
        }else{
            //优先显示本地列表
            Common.ch_list_item_local = 1; 
            // A null or empty response also falls back to the local list. That leaves
            // ch_list_item_local at 1, so later resumes stay local.
            if(Common.ch_list_item_zfb == 1){
                cornerListView.setAdapter(getMenuAdapter(menu_name_array_01, menu_image_array_01));
            }else{
                cornerListView.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
            }
        }

        //为当前显示的列表配置点击事件
        itemClick();
    }

}
