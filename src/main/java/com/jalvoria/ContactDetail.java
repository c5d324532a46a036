/*
 * Shows one contact, picked by the display name held in Common.iCallName, and lets the user call,
 * text, edit or delete it. onCreate reads the contact's phone numbers from the Contacts provider
 * into dataArray, builds one tappable row per number, and picks smsNum as the number for the text
 * message. The SMS button starts a chain of calls that all go through the shared callback
 * postExecute, which branches on iRequestType. First an invite-text request (GetMsg, parsed by
 * parserMsgXml, falling back to the cached copy from getLocalMsg) fills the SMS composer. When the
 * composer returns, onActivityResult calls submitCommend, which posts smsNum, and the reply is
 * parsed by parserXml.
 */
package com.jalvoria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvoria.http.RequestTask;
import com.jalvoria.http.RequestTaskInterface;
import com.jalvoria.tools.DatabaseHelper;
import com.jalvoria.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives HTTP replies through postExecute, because each RequestTask it builds is given this
 * activity as its RequestTaskInterface.
 */
public class ContactDetail extends Activity implements RequestTaskInterface{

	TextView mNameView;
	
	LinearLayout mLayout;
	LinearLayout mSMSButton;
	LinearLayout mDELButton;
	String mNumber;
	
	/**
	 * Request code passed to startActivityForResult when opening the SMS composer, and matched
	 * again in onActivityResult.
	 */
	private final int SMS_SEND = 1412;
	
    //标题
    private TextView more_title_name;
    private Button title_btn_back;
    private Button title_btn_edit;
    
