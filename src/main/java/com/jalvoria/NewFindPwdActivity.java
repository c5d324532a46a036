/*
 * Lets the user request a forgotten password by phone number: a tap on the title bar's right
 * button checks connectivity and validates the number, then submitGetPassword POSTs it to the
 * find-password endpoint through RequestTask. RequestTask calls back into postExecute with the raw
 * reply, which parserXml turns into a status code and, on success, a password held in
 * passwordText. request_type and progressDialog are set when the request goes out and read or
 * cleared when the reply comes back, so submitGetPassword must run before postExecute can act.
 */
package com.jalvoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class NewFindPwdActivity extends Activity implements RequestTaskInterface{
	private EditText new_find_pwd;
	private Button xujie_ip_cz_back01;// 返回按钮
	private TextView xujie_ip_name_type01;// 如果不为空导航文字标题
	private Button xujie_ip_cz01;// 右按钮
	/**
	 * Progress-dialog message, loaded once in init and reused for every request.
	 */
	private String tip = "";
	private Context context = null;
	/**
	 * Filled only by parserXml, and only with a non-empty value other than the literal "null". It
	 * is never reset, so a later reply without a password leaves the earlier value in place.
	 */
	private String passwordText = "";
	/**
	 * Stays -1 until a request is sent; postExecute ignores replies unless this is 5.
	 */
	private int request_type = -1;
	private ProgressDialog progressDialog = null;
	private void init() {
		setContentView(R.layout.new_find_pwd);
		// 初始化导航头
		xujie_ip_cz_back01 = (Button) findViewById(R.id.more_title_back);
		xujie_ip_cz_back01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		// 导航标题
		xujie_ip_name_type01 = (TextView) this
				.findViewById(R.id.more_title_name);
		xujie_ip_name_type01.setText(getString(R.string.register_info_11));
		// 导航右按钮
		xujie_ip_cz01 = (Button) findViewById(R.id.more_title_commit);
		xujie_ip_cz01.setText(getString(R.string.app_ok));
		xujie_ip_cz01.setVisibility(View.VISIBLE);
		xujie_ip_cz01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!Common.detect(NewFindPwdActivity.this)) {
					Common.showErrorInfo(NewFindPwdActivity.this,
							R.string.net_con_error).show();
				} else {
					String iMyPhoneNumber = new_find_pwd.getText().toString().trim();
					if (iMyPhoneNumber != null && iMyPhoneNumber.length() > 0) {
						if (Common.isMobileNO(iMyPhoneNumber)) {
							// The account value depends on Common.PORT: "8008" sends the number as
							// both account and msisdn, "9999" sends an empty account, and any
							// other value sends no request at all.
							if("8008".equals(Common.PORT)){
								submitGetPassword(iMyPhoneNumber, iMyPhoneNumber);
							}else if("9999".equals(Common.PORT)){
								submitGetPassword("", iMyPhoneNumber);
							}
							
						} else {
							Common.showErrorInfo(NewFindPwdActivity.this,
									R.string.chongzhi_input_number_error)
									.show();
						}
					} else {
						Common.showErrorInfo(NewFindPwdActivity.this,
								R.string.bangding_2_1).show();
					}
				}
			}
		});
		
		// The click listener above reads this field, but only on a click after init has returned,
		// so assigning it here is in time.
		new_find_pwd = (EditText) findViewById(R.id.new_find_pwd);
		tip = getString(R.string.app_progress_tip);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		init();
	}
	@Override
	public void postExecute(String strResult) {
		// The dialog is closed before parsing, so it disappears whatever the reply holds.
		dismissDialog();
		if (request_type == 5) {
			// parserXml returns 0 or 1 for a recognised code, -2 for an empty reply and -3
			// otherwise. Only 1 shows the recovered password, appended to the findpassword_9 text.
			int ret = parserXml(strResult);
			if (ret == 0) {
				Common.showErrorInfo(context, R.string.yaloe_forget_dxpwd)
						.show();
			} else if (ret == 1) {
				new AlertDialog.Builder(context).setTitle(
						getString(R.string.bangding_4)).setMessage(
						getString(R.string.findpassword_9) + passwordText)
						.setNegativeButton(getString(R.string.yaloe_konw_pwd),
								null).show();
			} else {
				Common.showErrorInfo(context, R.string.zyx_forget_error)
						.show();
			}
		}
	}
	/**
	 * Walks Root, then each ret element, and reads its code and password children. Example:
	 * <Root><ret><code>1</code><password>x</password></ret></Root> returns 1 and sets passwordText
	 * to "x". A null or empty reply returns -2. An unknown code returns -3, and so does a parse
	 * failure before any code has been read. A code that is empty or "null" leaves ret unchanged.
	 */
	private int parserXml(String strResult) {
		int ret = -3;
		if (strResult != null && strResult.length() > 0) {
			ByteArrayInputStream in_withcode = null;
			InputStreamReader inputReader = null;
			try {
				in_withcode = new ByteArrayInputStream(
						strResult.getBytes("UTF-8"));
				inputReader = new InputStreamReader(in_withcode, "UTF-8");
				XmlReader reader = new XmlReader(inputReader);
				reader.next();
				// The first event must be a Root start tag; otherwise require throws, the
				// exception is caught below and ret keeps -3.
				reader.require(XmlPullParser.START_TAG, "Root");
				while (reader.next() != XmlPullParser.END_DOCUMENT) {// 判断读取到的是否是最外层
					String tagName = reader.getName();
					if ("ret".equals(tagName)) {
						reader.require(XmlPullParser.START_TAG, tagName);
						// Reads children until the next event is not a start tag, which is
						// normally the closing ret tag that the require after the loop checks.
						while (reader.next() == XmlPullParser.START_TAG) {
							String nodename = reader.getName();
							if ("code".equalsIgnoreCase(nodename)) {
								reader.require(XmlPullParser.START_TAG, nodename);
								reader.next();
								String code = reader.readText();
								if (code.length() > 0 && !code.equals("null")) {
									if (code.equals("0")) {
										ret = 0;
									} else if (code.equals("1")) {
										ret = 1;
									} else {
										ret = -3;
									}
								}
								// readText must leave the reader on the closing tag; a child with
								// nested elements makes this throw.
								reader.require(XmlPullParser.END_TAG, nodename);
							} else if ("password".equalsIgnoreCase(nodename)) {
								reader.require(XmlPullParser.START_TAG, nodename);
								reader.next();
								String password = reader.readText();
								if (password.length() > 0
										&& !password.equals("null")) {
									passwordText = password;
								}
								reader.require(XmlPullParser.END_TAG, nodename);
							}
						}
						reader.require(XmlPullParser.END_TAG, tagName);
					}
				}
				reader.require(XmlPullParser.END_DOCUMENT, null);
				inputReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputReader != null)
						inputReader.close();
					if (in_withcode != null)
						in_withcode.close();
				} catch (IOException e) {
				}
			}
		} else {
			ret = -2;
		}
		return ret;
	}
	/**
	 * ifDeviceId is sent as the account field and may be empty. The network check is repeated here
	 * because the method can be called outside the click handler.
	 */
	protected void submitGetPassword(String ifDeviceId, String iMyPhoneNumber) {
		if (!Common.detect(NewFindPwdActivity.this)) {
			Common.showErrorInfo(NewFindPwdActivity.this, R.string.net_con_error)
					.show();
		} else {
			// Set before the request starts, so the asynchronous callback can tell that this reply
			// belongs to the find-password request.
			request_type = 5;
			progressDialog = ProgressDialog.show(NewFindPwdActivity.this,
					null, tip, true, false);
			// show() creates the dialog as non-cancelable; this call then lets the back key close
			// it.
			progressDialog.setCancelable(true);
			if (iMyPhoneNumber.length() == 0) {
				Common.showErrorInfo(NewFindPwdActivity.this,
						R.string.bangding_7).show();
			} else {
				// The number is stored in the shared Common state before the server answers,
				// whatever the result.
				Common.iMyPhoneNumber = iMyPhoneNumber;
				String strUrl = Common.iServerUrl + Common.iFindpwdPath();
				Map<String, Object> mapValues = new HashMap<String, Object>();
				mapValues.put("account", ifDeviceId);
				mapValues.put("msisdn", iMyPhoneNumber);
				String strPostData = Common.Map2String(mapValues);
				RequestTask getPHPResult = new RequestTask(
						NewFindPwdActivity.this, strUrl, strPostData, "POST",
						NewFindPwdActivity.this);
				// Returns at once; the reply arrives later through postExecute on this activity.
				getPHPResult.execute(strUrl);
			}
		}
	}
	/**
	 * Clears the field after dismissing, so a second call does nothing.
	 */
	protected void dismissDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
