/*
 * Parent dashboard screen. On creation it sets up the toolbar and tiles, shows the weekly-messages
 * tile only when a stored student opts in, and starts the pull-notification service, retrying
 * every five seconds until it starts. Each resume asks the server for an update check and the
 * student list when online; gotResponse then offers an upgrade or stores the students in the local
 * database. Tile taps and drawer picks either open a shared screen directly or, for bus tracking
 * and weekly messages, pick a student first and pass its id to launchActivity. isWeeklyMessage is
 * set once in init and later read when the drawer is built.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.Settings;
import fidel.com.myrakshak.Service.PullNotificationService;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * Acts as its own drawer delegate, click listener for every tile and tile button, and receiver of
 * CommunicationWorker replies.
 */
public class Home extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate, View.OnClickListener, CommunicationWorkerDelegate {

    /**
     * Built once, lazily, by createNavigationDrawer on the first resume and reused after that.
     */
    private ParentNavigationDrawerComponent drawer;
    /**
     * Parent of the weekly-messages tile; init removes that tile from here when no student has
     * weekly alerts on.
     */
    private LinearLayout weeklyLayoutParant;

    private LinearLayout notificationLayout;
    private LinearLayout liveTrackingLayout;
    private LinearLayout profileLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout smsHistoryLayout;
    private LinearLayout helpLayout;


    private ImageButton notificationButton;
    private ImageButton liveTrackingButton;
    private ImageButton profileButton;
    private ImageButton feedbackButton;
    private ImageButton smsHistoryButton;
    private ImageButton helpButton;

    private TextView fideltechText;
    private TextView versionCodeText;
    private GeneralManager general;
    ProgressDialog progDialog;


    /**
     * Parameter names sent with the student-list request.
     */
    private static final String REQUEST_TOKEN = "token";
    private static final String REQUEST_PHONE = "phone";
    /**
     * Used as the tag for the student-list request and matched again in gotResponse to tell the
     * two replies apart.
     */
    private static final String RESPONSE_STUDENT_LIST = "StudentList";

    /**
     * Tag for the update-check request, matched in gotResponse.
     */
    private static final String REQUEST_CHECK_UPDATE= "check_update";

    private ProgressDialog progDailog;
    /**
     * Kept so onPause can cancel a pending retry of the service start.
     */
    private CountDownTimer timer;
    /**
     * Holds the student chooser once a student has been picked, so onPause can close it when the
     * next screen covers this one.
     */
    private DialogInterface myDialog;
    /**
     * True when at least one stored student has alert prefs "1"; controls both the tile and the
     * drawer entry.
     */
    private boolean isWeeklyMessage = false;
    private boolean authenticationStatus = true;
    private PackageInfo pInfo = null;
    private String strVersionName;
    /**
     * Installed versionCode, compared against the server's versionCode in gotResponse.
     */
    private int appVerCode;
    /**
     * Guards against starting the notification service twice within this activity instance.
     */
    private boolean isCalledNotifications = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        init();