    /**
     * Number the SMS composer is addressed to and the one later posted by submitCommend; it stays
     * empty when the contact has no stored numbers, which turns the SMS button into a no-op.
     */
    String smsNum = "";
    /**
     * Filled only by getContactphone, so it must run before the row-building loop in onCreate.
     */
    ArrayList<phoneData> dataArray = new ArrayList<phoneData>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail);
        
    	mNumber = Common.iCallNumber;
    	
    	mNameView = (TextView) findViewById(R.id.contact_detail_dispname);
    	mLayout  = (LinearLayout) findViewById(R.id.contact_detail_layout);
    	mSMSButton  = (LinearLayout) findViewById(R.id.contact_detail_sms_button);
    	mDELButton  = (LinearLayout) findViewById(R.id.contact_detail_del_button);
        
        mNameView.setText(Common.iCallName);
        
    	more_title_name = (TextView) findViewById(R.id.more_title_name);
    	more_title_name.setText(getString(R.string.app_name));
    	
        title_btn_back = (Button) findViewById(R.id.more_title_back);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        title_btn_edit = (Button) findViewById(R.id.more_title_commit);
        title_btn_edit.setVisibility(View.VISIBLE);
        
        title_btn_edit.setText(R.string.contact_detail_edit);
        // Finds the first contact whose display name matches and opens the system editor on its
        // lookup URI; when nothing matches, the tap only closes the cursor.
        title_btn_edit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        ContentResolver cr = getContentResolver();
		        Cursor c = cr.query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME+"=?", new String[]{Common.iCallName}, null);
		        if (c != null && c.getCount() >0 && c.moveToFirst()) {
		        	String contact_key = c.getString(c.getColumnIndex(Contacts.LOOKUP_KEY));
		            Uri lookUri = Contacts.getLookupUri(c.getLong(c.getColumnIndex(Contacts._ID)), contact_key);
		            Intent i = new Intent(Intent.ACTION_EDIT,lookUri);
		            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		            i.putExtra("addToDefaultDirectory", "");
		            startActivity(i);
		            // Both flags are set before finish(), since this activity closes as soon as
		            // the editor is started.
		            Common.deleteContactFlag = true;
		            Common.deleteCalllogFlag = true;
		            finish();
		        }
		    	Common.closeCursor(c);
			}
		});
        
        getContactphone();
        
        // With no stored numbers, a single "other" row shows the number in Common.iCallNumber
        // instead.
        if (dataArray.isEmpty()) {
			final View contactView = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
			((TextView)contactView.findViewById(R.id.contact_detail_number_type)).setText(getString(R.string.phone_type_other));
			((TextView)contactView.findViewById(R.id.contact_detail_number_no)).setText(Common.iCallNumber);
			contactView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
	            	submitCall(Common.iCallNumber);
				}
			});
			mLayout.addView(contactView);
		}else {
	        for (int i=0;i<dataArray.size();i++) {
	        	final String number = dataArray.get(i).number;
	        	String type = parseType(dataArray.get(i).type);
				// A mobile number always takes smsNum, and any other type only fills it while it
				// is still empty, so for [home A, mobile B, work C] the result is B; with two
				// mobiles the last one wins.
				if(dataArray.get(i).type==CommonDataKinds.Phone.TYPE_MOBILE){//获取可用短信
					smsNum=number;
				}else if(smsNum.equals("")){
					smsNum = number;
				}
				
				final View contactView = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
				
				((TextView)contactView.findViewById(R.id.contact_detail_number_type)).setText(type);
				((TextView)contactView.findViewById(R.id.contact_detail_number_no)).setText(number);
				contactView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
		            	submitCall(number);
					}
				});
				mLayout.addView(contactView);
			}
		}
        
        // Fetches the invite text first; the composer itself is opened later from postExecute.
        mSMSButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				if (!smsNum.equals("")) {
					GetMsg(true);
				}
			}
		});
        
        mDELButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				View titleview = LayoutInflater.from(ContactDetail.this).inflate(R.layout.dialog_title, null);
			// The negative button does nothing, so only the positive button deletes.
			new AlertDialog.Builder(ContactDetail.this)
            .setCustomTitle(titleview)
            .setMessage(R.string.contact_detail_dialog_del)
            .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					
				}})
            .setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
                    ContentResolver cr = getContentResolver();
                    int id = -1;
                    // Matches by display name, so with duplicate names only the first row's id is
                    // used.
                    Cursor c = cr.query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, Contacts.DISPLAY_NAME+"=?", new String[]{Common.iCallName}, null);
                    if (c != null && c.getCount() >0) {
                        if (c.moveToFirst())
                            id = c.getInt(c.getColumnIndex(Contacts._ID));
                        Log.i("contact ","id:"+id);
                        // the id is an aggregate contact id, so match raw contacts by their contact id
                        int result = cr.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID+"=?", new String[]{String.valueOf(id)});
                        // delete returns the number of raw contact rows removed, so 0 means
                        // nothing matched and the screen stays open.
                        if (result == 0) {
                            Toast.makeText(ContactDetail.this, R.string.contact_detail_del_failed, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Common.deleteContactFlag = true;
                            Common.deleteCalllogFlag = true;
                            finish();
                        }
                    }
                    Common.closeCursor(c);
				}
			}).show();
			}
		});
	}
    
    /**
     * Common.iCallNumber is overwritten first because Common.submitCall is given no number and
     * reads the shared field.
     */
    protected void submitCall(String number){
    	Common.iCallNumber = number;
    	Common.submitCall(ContactDetail.this, ContactDetail.this, MODE_PRIVATE);
    }
    
    /**
     * Takes only the first contact with the matching display name and reads its numbers only when
     * HAS_PHONE_NUMBER is 1.
     */
    private void getContactphone(){
    	
	    Cursor people = managedQuery(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.HAS_PHONE_NUMBER},Contacts.DISPLAY_NAME+"=?", new String[]{Common.iCallName}, null);
	    if (people != null && people.getCount() >0) {
			people.moveToFirst();
			int contactId = people.getInt(people.getColumnIndex(Contacts._ID));
			int hasPhone = people.getInt(people.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
			
			if(hasPhone == 1){
				// The cursor starts before the first row, so moveToNext inside the while loop
				// visits every row, including the first.
				Cursor c = managedQuery(Phone.CONTENT_URI, null, Phone.CONTACT_ID+"=" + contactId, null, null); 
				if (c != null && c.getCount() >0) {
					while (c.moveToNext()) { 
						phoneData temp = new phoneData();
						temp.number = c.getString(c.getColumnIndex(Phone.NUMBER));
						temp.type = c.getInt(c.getColumnIndex(Phone.TYPE));
						dataArray.add(temp);
					} 
				}
			}
	    }
    }
    
    /**
     * Maps the provider's phone type to a label: TYPE_WORK gives the work string, and any type
     * other than home, mobile or work, such as a fax type, gives the other string.
     */
    private String parseType(int type){
    	String _type;
    	String Home = getString(R.string.phone_type_home);
    	String Work = getString(R.string.phone_type_work);
    	String Mobile = getString(R.string.phone_type_mobile);
    	String Other = getString(R.string.phone_type_other);
    	switch(type){
    		case CommonDataKinds.Phone.TYPE_HOME:
    			_type = Home;
    			break;
    		case CommonDataKinds.Phone.TYPE_MOBILE:
    			_type = Mobile;
    			break;
    		case CommonDataKinds.Phone.TYPE_WORK:
    			_type = Work;
    			break;
    		default:
    			_type = Other;
    			break;
    	}
    	return _type;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result code, including a cancelled composer, leads to submitCommend.
    	switch(requestCode){
    	case SMS_SEND:
    		submitCommend();
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Set to 1 by GetMsg and to 2 by submitCommend, so it tells postExecute which request the
     * reply belongs to; it must be set before the task is started.
     */
    private int iRequestType = 1;
	/**
	 * On the message request it closes the progress dialog, resolves sms_body and opens the
	 * composer addressed to smsNum; on any other request it only parses the result code.
	 */
	@Override
	public void postExecute(String Result) {
		if(iRequestType==1){
			if(progressDialog!=null) {
				progressDialog.dismiss();
			}
			int ret = parserMsgXml(Result);
			// Any nonzero result from parserMsgXml (-1 for a failed code, -2 for an empty reply)
			// falls back to the text cached in the local database.
			if(ret!=0){
				String str = getLocalMsg();
				if(str!=null) sms_body = str;
			}
			// The built-in invite string is the last fallback when neither the server nor the
			// cache supplied text.
			if (sms_body==null||sms_body.length()==0){
				sms_body=getString(R.string.invite_sms_conent);
			}
			if (sms_body!=null){
			Uri smsToUri = Uri.parse("smsto:"+smsNum);
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			sendIntent.putExtra("sms_body", sms_body);
		    startActivityForResult(sendIntent,SMS_SEND);
			}
		}else{
			parserXml(Result);
		}
	}
	
	private void submitCommend(){
		// Switches postExecute to the parserXml branch before the request is sent.
		iRequestType = 2;
		String account = Common.iAccount ==null?"":Common.iAccount;
		String msisdn = Common.iMyPhoneNumber ==null?"":Common.iMyPhoneNumber;
		// Each value falls back to an empty string, so the map never holds null.
		String commendnumber = smsNum ==null?"":smsNum;
		String password = Common.iPassword ==null?"":Common.iPassword;
		String url = Common.iServerUrl+Common.iCommendFirendPath();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("account", account);
		map.put("msisdn", msisdn);
		map.put("password", password);
		map.put("commendnumber", commendnumber);
		
		String content = Common.Map2String(map);
		
		RequestTask task = new RequestTask(this, url, content, "POST", ContactDetail.this);
		task.execute(new String[] {url});
	}
	
	/**
	 * Returns 0 when the ret/code element reads "0", -1 for any other code or a missing code, and
	 * -2 for a null or empty reply. After an exception it returns whatever was set before the
	 * throw.
	 */
	private int parserXml(String content){
		int ret = -1;
		
		if (content != null && content.length()>0){
			ByteArrayInputStream stream = null;
			InputStreamReader reader = null;
			try{
				stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
				reader = new InputStreamReader(stream, "UTF-8"); 
				XmlReader parser=new XmlReader(reader);
				
				parser.next();
				// The document must open with a Root element, otherwise require throws and the
				// method returns -1.
				parser.require(XmlPullParser.START_TAG, "Root");
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					if ("ret".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						// Reads the child elements of ret until a non-start event, using only the
						// code child.
						while (parser.next() == XmlPullParser.START_TAG) {
							String tag_name = parser.getName();
							if ("code".equalsIgnoreCase(tag_name)) {
								parser.require(XmlPullParser.START_TAG, tag_name);
								parser.next();
								String code = parser.readText();
								// An empty code or the literal text "null" leaves ret unchanged.
								if (code.length()>0 && !code.equals("null")){
									if (code.equals("0")) {
										ret = 0;
									}else
										ret = -1;
								}
								parser.require(XmlPullParser.END_TAG, tag_name);
							}
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
				}
				parser.require(XmlPullParser.END_DOCUMENT, null);
				
				reader.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					// The reader may already be closed by the try block; closing it again is
					// harmless for these stream types.
					if(reader!=null) reader.close();
					if(stream!=null) stream.close();
				} catch (IOException e) {
				}
			}
		}else{
			ret = -2;
		}
		
		return ret;
	}
	

	/**
	 * One phone row from the provider: the number text and its CommonDataKinds.Phone type
	 * constant.
	 */
	public class phoneData{
		public String number;
		public int type;
	}
	
	private ProgressDialog progressDialog = null;
	private String sms_body = "";
	/**
	 * Sent as msg_version; getLocalMsg replaces it with the cached version, so later requests
	 * carry the version of the stored text.
	 */
	private String version = "1.0";
	/**
	 * Sent as msg_type and used as the key for the cached row in msg_db.
	 */
	private int type= 11;
    /**
     * The request is started before the dialog appears; postExecute dismisses the dialog only if
     * one was shown.
     */
    private void GetMsg(boolean isShow){
    	iRequestType = 1;
    	String url = Common.iServerUrl + Common.iGetMsgPath();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("msg_type", type);
		map.put("msg_version", version);
		
		String content = Common.Map2String(map);
		
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(new String[] {url});
		if(isShow){
			progressDialog = ProgressDialog.show(this, null, getString(R.string.app_more_progress_tip), true);
		}
    }
    
    /**
     * Parses the same ret layout as parserXml but also reads msg and msg_version. A non-empty msg
     * is written into sms_body straight away, even when the code is not "0".
     */
    private int parserMsgXml(String content){
		int ret = -1;
		
		if (content != null && content.length()>0){
			ByteArrayInputStream stream = null;
			InputStreamReader reader = null;
			try{
				stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
				reader = new InputStreamReader(stream, "UTF-8"); 
				XmlReader parser=new XmlReader(reader);
				
				parser.next();
				parser.require(XmlPullParser.START_TAG, "Root");
				String xml_msg ="";
				String xml_version = "1.0";
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					if ("ret".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						while (parser.next() == XmlPullParser.START_TAG) {
							String tag_name = parser.getName();
							if ("code".equalsIgnoreCase(tag_name)) {
								parser.require(XmlPullParser.START_TAG, tag_name);
								parser.next();
								String code = parser.readText();
								if (code.length()>0 && !code.equals("null")){
									if (code.equals("0")) {
										ret = 0;
									}else
										ret = -1;
								}
								parser.require(XmlPullParser.END_TAG, tag_name);
							}else if("msg".equalsIgnoreCase(tag_name)){
								parser.require(XmlPullParser.START_TAG, tag_name);
								parser.next();
								String code = parser.readText();
								if (code.length()>0 && !code.equals("null")){
									// Turns each literal backslash-n pair sent by the server into
									// a real line break.
									xml_msg = code.replace("\\n", "\n");
									sms_body = xml_msg;
								}
								parser.require(XmlPullParser.END_TAG, tag_name);
							}else if("msg_version".equalsIgnoreCase(tag_name)){
								parser.require(XmlPullParser.START_TAG, tag_name);
								parser.next();
								String code = parser.readText();
								if (code.length()>0 && !code.equals("null")){
									xml_version = code;
								}
								parser.require(XmlPullParser.END_TAG, tag_name);
							}
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
				}
				parser.require(XmlPullParser.END_DOCUMENT, null);
				
				reader.close();
				// Only a successful reply replaces the cached row: the old row for this type is
				// deleted, then the new version and text are inserted.
				if(ret == 0){
					DatabaseHelper mDatabaseHelper = new DatabaseHelper(this, "msg_db", null, 1);
					mDatabaseHelper.delete(type);
					mDatabaseHelper.insert(type, xml_version, xml_msg);
					mDatabaseHelper.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					if(reader!=null) reader.close();
					if(stream!=null) stream.close();
				} catch (IOException e) {
				}
			}
		}else{
			ret = -2;
		}
		
		return ret;
	}
    
    /**
     * Returns the cached text for this type, or null when there is no row or reading it fails.
     */
    private String getLocalMsg(){
    	String ret = null;
    	DatabaseHelper mDatabaseHelper = new DatabaseHelper(this, "msg_db", null, 1);
    	Cursor c = mDatabaseHelper.getCursor(type);
    	if(c != null && c.moveToFirst()){
    		try{
    			String local_version = c.getString(c.getColumnIndex("version"));
    			String local_msg = c.getString(c.getColumnIndex("string"));
    			// Updating the version field here makes the next GetMsg report the cached version
    			// to the server.
    			this.version = local_version;
    			ret = local_msg;
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	Common.closeCursor(c);
    	mDatabaseHelper.close();
    	return ret;
    }

}
