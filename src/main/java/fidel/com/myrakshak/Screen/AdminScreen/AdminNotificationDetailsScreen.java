/*
 * Shows one stored notification with its thread of child messages, lets the admin delete it and,
 * for "send_to_parent" rows, send a reply to the sender. init picks the row from the list returned
 * by getALLBulkMsg, using the NOTIFICATION_POSITION index unless a "notification_id" extra matches
 * a row's id. It then marks that row read and caches session values (token, device id, database,
 * phone, user type) from DBConstants. onResume loads the thread for the chosen id. A reply goes to
 * WS_PARENT_REPLY through CommunicationWorker, and gotResponse stores it locally as a
 * "feedback_reply" child row and reloads the thread. Deleting matches the row by text and date and
 * then leaves the screen.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterAdminNotificationDetail;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin feedback details screen
 */
public class AdminNotificationDetailsScreen extends AppCompatActivity implements CommunicationWorkerDelegate {

    /**
     * Extra key holding an index into dbHelper.getALLBulkMsg(); a row id under "notification_id"
     * takes precedence, so callers listing other rows open the one tapped.
     */
    public static final String NOTIFICATION_POSITION = "notification_position";
    /**
     * position indexes notifications; id is the database id of the chosen row and keys both the
     * read mark and the thread lookup.
     */
    private int position = 0, id;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Snapshot taken once in init; position, the reply fields and deletion all refer to this list,
     * not to a fresh read.
     */
    private ArrayList<Notifications> notifications;
    private DBHelper dbHelper;
    private LinearLayout fromLayout, schoolLayout;
    private String phone;
    private DBConstants dbConstants;
    private LinearLayout replyCardView;
    private FloatingActionButton replyButton;
    private EditText replyEditText;
    private ProgressDialog progressDialog;
    private GeneralManager general;
    private String strToken, strDeviceId, strDatabase, replyToPhoneNum, parentFeedbackId, strSendMsg, strPhone, strPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification_details);
        init();
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        dbHelper = new DBHelper(this);
        dbConstants = DBConstants.getInstance();
        phone = dbConstants.getValue(this, "phone_no ");
        // Bundle.getInt yields 0 when the key is absent, so the first row is the default choice.
        position = getIntent().getExtras().getInt(NOTIFICATION_POSITION);
        notifications = dbHelper.getALLBulkMsg();
        // Scans every row, so if several rows shared the id the last one would win; with no match,
        // or with the default -1, the position from the extra stays.
        for (int i = 0; i < notifications.size(); i++)
            if (notifications.get(i).getId() == getIntent().getIntExtra("notification_id", -1)) position = i;
        id = notifications.get(position).getId();
        // The sender and its feedback id become the reply's target and are reused when the reply
        // is stored locally.
        replyToPhoneNum = notifications.get(position).getSender();
        parentFeedbackId = notifications.get(position).getParentFeedbackId();
        // The row is marked read as soon as the screen opens, before the thread is shown.
        dbHelper.updateReadMessage(id);
        mRecyclerView = (RecyclerView) findViewById(R.id.notification_details_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        DBConstants db = DBConstants.getInstance();
        strToken = db.getValue(AdminNotificationDetailsScreen.this, "token");
        strDeviceId = db.getValue(AdminNotificationDetailsScreen.this, "device_id");
        strDatabase = db.getValue(AdminNotificationDetailsScreen.this, "database");
        strPhone = db.getValue(AdminNotificationDetailsScreen.this, "phone_no ");
        strPermission = db.getValue(AdminNotificationDetailsScreen.this, "user type");
        // Only "send_to_parent" rows get the reply box, progress dialog and GeneralManager; the
        // reply call is reachable only from the button wired here, so those fields are set
        // whenever it runs.
        if (notifications.get(position).getStatus().equals("send_to_parent")) {
            progressDialog = new ProgressDialog(this);
            general = new GeneralManager(this);
            replyCardView = (LinearLayout) findViewById(R.id.notification_details_reply);
            replyEditText = (EditText) findViewById(R.id.edtReply);
            replyButton = (FloatingActionButton) findViewById(R.id.btnSendReply);
            replyCardView.setVisibility(View.VISIBLE);
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The text is sent as typed, with no check for empty input; any exception
                        // is swallowed without feedback.
                        strSendMsg = replyEditText.getText().toString();
                        callWebServiceForReply();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void setListAdapter() {
        // Fetches the thread by the chosen row's id, so a reply stored with that id as parent is
        // picked up on the next call.
        ArrayList<Notifications> threadMessages = dbHelper.getMessageAndChildMessages(id);
        mAdapter = new AdapterAdminNotificationDetail(threadMessages, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the thread current after returning from another screen.
        setListAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home)
            onBackPressed();
        else if (item.getItemId() == R.id.menu_delete) {
            // Passes the index into the list loaded in init, which deleteSMS uses to find the
            // row's text and date.
            showAlertbox(getResources().getString(R.string.permission_delete_msg), position);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call web service
     */
    private void callWebServiceForReply() {
        Log.i("&&&", "&&&" + replyToPhoneNum + strSendMsg + strDeviceId + strDatabase);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // The dialog stays up until gotResponse or the offline branch dismisses it, and touches
        // outside it are ignored.
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        if (general.isInternetConnected()) {
            // Parameters are sent in this order, and device_id appears twice: once read fresh from
            // DBConstants, once as cached in init.
            ArrayList<String[]> param = new ArrayList<String[]>();
            String deviceId = DBConstants.getInstance().getValue(AdminNotificationDetailsScreen.this, "device_id");
            param.add(new String[]{"device_id", deviceId});
            param.add(new String[]{"phone", replyToPhoneNum});
            param.add(new String[]{"description", strSendMsg});
            param.add(new String[]{"device_id", strDeviceId});
            param.add(new String[]{"token", strToken});
            param.add(new String[]{"database", strDatabase});
            // No third argument is given; the result arrives through this activity's gotResponse.
            new CommunicationWorker(ApiConstant.WS_PARENT_REPLY, param, null,
                    AdminNotificationDetailsScreen.this);
        } else {
            // Offline, nothing is sent: the dialog closes and a toast asks for a connection.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pops an alert box to alert
     *
     * @param title    String - title of the pop-up alert box
     * @param position int - position
     */
    public void showAlertbox(String title, int position) {
        // Copied into a final local so the yes listener can use it.
        final int pos = position;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_yes_no);
        // Only the yes or no buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);

        alertbox_title.setText(title);

        Button yes = (Button) dialog.findViewById(R.id.alertbox_yes);
        Button no = (Button) dialog.findViewById(R.id.alertbox_no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // The dialog is dismissed before deleting, so it is gone even if the screen then
                // closes.
                deleteSMS(pos);
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Delete notification
     *
     * @param position int - position
     */
    private void deleteSMS(int position) {
        // The row is matched by message text and date rather than by id.
        String date = notifications.get(position).getDate();
        String msg = notifications.get(position).getMessage();
        // Leaves the screen only when the delete reports success; otherwise the screen stays open.
        if (dbHelper.removeNotificationByDetails(msg, date))
            onBackPressed();
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.i("&&&", "&&&&" + response.toString());
        // Dismissed for every response, so a failed call also releases the screen, though only
        // "Success" gets a toast.
        progressDialog.dismiss();
        if (status.equals("Success")) {
            if (response instanceof JSONObject) {
                // getString throws JSONException if "SendFeedBack" is missing, and that exception
                // leaves this method as declared.
                String value = ((JSONObject) response).getString("SendFeedBack");
                if (value.equals("true")) {
                    try {
                        // Local time in the same pattern the stored rows use for their dates, for
                        // example year-month-day then hours:minutes:seconds.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentTime = format.format(new Date());
                        Notifications notification = new Notifications();
                        // Links the reply to the chosen row's id, the same id setListAdapter looks
                        // up for the thread.
                        notification.setParentId(notifications.get(position).getId());
                        notification.setParentFeedbackId(parentFeedbackId);
                        notification.setMessage(strSendMsg);
                        notification.setDate(currentTime);
                        notification.setMessageType("feedback");
                        // The sender is stored as this user's phone and user type joined by " - ".
                        notification.setSender(strPhone + " - " + strPermission);
                        notification.setReceiverName(notifications.get(position).getSenderName());
                        notification.setReceiver(notifications.get(position).getSender());
                        notification.setStatus("feedback_reply");
                        // Stored as already read, since it was written on this device.
                        notification.setIsRead(1);
                        dbHelper.insertBulkSms(notification);
                        replyEditText.setText("");
                        setListAdapter();
                    } catch (Exception e) {
                    }
                    // The success toast appears even if the local insert above threw, because that
                    // catch is empty.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_successfully),
                            Toast.LENGTH_SHORT).show();
                }
            }

        }
    }
}
