/*
 * Shows one student's profile from the local database, refreshes it from a web service, and routes
 * navigation drawer choices to other screens. onCreate binds the views and builds the drawer, and
 * onResume calls setData, which picks a student id, reads that row from DBHelper and fills the
 * labels. The refresh menu item calls callWebService, and CommunicationWorker reports back through
 * gotResponse, which upserts every returned student and calls setData again. Drawer items that
 * apply to all students open at once, while per-student items go through a chooser or the single
 * stored student. onPause records this class name under "last_open_activity".
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * Acts as delegate for two sources: drawer events arrive through the ndc* callbacks, and web
 * service results arrive through gotResponse.
 */
public class ProfileScreen1 extends AppCompatActivity implements
        ParentNavigationDrawerComponent.NavigationDrawerDelegate,
        CommunicationWorkerDelegate {

    TextView txtName;
    TextView txtBusName;
    TextView txtRoute;
    TextView txtStop;
    TextView txtClass;
    TextView txtDivi;
    TextView txtContact;
    TextView txtAlternateContact;
    TextView txtBusNameReturn, txtRouteReturn, txtStopReturn;
    private LinearLayout busReturnLayout, routeReturnLayout, stopReturnLayout;
    /**
     * Parameter names sent with the student list request; REQUEST_TOKEN and REQUEST_PHONE are
     * paired with stored values in callWebService.
     */
    private static final String REQUEST_TOKEN = "token";
    private static final String REQUEST_PHONE = "phone";
    private static final String REQUEST_CHECK_UPDATE = "check_update";
    /**
     * Passed to CommunicationWorker as the request key; gotResponse only parses a reply that
     * carries this same key.
     */
    private static final String RESPONSE_STUDENT_LIST = "StudentList";
    FloatingActionButton btnEdit;
    Bundle bundle;
    /**
     * Replaced on every setData call with the row read for studentID, so it always reflects the
     * database after the last read.
     */
    Student std = new Student();
    /**
     * Shared helper used by setData; gotResponse and the drawer code open their own DBHelper
     * instances instead.
     */
    DBHelper mydb = new DBHelper(this);
    String received;
    private ParentNavigationDrawerComponent drawer;
    /**
     * Set by setData and read by the edit button, so the edit screen gets the id of the student
     * currently shown.
     */
    String studentID;
    /**
     * Created once in init and reused for every refresh: callWebService shows it and gotResponse
     * dismisses it.
     */
    private ProgressDialog dialog;

    /**
     * Set by createNavigationDrawer; it decides whether the weekly message item appears in the
     * drawer.
     */
    private boolean isWeeklyMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_screen1);
        // init must run before the click listener below is attached, because btnEdit is only
        // assigned inside init.
        init();
        createNavigationDrawer();
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentEdit = new Intent(ProfileScreen1.this, ProfileEditScreen.class);
                // Uses the same test as setData: with several children the id travels as the
                // "detail_receivable" extra, and otherwise no extra is added.
                if (LoginScreen.countChild > 1) {
                    intentEdit.putExtra("detail_receivable", studentID);
                }
                startActivity(intentEdit);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just in onCreate, so the labels re-read the database after
        // returning from the edit screen.
        setData();
    }

    private void setData() {
        // With more than one child, the caller must supply the id in the "detail_receivable"
        // extra; with one child or fewer, the id comes from the stored "student_profile" value.
        if (LoginScreen.countChild > 1) {
            studentID = getIntent().getStringExtra("detail_receivable");
        } else {
            DBConstants dbConstants = DBConstants.getInstance();
            studentID = dbConstants.getValue(this, "student_profile");
        }

        Log.i("&&&", "&&&" + studentID);
        // Every step after this sits inside the try below, so if no student comes back or a getter
        // fails, the remaining labels stay unfilled and the exception is only printed.
        std = mydb.getStudent(studentID);
        try {
            txtName.setText(std.getsName());
            txtBusName.setText(std.getBus_name());
            txtBusNameReturn.setText(std.getBus_nameReturn());
            txtRoute.setText(std.getRouteName());
            txtRouteReturn.setText(std.getRouteReturnName());
            txtStop.setText(std.getStopName());
            txtStopReturn.setText(std.getStopNameReturn());
            txtClass.setText(std.getClassName());
            txtDivi.setText(std.getDivision());
            txtContact.setText(std.getContact_no());
            txtAlternateContact.setText(std.getAlternateConatcNo());
            String pickupString = "Pickup ";
            // The separate return row is hidden when drop and pickup buses match; otherwise it is
            // shown and the first label is prefixed so the two rows can be told apart.
            if (!std.isDropBusDifferentThanPickupBus()) {
                busReturnLayout.setVisibility(View.GONE);
            } else {
                busReturnLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.busLabel1);
                String busText = textView.getText().toString();
                // The contains check keeps the prefix from stacking across resumes: a label "Bus"
                // becomes "Pickup Bus" the first time, and on the next resume it already contains
                // "Pickup " and is set unchanged.
                if (!busText.contains(pickupString)) {
                    busText = pickupString + busText;
                }
                textView.setText(busText);
            }

            if (!std.isDropRouteDifferentThanPickupRoute()) {
                routeReturnLayout.setVisibility(View.GONE);
            } else {
                routeReturnLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.routeLabel1);
                String routeText = textView.getText().toString();
                if (!routeText.contains(pickupString)) {
                    routeText = pickupString + routeText;
                }
                textView.setText(routeText);
            }

            if (!std.isDropStopDifferentThanPickupStop()) {
                stopReturnLayout.setVisibility(View.GONE);
            } else {
                stopReturnLayout.setVisibility(View.VISIBLE);
                TextView textView = (TextView) findViewById(R.id.stopLabel1);
                String stopText = textView.getText().toString();
                if (!stopText.contains(pickupString)) {
                    stopText = pickupString + stopText;
                }
                textView.setText(stopText);
            }
            // An empty division hides both the divider view3 and the row ll3; a null division
            // would throw here and be caught below.
            if (std.getDivision().equals("")) {
                View view = findViewById(R.id.view3);
                LinearLayout divisionLayout = (LinearLayout) findViewById(R.id.ll3);
                view.setVisibility(View.GONE);
                divisionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        txtName = (TextView) findViewById(R.id.name1);
        txtBusName = (TextView) findViewById(R.id.busName1);
        txtBusNameReturn = (TextView) findViewById(R.id.busNameReturn);
        busReturnLayout = (LinearLayout) findViewById(R.id.ll6);
        txtRoute = (TextView) findViewById(R.id.route1);
        txtRouteReturn = (TextView) findViewById(R.id.routeReturn);
        routeReturnLayout = (LinearLayout) findViewById(R.id.ll8);
        txtStop = (TextView) findViewById(R.id.stop1);
        txtStopReturn = (TextView) findViewById(R.id.stopReturn);
        stopReturnLayout = (LinearLayout) findViewById(R.id.ll10);
        txtClass = (TextView) findViewById(R.id.className1);
        txtDivi = (TextView) findViewById(R.id.division1);
        txtContact = (TextView) findViewById(R.id.conatct1);
        txtAlternateContact = (TextView) findViewById(R.id.alternateConatct1);
        btnEdit = (FloatingActionButton) findViewById(R.id.btnEditProfile);
        bundle = new Bundle();

        // The spinner cannot be dismissed by touching outside it, so it stays up until gotResponse
        // dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while data is loading...");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Builds the student list request from three stored values; concatenating each with "" turns a
     * missing (null) value into the text "null" instead of throwing.
     */
    private void callWebService() {
        try {
            dialog.show();
            DBConstants dbConstants = DBConstants.getInstance();
            String token = dbConstants.getValue(this, "token");
            String phone = dbConstants.getValue(this, "phone_no ");
            String database = dbConstants.getValue(this, "database");
            ArrayList<String[]> param = new ArrayList<>();
            param.add(new String[]{REQUEST_TOKEN, "" + token});
            param.add(new String[]{REQUEST_PHONE, "" + phone});
            param.add(new String[]{"database", "" + database});
            // This activity is passed as the delegate, so the reply arrives in gotResponse tagged
            // with RESPONSE_STUDENT_LIST.
            new CommunicationWorker(ApiConstant.WS_STUDENT_LIST, param, RESPONSE_STUDENT_LIST, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.i("&&&", "&&&app update response in login" + response.toString());
        if (status.equals(RESPONSE_SUCCESS) && key.equals(RESPONSE_STUDENT_LIST)) {
            try {
                // The response object is turned into text by concatenation and parsed again as a
                // JSON object holding the "StudentList" array.
                JSONObject listStudent = new JSONObject("" + response);
                JSONArray students = listStudent.getJSONArray("StudentList");
                // Each getString throws JSONException when its key is absent. The catch below then
                // stops the loop and skips setData, but students saved in earlier iterations stay
                // saved.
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

                    // A fresh helper is opened and closed for each student; checkExistId decides
                    // between insert and update, so a repeated refresh does not add duplicate
                    // rows.
                    DBHelper mydb = new DBHelper(ProfileScreen1.this);
                    if (!mydb.checkExistId(studentId)) {
                        mydb.insertStudentData(mstudent);
                    } else {
                        mydb.updateStudentData(mstudent);
                    }
                    mydb.close();
                }
                // Re-reads the shown student from the rows just written, so the screen reflects
                // the refreshed data.
                setData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after success, failure or an unmatched key alike, so the dialog shown by
        // callWebService is always closed here.
        dialog.dismiss();
    }

    @Override
    public void ndcDrawerOpen() {


    }

    @Override
    public void ndcDrawerClose() {
        // Also called from the refresh menu item before the request starts.
        drawer.closeDrawer();

    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        // Stays false for items that need a particular student, which sends them to the student
        // lookup after the switch.
        boolean commonScreenForAllStudents = false;
        switch (selectedItem) {

            case ITEM_HOME: { //home
                commonScreenForAllStudents = true;
                Intent intent = new Intent(this,Home.class);
                // CLEAR_TOP means that if Home is already in the task, the activities above it are
                // removed instead of a second Home being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case ITEM_LIST_SCREEN: {//Profile
                Intent intent;
                // With one child or fewer the flag stays false, so after ProfileScreen1 is
                // relaunched the lookup below also runs. launchActivity has no case for
                // ITEM_LIST_SCREEN, so a single stored student triggers nothing further.
                if (LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    intent = new Intent(this, ListScreen.class);
                }
                else{
                    intent = new Intent(this, ProfileScreen1.class);
                }
                startActivity(intent);

                break;
            }

            case ITEM_NOTIFICATION: { //notification

                commonScreenForAllStudents = true;
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            }

            case ITEM_FEEDBACK: { //feedback
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, FeedbackListScreen.class));
                break;
            }

            case ITEM_HELP: { //help
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, HelpScreen.class));
                break;
            }

            case ITEM_CHANGEPASSWORD: { //change password
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, ChangePasswod.class));
                break;
            }

            case ITEM_SETTINGS: {//settings
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, Settings.class));
                break;
            }

            case ITEM_LOGOUT: {//logout
                commonScreenForAllStudents = true;
                // Constructed with this activity; no other step follows here.
                new Logout(this);
                break;
            }
        }

        // Student specific screens (bus tracking, weekly message) need a student to be chosen
        if (!commonScreenForAllStudents) {
            DBHelper db = new DBHelper(ProfileScreen1.this);
            ArrayList<Student> students = db.getALLStudent();
            int countStudents = students.size();
            // Several stored students open a chooser, and exactly one is launched directly. Zero
            // students launch nothing.
            if (countStudents > 1) {
                showDialog(students, selectedItem);
            } else if (countStudents == 1) {
                Student student = students.get(0);
                final String studentId = student.getStudentId();
                launchActivity(selectedItem, studentId);
            }
        }
    }

    /**
     * Only ITEM_LIVE_TRACKING and ITEM_SMS_HISTORY open a screen, each receiving the id under
     * "KEY_STUDENT_ID"; any other item value falls through the switch with no effect.
     */
    private void launchActivity(int selectedItem, final String studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID", studentId);

        switch (selectedItem) {
            case ITEM_LIVE_TRACKING: { //Bus tracking
                Intent intent = new Intent(this, BusTrackingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            }

            case ITEM_SMS_HISTORY: { //weekly message
                Intent intent = new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            }
        }
    }

    /**
     * The local builder named dialog hides the ProgressDialog field of the same name inside this
     * method.
     */
    private void showDialog(final ArrayList<Student> students, final int selectedItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileScreen1.this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");

        final ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>(ProfileScreen1.this, android.R.layout.select_dialog_singlechoice);

        // Names are added in list order, so the adapter position given in onClick indexes the same
        // student in students.
        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }
        dialog.setAdapter(stdArrAdpt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Selected", "Item " + which);
                        final String studentId = students.get(which).getStudentId();
                        Log.d("Selected", "Student " + studentId);
                        // selectedItem is captured as final so the chosen student is launched with
                        // the drawer item that opened the chooser.
                        launchActivity(selectedItem, studentId);
                    }
                });

        dialog.show();


    }

    private void createNavigationDrawer() {
        DBHelper db = new DBHelper(ProfileScreen1.this);
        ArrayList<Student> students = db.getALLStudent();
        // Stops at the first student whose alert preference equals "1"; one such student is enough
        // to add the weekly message item.
        for (Student student : students) {
            String alertPrefs = student.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPrefs);
            if (alertPrefs.equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }

        int[] items;
        if (isWeeklyMessage) {
            // ITEM_SMS_HISTORY is the only difference between the two lists; ITEM_SETTINGS is in
            // neither list, so its case is not reached from this drawer.
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        } else {
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }

        // The drawer is built only once per activity instance, so a later call keeps the item list
        // chosen the first time.
        if (drawer == null) {
            drawer = new ParentNavigationDrawerComponent(ITEM_LIST_SCREEN, items, findViewById(R.id.main), this, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true only for the refresh item; every other path takes the value returned by the
        // superclass.
        boolean wasHandled = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                ndcDrawerClose();
                // The Toast is shown right after the request is handed off, while the progress
                // dialog is already visible.
                callWebService();
                Toast.makeText(ProfileScreen1.this, "Please wait while we are refreshing contents.", Toast.LENGTH_LONG).show();

                break;

            // Neither home case has a break, so after onBackPressed runs, control falls into
            // default and the superclass result is returned.
            case android.R.id.home:
            case R.id.home:
                onBackPressed();
            default:
                wasHandled = super.onOptionsItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        DBConstants dbConstant = DBConstants.getInstance();
        // Saved on every pause, so the stored value always names the most recently paused screen
        // that writes this key.
        dbConstant.saveValue(this, "last_open_activity", this.getClass().getName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is also called after super.onBackPressed, so this activity ends when back is
        // pressed.
        finish();
    }

}
