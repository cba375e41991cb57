/*
 * Fetches pending notifications for the first stored student from the server, stores the new ones
 * in the local database and posts a system notification for each. onStartCommand reads the stored
 * phone number, then callWebService sends the request with this service as the delegate, so the
 * reply arrives in gotResponse. gotResponse parses the array and drops entries whose message text
 * is already stored locally. It inserts and posts the rest through buzzNotification, then stops
 * the service. The phone and mydb fields set at start are reused in gotResponse to tag, look up
 * and store notifications.
 */
package fidel.com.myrakshak.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullNotificationService extends Service implements CommunicationWorkerDelegate {

    /**
     * Keeps a second start of the same instance from sending another request; it is set before the
     * request goes out and is not cleared anywhere in this class.
     */
    private boolean isNotification=false;
    private static final String NOTIFICATION_URL = ApiConstant.WS_NOTIFICATION;
    private static final String RESPONSE_NOTIFICATION = "NotificationData";
    private static final String RESPONSE_ROUTE_ID = "route_id";
    private static final String RESPONSE_BUS_ID = "bus_id";
    private static final String RESPONSE_SCHOOL_ID = "school_id";
    private static final String RESPONSE_ROUTE_TYPE = "route_type";
    private static final String RESPONSE_DATE = "created_on";
    private static final String RESPONSE_MESSAGE = "message_body";
    private static final String REQUEST_STUDENT_ID = "student_id";
    private static final String RESPONSE_SUBJECT = "subject";
    private static final String RESPONSE_FROM = "from";
    private ArrayList<Notify> list;
    private DBHelper mydb;
    private String phone;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The key includes a trailing space and must match exactly the key AutoLogin saves the
        // phone number under.
        phone = DBConstants.getInstance().getValue(PullNotificationService.this,"phone_no ");
        mydb = new DBHelper(this);
        try{
            // A failing read is only logged, and the request below is still sent.
            list = mydb.getNotifications(phone);
        }catch (Exception e)
        {
            Log.d("** ",""+e);
        }
        mydb.close();
        callWebService();
        // With START_STICKY_COMPATIBILITY the system may recreate the service after killing it,
        // but a new onStartCommand call is not guaranteed.
        return Service.START_STICKY_COMPATIBILITY;
    }

    private void callWebService() {
        GeneralManager generalManager = new GeneralManager(this);
        if (generalManager.isInternetConnected() && !isNotification){
            isNotification= true;
            DBConstants dataStorage = new DBConstants();
            String token = dataStorage.getValue(getApplicationContext(), "token");
            String database = dataStorage.getValue(getApplicationContext(), "database");
            DBHelper helper = new DBHelper(this);
            ArrayList<Student> studentArrayList = helper.getALLStudent();
            // With no stored students no request is sent; otherwise only the first student's id
            // goes to the server.
            if (studentArrayList.size() > 0) {
                ArrayList<String[]> param = new ArrayList<>();
                param.add(new String[]{"token", token});
                param.add(new String[]{"database", database});
                param.add(new String[]{REQUEST_STUDENT_ID, studentArrayList.get(0).getStudentId()});
                new CommunicationWorker(NOTIFICATION_URL, param, RESPONSE_NOTIFICATION, this);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void gotResponse(Object response, String response_status, String method) throws JSONException {
        Log.d("***RESPONCE",""+response);
        // Any status other than "Success" skips parsing but still reaches stopSelf at the end.
        if (response_status.equals("Success")) {
            JSONObject j_obj = new JSONObject(""+response);
            if (method.equals(RESPONSE_NOTIFICATION)) {
                List<Notify> notifyList = new ArrayList<>();
                // A parse error ends the loop but keeps every entry already added, so a bad third
                // entry still leaves the first two to be stored and shown.
                try {
                    JSONArray notificationArray = j_obj.getJSONArray(RESPONSE_NOTIFICATION);
                    for (int i = 0; i < notificationArray.length(); i++) {
                        JSONObject notificationObject = notificationArray.getJSONObject(i);
                        String msg = notificationObject.getString(RESPONSE_MESSAGE);
                        String date = notificationObject.getString(RESPONSE_DATE);
                        String msgFrom = "";
                        // A missing "from" key throws from getString, and an empty value is also
                        // replaced, so both fall back to the default sender string.
                        try {
                            msgFrom = notificationObject.getString(RESPONSE_FROM);
                            if (msgFrom.equals("")){
                                msgFrom = getResources().getString(R.string.intent_service_default_sender);
                            }
                        }catch (Exception e) {
                            msgFrom = getResources().getString(R.string.intent_service_default_sender);
                        }
                        Notify notify = new Notify();
                        notify.setMsg(msg);
                        notify.setDate(date);
                        notify.setContact(phone);
                        notify.setMsgFrom(msgFrom);
                        notify.setIsShown("0");
                        notify.setIsDeleted("0");
                        notifyList.add(notify);
                    }
                } catch (Exception e) {
                    Log.e("*** Error", "Parsing JSON: " + e);
                }
                //chechk notification is deleted
                List<Notify> notifyDeletedList = mydb.getAllNotifications(phone);
                // Removes every fetched entry whose message text equals that of any stored
                // notification for this phone, so matching is by text alone: if "Bus late" is
                // stored and the server returns "Bus late" and "Holiday", only "Holiday" remains.
                for(Notify notify : notifyDeletedList){
                    Iterator<Notify> iterator = notifyList.iterator();
                    while (iterator.hasNext()){
                        if(iterator.next().getMsg().equals(notify.getMsg()))
                        {
                            iterator.remove();
                        }
                    }
                }
                int notificationNumber = 0;
                // Walks from last to first, so the last server entry is inserted first and gets
                // number 0; with three entries left, the posted ids are 2, 3 and 4 for the last,
                // middle and first entry.
                for(int i=notifyList.size()-1;i>=0;i--){
                    mydb.insertMsg(notifyList.get(i));
                    // isShown was set to "0" for every parsed entry, so each remaining entry is
                    // posted.
                    if(notifyList.get(i).getIsShown().equals("0")) {
                        buzzNotification(notifyList.get(i), notificationNumber);
                    }
                    notificationNumber++;
                }
            }
        }
        // Runs for both success and failure, so the service ends after one pull.
        stopSelf();
    }

    private void buzzNotification(Notify msg, int noti_num){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, NotificationScreen.class);
        Bundle extras = resultIntent.getExtras();
        if (extras!=null){
            resultIntent.putExtras(extras);
            resultIntent.setAction("fidel.com.myrakshak.NOTIFICATION");
        }
        // noti_num is the request code so each notification keeps its own PendingIntent; with
        // equal request codes FLAG_UPDATE_CURRENT would make them share one.
        PendingIntent resIntent = PendingIntent.getActivity(this,noti_num,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getMsg()))
                .setContentText(msg.getMsg())
                .setTicker(msg.getMsg())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(getResources().getString(R.string.app_name));
        try {
            mBuilder.setGroup("MY_RAKSHAK");
        }catch (Exception e){}
        try {
            mBuilder.setColor(Color.parseColor("#297AB7"));
        }catch (Exception e){}
        mBuilder.setContentIntent(resIntent);
        // Notifications are posted only when a device id is stored; otherwise the entry is still
        // saved in the database but not shown. The id is the passed number plus 2.
        if (!DBConstants.getInstance().getValue(this, "device_id").equals("")){
            mNotificationManager.notify(noti_num+2, mBuilder.build());
        }
    }
}
