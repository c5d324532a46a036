/*
 * Shows a four-row list of call settings, and each row opens a dialog that edits one value kept in
 * static fields of Common. Each dialog first reloads the saved settings with
 * Common.InitCallSetData, so it starts from the stored value. On OK it writes the choice back into
 * Common, then calls updateCallSetData and updateSettingFile. The select_* fields hold the pending
 * choice between taps on a dialog item and the OK press.
 */
package com.jalvoria.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvoria.Common;
import com.jalvoria.CornerListView;
import com.jalvoria.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CallSettingActivity1 extends Activity {

	TextView mTitleView;
	EditText numberText;
	EditText oldPasswordText;
	EditText passwordText;
	EditText passwordText2;

	private Button title_btn_back;
	private Button title_btn_ok;

	ProgressDialog progressDialog = null;

	private CornerListView cornerListView1 = null;

	/**
	 * Parallel to menu_name_array1: index i of both arrays forms list row i, and rows 0 to 3 match
	 * the position branches in the item click listener, so order and length must stay in step.
	 */
	int[] menu_image_array1 = { R.drawable.more_3g, R.drawable.more_3g,
			R.drawable.more_bindcall, R.drawable.more_calldisp };

	int[] menu_name_array1 = { R.string.more_callsetting_1, R.string.more_ipsz,
			R.string.more_bhfs, R.string.more_showorhide };

	/**
	 * Pending dial mode picked in the row 2 dialog; it reaches Common.iCallType only when OK is
	 * pressed.
	 */
	int select_type = 0;

	/**
	 * Pending show-number choice from the row 3 dialog; it is copied to Common.iCallShowNumber on
	 * OK.
	 */
	int select_show_type = 0;

	// 使用网络呼叫选择
	int select_usecall_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.call_settings);

		// Loads stored settings before copying them, so the pending selections start from the
		// saved values and not from zero.
		Common.InitCallSetData(CallSettingActivity1.this,MODE_PRIVATE);

		select_usecall_type = Common.iUseCallType;
		select_type = Common.iCallType;
		select_show_type = Common.iCallShowNumber;

		mTitleView = (TextView) this.findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.more_hjsz);

		title_btn_back = (Button) this.findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) this.findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		createListView1();
	}

	private void createListView1() {
		cornerListView1 = (CornerListView) this
				.findViewById(R.id.callsetting_list1);

		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1,
				menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each branch reloads the settings before building its dialog, so the preselected
				// item reflects the latest saved value. Leaving a dialog without OK leaves Common
				// unchanged.
				if (position == 0) {
					Common.InitCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
					select_usecall_type = Common.iUseCallType;
					new AlertDialog.Builder(CallSettingActivity1.this)
							.setTitle(
									CallSettingActivity1.this
											.getString(R.string.more_callsetting_1))
							.setSingleChoiceItems(R.array.use_call_setting,
									Common.iUseCallType,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only records the tapped index; nothing is saved
											// until the positive button runs.
											select_usecall_type = which;
										}
									})
							.setPositiveButton(
									CallSettingActivity1
											.this
											.getString(R.string.app_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Assigns before the two update calls, so the new
											// choice is already in Common when they run.
											Common.iUseCallType = select_usecall_type;
											Common.updateCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
											Common.updateSettingFile(CallSettingActivity1.this,MODE_PRIVATE);
										}
									}).create().show();
				}else if(position == 1){
					LayoutInflater factory = LayoutInflater.
							from(CallSettingActivity1.this);
					// The view is inflated with no parent because the dialog hosts it through
					// setView.
					View contentView = factory.inflate(R.layout.dialog_view,null);
					
					
					final EditText etPrf = (EditText)contentView.findViewById(R.id.call_dialog_ipprf);
					final EditText etDiv = (EditText)contentView.findViewById(R.id.call_dialog_ipdiv);
					
					Common.InitCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
					// Prefills both fields with the stored Common.iCallIPprf and Common.iCallIPdiv
					// strings.
					etPrf.setText(Common.iCallIPprf);
					etDiv.setText(Common.iCallIPdiv);
					
					new AlertDialog.Builder(CallSettingActivity1.this)
					.setTitle(
							CallSettingActivity1.this
									.getString(R.string.more_ipsz)).setView(contentView)
					.setPositiveButton(
									CallSettingActivity1
											.this
											.getString(R.string.app_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The field texts are stored as typed, with no checks,
											// so an empty field is saved as an empty string.
											Common.iCallIPprf = etPrf.getText().toString();
											Common.iCallIPdiv = etDiv.getText().toString();
											Common.updateCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
											Common.updateSettingFile(CallSettingActivity1.this,MODE_PRIVATE);
										}
									})
					.setNegativeButton(
							CallSettingActivity1.this
											.getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
										// Cancel does nothing beyond the dialog's default
										// dismissal, so the edited text is discarded.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).create().show();
				}
				else if (position == 2) {
					Common.InitCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
					select_type = Common.iCallType;
					new AlertDialog.Builder(CallSettingActivity1.this)
							.setTitle(
									CallSettingActivity1.this
											.getString(R.string.more_bhfs))
							.setSingleChoiceItems(R.array.call_setting1,
									Common.iCallType,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											select_type = which;
										}
									})
							.setPositiveButton(
									CallSettingActivity1
											.this
											.getString(R.string.app_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Writes the pending dial mode and persists it, the
											// same way as the row 0 dialog.
											Common.iCallType = select_type;
											Common.updateCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
											Common.updateSettingFile(CallSettingActivity1.this,MODE_PRIVATE);
										}
									}).create().show();
				} else if (position == 3) {
					Common.InitCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
					select_show_type = Common.iCallShowNumber;
					new AlertDialog.Builder(CallSettingActivity1.this)
							.setTitle(
									CallSettingActivity1.this
											.getString(R.string.more_showorhide))
							.setSingleChoiceItems(R.array.call_show_setting,
									Common.iCallShowNumber,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											select_show_type = which;
										}
									})
							.setPositiveButton(
									CallSettingActivity1
											.this
											.getString(R.string.app_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Saves the chosen show-number index, for example 1
											// when the second entry of call_show_setting was
											// tapped.
											Common.iCallShowNumber = select_show_type;
											Common.updateCallSetData(CallSettingActivity1.this,MODE_PRIVATE);
											Common.updateSettingFile(CallSettingActivity1.this,MODE_PRIVATE);
										}
									}).create().show();
				}
			}
		});
	}

	/**
	 * Builds one map per entry of menuNameArray, with keys "title" and "img" bound to R.id.title
	 * and R.id.img in more_list_item. The loop uses the name array's length, so imageResourceArray
	 * must be at least as long. For example, index 2 yields the more_bhfs string with the
	 * more_bindcall image.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = getApplicationContext()
					.getString(menuNameArray[i]);
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
		return simperAdapter;
	}

}