        // Runs only on creation, not on resume, so the service is started at most once per
        // instance.
        callPullNotificationService();

    }

    /**
     * Reads token, phone and database from DBConstants and hands them to PullNotificationService
     * as intent extras. If anything throws, the flag stays false, and a timer calls this method
     * again after five seconds. The loop repeats until a start succeeds or onPause cancels the
     * timer.
     */
    private void callPullNotificationService() {

        if (!isCalledNotifications) {
            try {
                DBConstants dbConstants = DBConstants.getInstance();
                String token = dbConstants.getValue(this, "token");
                String phone = dbConstants.getValue(this, "phone_no ");
                String database = dbConstants.getValue(this, "database");
                Intent intent = new Intent(this, PullNotificationService.class);
                Bundle bundle = new Bundle();
                bundle.putString("token", token);
                bundle.putString("phone", phone);
                bundle.putString("database", database);
                intent.putExtras(bundle);
                startService(intent);

                // Set only after startService returns without throwing, so a failure leaves room
                // for the retry below.
                isCalledNotifications = true;
            } catch (Exception ex) {

            }
        }

        // Retry after five seconds if the service could not be started
        if (!isCalledNotifications) {
            // Interval equal to the total time, so this works as a single five-second delay before
            // onFinish runs.
            timer = new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                    // Do nothing
                }

                public void onFinish() {
                    callPullNotificationService();
                }
            }.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every return to the foreground, so student data and the update check refresh
        // each resume; when offline, the stored data is left as it is.
        GeneralManager manager = new GeneralManager(this);
        if (manager.isInternetConnected()) {
            callWebService();
        }

        // Runs after init, so isWeeklyMessage is already known when the drawer items are chosen.
        createNavigationDrawer();
    }

    /**
     * Sends two asynchronous requests with this activity as the delegate. Their replies arrive in
     * gotResponse, tagged with the keys given here. Failures reading the stored values are only
     * printed, and no request after the failing step is sent.
     */
    private void callWebService() {

        try {
            DBConstants dbConstants = DBConstants.getInstance();
            String token = dbConstants.getValue(this, "token");
            String phone = dbConstants.getValue(this, "phone_no ");
            String database = dbConstants.getValue(this, "database");

            ArrayList<String[]> param = new ArrayList<>();
            param.add(new String[]{REQUEST_TOKEN, "" + token});
            param.add(new String[]{REQUEST_PHONE, "" + phone});
            // Sent with no parameter list, so the update check carries neither token, phone nor
            // database.
            new CommunicationWorker(ApiConstant.WS_UPDATE, null, REQUEST_CHECK_UPDATE, this);
            // Added after the update worker is built, so only the student-list request gets the
            // database name.
            param.add(new String[]{"database", "" + database});
            new CommunicationWorker(ApiConstant.WS_STUDENT_LIST, param, RESPONSE_STUDENT_LIST, this);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up AppOpsManager.checkOpNoThrow and the OP_POST_NOTIFICATION constant through
     * reflection. It then asks whether this app's uid and package may post notifications. Returns
     * true only for MODE_ALLOWED; any reflection failure is printed and yields false.
     */
    private boolean isNotificationEnabled() {
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = getApplicationInfo();
        String pkg = getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the argument to get is ignored and the constant's int value
            // comes back.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Binds all views and wires the listeners. It also reads the version info and decides, from
     * the stored students, whether the weekly-messages tile stays.
     */
    private void init() {


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);



        // Home/up is turned off in the action bar; the toolbar only keeps the menu icon set above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);


        progDailog = new ProgressDialog(this);

        general = new GeneralManager(this);
        notificationLayout = (LinearLayout) findViewById(R.id.parents_home_notification);
        liveTrackingLayout = (LinearLayout) findViewById(R.id.parents_home_bus_tracking);
        profileLayout = (LinearLayout) findViewById(R.id.parents_home_profile);
        feedbackLayout = (LinearLayout) findViewById(R.id.parents_home_feedback);
        smsHistoryLayout = (LinearLayout) findViewById(R.id.parents_home_weekly_messages);
        weeklyLayoutParant = (LinearLayout) findViewById(R.id.parents_home_last_layout);

        helpLayout = (LinearLayout) findViewById(R.id.parents_home_help);

        progDialog = new ProgressDialog(this);
        notificationButton = (ImageButton) findViewById(R.id.parents_home_button_notifications);
        liveTrackingButton = (ImageButton) findViewById(R.id.parents_home_button_live_tracking);
        profileButton = (ImageButton) findViewById(R.id.parents_home_button_profile);
        feedbackButton = (ImageButton) findViewById(R.id.parents_home_button_feedback);
        smsHistoryButton = (ImageButton) findViewById(R.id.parents_home_button_weekly_mesage);
        helpButton = (ImageButton) findViewById(R.id.parents_home_button_help);

        fideltechText = (TextView) findViewById(R.id.txtFideltech);
        // Tapping this label opens a fixed web page in the browser through ACTION_VIEW.
        fideltechText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "http://www.vendor-site.example/ns/en/index.php";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        try {
            // Flags 0 ask only for the basic package fields, which include versionName and
            // versionCode.
            pInfo = getPackageManager().getPackageInfo(getPackageName(),  0);
            // Version Name
            strVersionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appVerCode = pInfo.versionCode;
        versionCodeText = (TextView)findViewById(R.id.versionCode);

        // The label shows the integer versionCode, not the name: versionCode 12 gives "MyRakshak
        // v12". With 0 or less, the layout's own text stays.
        if (appVerCode > 0) {
            versionCodeText.setText("MyRakshak v"+appVerCode);
        }
        Log.i("&&&", "&&&versionCode"+appVerCode+"version name"+strVersionName);

        // One opted-in student is enough and the loop stops there. For prefs "0" then "1", the
        // flag becomes true on the second student. The match is exact, so only the string "1"
        // counts.
        ArrayList<Student> students = new DBHelper(this).getALLStudent();
        for (Student student : students) {
            String alertPrefs = student.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPrefs);
            if (alertPrefs.equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }

        if (!isWeeklyMessage) {
            Log.d("*** layout","Hide the weekly messages");
            // Detaches the tile from its parent, so it can't be tapped even though listeners are
            // still attached below.
            weeklyLayoutParant.removeView(smsHistoryLayout);
        }

        notificationLayout.setOnClickListener(this);
        liveTrackingLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        smsHistoryLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);

        notificationButton.setOnClickListener(this);
        liveTrackingButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        smsHistoryButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);



    }

    /**
     * Chooses nine drawer entries with weekly messages on, or eight without them. Because the
     * drawer is built only when the field is null, the list is fixed by the first resume of this
     * instance.
     */
    private void createNavigationDrawer() {
        int[] items;
        if (isWeeklyMessage) {
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        } else {
            // Same items without the weekly messages entry
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }

        if (drawer == null) {
            // ITEM_HOME is passed as the current entry, and the drawer attaches to the mainHome
            // root view.
            drawer = new ParentNavigationDrawerComponent(ITEM_HOME, items, findViewById(R.id.mainHome), this, this);
        }
    }

    @Override
    public void ndcDrawerOpen() {
    }

    @Override
    public void ndcDrawerClose() {

    }

    /**
     * Shared screens set the flag and open at once. ITEM_LIVE_TRACKING, ITEM_SMS_HISTORY and any
     * unmatched item fall through to the per-student path below. That path expects at least one
     * stored student.
     */
    @Override
    public void ndcItemSelected(int selectedItem) {

        boolean commonScreenForAllStudents = false;
        switch (selectedItem) {
            case ITEM_HOME: // dashboard
                commonScreenForAllStudents = true;
                Intent intent = new Intent(Home.this, Home.class);
                // CLEAR_TOP clears activities above an existing Home in the task instead of
                // stacking another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_NOTIFICATION: // notifications
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            case ITEM_LIST_SCREEN: // profile
                commonScreenForAllStudents = true;
                Intent profileIntent;

                // countChild is a static value on LoginScreen. With 2 children the list screen
                // opens; with 1 (or 0) the single profile opens.
                if (LoginScreen.countChild > 1) {
                    profileIntent = new Intent(this, ListScreen.class);
                }
                else {
                    profileIntent = new Intent(this, ProfileScreen1.class);
                }

                startActivity(profileIntent);
                break;
            case ITEM_FEEDBACK: // feedback
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, FeedbackListScreen.class));
                break;
            case ITEM_HELP: // help
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, HelpScreen.class));
                break;
            case ITEM_LOGOUT: // logout
                commonScreenForAllStudents = true;
                new Logout(this);
                break;
            case ITEM_CHANGEPASSWORD: // change password
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, ChangePasswod.class));
                break;
            case ITEM_SETTINGS: // settings
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, Settings.class));
                break;
        }

        if (!commonScreenForAllStudents) {
            ArrayList<Student> students = new DBHelper(this).getALLStudent();
            int countStudents = students.size();
            // With two stored students the chooser appears; with exactly one, its id is used
            // directly.
            if (countStudents > 1) {
                showDialog(students, selectedItem);
            } else {
                Student student = students.get(0);
                String studentId = student.getStudentId();

                // Proceed
                launchActivity(selectedItem, studentId);
            }
        }
    }

    /**
     * Accepts either a drawer item constant or a view id, because ndcItemSelected and onClick each
     * pass their own code. Both map to the same two screens. The chosen student id travels under
     * KEY_STUDENT_ID, and a code matching no case starts nothing.
     */
    private void launchActivity(int selectedItem, String studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID", studentId);

        Intent intent = null;

        switch (selectedItem) {
            case ITEM_LIVE_TRACKING: // bus tracking drawer item
            case R.id.parents_home_bus_tracking:
            case R.id.parents_home_button_live_tracking:
                intent = new Intent(this, BusTrackingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case ITEM_SMS_HISTORY: // weekly messages drawer item
            case R.id.parents_home_weekly_messages:
            case R.id.parents_home_button_weekly_mesage:
                intent = new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Each tile and its inner button share one case, so tapping either opens the same screen. The
     * bus-tracking and weekly-message ids match no case and go to student selection with the view
     * id as the code.
     */
    @Override
    public void onClick(View view) {

        boolean commonScreenForAllStudents = false;
        int layoutId = view.getId();
        switch (layoutId) {
            case R.id.parents_home_notification:
            case R.id.parents_home_button_notifications:
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            case R.id.parents_home_profile:
            case R.id.parents_home_button_profile:
                commonScreenForAllStudents = true;
                Intent profileIntent;

                if (LoginScreen.countChild > 1) {
                    profileIntent = new Intent(this, ListScreen.class);
                }
                else {
                    profileIntent = new Intent(this, ProfileScreen1.class);
                }

                startActivity(profileIntent);
                break;
            case R.id.parents_home_feedback:
            case R.id.parents_home_button_feedback:
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, FeedbackListScreen.class));
                break;
            case R.id.parents_home_help:
            case R.id.parents_home_button_help:
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, HelpScreen.class));
                break;
        }

        if (!commonScreenForAllStudents) {
            // Students are read fresh from the database on each tap, so rows saved by gotResponse
            // since init are included.
            ArrayList<Student> students = new DBHelper(this).getALLStudent();
            int countStudents = students.size();
            if (countStudents > 1) {
                showDialog(students, view.getId());
            } else {
                Student student = students.get(0);
                String studentId = student.getStudentId();

                // Proceed
                launchActivity(view.getId(), studentId);
            }
        }


    }

    /**
     * Adapter rows are added in list order, so the tapped index maps straight back to the same
     * Student. The listener does not dismiss the dialog; it stays open behind the launched screen
     * until onPause closes it through myDialog.
     */
    private void showDialog(final ArrayList<Student> students, final int selectedItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");

        ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        for(Student std: students){
            stdArrAdpt.add(std.getsName());
        }

        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);

                // Proceed
                launchActivity(selectedItem, studentId);

                myDialog = dialogInterface;
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (myDialog != null) {
            myDialog.dismiss();
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Back asks for confirmation instead of closing straight away.
     */
    @Override
    public void onBackPressed() {
        showAlertbox(this.getResources().getString(R.string.exit));
    }

    /**
     * Yes/no dialog that can't be cancelled by tapping outside it. Yes blanks the saved
     * last_open_activity value and then finishes this activity; No only closes the dialog.
     */
    private void showAlertbox(String title) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_yes_no);
        dialog.setCanceledOnTouchOutside(false);
        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);
        alertbox_title.setText(title);
        Button yes = (Button) dialog.findViewById(R.id.alertbox_yes);
        Button no = (Button) dialog.findViewById(R.id.alertbox_no);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                DBConstants.getInstance().saveValue(Home.this, "last_open_activity", "");
                finish();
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
     * Plain OK-only notice about notification permission; OK just dismisses it.
     */
    private void showNotificationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert");
        builder.setMessage("The notifications for this app are disabled from your settings. You will not be able to get notification if you keep this disabled");
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Acts only when the status equals RESPONSE_SUCCESS; other replies are ignored. The update
     * reply prompts an upgrade when the server's version is newer. The list reply inserts or
     * updates each student by id. Errors in either branch are printed and the method returns
     * normally.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        DBHelper mydb;
        Log.i("&&&","&&&app update response in login"+response.toString());
        if (status.equals(RESPONSE_SUCCESS)){
            if (key.equals(REQUEST_CHECK_UPDATE)) {
                try{

                    JSONObject jsonObject = (JSONObject) response;
                    if (response instanceof JSONObject) {
                        int verCode = jsonObject.getInt("versionCode");
                        String versionName = jsonObject.getString("versionName");
                        String downloadLink = jsonObject.getString("downloadLink");
                        Log.i("&&&", "&&&"+verCode+versionName+downloadLink);

                        // Strictly greater: server 15 against installed 12 prompts, while equal
                        // codes do not.
                        if (verCode > appVerCode){
                            showAlertbox(getString(R.string.message_upgrade),downloadLink);


                        }
                    }

                }
                catch(Exception e){
                    e.printStackTrace();

                }

            }

            if (key.equals(RESPONSE_STUDENT_LIST)) {

                try{
                    // Built from the reply's text, so this works whether the worker delivered a
                    // JSONObject or a raw string.
                    JSONObject listStudent = new JSONObject(""+response);
                    JSONArray students = listStudent.getJSONArray("StudentList");
                    // Any missing key throws and ends the loop. Entries saved before it stay in
                    // the database, and the rest are skipped.
                    for (int i = 0; i < students.length(); i++) {
                        JSONObject student = students.getJSONObject(i);
                        String studentId = student.getString("student_id");
                        String studentName = student.getString("student_name");
                        String studentClass = student.getString("student_class");
                        String studentDivision = student.getString("student_division");
                        String contact = student.getString("main_phone");
                        String alterNateContactNo = student.getString("alternate_phone");
                        String alertPrefs = student.getString("alert_preferences");
                        String latitude = student.getString("stop_latitude_1");
                        String longitude = student.getString("stop_longitude_1");
                        String smsFlag = student.getString("SMSflag");
                        String schoolId = student.getString("school_id");
                        String busId = student.getString("bus_id");
                        String busName = student.getString("bus_name");
                        String busIdReturn = student.getString("bus_id_return");
                        String busNameReturn = student.getString("bus_name_return");
                        String route = student.getString("pickup_route_id");
                        String routeName = student.getString("pickup_route_name");
                        String routeIdReturn = student.getString("drop_route_id");
                        String routeNameReturn = student.getString("drop_route_name");
                        String stopId = student.getString("pickup_stop_id");
                        String stopName = student.getString("pickup_stop_name");
                        String stopIdReturn = student.getString("drop_stop_id");
                        String stopNameReturn = student.getString("drop_stop_name");

                        Student mstudent = new Student();
                        mstudent.setStudentId(studentId);
                        mstudent.setsName(studentName);
                        mstudent.setClassName(studentClass);
                        mstudent.setDivision(studentDivision);
                        mstudent.setContact_no(contact);
                        mstudent.setAlternateConatcNo(alterNateContactNo);
                        mstudent.setAlertPrefs(alertPrefs);
                        mstudent.setLatitude(latitude);
                        mstudent.setLongitude(longitude);
                        mstudent.setSMSFlag(smsFlag);
                        mstudent.setSchoolName(schoolId);
                        mstudent.setBusId(busId);
                        mstudent.setBusname(busName);
                        mstudent.setBusIdReturn(busIdReturn);
                        mstudent.setBusnameReturn(busNameReturn);
                        mstudent.setRoute(route);
                        mstudent.setRouteName(routeName);
                        mstudent.setRouteIdReturn(routeIdReturn);
                        mstudent.setRouteReturnName(routeNameReturn);
                        mstudent.setStopId(stopId);
                        mstudent.setStopIdReturn(stopIdReturn);
                        mstudent.setStopName(stopName);
                        mstudent.setStopNameReturn(stopNameReturn);

                        mydb = new DBHelper(this);
                        // Upsert by student_id: a new id is inserted, a known one overwritten, so
                        // repeated resumes don't duplicate rows.
                        if (mydb.checkExistId(studentId) == false) {
                            mydb.insertStudentData(mstudent);

                        } else {
                            mydb.updateStudentData(mstudent);
                        }
                        // A helper is opened and closed for each entry, so no connection stays
                        // open if a later entry fails.
                        mydb.close();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * OK-only dialog, also not cancellable by an outside tap. OK opens the given link in the
     * browser and finishes this activity; the close icon only dismisses the dialog.
     */
    public void showAlertbox(String title, final String url) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_ok);
        dialog.setCanceledOnTouchOutside(false);
        TextView alertbox_title = (TextView) dialog
                .findViewById(R.id.alertbox_title);
        alertbox_title.setText(title);
        Button ok = (Button) dialog.findViewById(R.id.alertbox_yes);

        ImageView close = (ImageView) dialog.findViewById(R.id.alertClose);


        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

                finish();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog.dismiss();

            }
        });

        dialog.show();
    }
}
