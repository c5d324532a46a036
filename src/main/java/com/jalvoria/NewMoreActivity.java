/*
 * Builds the "more" settings screen: most rows start another activity, some only after a
 * connectivity check, and one button places a phone call to Common.serviceTel. The upgrade row
 * runs a two-stage flow that shares state through request_type: a GET to the update path is parsed
 * by parserXml for a code and an APK URL. If an update exists, submitDownloadAPK downloads the
 * file into a private directory while a background thread polls the Common download counters to
 * drive a horizontal progress bar. postExecute then hands the package to the system installer.
 * Logout clears the stored credentials and SIP account preferences, returns to LoginActivity and
 * stops LinphoneService.
 */
package com.jalvoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.http.DownloadRequestTask;
import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.setting.AccountManagerActivity;
import com.jalvoria.setting.BalanceActivity;
import com.jalvoria.setting.CallSettingActivity1;
import com.jalvoria.setting.CommendActivity;
import com.jalvoria.setting.NewFavourableActivity;
import com.jalvoria.tools.XmlReader;
import com.jalvoria.welcome.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.linphone.LinphoneService;
import org.xmlpull.v1.XmlPullParser;

public class NewMoreActivity extends Activity implements View.OnClickListener,RequestTaskInterface {
	private TextView new_more_title_genduo;
	private TextView setting_zixun_youhui;
	private TextView setting_zixun_tuijian;
	private TextView setting_dianhua_cxye;
	private TextView setting_dianhua_zhgl;
	private TextView setting_dianhua_bdsz;
	private TextView setting_qita_guanwang;
	private TextView setting_qita_zxsj;
	private TextView setting_qita_xgsm;
	private Button new_more_title_change_account_btn;
	private Button yaloe_fjkf_bz;
	/**
	 * Default shared preferences, used only to clear the SIP account keys on logout.
	 */
	private SharedPreferences mPref;
	private ProgressDialog progressDialog = null;
	/**
	 * 1 means the next postExecute carries the update-check reply; 2 means it marks the end of the
	 * APK download.
	 */
	private int request_type = 1;
	/**
	 * Filled by parserXml and never cleared, so a URL from an earlier check is still present for
	 * later checks.
	 */
	private String apk_url = "";
	private String apk_file = ""; 
	/**
	 * Written on the UI thread and read by the progress-polling thread, which stops once this is
	 * true.
	 */
	private boolean isDownloadFinish = false;

