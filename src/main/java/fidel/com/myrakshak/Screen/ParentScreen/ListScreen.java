/*
 * Shows the signed-in parent's students in a list and keeps a local database copy of them.
 * onCreate calls init and, if a connection exists, callWebService. That sends the stored token,
 * database and phone values to the student-list service, and gotResponse parses the reply, inserts
 * or updates each student in DBHelper and rebinds the RecyclerView. onResume builds a navigation
 * drawer whose items depend on the stored students' alert preferences. Per-student drawer items
 * first resolve a student, either directly or through a choice dialog, and onPause dismisses that
 * dialog and records this screen as the last one opened.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterStudent;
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
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * Acts as the callback target both for the network worker (gotResponse) and for the drawer
 * component (the ndc methods).
 */
public class ListScreen extends AppCompatActivity implements CommunicationWorkerDelegate, ParentNavigationDrawerComponent.NavigationDrawerDelegate {

    /**
     * token and database come from DBConstants in init; together with strMobileNo they are the
     * three request parameters sent in callWebService.
     */
    private String token, database, strMobileNo;
    /**
     * Request parameters as name/value pairs; callWebService appends to this list and nothing here
     * clears it between calls.
     */
    private ArrayList<String[]> param;
    private DBConstants dbConstants = DBConstants.getInstance();
    private ProgressDialog progDailog;
    private GeneralManager general;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter studentAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static, so it is shared across instances; gatherListFromLocalDB sets it true after a local
     * load and nothing in this class resets it.
     */
    public static boolean flag = false;
    private Bundle bundle;
    Student std;
    /**
     * stdList is the list the adapter wraps; stdDList only collects the students loaded in the
     * offline path.
     */
    ArrayList<Student> stdList;
    ArrayList<Student> stdDList;
    boolean firstTimeListLoad = false;
    private DBHelper mydb = new DBHelper(this);
    /**
     * Set by createNavigationDrawer and never reset to false here, so once true it stays true for
     * this instance.
     */
    private boolean isWeeklyMessage = false;
    private ParentNavigationDrawerComponent drawer;
    /**
     * Holds the student-choice dialog after its first click, so onPause can dismiss it when the
     * launched screen covers this one.
     */
    private DialogInterface myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_screen);
        // init must run before callWebService, which uses param, progDailog, general and the
        // RecyclerView that init creates.
        init();

        GeneralManager manager = new GeneralManager(this);
        // When offline at this point nothing is requested or loaded; the local-database fallback
        // inside callWebService runs only if its own second connectivity check fails.
        if (manager.isInternetConnected()) {
            callWebService();
        }
    }

    /**
     * Scans the stored students and stops at the first whose alert preference is "1". For example,
     * with preferences "0" then "1" the loop breaks on the second and the weekly messages item is
     * added to the drawer.
     */
    private void createNavigationDrawer() {

        DBHelper dbHelper = new DBHelper(ListScreen.this);
        ArrayList<Student> students = dbHelper.getALLStudent();
        for (Student student : students) {
            String alertPrefs = student.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPrefs);
            if (alertPrefs.equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }

        int[] items;

        // ITEM_SMS_HISTORY (weekly messages) is shown only when a student has weekly alerts enabled
        if (isWeeklyMessage)
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        else
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};

        // The drawer is built only once per instance, so a later onResume after the preferences
        // change does not rebuild its item list.
        if (drawer == null)
            drawer = new ParentNavigationDrawerComponent(ITEM_LIST_SCREEN, items, findViewById(R.id.mainList), this, this);
    }


    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        param = new ArrayList<>();
        dbConstants = DBConstants.getInstance();
        progDailog = new ProgressDialog(this);
        general = new GeneralManager(this);

        bundle = this.getIntent().getExtras();
        strMobileNo = DBConstants.getInstance().getValue(this, "phone_no ");
        token = dbConstants.getValue(this, "token");
        database = dbConstants.getValue(this, "database");
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        std = new Student();
        stdList = new ArrayList<>();
        stdDList = new ArrayList<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        createNavigationDrawer();
    }

    /**
     * The progress dialog is shown before the request and is dismissed in gotResponse. The key
     * "list student" passed to CommunicationWorker is what gotResponse matches on to recognise
     * this reply.
     */
    private void callWebService() {
        progDailog.setMessage(getResources().getString(R.string.please_wait));
        progDailog.setIndeterminate(true);
        progDailog.setCancelable(true);
        progDailog.show();
        progDailog.setCanceledOnTouchOutside(false);
        if (general.isInternetConnected()) {
            param.add(new String[]{"token", token});
            param.add(new String[]{"database", database});
            param.add(new String[]{"phone", strMobileNo});
            new CommunicationWorker(ApiConstant.WS_STUDENT_LIST, param, "list student", this);
        } else {
            // Offline fallback: shows the students already cached by earlier successful responses.
            gatherListFromLocalDB();
            progDailog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();

        }


    }


    /**
     * Replaces stdList with the database contents. The adapter is built inside the loop, so with n
     * students it is set n times over the same list, and with zero students no adapter is set at
     * all.
     */
    private void gatherListFromLocalDB() {
        Log.i("***", "***from data");
        stdList = mydb.getALLStudent();
        for (Student std : stdList) {
            stdDList.add(std);
            studentAdapter = new AdapterStudent(stdList, ListScreen.this);
            mRecyclerView.setAdapter(studentAdapter);
        }
        flag = true;
    }

    /**
     * Only handles the "list student" key. A failed status or a non-object reply shows the
     * connectivity toast, and in both cases the progress dialog is dismissed at the end.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.i("***", "***list screen" + response.toString());

        if (key.equals("list student")) {
            if (status.equals(RESPONSE_SUCCESS)) {
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
//Authentication
                    try {
                        // "authentication" is optional in the reply. When it is absent, getString
                        // throws and the catch treats the reply as authenticated. Only the exact
                        // string "false" logs the user out, closes this screen and returns early.
                        String authentication = jsonObject.getString("authentication");
                        if (authentication.equals("false")) {
                            Log.d("Authentication", "Authentication Failed");
                            new Logout(this);
                            finish();
                            progDailog.dismiss();
                            return;
                        }
                    } catch (Exception e) {
                        Log.d("Authentication", "Authentication Successful");
                    }

                    // StudentList and every field read below are required. A missing one throws
                    // JSONException out of this method, skipping the dismiss at the end and
                    // leaving any students already processed in the database and list.
                    JSONArray jsonArray = jsonObject.getJSONArray("StudentList");
                    for (int i = 0; i < jsonArray.length(); i++) {


                        JSONObject obj = jsonArray.getJSONObject(i);
                        String studentId = obj.getString("student_id");
                        String studentName = obj.getString("student_name");
                        String studentClass = obj.getString("student_class");
                        String studentDivision = obj.getString("student_division");
                        String contact = obj.getString("main_phone");
                        String alterNateContactNo = obj.getString("alternate_phone");
                        String alertPrefs = obj.getString("alert_preferences");
                        String latitude = obj.getString("stop_latitude_1");
                        String longitude = obj.getString("stop_longitude_1");
                        String smsFlag = obj.getString("SMSflag");
                        String schoolId = obj.getString("school_id");
                        String busId=obj.getString("bus_id");
                        String busIdReturn=obj.getString("bus_id_return");
                        String busName =obj.getString("bus_name");
                        String busNameReturn= obj.getString("bus_name_return");
                        String route = obj.getString("pickup_route_id");
                        String routeName = obj.getString("pickup_route_name");
                        String routeIdReturn = obj.getString("drop_route_id");
                        String routeReturnName = obj.getString("drop_route_name");
                        String stopId = obj.getString("pickup_stop_id");
                        String stopReturn = obj.getString("drop_stop_id");
                        String stopName = obj.getString("pickup_stop_name");
                        String stopNameReturn = obj.getString("drop_stop_name");


                        Student std = new Student();
                        std.setStudentId(studentId);
                        std.setsName(studentName);
                        std.setClassName(studentClass);
                        std.setDivision(studentDivision);
                        std.setContact_no(contact);
                        std.setAlternateConatcNo(alterNateContactNo);
                        std.setAlertPrefs(alertPrefs);
                        std.setLatitude(latitude);
                        std.setLongitude(longitude);
                        std.setSMSFlag(smsFlag);
                        std.setSchoolName(schoolId);
                        std.setBusId(busId);
                        std.setBusIdReturn(busIdReturn);
                        std.setBusname(busName);
                        std.setBusnameReturn(busNameReturn);
                        std.setRoute(route);
                        std.setRouteName(routeName);
                        std.setRouteIdReturn(routeIdReturn);
                        std.setRouteReturnName(routeReturnName);
                        std.setStopId(stopId);
                        std.setStopIdReturn(stopReturn);
                        std.setStopName(stopName);
                        std.setStopNameReturn(stopNameReturn);


                        // Upsert keyed by student_id: a new id is inserted and a known id is
                        // overwritten with the server's values.
                        if (!mydb.checkExistId(studentId)) {
                            mydb.insertStudentData(std);
                        } else {
                            mydb.updateStudentData(std);
                        }

                        // The adapter is recreated after every student, so the list grows on
                        // screen as each entry is parsed. Students from the response are appended
                        // to whatever stdList already held.
                        stdList.add(std);
                        studentAdapter = new AdapterStudent(stdList, ListScreen.this);
                        mRecyclerView.setAdapter(studentAdapter);

                        Log.i("+++", "***studentId" + studentId);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }
        }
        progDailog.dismiss();
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {
        drawer.closeDrawer();
    }

    /**
     * Screens that apply to all students set commonScreenForAllStudents and start directly.
     * ITEM_LIVE_TRACKING and ITEM_SMS_HISTORY match no case here, so they fall through to the
     * student-resolution step below.
     */
    @Override
    public void ndcItemSelected(int selectedItem) {
        boolean commonScreenForAllStudents = false;
        switch (selectedItem) {
            case ITEM_HOME: // Home
                commonScreenForAllStudents = true;
                Intent intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_LIST_SCREEN: {
                Intent profileIntent;
                // With more than one child, this reopens the list screen. Otherwise it opens the
                // single profile, passing the stored "student_profile" value under
                // "detail_receivable".
                if (LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    profileIntent = new Intent(this, ListScreen.class);
                } else {
                    String received = DBConstants.getInstance().getValue(this, "student_profile");
                    Bundle bundle = new Bundle();
                    profileIntent = new Intent(this, ProfileScreen1.class);
                    bundle.putString("detail_receivable", received);
                    profileIntent.putExtras(bundle);
                }
                startActivity(profileIntent);
            }
            break;
            case ITEM_NOTIFICATION: // Notification
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            case ITEM_FEEDBACK: // Feedback
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, FeedbackListScreen.class));
                break;
            case ITEM_HELP: // Help
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, HelpScreen.class));
                break;
            case ITEM_CHANGEPASSWORD:
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, ChangePasswod.class));
                break;
            case ITEM_SETTINGS:
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, Settings.class));
                break;
            case ITEM_LOGOUT: // Logout
                commonScreenForAllStudents = true;
                new Logout(this);
                break;
        }

        // Several stored students bring up a choice dialog and exactly one is used directly. With
        // none, the selection does nothing.
        if (!commonScreenForAllStudents) { // screens that need a selected student
            DBHelper dbHelper = new DBHelper(ListScreen.this);
            ArrayList<Student> students = dbHelper.getALLStudent();
            int countStudents = students.size();
            if (countStudents > 1) {
                showDialog(students, selectedItem);
            } else if (countStudents == 1) {
                Student student = students.get(0);
                String studentId = student.getStudentId();
                launchActivity(selectedItem, studentId);
            }
        }
    }

    /**
     * Passes the chosen student to the target screen under "KEY_STUDENT_ID"; any item other than
     * live tracking or weekly messages is ignored.
     */
    private void launchActivity(int selectedItem, String studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID", studentId);
        switch (selectedItem) {
            case ITEM_LIVE_TRACKING: // Bus Tracking
                Intent intent3 = new Intent(this, BusTrackingActivity.class);
                intent3.putExtras(bundle);
                startActivity(intent3);
                break;
            case ITEM_SMS_HISTORY: // Weekly Massages
                Intent intent = new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Names are added in the same order as students, so the clicked index maps straight back to
     * students.get(which). Clicking a single-choice item does not close the dialog itself, which
     * is why its handle is kept in myDialog.
     */
    private void showDialog(final ArrayList<Student> students, final int selectedItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");
        final ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);
                launchActivity(selectedItem, studentId);
                myDialog = dialog;
            }
        });
        dialog.show();
    }

    /**
     * Stores this class's name under "last_open_activity" each time the screen goes to the
     * background, and closes any open student-choice dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DBConstants dbConstant = DBConstants.getInstance();
        dbConstant.saveValue(this, "last_open_activity", getClass().getName());
        if (myDialog != null)
            myDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
