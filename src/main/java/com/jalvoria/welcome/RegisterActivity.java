/*
 * Registers a phone number and password with the server and, depending on the reply, either opens
 * the SMS code screen or confirms the account directly. The register button validates the fields
 * and sends a POST through RequestTask. Each reply comes back to postExecute, and the shared
 * request_type field decides whether parserXmlBangding or parserXml reads it. Both steps retry
 * automatically. A final success copies the credentials into Common and the "login" preferences,
 * then opens YaloeActivity.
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

public class RegisterActivity extends BaseActivity {
	
	EditText numberText;
	EditText passwordText;
	private Button register_btn;
	ProgressDialog progressDialog = null;
	private String m_Code = "";
	private String code="";
	private int submitCount=0;
	private int submitValidateCount = 0;
	/**
	 * parserXmlBangding overwrites mAccount, mPassword and validatecode from the register reply,
	 * so later steps send whatever the server returned for them.
	 */
	private String mAccount="";
	private String mNumber="";
	private String mPassword="";
	private String validatecode = "";
	private int request_type=1;//1:表示注册，2：表示短信验证
	private TextView more_title_name;
	private Button more_title_back;
	private SharedPreferences sp=null;
    /**
     * The number field is prefilled from the launching intent's "key" bundle, with
     * Common.iNativePhoneNumber as the fallback when that entry is null or empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = this.getSharedPreferences("login", MODE_PRIVATE);
        setContentView(R.layout.new_register);
    	more_title_name = (TextView) findViewById(R.id.more_title_name);
    	String title = getString(R.string.register_info_25);
    	more_title_name.setText(title);
        Intent intent = this.getIntent();
    	if(intent!=null){
    		Bundle mbundle = intent.getBundleExtra("key");
    		if(mbundle!=null){
    			mNumber = mbundle.getString("phonenumber");
    		}
    	}
    	numberText = (EditText)findViewById(R.id.welcome_manual_number_etv);
    	//手机号
    	if(mNumber!=null&&mNumber.length()>0) 
    		numberText.setText(mNumber);
    	else if(Common.iNativePhoneNumber!=null&&Common.iNativePhoneNumber.length()>0){
    		numberText.setText(Common.iNativePhoneNumber);
    	}
    	//密码
    	passwordText = (EditText)findViewById(R.id.welcome_manual_password_etv);
    	register_btn = (Button)findViewById(R.id.welcome_manual_register_btn);
    	register_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitRegister();
				
			}
		});
    	//返回
    	more_title_back= (Button) findViewById(R.id.more_title_back);
    	more_title_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
				
			}
		});
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
	protected void onDestroy() {
	
		super.onDestroy();
	}
    
    /**
     * An empty number or password shows a toast and sends nothing. Both values are kept in fields
     * because postExecute reuses them for retries and for the next step.
     */
    private void submitRegister(){
		mNumber = numberText.getText().toString();
		if(mNumber.length()==0){
			String loginStr = getString(R.string.bangding_7);
			Toast.makeText(getApplicationContext(),loginStr,Toast.LENGTH_SHORT).show();
			return;
		}
		mPassword = passwordText.getText().toString();
		if(mPassword.length()==0){
			String loginStr = getString(R.string.bangding_8);
			Toast.makeText(getApplicationContext(),loginStr,Toast.LENGTH_SHORT).show();
			return;
		}
		submitCount = 0;
		submitValidateCount = 0;
		// The counters are reset before the first attempt, so one tap sends at most three register
		// requests, the first and two automatic retries, and likewise three confirm requests.
		submitBangding(mNumber,mPassword,true);
    }
    /**
     * Only the first attempt (dialg true) opens the progress dialog; retries pass false and leave
     * the open one showing. request_type is set before sending so the reply is routed to
     * parserXmlBangding. submitCount rises after execute, so it is 1 once the first request has
     * been sent.
     */
    private void submitBangding(String number,String password,boolean dialg) {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if(dialg){
			progressDialog = ProgressDialog.show(this, title, tip, true,false);
			progressDialog.setCancelable(true);
		}
		request_type = 1;
		String URL = Common.iServerUrl+Common.iBangdinghaomaPath();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msisdn", number);
		params.put("password",password);
		// smsvalidate 0 and validate 1 are put in as numbers and added to the request body by
		// Common.Map2String together with the credentials.
		params.put("smsvalidate",0);
		params.put("validate",1);
		String requestXML = Common.Map2String(params);
		RequestTask requestTask = new RequestTask(this,URL,requestXML,"POST",this);
		requestTask.execute(new String[] {URL });
		submitCount++;
	}
    /**
     * Handles the server reply for whichever request was sent last, branching on request_type.
     */
    @Override
	public void postExecute(String Result) {
    	if (request_type == 1) {
			int ret = parserXmlBangding(Result);
    		// 0 and -1 end the flow with a message and no retry. Any other value except 1 falls to
    		// the retry branch, including -100 (no usable code) and -101 (empty reply).
    		if (ret == 0 ||ret==-1) {
				if (progressDialog != null)
					progressDialog.dismiss();
				String tip = getString(R.string.register_info_14);
				Toast.makeText(getApplicationContext(), tip,
						Toast.LENGTH_SHORT).show();
			}else if (ret == 1) {
				// A validatecode of "1" or an smsflag of "1" (stored in Common.smsvalidate by the
				// parser) means the user must type an SMS code, so the credentials move to
				// ValidateActivity. Otherwise the account is confirmed directly with an empty
				// code.
				if ((validatecode != null && validatecode.equals("1")) || Common.smsvalidate ==1 ) {
					if (progressDialog != null)
						progressDialog.dismiss();
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("account", mAccount);
					bundle.putString("number", mNumber);
					bundle.putString("password", mPassword);
					bundle.putString("validatecode", validatecode);
					intent.putExtra("key", bundle);
					intent.setClass(RegisterActivity.this,
							ValidateActivity.class);
					startActivity(intent);
					RegisterActivity.this.finish();
				} else {
					// The progress dialog stays open here and is dismissed when the request_type 2
					// reply is handled.
					submitValidate(mAccount, mNumber, mPassword,"", true);
				}
			}else {
				if (submitCount < 3) {
					submitBangding(mNumber,mPassword,false);
				} else {
					if (progressDialog != null)
						progressDialog.dismiss();
					String tip = getString(R.string.register_info_15);
					Toast.makeText(getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();
				}
			}
    		
		}else if(request_type == 2){
			// parserXml returns 0 only for a code text of exactly "0".
			int ret = parserXml(Result);
			if (ret == 0) {
				if (progressDialog != null)
					progressDialog.dismiss();
				// The confirmed credentials become process-wide in Common before
				// clientInterfaceOne and updateSettingFile run. They are also written to the
				// "login" preferences, which commit() saves synchronously before YaloeActivity
				// starts.
				Common.iMyPhoneNumber = mNumber;
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				clientInterfaceOne(mNumber);
				Common.updateSettingFile(this,MODE_PRIVATE);
				//保存登录信息
	    		SharedPreferences.Editor edit =  sp.edit();
	    		edit.putString("iAccount", mAccount);
	    		edit.putString("iPassword", mPassword);
	    		edit.putString("iMyPhoneNumber", mNumber);
	    		edit.commit();
    			
				Intent intent= new Intent();
				intent.setClass(RegisterActivity.this,YaloeActivity.class);
				startActivity(intent);
				RegisterActivity.this.finish();
			} else {
				if (submitValidateCount < 3)
					submitValidate(mAccount, mNumber, mPassword,"", false);
				else {
					if (progressDialog != null)
						progressDialog.dismiss();
					String tip = getString(R.string.register_info_15);
					Toast.makeText(getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
    /**
     * Walks Root, then ret, with a pull parser and returns the integer found in code. It returns
     * -101 for a null or empty string and -100 when no usable code is read. The number, password,
     * validatecode and smsflag children update fields as a side effect, and a literal text "null"
     * is ignored. For example, a ret holding code 1 and smsflag 1 returns 1 and sets
     * Common.smsvalidate to 1. Any exception, such as a non-integer code, is printed and the value
     * found so far is returned.
     */
    private int parserXmlBangding(String xmlString){
		int res = -100;
		InputStreamReader reader = null;
		ByteArrayInputStream in = null;
		if(xmlString==null||xmlString.length()<=0) return -101;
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
					// Each child of ret is read as start tag, text, end tag. The loop runs while
					// the next event is a start tag, and ret's end tag is then required.
					while (xr.next() == XmlPullParser.START_TAG) {
						String retTag = xr.getName();
						if ("code".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null"))
									res = Integer.parseInt(xmlText);
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						} else if ("number".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null"))
									mAccount = xmlText;
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						} else if ("password".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null"))
									mPassword = xmlText;
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						} 
						else if ("validatecode".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null"))
									validatecode = xmlText;
							}
							xr.require(XmlPullParser.END_TAG, retTag);
						}
						
						else if ("smsflag".equalsIgnoreCase(retTag)) {
							xr.require(XmlPullParser.START_TAG, retTag);
							xr.next();
							String xmlText = xr.readText();
							if (xmlText.length() > 0) {
								if (!xmlText.equals("null")){
									// Any non-"null" value other than "1" resets the shared flag
									// to 0, so a 1 left by an earlier reply does not carry over.
									if(xmlText.equals("1"))
										Common.smsvalidate = 1;
									else Common.smsvalidate = 0;
								}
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
		}finally{
			try {
				if(reader!=null) reader.close();
				if(in!=null) in.close();
			} catch (IOException e) {
			}
		}
		return res;
	}
    /**
     * Builds the confirmation request by hand. request_type is set to 2 first so the reply goes to
     * parserXml. Each text value passes through escapeXml, and smsvalidate carries the flag set by
     * the last register reply.
     */
    private void submitValidate(String account,String number,String password,String validatecode , boolean dialg) {
		
			request_type = 2;
			String URL = Common.iServerUrl
					+ Common.iValidatePhoneNumberPath();
			String requestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
				+ "<account>"
				+ escapeXml(account)
				+ "</account>"
				+ "<msisdn>"
				+ escapeXml(number)
				+ "</msisdn>"
				+ "<password>"
				+ escapeXml(password) + "</password>" + "<smsvalidate>" + Common.smsvalidate + "</smsvalidate>" 
				+ "<validatecode>"+escapeXml(validatecode)+"</validatecode>"
				+ "</request>";
			RequestTask requestTask = new RequestTask(this,URL,requestXML,"POST",this);
			requestTask.execute(new String[] {URL });
			submitValidateCount++;
		}
    //转义XML特殊字符
    private static String escapeXml(String value) {
		if (value == null)
			return "null";
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
    /**
     * Same walk as parserXmlBangding, but the code only maps to 0 (text exactly "0") or -1 (any
     * other text, or no code), and -2 means a null or empty reply. The number tag's text is read
     * but nothing is stored.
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
