/*
 * Login screen that posts the number and password to the server and routes the XML reply.
 * submitLogin checks the inputs, and submitBangding sends the request with request_type set to 1.
 * postExecute, called back with the RequestTask result, uses request_type to pick
 * parserXmlBangding or parserXml. On success it saves the credentials to Common and to the "login"
 * preferences, then opens YaloeActivity. Failed parses or unknown codes are retried silently until
 * three requests have been sent. mAccount, mPassword and validatecode are written by the parser
 * and read by later steps.
 */
package com.jalvoria.welcome;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvoria.BaseActivity;
import com.jalvoria.Common;
import com.jalvoria.NewFindPwdActivity;
import com.jalvoria.R;
import com.jalvoria.YaloeActivity;
import com.jalvoria.http.RequestTask;
import com.jalvoria.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;
import org.xmlpull.v1.XmlPullParser;

public class LoginActivity extends BaseActivity {
	private SharedPreferences mPref;
	EditText numberText,  passwordText;
	 ProgressDialog progressDialog =null;
	/**
	 * mAccount is only set from the server reply. mPassword starts as the typed password but is
	 * replaced by any password the reply returns.
	 */
	private String mAccount="", mNumber = "", mPassword = "";
	private String validatecode = "";
	/**
	 * request_type tells postExecute which reply it is handling: 1 for login, 2 for validation.
	 * The two counters count sent requests for the retry limits.
	 */
	private int request_type = 1, submitCount=0, submitValidateCount=0;
	/**
	 * Holds the "login" preference file where a successful login stores the account, password and
	 * number.
	 */
	private SharedPreferences sp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		sp = getSharedPreferences("login",MODE_PRIVATE);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		numberText =  (EditText) findViewById(R.id.account_no);
		// Pre-fills the number field, preferring the saved login number over the device's own
		// number.
		if(Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length()>0){
			numberText.setText(Common.iMyPhoneNumber);
		}else if(Common.iNativePhoneNumber != null && Common.iNativePhoneNumber.length()>0){
			numberText.setText(Common.iNativePhoneNumber);
		}
		passwordText =(EditText)findViewById(R.id.account_pw);
		login_btn =  (Button)findViewById(R.id.login_btn);
		login_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				submitLogin();
			}});
		if (getResources().getBoolean(R.bool.enable_push_id)) {
			Compatibility.initPushNotificationService(LoginActivity.this);
		}
		// Starts the call service early so it is ready when a login succeeds and postExecute gives
		// it the activity for incoming calls.
		if(!LinphoneService.isReady())startService(new Intent().setClass(this, LinphoneService.class));
	}
	
	private Button login_btn;
	
	/**
	 * Passes the typed number on under "phonenumber", inside a Bundle stored under "key".
	 */
	public void onClickRegister(View v) {
		String num = numberText.getText().toString(); 
		Intent intent = new Intent();  
		Bundle bundle = new Bundle();  
	    bundle.putString("phonenumber",num);  
	    intent.putExtra("key", bundle); 
		intent.setClass(this, RegisterActivity.class);  
		startActivity(intent);
	}
	public void onClickForget(View v) {
		String num = numberText.getText().toString(); 
		
		Intent intent = new Intent();  
		Bundle bundle = new Bundle();  
	    bundle.putString("phonenumber",num);  
	    intent.putExtra("key", bundle); 
		intent.setClass(this, NewFindPwdActivity.class);  
		startActivity(intent);
	}
	
	
	private void submitLogin(){
		mNumber = numberText.getText().toString();
		if (mNumber.length()==0){
			String tip = getString(R.string.bangding_7);
			Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
		} else {
			mPassword = passwordText.getText().toString();
			if(mPassword.length()==0){
				String tip = getString(R.string.bangding_8);
				Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
			}else{
				// Resetting here gives every button press a fresh budget of three attempts.
				submitCount = 0;
				submitBangding(mNumber, mPassword, true);
			}
		}
	}
	
	/**
	 * The progress dialog is only created on the first attempt. Retries pass false, so the dialog
	 * from the first attempt stays up until a final outcome dismisses it.
	 */
	private void submitBangding(String number, String password, boolean show) 
	{
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if(show)
		{
			progressDialog = ProgressDialog.show(this,title,tip,true,false);
			progressDialog.setCancelable(true);
		}
		
		// Must be set before the request goes out, because postExecute reads it to choose the
		// parser.
		request_type = 1;
		String url = Common.iServerUrl+Common.iBangdinghaomaPath();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("msisdn", number);
		map.put("password", password);
		// Login request: smsvalidate 0 and validate 1, unlike submitValidate, which sends validate
		// 0.
		map.put("smsvalidate", 0);
		map.put("validate", 1);
		String content = Common.Map2String(map);
		RequestTask task = new RequestTask(this,url,content,"POST",this);
		task.execute(url);
		// Counts after sending. The first attempt makes it 1 and each retry adds one, so the check
		// submitCount < 3 allows three requests in all.
		submitCount++;		
	}
	
	
	@Override
	public void postExecute(String Result){
		if(request_type==1){
			//解析xml
			int ret = parserXmlBangding(Result);		
			if(ret == 0)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				// mAccount and mPassword now hold whatever the reply supplied, so the stored
				// values can differ from what was typed.
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.iMyPhoneNumber = mNumber;	
				clientInterfaceOne(mNumber);
				sp.edit().putString("iAccount", mAccount).putString("iPassword", mPassword).putString("iMyPhoneNumber", mNumber).commit();
				Common.updateSettingFile(this, MODE_PRIVATE);
				// Assumes LinphoneService.instance() is available, since onCreate started the
				// service.
				LinphoneService.instance().setActivityToLaunchOnIncomingReceived(YaloeActivity.class);
				Intent intent = new Intent();
				intent.setClass(this,YaloeActivity.class);
				startActivity(intent);
				finish();

			}
			else if(ret == 1)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				String tip =getString(R.string.bangding_15);
				Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
			}
			else if(ret == -1)
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
				String tip =getString(R.string.bangding_11);
				Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Trace: first reply fails with submitCount 1, retry makes it 2; fails again,
				// retry makes it 3; the third failure shows the error and sends nothing more.
				if(submitCount < 3)
				{
					submitBangding(mNumber,mPassword,false);
				}
				else
				{
					if(progressDialog != null)
					{
						progressDialog.dismiss();
					}
					String tip =getString(R.string.bangding_10);
					Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
				}
				
			}
		} else if (request_type==2){

			//解析xml
			int ret = parserXml(Result);		
			if(ret == 0)
			{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				Common.iMyPhoneNumber = mNumber;
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.updateSettingFile(this, MODE_PRIVATE);
				Intent intent = new Intent();
				intent.setClass(this, YaloeActivity.class);
				startActivity(intent);
				finish();
			}else {
				if(submitValidateCount<3){
					// Passes an empty string as validatecode, not the value the login parser
					// stored in the field.
					submitValidate(mAccount, mNumber, mPassword, "", false);
				} else {
					String tip =getString(R.string.app_sms_code_fail);
					Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
				}
			}
		
		
		}
	}
	
	/**
	 * Expects a Root element whose ret child holds code, number, password and validatecode
	 * elements, with tag names matched case-insensitively. Returns -100 if no usable code is found
	 * and -101 for null or empty content.
	 */
	private int parserXmlBangding(String content)
	{
		int ret = -100;
		if(content != null && content.length()>0)
		{			
			//解析数据
			ByteArrayInputStream bais = null;
			InputStreamReader isrx = null;
			try
			{
				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais,"UTF-8");
				XmlReader xmlParser = new XmlReader(isrx);	
				xmlParser.next();
				xmlParser.require(XmlPullParser.START_TAG, "Root");
				// Non-tag events have no name, so only a START_TAG named "ret" enters the inner
				// loop.
				while(xmlParser.next()!= XmlPullParser.END_DOCUMENT)
				{
					String tagname = xmlParser.getName();
					if("ret".equals(tagname))
					{
						xmlParser.require(XmlPullParser.START_TAG, tagname);
						// The inner loop ends at the first event that is not a start tag.
						// Whitespace text between children would therefore end it early.
						while(xmlParser.next() == XmlPullParser.START_TAG)
						{
							String name = xmlParser.getName();
							if("code".equalsIgnoreCase(name))
							{
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								// A literal "null" from the server counts as no value. A
								// non-numeric code makes parseInt throw, which leaves ret at -100.
								if(text.length()>0 && !text.equals("null"))
								{
									ret = Integer.parseInt(text);
								}
								xmlParser.require(XmlPullParser.END_TAG, name);								
							}
							else if("number".equalsIgnoreCase(name))
							{
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								if(text.length()>0 && !text.equals("null"))
								{
									// Side effect: overwrites the fields that postExecute later
									// saves as the account.
									mAccount = text;
								}
								xmlParser.require(XmlPullParser.END_TAG, name);
							}
							else if("password".equalsIgnoreCase(name))
							{
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								if(text.length()>0 && !text.equals("null"))
								{
									mPassword = text;
								}
								xmlParser.require(XmlPullParser.END_TAG, name);
							}
							else if("validatecode".equalsIgnoreCase(name))
							{
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								if(text.length()>0 && !text.equals("null"))
								{
									validatecode = text;
								}
								xmlParser.require(XmlPullParser.END_TAG, name);
							}
						}
						xmlParser.require(XmlPullParser.END_TAG, tagname);
					}
				}
				xmlParser.require(XmlPullParser.END_DOCUMENT, null);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				try
				{
					if(isrx != null)isrx.close();
					if(bais != null)bais.close();
				}catch(IOException ioe){}
			}
		}
		else
		{
			ret = -101;//解析的数据有误.
		}
		return ret;
	}
	private void submitValidate(String account, String number, String password, String validatecode, boolean dialg){
		 // Routes the reply to parserXml; smsvalidate is taken from Common rather than fixed.
		 request_type = 2;
		 String url = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		 Map<String, Object> map = new HashMap<String, Object>();
		 map.put("account", account);
		 map.put("msisdn", number);
		 map.put("password", password);
		 map.put("smsvalidate", Common.smsvalidate);
		 map.put("validate", 0);
		 map.put("validatecode", validatecode);
		 String content = Common.Map2String(map);
		 RequestTask task = new RequestTask(this, url, content, "POST", this);
		 task.execute(url);
		 submitValidateCount++;
	}
	
	/**
	 * Like parserXmlBangding, but it reduces code to 0 only for exactly "0" and -1 for anything
	 * else, and it reads number without using it. Returns -1 when no code is present and -2 for
	 * empty content.
	 */
	private int parserXml(String content){
		int ret = -1;
		if (content!=null && content.length()>0) {
			//解析数据
			ByteArrayInputStream bais = null;
			InputStreamReader isrx = null;
			try {
				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais, "UTF-8");
				XmlReader xmlParser = new XmlReader(isrx);
				xmlParser.next();
				xmlParser.require(XmlPullParser.START_TAG,"Root");
				while(xmlParser.next()!=XmlPullParser.END_DOCUMENT) {
					String tagname = xmlParser.getName();
					if ("ret".equals(tagname)) {
						xmlParser.require(XmlPullParser.START_TAG, tagname);
						while(xmlParser.next() == XmlPullParser.START_TAG){
							String name = xmlParser.getName();
							if ("code".equalsIgnoreCase(name)) {
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								if ( text.length()>0 && !text.equals("null")) {
									if (text.equals("0")) {//成功
										ret = 0;
									}else{//失败
										ret = -1;
									}									
								}
								xmlParser.require(XmlPullParser.END_TAG, name);
							}else if ("number".equalsIgnoreCase(name)) {
								xmlParser.require(XmlPullParser.START_TAG, name);
								xmlParser.next();
								String text = xmlParser.readText();
								if ( text.length()>0 && !text.equals("null")) {
								}
								xmlParser.require(XmlPullParser.END_TAG, name);
							}
						}
						xmlParser.require(XmlPullParser.END_TAG, tagname);
					}
				}
				xmlParser.require(XmlPullParser.END_DOCUMENT, null);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (isrx!=null) {
						isrx.close();
					}
					if (bais!=null) {
						bais.close();
					}
				} catch (IOException e) {

				}
			}
		}else{
			ret = -2;//解析的数据有误.
		}
		return ret;
	}
	@Override
	public void onBackPressed() {
		// Stops the call service that onCreate started before leaving the screen.
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		super.onBackPressed();
	}
}
