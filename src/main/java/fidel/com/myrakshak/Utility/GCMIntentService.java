/*
 * Handles each push delivered through Google Cloud Messaging and turns it into a system
 * notification plus a local database record. onHandleIntent reads the extras of a regular message
 * into the message fields. It then does one of three things: cancels all posted notifications,
 * hands the push to sendNotification when its receiver_device_id matches the stored device_id, or
 * asks the server to clean up a foreign device id. sendNotification picks the screen to open from
 * the stored user type and posts the notification. It then routes the record to insertToDb for
 * parents, or to insertIntoAdminOutbox for admins, superadmins and subadmins. The static counter
 * notify_no is shared by every instance and rotates the notification ids.
 */
package fidel.com.myrakshak.Utility;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminNotification;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Runs on the IntentService worker thread, one intent at a time, and implements
 * CommunicationWorkerDelegate only to receive the reply to the device-id cleanup request.
 */
public class GCMIntentService extends IntentService implements CommunicationWorkerDelegate {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Counts 0 to 9 and then wraps. Being static, it lasts across service instances for the life
     * of the process and starts again at 0 after a restart. It serves as the PendingIntent request
     * code and, plus 2, as the notification id.
     */
    public static int notify_no = 0;
    PendingIntent contentIntent;
    Intent intent;
    /**
     * Raw value of the Notice extra. The stored record uses this field, while the displayed text
     * is "" + message, so a missing extra shows as the text null but is stored as null.
     */
    String message;
    String msg_type;
    String date;
    String senderId;
    String receiverId;
    String pushDeviceId;
    String spDeviceId;
    String senderName;
    String schoolName;
    String phone;
    String parentFeebackId;

    NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Created with the service as its context when the instance is constructed; both insert
     * helpers write through it.
     */
    private DBHelper mydb = new DBHelper(this);

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = intent.getExtras();
        // Device id saved on this handset, compared below with receiver_device_id to decide
        // whether the push is meant for it.
        spDeviceId = DBConstants.getInstance().getValue(this, "device_id");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);


        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; message types not
             * handled here are ignored.
             **/

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(), null, null, null, null, null, null, null);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), null, null, null, null, null, null, null);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.getLogger("GCM_RECEIVED").log(Level.INFO, extras.toString());
                // Toasts the message extra, which is a different key from the Notice extra shown
                // in the notification. An empty string skips the toast, and a missing key is
                // caught inside showToast.
                showToast(extras.getString("message"));
                // Each extra is read by key and stays null when the key is absent; the Empty
                // Bundle fallback only applies when getExtras itself returns null.
                message = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("Notice");
                msg_type = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("msg_type");
                date = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("dt");
                senderId = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("sender_id");
                receiverId = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("receiver_id");
                pushDeviceId = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("receiver_device_id");
                senderName = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("sender_name");
                schoolName = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("school_name");
                parentFeebackId = (intent.getExtras() == null) ? "Empty Bundle" : intent.getExtras().getString("parent_feedback_id");

                // A clear-notification push cancels the notifications the app posted (ids 2 to 11);
                // it is neither shown as a new notification nor stored.
                if (intent.getExtras() != null && "fidel.com.myrakshak.CLEAR_NOTIFICATION".equals(intent.getExtras().getString("action"))){
                    clearNotification();
                    Log.i("Rakshak", "Received::: " + message);
                } else {
                    // Only pushes addressed to this device's id are shown and stored.
                    if (spDeviceId.equals(pushDeviceId)) {
                        sendNotification("" + message, msg_type, date, senderId, senderName, schoolName, parentFeebackId, extras);
                    } else {
                        // Push was addressed to another device id: ask the server to clean it up
                        GeneralManager generalManager = new GeneralManager(this);
                        if (generalManager.isInternetConnected()) {
                            ArrayList<String[]> param = new ArrayList<String[]>();
                            // The foreign id is sent under clean_up_device_id to the login
                            // endpoint; when offline the push is simply dropped, with no retry.
                            param.add(new String[]{"clean_up_device_id", pushDeviceId});
                            new CommunicationWorker(ApiConstant.WS_LOGIN, param, null, this);
                        }
                    }
                }
                Log.d("***", "SP Device IDs " + spDeviceId);
                Log.d("***", "Push Device IDs " + pushDeviceId);

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Any exception, including the one raised when message is null, is logged and swallowed, so a
     * failed toast does not stop the push from being processed.
     */
    private void showToast(String message) {
        try {
            if (!message.equals(""))
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e("Error", "" + ex);
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String msg_type, String date, String senderId, String senderName, String schoolName, String parentFeebackId, Bundle extras) {
        // The stored user type is read on every call, so a role change or logout takes effect on
        // the next push. Logout sets it to an empty string, which matches no branch below, so no
        // content intent is built here and nothing is stored at the end.
        userType = DBConstants.getInstance().getValue(this, "user type");
        if (userType.equals("parent")) {
            intent = new Intent(this, NotificationScreen.class);
            if (extras != null) {
                intent.putExtras(extras);
                intent.setAction("fidel.com.myrakshak.NOTIFICATION");
            }
            // The request code is the counter value before it is advanced below.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so each of the
            // ten codes carries the latest push that used it. Parents get an intent even for the
            // error notices, which have no extras; the admin branches build one only when extras
            // exist.
            contentIntent = PendingIntent.getActivity(this, notify_no, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (userType.equals("admin") || userType.equals("superadmin")) {
            intent = new Intent(this, AdminNotificationScreen.class);
            if (extras != null) {
                intent.putExtras(extras);
                intent.setAction("fidel.com.myrakshak.NOTIFICATION");
                contentIntent = PendingIntent.getActivity(this, notify_no, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else if (userType.equals("subadmin")) {
            intent = new Intent(this, SchoolAdminNotification.class);
            if (extras != null) {
                intent.putExtras(extras);
                intent.setAction("fidel.com.myrakshak.NOTIFICATION");
                contentIntent = PendingIntent.getActivity(this, notify_no, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        // BigTextStyle lets long messages expand in the shade, auto-cancel removes the
        // notification when tapped, and the title is always the app name.
        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setTicker(msg)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(getResources().getString(R.string.app_name));
        // setGroup and setColor are wrapped separately so that an exception from either is
        // swallowed and the notification is still built without that setting.
        try {
            mBuilder.setGroup("MY_RAKSHAK");
        } catch (Exception e) {

        }
        try {
            mBuilder.setColor(Color.parseColor("#297AB7"));
        } catch (Exception e) {

        }
        // Worked example: from 0, the first push makes it 1 and is posted as id 3; at 9, the next
        // push wraps it to 0 and posts id 2. Ids therefore cycle through 2 to 11, and the eleventh
        // push reuses the first push's id and replaces it on screen.
        if (notify_no < 9)
            notify_no = notify_no + 1;
        else
            notify_no = 0;
        mBuilder.setContentIntent(contentIntent);
        // The notification is posted only when a device_id is stored; the database insert below
        // runs either way.
        token = DBConstants.getInstance().getValue(this, "device_id");
        if (!token.equals("")) {
            mNotificationManager.notify(notify_no + 2, mBuilder.build());
        }

        // Send-error and deleted-messages events come without extras and carry no message of
        // their own: they are posted but not stored.
        if (extras == null) {
            return;
        }

        if (userType.equals("parent")) {
            // A missing sender id, or one of 9 to 15 digits only, is shown as School Bus. For
            // example, 123456789 becomes School Bus, while Principal becomes Principal with a
            // trailing space.
            String pattern = "^[0-9]{9,15}$";
            if (senderId == null || senderId.equals("") || (senderId.matches(pattern))) {
                senderId = "School Bus";
            } else {
                senderId = senderId + " ";
            }
            // Stores the raw Notice text from the field, not the msg parameter, together with the
            // date and type from the push.
            insertToDb(message, date, senderId, msg_type);
        }
        if (userType.equals("admin") || userType.equals("superadmin")) {
            // A missing sender name falls back to the sender id, so insertIntoAdminOutbox then
            // sees equal values and marks the record sent_by_bus.
            if (senderName == null || senderName.equals("")) {
                senderName = senderId;
            }
            insertIntoAdminOutbox(message, date, senderId, senderName, schoolName, parentFeebackId, msg_type);
        }
        // Subadmin records take the same path as admin ones, including the sender name fallback.
        if (userType.equals("subadmin")) {
            if (senderName == null || senderName.equals("")) {
                senderName = senderId;
            }
            insertIntoAdminOutbox(message, date, senderId, senderName, schoolName, parentFeebackId, msg_type);
        }
    }

    /**
     * Builds a Notifications record marked unread and writes it with insertBulkSms. Its receiver
     * is the stored phone number, read under the same key as in insertToDb.
     */
    private void insertIntoAdminOutbox(String message, String date, String senderId, String senderName, String schoolName, String parentFeebackId, String messageType) {
        phone = DBConstants.getInstance().getValue(this, "phone_no ");
        Notifications smsBulkMsgSchool = new Notifications();
        smsBulkMsgSchool.setSender(senderId);
        smsBulkMsgSchool.setSenderName(senderName);
        smsBulkMsgSchool.setMessage(message);
        smsBulkMsgSchool.setDate(date);
        smsBulkMsgSchool.setReceiver("Message To: " + phone);
        smsBulkMsgSchool.setReceiverName(phone);
        smsBulkMsgSchool.setMessageType(messageType);
        smsBulkMsgSchool.setSchoolName(schoolName);
        smsBulkMsgSchool.setParentFeedbackId(parentFeebackId);
        smsBulkMsgSchool.setIsRead(0);
        // A sender name that is non-empty and differs from the sender id gives send_to_parent;
        // otherwise the status is sent_by_bus. For example, sender 42 with name 42 gives
        // sent_by_bus.
        if (!senderName.equals("") && !senderName.equals(senderId))
            smsBulkMsgSchool.setStatus("send_to_parent");
        else
            smsBulkMsgSchool.setStatus("sent_by_bus");
        mydb.insertBulkSms(smsBulkMsgSchool);
    }


    /**
     * Saves a parent's Notify row with the stored phone number as contact, the sender label from
     * sendNotification, isShown 1 and isDeleted 0.
     */
    private void insertToDb(String message, String date, String senderId, String messageType) {
        phone = DBConstants.getInstance().getValue(this, "phone_no ");
        Log.i("&&&", "&&& vaL" + message + date + senderId);
        Notify nMsg = new Notify();
        nMsg.setMsg(message);
        nMsg.setMsgType(messageType);
        nMsg.setDate(date);
        nMsg.setContact(phone);
        nMsg.setMsgFrom("" + senderId);
        nMsg.setIsShown("1");
        nMsg.setIsDeleted("0");
        mydb.insertMsg(nMsg);
    }

    /**
     * Fetches the manager again and cancels every notification this app has posted, whatever its
     * id.
     */
    private void clearNotification() {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }


    /**
     * Per-call values: userType drives the routing in sendNotification, and token holds the stored
     * device_id read there.
     */
    String token, userType;

    /**
     * Receives the reply to the device-id cleanup request; it is only logged and changes no local
     * state.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("***RESPONCE", "" + response);
    }
}
