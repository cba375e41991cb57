/*
 * Shows a parent's stored notifications in a RecyclerView, polls the notification web service for
 * the first stored student, and stores and posts new messages as system notifications. onCreate
 * checks the saved credentials, then init builds the toolbar, list and progress dialog,
 * addNotificationToList does the first database read, and callWebService starts a
 * self-rescheduling 5-second poll. Replies reach gotResponse, which parses the JSON array, drops
 * messages whose text is already stored, inserts the rest and posts each through buzzNotification.
 * A separate 1-second heartBeat loop rereads the database so inserted rows reach the list. onPause
 * stops both loops and onResume restarts them, while the drawer routes to other screens and asks
 * which student to use when several are stored.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterNotification;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

public class NotificationScreen extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate, CommunicationWorkerDelegate {
    private ParentNavigationDrawerComponent drawer;
    private String userType;
    private String password;
    private DBHelper mydb;
    private static boolean isToRefreshFromService = false;
    private TextView msg, date;
    /**
     * The pending 5-second poll countdown; callWebService cancels the previous one before
     * replacing it, and onPause and onResume cancel and restart it.
     */
    private CountDownTimer timer;
    private View view;
    private static final String NOTIFICATION_URL = ApiConstant.WS_NOTIFICATION;
    private static final String REQUEST_STUDENT_ID = "student_id";
    /**
     * Used both as the key of the notification array in the reply and as the selector passed to
     * CommunicationWorker, which gotResponse checks.
     */
    private static final String RESPONSE_NOTIFICATION = "NotificationData";
    private static final String RESPONSE_MESSAGE = "message_body";
    private static final String RESPONSE_SUBJECT = "subject";
    private static final String RESPONSE_DATE = "created_on";
    private static final String RESPONSE_FROM = "from";
    private static final String RESPONSE_SCHOOL_ID = "school_id";
    private static final String RESPONSE_BUS_ID = "bus_id";
    private static final String RESPONSE_ROUTE_ID = "route_id";
    private static final String RESPONSE_ROUTE_TYPE = "route_type";

    private ArrayList<Notify> notificationList = new ArrayList<Notify>();
    /**
     * Read in init; it keys every notification read from the database and is stored as the contact
     * of each fetched Notify.
     */
    private String phone;
    private boolean isWeeklyMessage = false;
    /**
     * Set by onPause and cleared by onResume; heartBeat checks it before scheduling its next
     * one-second run.
     */
    private boolean abortThread = false;
    private boolean isNotification = false;
    private ProgressDialog dialog;
    private int firstVisibleItem = 0;
    private boolean isCalledNotifications = false;
    private String dStr;
    private DialogInterface myDialog;
    private ListView listMsg;
    /**
     * The list last handed to the adapter; its size is compared on every heartbeat to decide
     * whether the adapter is rebuilt.
     */
    private ArrayList<Notify> array_list;

    //Recycler View
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        DBConstants dbConstants = DBConstants.getInstance();
        password = dbConstants.getValue(this, "password");
        userType = dbConstants.getValue(this, "user type");
        // Both saved values must be non-empty; otherwise LoginScreen is started and none of init,
        // the list or the poll is set up, and onResume skips its work through the same check.
        if ((!password.equals("")) && (!userType.equals(""))) {
            init();
            // addNotificationToList uses mRecyclerView and phone, so it must run after init, and
            // it assigns mydb, which gotResponse needs before the first reply.
            addNotificationToList(); //For Recycler View
            callWebService();
        } else {
            Intent i = new Intent(this, LoginScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onCreate. Resetting abortThread before heartBeat lets the 1-second refresh
        // loop, stopped by onPause, run again, and the 5-second poll is started again.
        if ((!password.equals("")) && (!userType.equals(""))) {
            createNavigationDrawer();
            abortThread = false;
            // ndcDrawerClose calls into drawer, so it has to follow createNavigationDrawer, which
            // builds the drawer on the first resume.
            ndcDrawerClose();
            heartBeat();
            if (timer != null) {
                timer.cancel();
                // start counts down the full 5 seconds again, so the first request after resuming
                // goes out 5 seconds later, not at once.
                timer.start();
            }
        }
    }

    /**
     * Sends one notification request when online and isCalledNotifications is false, then
     * schedules itself again after 5 s in place of any poll already scheduled. This class never
     * sets isCalledNotifications, so the poll repeats until onPause cancels the timer.
     */
    private void callWebService() {
        GeneralManager generalManager = new GeneralManager(this);
        if (generalManager.isInternetConnected()) {
            if (!isCalledNotifications) {
                try {
                    isNotification = true;
                    DBConstants dbConstants = new DBConstants();
                    String token = dbConstants.getValue(getApplicationContext(), "token");
                    String db = dbConstants.getValue(getApplicationContext(), "database");
                    DBHelper helper = new DBHelper(this);
                    // The request carries token, database and the id of the first student from
                    // getALLStudent; with no stored students nothing is sent, but the poll below
                    // is still rescheduled.
                    ArrayList<Student> list = helper.getALLStudent();
                    if (list.size() > 0) {
                        ArrayList<String[]> nameValue = new ArrayList<>();
                        nameValue.add(new String[]{"token", token});
                        nameValue.add(new String[]{"database", db});
                        String student_id = list.get(0).getStudentId();
                        nameValue.add(new String[]{REQUEST_STUDENT_ID, student_id});
                        new CommunicationWorker(NOTIFICATION_URL, nameValue, RESPONSE_NOTIFICATION, this);
                    }
                } catch (Exception e) {

                }
            }
        } else {
            // While offline no request is made, and because the poll keeps rescheduling, this
            // toast reappears every 5 seconds until the device is online or the screen pauses.
            Toast.makeText(this, getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
        }
        if (!isCalledNotifications) {
            if (timer != null) {
                timer.cancel();
            }
            // Equal total and interval make this a one-shot 5-second delay; onTick does nothing,
            // and onFinish calls callWebService, which cancels and replaces this timer with a new
            // one.
            timer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    callWebService();
                }
            };
            timer.start();
        }
    }


    @Override
    public void gotResponse(Object response, String requestStatus, String selector) throws JSONException {
        Log.d("***RESPONCE", "" + response);
        // Only a success status is parsed; any other status shows the timeout toast and stores
        // nothing.
        if (requestStatus.equals(RESPONSE_SUCCESS)) {
            JSONObject responce = new JSONObject("" + response);
            if (selector.equals(RESPONSE_NOTIFICATION)) {
                String msgBody;
                String msgFrom;
                List<Notify> fetchNotifications = new ArrayList<>();
                // A parse error ends the loop but keeps entries already built, so if entry 2 lacks
                // message_body, entries 0 and 1 are still deduplicated and stored.
                try {
                    JSONObject json_data;

                    JSONArray jArray = responce.getJSONArray(RESPONSE_NOTIFICATION);
                    for (int i = 0; i < jArray.length(); i++) {
                        json_data = jArray.getJSONObject(i);
                        msgBody = json_data.getString(RESPONSE_MESSAGE);
                        String msgDate = json_data.getString(RESPONSE_DATE);
                        // A missing or empty sender falls back to the default sender string, so
                        // every stored Notify has a non-empty sender.
                        try {
                            msgFrom = json_data.getString(RESPONSE_FROM);
                            if (msgFrom.equals("")) {
                                msgFrom = getResources().getString(R.string.intent_service_default_sender);
                            }

                        } catch (Exception e) {
                            msgFrom = getResources().getString(R.string.intent_service_default_sender);
                        }
                        Notify n = new Notify();
                        n.setMsg(msgBody);
                        n.setDate(msgDate);
                        n.setContact(phone);
                        n.setMsgFrom(msgFrom);
                        // Every fetched entry starts as not shown, so each one that survives
                        // deduplication is posted by the loop below.
                        n.setIsShown("0");
                        n.setIsDeleted("0");
                        fetchNotifications.add(n);

                    }
                } catch (Exception e) {
                    Log.e("*** Error", "Parsing JSON: " + e);
                }
                // Drop fetched notifications whose message is already stored
                Iterator<Notify> notificationIterator = mydb.getAllNotifications(phone).iterator();
                Notify myNotification;
                while (notificationIterator.hasNext()) {
                    myNotification = notificationIterator.next();
                    Iterator<Notify> fetchNotificationIterator = fetchNotifications.iterator();

                    while (fetchNotificationIterator.hasNext()) {
                        if (fetchNotificationIterator.next().getMsg().equals(myNotification.getMsg())) {
                            fetchNotificationIterator.remove();

                        }
                    }

                }
                // Entries are inserted from last to first while j counts up from 0: with three new
                // entries, index 2 gets j=0, index 1 j=1 and index 0 j=2. j becomes the
                // PendingIntent request code and, plus 2, the notification id, so a later reply
                // reuses ids from 2 upward and replaces notifications posted earlier.
                for (int i = fetchNotifications.size() - 1, j = 0; i >= 0; i--, j++) {
                    mydb.insertMsg(fetchNotifications.get(i));
                    if (fetchNotifications.get(i).getIsShown().equals("0")) {
                        buzzNotification(fetchNotifications.get(i), j);
                    }
                }


            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();
        }
        dialog.dismiss();
    }

    private void buzzNotification(Notify notify, int j) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, NotificationScreen.class);
        Bundle extras = resultIntent.getExtras();
        if (extras != null) {
            resultIntent.putExtras(extras);
            resultIntent.setAction("fidel.com.myrakshak.NOTIFICATION");
        }
        // Request code j keeps the PendingIntents of one batch apart; FLAG_UPDATE_CURRENT updates
        // the extras of an existing PendingIntent with the same code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, j, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT); //Set the intent you want to perform on click
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notify.getMsg()))
                .setContentText(notify.getMsg())
                .setTicker(notify.getMsg())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentTitle(getResources().getString(R.string.app_name));
        // setGroup and setColor are each wrapped so a failure in either still lets the
        // notification be built and posted.
        try {
            mBuilder.setGroup("MY_RAKSHAK");
        } catch (Exception e) {

        }
        try {
            mBuilder.setColor(Color.parseColor("#297AB7"));
        } catch (Exception e) {

        }

        mBuilder.setContentIntent(pendingIntent);
        String deviceId = DBConstants.getInstance().getValue(this, "device_id");
        // Without a stored device id the notification stays in the database but no system
        // notification is posted.
        if (!deviceId.equals("")) {
            notificationManager.notify(j + 2, mBuilder.build());
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                ndcDrawerClose();
                // Sends a request at once and, through callWebService, also restarts the 5-second
                // countdown from this moment.
                callWebService();
                Toast.makeText(this, "Please wait while we are refreshing contents.", Toast.LENGTH_LONG).show();
                isItemSelected = true;
                break;
        }
        // Items not handled here fall through to the default activity handling.
        return isItemSelected || super.onOptionsItemSelected(item);
    }

    private void createNavigationDrawer() {
        DBHelper dbHelper = new DBHelper(this);
        ArrayList<Student> studentArrayList = dbHelper.getALLStudent();
        for (Student student : studentArrayList) {
            String alertPref = student.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPref);
            // One student with alert preference "1" is enough to add ITEM_SMS_HISTORY. The flag is
            // never reset for this activity instance.
            if (alertPref.equals("1")) {
                // isWeeklyMessage decides which of the two item arrays below is used; they differ
                // only by ITEM_SMS_HISTORY.
                isWeeklyMessage = true;
                break;
            }
        }
        int drawerItems[];
        if (isWeeklyMessage) {
            drawerItems = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        } else {
            drawerItems = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }
        // The drawer is built once per instance, so later resumes reread alert preferences but
        // keep the items chosen on the first resume.
        if (drawer == null) {
            // ITEM_NOTIFICATION is the same id that ndcItemSelected maps to this screen.
            drawer = new ParentNavigationDrawerComponent(ITEM_NOTIFICATION, drawerItems, findViewById(R.id.mainNotification), this, this);
        }
    }

    private void addNotificationToList() {
        mydb = new DBHelper(this);
        ArrayList<Notify> list = null;
        try {
            // An exception here leaves list null, so the adapter and array_list already shown are
            // kept unchanged.
            list = mydb.getNotifications(phone);
        } catch (Exception e) {
            Log.d("** ", "" + e);
        }
        mydb.close();

        // The adapter is rebuilt only when the row count changes: with 4 rows shown and 5 read, a
        // new AdapterNotification replaces it, while a read returning 4 rows keeps the existing
        // adapter and its list.
        if (list != null && (array_list == null || array_list.size() != list.size())) {
            array_list = list;
            Log.i("&&&", "&&&size parent list" + array_list.size());
            mAdapter = new AdapterNotification(array_list, this);
            mRecyclerView.setAdapter(mAdapter);

        }
    }

    private void heartBeat() {

        // One-shot 1-second countdown; a countdown already pending when onPause sets abortThread
        // still fires once more and refreshes the list, but does not reschedule.
        CountDownTimer countdown = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                addNotificationToList();
                if (!abortThread) {
                    heartBeat();
                }
            }
        };
        countdown.start();
    }

    private void init() {
        phone = DBConstants.getInstance().getValue(this, "phone_no ");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        // Home-as-up is turned off; the menu icon is set directly as the toolbar's navigation icon
        // instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        msg = (TextView) findViewById(R.id.msg);
        date = (TextView) findViewById(R.id.date);

        //Recycler View
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Only configured here; a spinner that cannot be dismissed by touching outside it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while data is loading...");
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {
        drawer.closeDrawer();
    }

    @Override
    public void ndcItemSelected(int item) {
        // Items that need no particular student set this flag and start their screen directly;
        // unflagged items fall through to the student lookup below.
        boolean commonScreenForAllStudents = false;
        switch (item) {
            case ITEM_HOME: {
                commonScreenForAllStudents = true;
                Intent intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case ITEM_LIST_SCREEN: {
                Intent profileIntent;
                // More than one child opens the list of children; otherwise the profile screen
                // opens.
                if (LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    profileIntent = new Intent(this, ListScreen.class);
                } else {
                    profileIntent = new Intent(this, ProfileScreen1.class);
                }
                startActivity(profileIntent);
                break;
            }
            case ITEM_NOTIFICATION: {
                commonScreenForAllStudents = true;
                Intent notificationIntent = new Intent(this, NotificationScreen.class);
                startActivity(notificationIntent);
                break;
            }
            case ITEM_FEEDBACK: {
                commonScreenForAllStudents = true;
                Intent feedbackIntent = new Intent(this, FeedbackListScreen.class);
                startActivity(feedbackIntent);
                break;
            }
            case ITEM_HELP: {
                commonScreenForAllStudents = true;
                Intent helpIntent = new Intent(this, HelpScreen.class);
                startActivity(helpIntent);
                break;
            }
            case ITEM_CHANGEPASSWORD: {
                commonScreenForAllStudents = true;
                Intent changePasswordIntent = new Intent(this, ChangePasswod.class);
                startActivity(changePasswordIntent);
                break;
            }
            case ITEM_SETTINGS: {
                commonScreenForAllStudents = true;
                Intent changePasswordIntent = new Intent(this, ChangePasswod.class);
                startActivity(changePasswordIntent);
                break;
            }
            case ITEM_LOGOUT: {
                commonScreenForAllStudents = true;
                new Logout(this);
                break;
            }
        }
        // With several stored students a chooser dialog picks one; with exactly one its id is used
        // directly; with none nothing is launched.
        if (!commonScreenForAllStudents) {
            DBHelper dbHelper = new DBHelper(this);
            ArrayList<Student> studentArrayList = dbHelper.getALLStudent();
            int countStudents = studentArrayList.size();
            if (countStudents > 1) {
                showDialog(studentArrayList, item);
            } else if (countStudents == 1) {
                Student student = studentArrayList.get(0);
                String studentId = student.getStudentId();
                launchActivity(item, studentId);
            }
        }
    }

    /**
     * Passes the chosen id under KEY_STUDENT_ID; only live tracking and SMS history are handled,
     * and any other item starts nothing.
     */
    private void launchActivity(int item, String studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID", studentId);
        switch (item) {
            case ITEM_LIVE_TRACKING: {
                Intent busTrackIntent = new Intent(this, BusTrackingActivity.class);
                busTrackIntent.putExtras(bundle);
                startActivity(busTrackIntent);
                break;
            }
            case ITEM_SMS_HISTORY: {
                Intent weeklyMessagesIntent = new Intent(this, WeeklyMessagesScreen.class);
                weeklyMessagesIntent.putExtras(bundle);
                startActivity(weeklyMessagesIntent);
                break;
            }
        }
    }

    private void showDialog(final ArrayList<Student> students, final int item) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");
        ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        // Rows are added in the same order as students, so the index which in the click handler
        // maps back to the matching student.
        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);
                launchActivity(item, studentId);
                // Kept so onPause can dismiss the chooser when the screen leaves the foreground.
                myDialog = dialog;
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 1-second refresh loop and the 5-second poll while the screen is not in the
        // foreground. onResume restarts both.
        abortThread = true;
        DBConstants dbConst = DBConstants.getInstance();
        // Records this class name under last_open_activity each time the screen pauses.
        dbConst.saveValue(this, "last_open_activity", getClass().getName());
        if (myDialog != null) {
            myDialog.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
    }
}
