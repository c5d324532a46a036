/*
 * Collects the old password and a new password entered twice, checks them locally, then POSTs
 * account, phone number, old and new password to the server with RequestTask. The button handler
 * runs changepassword, which validates and calls submitChangepage. That method shows
 * progressDialog and starts the request. RequestTask calls back into postExecute, which dismisses
 * the dialog and reads the XML reply with parserXml. Only a result of 0 stores the new password in
 * Common and closes the screen.
 */
package com.jalvoria.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.Common;
import com.jalvoria.R;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改登陆密码
 */
public class ChangePasswordActivity extends Activity implements
		RequestTaskInterface {

	TextView mTitleView;
	EditText numberText;
	EditText oldPasswordText;
	EditText passwordText;
	EditText passwordText2;

	private Button title_btn_back;
	private Button title_btn_ok;

	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.changepassword);

		mTitleView = (TextView) this.findViewById(R.id.more_title_name);
		mTitleView.setText(R.string.changepassword_title);

		numberText = (EditText) this.findViewById(R.id.changepassword_edit0);
		// Prefills the number field from Common.iMyPhoneNumber.
		numberText.setText(Common.iMyPhoneNumber);
		
		oldPasswordText = (EditText) this.findViewById(R.id.changepassword_edit1);
		
		passwordText = (EditText) this.findViewById(R.id.changepassword_edit2);
		
		passwordText2 = (EditText) this.findViewById(R.id.changepassword_edit3);

		title_btn_back = (Button) this.findViewById(R.id.more_title_back);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) this.findViewById(R.id.more_title_commit);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_ok_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changepassword();
			}
		});
	}

	private void changepassword() {
		// The network check comes first, so with no connection neither validation nor the request
		// runs.
		if (!Common.detect(this)) {
			Common.showErrorInfo(this, R.string.net_con_error).show();
			return;
		}
		
		final String oldPassword = oldPasswordText.getText().toString();
		// The old password must be non-empty and at most 16 characters; it has no minimum length.
		if(oldPassword.length() == 0){
			String tip = getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		}else if(oldPasswordText.length() > 16){
			String tip = getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		}

		final String password = passwordText.getText().toString();
		if (password.length() == 0) {
			String tip = getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		} else if (password.length() < 6) {
			String tip = getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		} else if (password.length() > 16) {
			String tip = getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		}

		final String password1 = passwordText2.getText().toString();
		// The confirmation is checked only for empty and over 16; the equality test below ties it
		// to the 6 to 16 range of password.
		if (password1.length() == 0) {
			String tip = getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		} else if (password1.length() > 16) {
			String tip = getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		}

		// The comparison is exact and case-sensitive.
		if (!password.equals(password1)) {
			String tip = getString(R.string.changepassword_7);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			
			return;
		}

		submitChangepage(oldPassword,password);
		
	}

	private void submitChangepage(String oldpassword,String newpassword) {

		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// The dialog is created non-cancelable, and the next line then lets the user cancel it.
		progressDialog = ProgressDialog.show(this, title, tip, true, false);
		progressDialog.setCancelable(true);

		// The endpoint is the server base URL plus the path returned by
		// Common.iChangepasswordPath().
		String url = Common.iServerUrl + Common.iChangepasswordPath();
		// 创建参数列表
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("account", Common.iAccount);
		map.put("msisdn", Common.iMyPhoneNumber);
		map.put("password", oldpassword);
		map.put("newpassword", newpassword);

		// Common.Map2String turns the parameter map into the request body; HashMap gives no fixed
		// key order.
		String data = Common.Map2String(map);
		// The activity is passed both as context and as the RequestTaskInterface that receives
		// postExecute.
		RequestTask task = new RequestTask(this, url, data, "POST", this);
		task.execute(url);
	}

	@Override
	public void postExecute(String result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Only 0 counts as success; -1 and -2 both show the changepassword_9 failure message.
		int param = parserXml(result);
		if(param == 0){
			
			// Reads the new password from the field at response time rather than from the value
			// that was sent.
			Common.iPassword = passwordText.getText().toString();
			Common.updateSettingFile(ChangePasswordActivity.this,MODE_PRIVATE);
			
			String tip = getString(R.string.changepassword_8);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			finish();
		}else{
			String tip = getString(R.string.changepassword_9);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns -2 for null or empty content and 0 when the ret/code text is exactly "0". Otherwise
	 * it returns -1, which covers a parse failure or a missing code element.
	 */
	private int parserXml(String content) {
		int result = -1;
		if(content == null || content.length() <= 0){
			result = -2;
			return result;
		}
		
		InputStreamReader reader = null;
		ByteArrayInputStream stream = null;
		try {
			 stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			 reader = new InputStreamReader(stream,"UTF-8");
			XmlReader pullParser = new XmlReader(reader);
			pullParser.next();
			// Throws if the first element is not Root; the catch below then leaves the result at
			// -1.
			pullParser.require(XmlPullParser.START_TAG, "Root");
			while (pullParser.next() != XmlPullParser.END_DOCUMENT) {
				
				String parent = pullParser.getName();
				// Only the ret element is examined; the outer loop skips other events and
				// elements.
				if ("ret".equals(parent)) {
					pullParser.require(XmlPullParser.START_TAG, parent);
					while (pullParser.next() == XmlPullParser.START_TAG) {
						String local = pullParser.getName();
						if ("code".equalsIgnoreCase(local)) {
							pullParser.require(XmlPullParser.START_TAG, local);
							pullParser.next();
							String value = pullParser.readText();
							// An empty code or the text "null" leaves the result unchanged. For
							// example, "0" gives 0 and "3" gives -1.
							if(value.length() > 0 && !value.equals("null")){
								if(value.equals("0")){
									result = 0;
								}else{
									result = -1;
								}
							}
							pullParser.require(XmlPullParser.END_TAG, local);
						}
					}
					pullParser.require(XmlPullParser.END_TAG, parent);
				}
			}
			pullParser.require(XmlPullParser.END_DOCUMENT, null);
			
			if(reader != null){
				reader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			// Closes both streams whatever happened above, and ignores errors raised while closing
			// them.
			try {
				if(reader != null){
					reader.close();
				}
				
				if(stream != null){
					stream.close();
				}
			} catch (IOException e) {
			}
		}
		
		return result;
		
	}
}