	private void init(){
		setContentView(R.layout.new_more);
		new_more_title_change_account_btn = (Button)findViewById(R.id.new_more_title_change_account_btn);
		new_more_title_change_account_btn.setOnClickListener(this);
		
		yaloe_fjkf_bz = (Button)findViewById(R.id.yaloe_fjkf_bz);
		yaloe_fjkf_bz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        // ACTION_CALL dials immediately instead of opening the dialer.
		        intent.setAction(Intent.ACTION_CALL);
		        intent.setData(Uri.parse("tel:" + Common.serviceTel));
		        startActivity(intent);
			}
		});
		
		new_more_title_genduo = (TextView)findViewById(R.id.new_more_title_genduo);
		//更多设置
		new_more_title_genduo.setText(getString(R.string.bar_more));
        
		//优惠资讯
		setting_zixun_youhui = (TextView)findViewById(R.id.setting_zixun_youhui);
		setting_zixun_youhui.setOnClickListener(this);
		//推荐公众号
		setting_zixun_tuijian = (TextView)findViewById(R.id.setting_zixun_tuijian);
		setting_zixun_tuijian.setOnClickListener(this);
		//查询余额
		setting_dianhua_cxye = (TextView)findViewById(R.id.setting_dianhua_cxye);
		setting_dianhua_cxye.setOnClickListener(this);
		//账号管理
		setting_dianhua_zhgl = (TextView)findViewById(R.id.setting_dianhua_zhgl);
		setting_dianhua_zhgl.setOnClickListener(this);
		//绑定设置
		setting_dianhua_bdsz = (TextView)findViewById(R.id.setting_dianhua_bdsz);
		setting_dianhua_bdsz.setOnClickListener(this);
		
		//官方网站
		setting_qita_guanwang = (TextView)findViewById(R.id.setting_qita_guanwang);
		setting_qita_guanwang.setOnClickListener(this);
		//最新升级
		setting_qita_zxsj = (TextView)findViewById(R.id.setting_qita_zxsj);
		setting_qita_zxsj.setOnClickListener(this);
		//相关说明
		setting_qita_xgsm = (TextView)findViewById(R.id.setting_qita_xgsm);
		setting_qita_xgsm.setOnClickListener(this);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// sp must be set here because logout_ok writes to it.
		sp = this.getSharedPreferences("login", MODE_PRIVATE);
		mPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		init();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.setting_zixun_youhui:// 优惠资讯
				if (!Common.detect(NewMoreActivity.this)) {
					Common.showErrorInfo(NewMoreActivity.this,R.string.net_con_error).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(NewMoreActivity.this, NewFavourableActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.setting_zixun_tuijian:// 推荐公众号
				if (!Common.detect(NewMoreActivity.this)) {
					Common.showErrorInfo(NewMoreActivity.this,R.string.net_con_error).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(NewMoreActivity.this, CommendActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.setting_dianhua_cxye:// 查询余额
				if (!Common.detect(NewMoreActivity.this)) {
					Common.showErrorInfo(NewMoreActivity.this,R.string.net_con_error).show();
				} else {
					// If the number is not yet in memory, the settings file is reloaded once
					// before deciding. The toast is shown only when it is still empty afterwards.
					if (Common.iMyPhoneNumber.length() == 0) {
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					if (Common.iMyPhoneNumber.length() == 0) {
						String toastText = getApplicationContext().getString(
								R.string.app_tip_bangding);
						Toast tst = Toast.makeText(getApplicationContext(),
								toastText, Toast.LENGTH_SHORT);
						tst.show();
					} else {
						Intent intent = new Intent();
						intent
								.setClass(NewMoreActivity.this,BalanceActivity.class);
						startActivity(intent);
					}
				}
				break;
			// Account management and binding settings open without a network check, unlike the
			// other online rows.
			case R.id.setting_dianhua_zhgl:// 账号管理
				Intent intent = new Intent();
				intent.setClass(NewMoreActivity.this,AccountManagerActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_dianhua_bdsz:// 绑定设置
				Intent intent_bd = new Intent();
				intent_bd.setClass(NewMoreActivity.this,CallSettingActivity1.class);
				startActivity(intent_bd);
				break;
			case R.id.setting_qita_guanwang:// 官方网站
				if (!Common.detect(NewMoreActivity.this)) {
					Common.showErrorInfo(NewMoreActivity.this,R.string.net_con_error).show();
				} else {
					String strURL = this.getApplicationContext().getString(R.string.app_wap_url);
					Uri uri = Uri.parse(strURL);
					Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent2);
				}
				break;
			case R.id.setting_qita_zxsj:// 最新升级
				if (!Common.detect(NewMoreActivity.this)) {
					Common.showErrorInfo(NewMoreActivity.this,R.string.net_con_error).show();
				} else {
					submitUpdate();
				}
				break;
			case R.id.setting_qita_xgsm:// 相关说明
				Intent intent3 = new Intent();
				intent3.setClass(NewMoreActivity.this,XGZXActivity.class);
				startActivity(intent3);
				break;
			case R.id.new_more_title_change_account_btn:// 退出登录
				logout();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Shows an indeterminate dialog and sends a GET with an empty body. The reply comes back
	 * through postExecute with request_type 1.
	 */
	private void submitUpdate() {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		progressDialog = ProgressDialog.show(NewMoreActivity.this, title, tip,
				true, false);
		progressDialog.setCancelable(true);
		request_type = 1;
		String url = Common.iServerUrl + Common.iUpdatePath();
		RequestTask getPHPResult = new RequestTask(NewMoreActivity.this, url, "", "GET", NewMoreActivity.this);
		getPHPResult.execute(url);
	}
	
	@Override
	public void postExecute(String strResult) {
		// Update-check branch. A download starts only when parserXml returns 0 and a URL is known.
		// Any other result, including a failed or empty reply, shows the same "no update" toast.
		if(request_type == 1){
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			int ret = parserXml(strResult);
			if (ret == 0) {
				if (apk_url.length() > 0) {
					submitDownloadAPK();
				} else {
					// 没有更新!
					String tip = getString(R.string.app_update_tip1);
					Toast.makeText(getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// 没有更新!
				String tip = getString(R.string.app_update_tip1);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
						.show();
			}
		}else{
			// Download-finished branch: the bar is forced to 100 before the dialog closes.
			progressDialog.setProgress(100);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Lets the polling thread leave its loop even if the byte counters never reached 100
			// percent.
			isDownloadFinish = true;
			File apk = new File(apk_file);
			// Owner-only read permission on the file. The installer is given the content URI with
			// FLAG_GRANT_READ_URI_PERMISSION instead of the file path.
			apk.setReadable(true, true);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(UpdateProvider.APK_URI,
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Same Root/ret walk as the update reply format, but only code "0" maps to 0; any other
	 * non-empty code gives -1. An empty reply gives -2, and parse failures keep -1 unless code 0
	 * was already read. Example: <Root><ret><code>0</code><url>u</url></ret></Root> returns 0 and
	 * sets apk_url to "u".
	 */
	private int parserXml(String strResult) {
		int ret = -1;
		if(strResult!=null && strResult.length()>0 ) {
			ByteArrayInputStream in_withcode = null;
			InputStreamReader inputReader = null;
			try{
				in_withcode = new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				inputReader = new InputStreamReader(in_withcode,"UTF-8");
				XmlReader reader = new XmlReader(inputReader);
				reader.next();
				reader.require(XmlPullParser.START_TAG, "Root");
				while(reader.next() != XmlPullParser.END_DOCUMENT){// 判断读取到的是否是最外层  
					String tagName = reader.getName();  
					if("ret".equals(tagName)){
						reader.require(XmlPullParser.START_TAG, tagName);
						while (reader.next() == XmlPullParser.START_TAG) {
							String nodeName = reader.getName();
							if ("code".equalsIgnoreCase(nodeName)) {
								reader.require(XmlPullParser.START_TAG, nodeName);
								reader.next();
								String code = reader.readText();
								if (code.length() > 0 && !code.equals("null")) { 
									if(code.equals("0")) {
										ret = 0;
									}else {
										ret = -1;
									}
								}
								reader.require(XmlPullParser.END_TAG, nodeName);
							}else if("url".equalsIgnoreCase(nodeName)) {
								reader.require(XmlPullParser.START_TAG, nodeName);
								reader.next();
								String url = reader.readText();
								if(url.length()>0 && !url.equals("null")) {
									apk_url = url;
								}
								reader.require(XmlPullParser.END_TAG, nodeName);
							}
						}
						reader.require(XmlPullParser.END_TAG, tagName);
					}
				}
				reader.require(XmlPullParser.END_DOCUMENT, null);
				inputReader.close();
			} catch(Exception e){
				e.printStackTrace();
			} 
			finally{
				try {  
                    if(inputReader!=null) inputReader.close();
                    if(in_withcode!=null) in_withcode.close();
                }catch (IOException e) {
                }
			}
		}else {
			ret = -2;
		}
		return ret;
	}

	/**
	 * Resets the shared download counters and the finish flag before starting, so the polling
	 * thread does not see values from a previous download.
	 */
	private void submitDownloadAPK() {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_update_tip2);
		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize = 0;
		isDownloadFinish = false;
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(tip);
		progressDialog.setProgress(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		new Thread() {
			public void run() {
				boolean isRun = true;
				// Polls every 200 ms. When the total size is still 0 it only waits for the finish
				// flag.
				while (isRun) {
					try {
						if (Common.iDownloadFileSize > 0) {
							// Percent = current bytes divided by total bytes, times 100. The loop
							// ends at 100 or more, or when the download callback sets
							// isDownloadFinish.
							double pre = Common.iDownloadFileCurrentSize
									/ Common.iDownloadFileSize * 100;
							progressDialog.setProgress((int) pre);
							if (pre >= 100 || isDownloadFinish)
								isRun = false;
							else
								Thread.sleep(200);
						} else if (isDownloadFinish) {
							isRun = false;
						} else {
							Thread.sleep(200);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception in polling cancels the dialog and ends the thread; the
						// download itself is not stopped.
						progressDialog.cancel();
						break;
					}
				}
			}
		}.start();
		// Must be set before execute so that the download's completion is routed to the install
		// branch of postExecute.
		request_type = 2;
		// Saves the APK as Common.FILE_APK inside the app-private directory that getDir returns
		// for "abc".
		File fileDir = getDir("abc", Context.MODE_PRIVATE);
		File file = new File(fileDir.getPath() + "/" + Common.FILE_APK);
		apk_file = file.getPath();
		DownloadRequestTask getPHPResult = new DownloadRequestTask(NewMoreActivity.this,apk_file,NewMoreActivity.this,apk_url,"","GET");
		getPHPResult.execute(apk_url);
	}
	
	private SharedPreferences sp = null;
	/**
	 * Asks for confirmation; only the positive button continues to logout_ok, and cancel just
	 * closes the dialog.
	 */
	protected void logout() {
		String title = getString(R.string.app_tip);
		String content = getString(R.string.app_logout);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);
		new AlertDialog.Builder(NewMoreActivity.this).setTitle(title).setMessage(content).setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout_ok();
				}
			}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}
	
	/**
	 * Clears the in-memory credentials first. The login preferences are then cleared and
	 * updateSettingFile runs, so the cleared values reach storage before LoginActivity opens. The
	 * SIP keys are reset before LinphoneService is stopped.
	 */
	private void logout_ok(){
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		Common.iCallPhoneNumber = "";
		// commit writes synchronously, so the cleared values are stored before the login screen
		// starts.
		sp.edit().putString("iAccount", "").putString("iPassword", "").putString("iMyPhoneNumber", "").commit();
        Common.updateSettingFile(NewMoreActivity.this, MODE_PRIVATE);
        /**删除视讯帐号*/
		initSipAccount();
        Intent login = new Intent(this,LoginActivity.class);
		// CLEAR_TOP removes activities above an existing LoginActivity instance.
		login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(login);
		finish();
		stopService(new Intent(Intent.ACTION_MAIN).setClass(NewMoreActivity.this, LinphoneService.class));
	}

	/**
	 * Resets the extra-account count to 0 and blanks the username, password and domain keys in the
	 * default preferences.
	 */
	public void initSipAccount() {
		writePreference(R.string.pref_extra_accounts, 0);
		writePreference(R.string.pref_username_key, "");
		writePreference(R.string.pref_passwd_key, "");
		writePreference(R.string.pref_domain_key,"");
	}
	/**
	 * Overloads differ by value type: this one stores a String under the key string resource, the
	 * next stores an int, and each commits on its own.
	 */
	private void writePreference(int key, String value) {
		mPref.edit().putString(getString(key), value).commit();
	}
	private void writePreference(int key, int defValue) {
		mPref.edit().putInt(getString(key), defValue).commit();
	}
}
