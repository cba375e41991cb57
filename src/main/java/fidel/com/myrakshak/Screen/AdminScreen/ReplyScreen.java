/*
 * Lets a user answer a message received from a phone number. init reads the sender phone, date and
 * message from the Intent extras and shows them. It also loads the stored token, database, device
 * id and school id. Tapping the send button copies the typed reply and calls
 * callWebServiceForReply, which posts it to the last ten digits of the sender number. gotResponse,
 * on a "SendFeedBack" of "true", shows a toast and returns to the admin or school admin dashboard
 * depending on the stored school id.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyScreen extends AppCompatActivity implements CommunicationWorkerDelegate, View.OnClickListener {
	Bundle bundle;
	TextView txtSendTo, txtDate, txtMsg;
	// get values from bundle
	String strPhone;
	String strDate;
	String strReceivedMsg;
	String strSendMsg;
	String strSchoolId;
	String strToken, strDatabase;
	ProgressDialog progressDialog;
	String strDeviceId;
	GeneralManager general;
	EditText edtReply;
	FloatingActionButton btnSendReply;
	String replyToPhoneNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_screen);
		// init
		init();
	}
	private void callWebServiceForReply() {
		Log.i("&&&","&&&"+replyToPhoneNum+strSendMsg+strDeviceId+strDatabase);
		// The dialog is shown before the connectivity check. It is dismissed in the else branch
		// here or later in gotResponse.
		progressDialog.setMessage(getResources().getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);

		if(general.isInternetConnected()){
			ArrayList<String[]> param = new ArrayList<String[]>();
			String deviceId  =  DBConstants.getInstance().getValue(this,"device_id");
			param.add(new String[]{"device_id",deviceId});
			param.add(new String[]{"phone", replyToPhoneNum});
			param.add(new String[]{"description", strSendMsg});
			param.add(new String[]{"device_id", strDeviceId});
			param.add(new String[]{"token", strToken});
			param.add(new String[]{"database", strDatabase});

			// A null key is passed, so gotResponse does not tell replies apart by key.
			new CommunicationWorker(ApiConstant.WS_PARENT_REPLY, param, null, this);
		}else{
			progressDialog.dismiss();
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.checkInternet),Toast.LENGTH_SHORT).show();
		}

	}
	private void init() {
		edtReply= (EditText) findViewById(R.id.edtReply);
		// The Intent must carry extras with key_sender_phone. A missing bundle or phone throws
		// NullPointerException in the lines below.
		bundle = this.getIntent().getExtras();
		strToken = DBConstants.getInstance().getValue(this, "token");
		strDatabase = DBConstants.getInstance().getValue(this, "database");
		strDeviceId = DBConstants.getInstance().getValue(this, "device_id");

		btnSendReply = (FloatingActionButton) findViewById(R.id.btnSendReply);
		btnSendReply.setOnClickListener(this);

		strPhone = bundle.getString("key_sender_phone");
		// keep the last 10 digits of the sender number
		replyToPhoneNum = strPhone.substring(Math.max(0, strPhone.length()-10),strPhone.length());
        Log.i("&&&","&&&substr"+replyToPhoneNum);
		strDate = bundle.getString("key_date");
		strReceivedMsg = bundle.getString("key_received_message");

		general = new GeneralManager(this);

		txtSendTo = (TextView) findViewById(R.id.txtSendTo);
		txtDate = (TextView) findViewById(R.id.txtDate);
		txtMsg = (TextView) findViewById(R.id.txtSms);

		// The full original number is displayed, not the shortened one that the reply is sent to.
		txtSendTo.setText(strPhone + "");
		txtDate.setText(strDate);
		txtMsg.setText(strReceivedMsg);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);

		progressDialog = new ProgressDialog(this);
		general = new GeneralManager(this);
		strSchoolId = DBConstants.getInstance().getValue(this, "school_id");
	}

	@Override
	public void gotResponse(Object response, String status, String key) throws JSONException {
		Log.i("&&&","&&&&"+response.toString());
		progressDialog.dismiss();
		if(status.equals("Success")){
			if(response instanceof JSONObject){
				// getString throws JSONException when SendFeedBack is absent. Any value other than
				// the string "true" leaves the screen open with no message.
				if(((JSONObject)response).getString("SendFeedBack").equals("true")){

					Toast.makeText(getApplicationContext(),getResources().getString(R.string.msg_send_successfully),Toast.LENGTH_SHORT).show();

					// A school_id of "0" goes back to AdminDashboardScreen; any other id goes to
					// SchoolAdminDashboardScreen.
					if(strSchoolId.equals("0")){
						intent = new Intent(this, AdminDashboardScreen.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}else{
						intent = new Intent(this, SchoolAdminDashboardScreen.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					startActivity(intent);
					// finish() closes this screen, so back from the dashboard does not return to
					// the sent reply.
					finish();
				}
			}
		}
	}
	private Intent intent;
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnSendReply:
				// The text is sent as typed; an empty reply is not blocked here.
				strSendMsg = edtReply.getText().toString();
				callWebServiceForReply();
				break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the platform home id and the app's own R.id.home route to onBackPressed, and super
		// is still called afterwards.
		if(item.getItemId()==android.R.id.home||item.getItemId()==R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
