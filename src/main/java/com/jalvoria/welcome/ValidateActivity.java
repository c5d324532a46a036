/*
 * Takes the account, number and password handed over by the register screen, asks the user for the
 * SMS code and confirms it with the server. The button checks the field and posts the request.
 * postExecute parses the reply and retries with the same code until three requests have failed. On
 * success the credentials go into Common and the "login" preferences, and YaloeActivity opens.
 */
package com.jalvoria.welcome;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.BaseActivity;
import com.jalvoria.Common;
import com.jalvoria.R;
import com.jalvoria.YaloeActivity;
import com.jalvoria.http.RequestTask;
import com.jalvoria.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ValidateActivity extends BaseActivity {
	EditText codeEditText;
	TextView mTitleView;
	TextView mTipView;
	Button btn_Ok;
	ProgressDialog progressDialog = null;
	/**
	 * Holds the last entered code so automatic retries in postExecute resend the same value.
	 */
	String codeText = "";
	String account = "";
	String phonenumber = "";
	String password = "";
	private int submitCount = 0;
	private Button validate_btn;
	private TextView more_title_name;
	private Button more_title_back;
	private SharedPreferences sp=null;
	/**
	 * Bundle.getString returns null for a missing key, so an absent entry replaces the empty
	 * default with null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_manual_validate);
		sp = this.getSharedPreferences("login", MODE_PRIVATE);
		Intent intent = this.getIntent();
    	if(intent!=null){
    		Bundle mbundle = intent.getBundleExtra("key");
    		if(mbundle!=null){
    			account = mbundle.getString("account");
    			phonenumber = mbundle.getString("number");
    			password = mbundle.getString("password");
    		}
    	}
    	//返回
    	more_title_back= (Button) findViewById(R.id.more_title_back);
    	more_title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ValidateActivity.this.finish();
				
			}
		});
    	
    	//标题
    	more_title_name = (TextView) findViewById(R.id.more_title_name);
    	String text = this.getString(R.string.register_info_24);
    	more_title_name.setText(text);
    	//验证码
    	codeEditText = (EditText)findViewById(R.id.welcome_validatevode);
    	//下一步
    	validate_btn = (Button)findViewById(R.id.welcome_manual_validatevode_btn);
    	validate_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validate();
			}
		});
    	
	}
	/**
	 * An empty code shows a toast and sends nothing. Otherwise the retry counter is reset, so each
	 * tap allows up to three requests.
	 */
	private void validate() {
		codeText = codeEditText.getText().toString();
		if (codeText.length() == 0) {
			String tip = getString(R.string.app_code);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}
		submitCount = 0;
		submitValidate(account, phonenumber, password, codeText, true);
	}
	/**
	 * Only the first call opens a progress dialog. This request goes through Common.Map2String and
	 * always sends smsvalidate 1 together with the typed code. submitCount rises after each send:
	 * 1, 2, 3.
	 */
	private void submitValidate(String account,String number,String password,String validatecode ,boolean dialg) {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if(dialg){
			progressDialog = ProgressDialog.show(this, title, tip, true, false);
			progressDialog.setCancelable(true);
		}
		String URL = Common.iServerUrl
				+ Common.iValidatePhoneNumberPath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("account",account);
		params.put("msisdn", number);
		params.put("password", password);
		params.put("smsvalidate", 1);
		params.put("validate", 1);
		params.put("validatecode",validatecode);
		String requestXML = Common.Map2String(params);
		RequestTask requestTask = new RequestTask(this,URL,requestXML,"POST",this);
		requestTask.execute(new String[] {URL });
		submitCount++;
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing YaloeActivity in the task.
	 * Any result other than 0 resends the same code while submitCount is below 3: replies to sends
	 * 1 and 2 trigger a resend, and a third failed reply shows the app_sms_code_fail toast.
	 */
	@Override
	public void postExecute(String Result) {
		int ret = parserXml(Result);
		if (ret == 0) {
			if (progressDialog != null)
				progressDialog.dismiss();
			Common.iAccount= account;
			Common.iMyPhoneNumber = phonenumber;
			Common.iPassword = password;
			
			//回应用接口
			//设置参数
			clientInterfaceOne(phonenumber);
			Common.updateSettingFile(this,MODE_PRIVATE);
			
			//保存登录信息
    		SharedPreferences.Editor edit =  sp.edit();
    		edit.putString("iAccount", account);
    		edit.putString("iPassword", password);
    		edit.putString("iMyPhoneNumber", phonenumber);
    		edit.commit();
				
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ValidateActivity.this, YaloeActivity.class);
			startActivity(intent);
			ValidateActivity.this.finish();
		} else {
			if (submitCount < 3)
				submitValidate(account, phonenumber, password, codeText, false);
			else {
				if (progressDialog != null)
					progressDialog.dismiss();
				String tip = getString(R.string.app_sms_code_fail);
				Toast.makeText(getApplicationContext(), tip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Returns 0 only when the code text under Root and ret is exactly "0". It returns -1 when no
	 * code "0" was read, including after a parse error, and -2 for a null or empty reply.
	 */
	private int parserXml(String xmlString){
		int res = -1;
		InputStreamReader reader = null;
		ByteArrayInputStream in = null;
		if(xmlString==null||xmlString.length()<=0) return -2;
		try {
			in = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			reader = new InputStreamReader(in,"UTF-8");
			XmlReader xr = new XmlReader(reader);
			xr.next();
			xr.require(XmlPullParser.START_TAG, "Root");
			while (xr.next() != XmlPullParser.END_DOCUMENT) {
				String name = xr.getName();
				if ("ret".equals(name)) {
					xr.require(XmlPullParser.START_TAG, name);
					while (xr.next() == XmlPullParser.START_TAG) {
						String retTag = xr.getName();
						if ("code".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null")) {
									if(xmlText.equals("0")) res = 0;
									else res = -1;
								}
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						} else if ("number".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								xmlText.equals("null");
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						}
					}
					xr.require(XmlPullParser.END_TAG, name);
				}
			}
			xr.require(XmlPullParser.END_DOCUMENT, null);
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return res;
	}
}
