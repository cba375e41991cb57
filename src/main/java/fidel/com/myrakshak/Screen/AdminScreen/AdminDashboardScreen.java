/*
 * Shows an admin dashboard of fleet totals and keeps it refreshed from three web services. On
 * creation it binds the tiles, shows default values, asks an update service for the newest version
 * code, builds the navigation drawer and fires the bus-travelled, staff-present and
 * student-present requests. Each reply comes back through gotResponse, which merges per-bus
 * records into the static BUSES_ANALYSIS list, stores totals and redraws the tiles. Three
 * in-flight flags gate both new requests and a 30-second poll thread, which starts only once all
 * three replies are in. onPause and onResume stop and restart that loop unless a detail tile was
 * opened.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent.*;

/**
 * home page for admin
 */

public class AdminDashboardScreen extends AppCompatActivity implements AdminNavigationDrawerComponent.NavigationDrawerDelegate, CommunicationWorkerDelegate, View.OnClickListener {
    /**
     * analysis of each bus from the latest web service response
     */
    public static ArrayList<BusAnalysis> BUSES_ANALYSIS;

    private LinearLayout mainLayout;
    private GridLayout grid;
    private LinearLayout totalBusWorkedLayout, fuelConsumedLayout, totalDistanceTravelledLayout, fuelRefilledLayout, busIdleTimeLayout, notificationAndAlertLayout, staffPresentLayout, busWorkingTimeLayout, studentsPresentLayout;
    private TextView versionCodeText;
    private TextView totalBusWorkedValue, fuelConsumedValue, totalDistanceTravelledValue, fuelRefilledValue, busIdleTimeValue, notificationAndAlertValue, staffPresentValue, busWorkingTimeValue, studentsPresentValue;
    private AsyncTask<Void, Void, Void> myTask;

    private DBHelper dbHelper;
    /**
     * Holds the package versionCode as a double, so it can be compared with the server's integer
     * versionCode and shown as text such as "v12.0".
     */
    private double appVerCode;
    String strVersionName;

    /**
     * Request parameter names and response keys. Each RESPONSE_ key below also serves as the
     * CommunicationWorker tag that gotResponse switches on.
     */
    private final static String REQUEST_TOKEN = "token";
    private final static String REQUEST_SCHOOL_ID = "school_id";
    private final static String REQUEST_TYPE = "type";
    private final static String REQUEST_URL_BUS_TRAVELLED = ApiConstant.WS_ADMIN_BUS_TRAVELLED_DETAILS;
    private final static String REQUEST_URL_STAFF_PRESENT = ApiConstant.WS_ADMIN_STAFF_PRESENT;
    private final static String REQUEST_URL_STUDENT_PRESENT = ApiConstant.WS_ADMIN_STUDENT_PRESENT;
    private final static String RESPONSE_ERROR = "error";
    private final static String RESPONSE_BUS_TRAVELLED = "DailyBusDetailsSchoolWise";
    private final static String RESPONSE_DATE = "date";
    private final static String RESPONSE_STAFF_PRESENT = "AllStaffPresent";
    private final static String RESPONSE_STAFF_COUNT = "staff_count";
    private final static String RESPONSE_STUDENT_PRESENT_COUNT = "AllStudentPresentCount";
    private final static String RESPONSE_STUDENT_BUSWISE_COUNT = "BusWiseStudentCount";
    private final static String RESPONSE_STUDENT_COUNT = "student_count";
    private final static String RESPONSE_STUDENT_ALL_COUNT = "AllStudentCount";
    private final static String RESPONSE_STUDENT_TOTAL = "student_total_count";
    private final static String RESPONSE_STAFF_BUSWISE_COUNT = "BusWiseStaffCount";
    private final static String RESPONSE_BUS_ID = "bus_id";
    private final static String RESPONSE_ID = "id";
    private final static String RESPONSE_DEVICE_ID = "device_id";
    private final static String RESPONSE_TOTAL_TRAVELLED_DISTANCE = "total_travelled_distance";
    private final static String RESPONSE_MAXIMUM_SPEED = "maximum_speed";
    private final static String RESPONSE_AVERAGE_SPEED = "average_speed";
    private final static String RESPONSE_TOTAL_FUEL_CONSUMED = "total_fuel_consumed";
    private final static String RESPONSE_AVERAGE_FUEL_CONSUMED = "average_fuel_consumed";
    private final static String RESPONSE_EMERGENCY_BREAK = "emergency_break_counter";
    private final static String RESPONSE_SPEED_LIMIT_CROSSED = "speed_limit_crossed_counter";
    private final static String RESPONSE_STOP_LATITUDE = "stop_latitude";
    private final static String RESPONSE_STOP_LONGITUDE = "stop_longitude";
    private final static String RESPONSE_ON_DAY_TIME = "on_day_time";
    private final static String RESPONSE_ACTIVE_TIME = "active_time";
    private final static String RESPONSE_IDLE_TIME = "idle_time";
    private final static String RESPONSE_CREATED_ON = "created_on";
    private final static String RESPONSE_UPDATED_ON = "updated_on";

    private final static String REQUEST_URL_UPDATE = ApiConstant.WS_UPDATE;

    /**
     * Workers for the three dashboard requests. They are replaced on each poll and are not read
     * again in this class.
     */
    private CommunicationWorker busWorked;
    private CommunicationWorker presentStaff;
    private CommunicationWorker presentStudent;

    /**
     * Totals from the latest replies, shown by setDashboardValues. The two time strings start as
     * "00:00" so the tiles show a valid time before any data arrives.
     */
    private int totalBusWorked = 0;
    private int notificationsAndAlerts = 0;
    private int staffPresent = 0;
    private int studentPresent = 0;
    private double fuelConsumed = 0;
    private double fuelRefilled = 0;
    private double totalDistanceTravelled = 0;
    private String busIdleTime = "00:00";
    private String busWorkingTime = "00:00";

    /**
     * Cached unread-message count. A negative value stops countNotification from re-querying until
     * setDashboardValues resets it.
     */
    int countNotification = 0;

    /**
     * Static flag set when a tile opens a detail screen. While it is true, onPause leaves polling
     * running and onResume does not restart it. Only drawer selections and the non-detail tiles
     * set it back to false.
     */
    public static boolean INTENT_DRILL_DOWN = false;

    /**
     * thread sync variables
     **/
    private Thread thread;
    /**
     * Read by startThread. It is set in onPause and cleared in onResume, so no new poll thread
     * starts while the screen is paused.
     */
    public boolean abortThread = false;

    /**
     * Must be true for any reply to be handled. It starts true and is not changed in this class.
     */
    private boolean authenticationStatus = true;
    /**
     * In-flight markers, one per request. callWebService fires only when all three are false, and
     * each is cleared when its reply is handled. onPause sets all three so a pending poll fires
     * nothing. A reply that is not "Success" leaves its flag set, which halts polling until
     * onResume clears the flags.
     */
    private boolean isBusWorked = false;
    private boolean isPresentStaff = false;
    private boolean isPresentStudent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init creates dbHelper and binds the views that countNotification and
        // setDashboardValues use, so it must run first. The tiles show their defaults before any
        // reply arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);
        init();
        countNotification();
        setDashboardValues();
        callupdateService();
        createNavigationDrawer();
        callWebService();
    }

    /**
     * counts unread messages
     */
    private void countNotification() {
        // With the field at its initial 0 this always queries. After the helper returns a negative
        // count, later calls skip the query.
        if (countNotification > -1)
            countNotification = dbHelper.countUnReadMessages();
    }

    /**
     * called to know application is latest or not call from onCreate method
     */
    private void callupdateService() {
        // The reply comes back tagged "update app" and is handled in gotResponse, which offers an
        // upgrade when the server's version is newer.
        new CommunicationWorker(REQUEST_URL_UPDATE, null, "update app", this);
    }

    /**
     * initializing components and defining variables
     **/
    private void init() {
        // Adds the custom toolbar with a menu icon. The home/up affordance is disabled because the
        // navigation drawer handles the icon.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        dbHelper = new DBHelper(this);

        mainLayout = (LinearLayout) findViewById(R.id.admin_dashboard_main_layout);
        grid = (GridLayout) findViewById(R.id.admin_dashboard_grid);

        totalBusWorkedLayout = (LinearLayout) findViewById(R.id.admin_dashboard_total_bus_worked);
        fuelConsumedLayout = (LinearLayout) findViewById(R.id.admin_dashboard_fuel_consumed);
        totalDistanceTravelledLayout = (LinearLayout) findViewById(R.id.admin_dashboard_total_distance_travelled);
        fuelRefilledLayout = (LinearLayout) findViewById(R.id.admin_dashboard_fuel_refilled);
        busIdleTimeLayout = (LinearLayout) findViewById(R.id.admin_dashboard_bus_idle_time);
        notificationAndAlertLayout = (LinearLayout) findViewById(R.id.admin_dashboard_notification_and_alert);
        staffPresentLayout = (LinearLayout) findViewById(R.id.admin_dashboard_staff_present);
        busWorkingTimeLayout = (LinearLayout) findViewById(R.id.admin_dashboard_bus_working_time);
        studentsPresentLayout = (LinearLayout) findViewById(R.id.admin_dashboard_students_present);

        totalBusWorkedValue = (TextView) findViewById(R.id.admin_dashboard_total_bus_worked_value);
        fuelConsumedValue = (TextView) findViewById(R.id.admin_dashboard_fuel_consumed_value);
        totalDistanceTravelledValue = (TextView) findViewById(R.id.admin_dashboard_total_distance_travelled_value);
        fuelRefilledValue = (TextView) findViewById(R.id.admin_dashboard_fuel_refilled_value);
        busIdleTimeValue = (TextView) findViewById(R.id.admin_dashboard_bus_idle_time_value);
        notificationAndAlertValue = (TextView) findViewById(R.id.admin_dashboard_notification_and_alert_value);
        staffPresentValue = (TextView) findViewById(R.id.admin_dashboard_staff_present_value);
        busWorkingTimeValue = (TextView) findViewById(R.id.admin_dashboard_bus_working_time_value);
        studentsPresentValue = (TextView) findViewById(R.id.admin_dashboard_students_present_value);

        // If the package lookup fails, pInfo stays null and the versionCode read below has nothing
        // to read from.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVerCode = pInfo.versionCode;
        versionCodeText = (TextView) findViewById(R.id.versionCode);
        // The label is set only for a positive version code. Concatenating the double gives text
        // such as "v12.0" for versionCode 12.
        if (appVerCode > 0) {
            versionCodeText.setText("MyRakshak v" + appVerCode);
        }

        // Each tile's layout and its value text get the same listener, so tapping either one
        // reaches the same case in onClick.
        totalBusWorkedLayout.setOnClickListener(this);
        totalBusWorkedValue.setOnClickListener(this);

        fuelConsumedLayout.setOnClickListener(this);
        fuelConsumedValue.setOnClickListener(this);

        totalDistanceTravelledLayout.setOnClickListener(this);
        totalDistanceTravelledValue.setOnClickListener(this);

        fuelRefilledLayout.setOnClickListener(this);
        fuelRefilledValue.setOnClickListener(this);

        busIdleTimeLayout.setOnClickListener(this);
        busIdleTimeValue.setOnClickListener(this);

        notificationAndAlertLayout.setOnClickListener(this);
        notificationAndAlertValue.setOnClickListener(this);

        staffPresentLayout.setOnClickListener(this);
        staffPresentValue.setOnClickListener(this);

        busWorkingTimeLayout.setOnClickListener(this);
        busWorkingTimeValue.setOnClickListener(this);

        studentsPresentLayout.setOnClickListener(this);
        studentsPresentValue.setOnClickListener(this);
    }

    /**
     * sets the stored values to corresponding dashboard elements
     **/
    private void setDashboardValues() {
        // Re-queries unread messages on every redraw and clamps a negative result to 0. This also
        // re-enables the guarded query in countNotification.
        countNotification = dbHelper.countUnReadMessages();
        totalBusWorkedValue.setText("" + totalBusWorked);
        // DecimalFormat "##.##" keeps at most two decimals and drops trailing zeros, so 1234.567
        // shows as "1234.57 km" and 0 shows as "0 km".
        totalDistanceTravelledValue.setText(new DecimalFormat("##.##").format(totalDistanceTravelled) + " km");
        busIdleTimeValue.setText("" + busIdleTime);
        if (countNotification < 0)
            countNotification = 0;
        notificationAndAlertValue.setText("" + countNotification);
        staffPresentValue.setText("" + staffPresent);
        busWorkingTimeValue.setText("" + busWorkingTime);
        studentsPresentValue.setText("" + studentPresent);
    }


    /**
     * item selector is called when we click item on the drawer
     */
    @Override
    public void ndcItemSelected(int selectedItem) {
        // Cleared first so that leaving through the drawer makes onPause stop polling.
        INTENT_DRILL_DOWN = false;
        switch (selectedItem) {
            case ITEM_HOME_ADMIN: { // admin dashboard
                Log.i("&&&", "&&&calling  admin board");
                Intent intent = new Intent(this, AdminDashboardScreen.class);
                // CLEAR_TOP closes any activities stacked above an existing dashboard in the task
                // rather than piling a new one on top of them.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case ITEM_DAILY_ANALYSIS: { // admin analytics
                Log.i("&&&", "&&&calling  admin analysis");
                Intent intent = new Intent(this, DailyBusListScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_ALL_BUS_MAP: { // all bus live tracking
                Intent intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_INDIVIDUAL_BUS_MAP: { // individual bus live tracking
                Intent intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_BUS_TRIP_SUMMARY: { // bus trip summary screen
                Intent intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_NOTIFICATION: { // notification
                Intent intent = new Intent(this, AdminNotificationScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_BULK_NOTIFICATION: { // bulk notification
                Intent intent = new Intent(this, BulkNotification.class);
                startActivity(intent);
                break;
            }
            case ITEM_SCHOOL_WISE_REPORT: {
                Intent intent = new Intent(this, SchoolsListScreen.class);
                startActivity(intent);
                break;
            }
            case ITEM_CHANGEPASSWORD: {
                Intent mIntent = new Intent(this, ChangePasswod.class);
                startActivity(mIntent);
                break;
            }
            case ITEM_LOGOUT: {
                // Logout's constructor performs the sign-out for this activity.
                new Logout(this);
                break;
            }

        }
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    /**
     * navigation drawer creation function
     */
    private void createNavigationDrawer() {
        // Menu items shown in the drawer, in display order. Home is passed as the selected item,
        // and this activity gets the drawer callbacks.
        int items[] = {ITEM_HOME_ADMIN, ITEM_DAILY_ANALYSIS, ITEM_ALL_BUS_MAP, ITEM_INDIVIDUAL_BUS_MAP,
                ITEM_BUS_TRIP_SUMMARY, ITEM_NOTIFICATION, ITEM_BULK_NOTIFICATION, ITEM_SCHOOL_WISE_REPORT, ITEM_LOGOUT};
        new AdminNavigationDrawerComponent(ITEM_HOME_ADMIN, items, findViewById(R.id.admin_dashboard_main), this, this);
    }

    /**
     * converts minutes to [dd:]hh:mm
     **/

    private String minutesToTime(int dMinutes) {
        // Splits total minutes into days, hours of the day and minutes. For 1500: days =
        // 1500/24/60 = 1, hours = 25 % 24 = 1, minutes = 0, giving "01:01:00".
        int days = dMinutes / 24 / 60;
        int hours = dMinutes / 60 % 24;
        int minutes = dMinutes % 60;

        // Each part is zero-padded to two digits. The day part is added only when there is at
        // least one day, so 95 minutes gives "01:35".
        String sDays = "" + (days < 10 ? "0" : "") + days;
        String sHours = "" + (hours < 10 ? "0" : "") + hours;
        String sMinutes = "" + (minutes < 10 ? "0" : "") + minutes;

        return "" + (days > 0 ? sDays + ":" : "") + sHours + ":" + sMinutes;
    }

    /**
     * web service for getting values
     * 1. buses present or not
     * 2. staff present
     * 3. student present
     * 4. total fuel consumed
     * 5. total distance travelled
     * 6. bus idle time
     * 7. bus working time
     * all these values setting to relevant elements
     **/
    private void callWebService() {
        // Token and database name are read from stored values on every call, so each poll sends
        // the current credentials.
        DBConstants dbConstants = new DBConstants();
        String token = dbConstants.getValue(getApplicationContext(), "token");
        String database = dbConstants.getValue(getApplicationContext(), "database");

        // All three flags are set before the requests go out. A poll thread that wakes while any
        // reply is pending, or after onPause, therefore sends nothing.
        if (!isBusWorked && !isPresentStaff && !isPresentStudent) {
            isBusWorked = true;
            isPresentStaff = true;
            isPresentStudent = true;
            ArrayList<String[]> values = new ArrayList<>();
            values.add(new String[]{REQUEST_TOKEN, token});
            values.add(new String[]{"database", database});
            // A school_id of "0" is sent for all three requests.
            values.add(new String[]{REQUEST_SCHOOL_ID, "0"});

            busWorked = new CommunicationWorker(REQUEST_URL_BUS_TRAVELLED, values, RESPONSE_BUS_TRAVELLED, AdminDashboardScreen.this);
            presentStaff = new CommunicationWorker(REQUEST_URL_STAFF_PRESENT, values, RESPONSE_STAFF_PRESENT, AdminDashboardScreen.this);

            // The count type pair is appended to the same list only after the bus and staff
            // workers have been constructed.
            values.add(new String[]{REQUEST_TYPE, "count"});
            presentStudent = new CommunicationWorker(REQUEST_URL_STUDENT_PRESENT, values, RESPONSE_STUDENT_PRESENT_COUNT, AdminDashboardScreen.this);
        }
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE", "" + response.toString());
        // Replies are dropped unless the status is "Success". A dropped reply leaves its in-flight
        // flag set.
        if (status.equals("Success") && authenticationStatus) {
            // Re-parses from the string form, so both string and JSONObject responses work. A body
            // that is not a JSON object throws the declared JSONException.
            JSONObject responseObject = new JSONObject("" + response);
            // The update check is handled apart from the else-if chain below. Its reply still
            // falls through to setDashboardValues and startThread.
            if (key.equals("update app")) {
                Log.i("&&&", "&&&response in admin" + response.toString());
                if (response instanceof JSONObject) {
                    int verCode = 0;
                    String versionName = "", downloadLink = "";
                    JSONObject jsonObject = (JSONObject) response;
                    // getInt and getString throw if a field is missing, which aborts this reply
                    // before anything is shown.
                    verCode = jsonObject.getInt("versionCode");
                    versionName = jsonObject.getString("versionName");
                    downloadLink = jsonObject.getString("downloadLink");
                    Log.i("&&&", "&&&" + verCode + versionName + downloadLink);

                    // Prompts only when the server's version code is strictly greater than the
                    // installed one. Tapping OK opens downloadLink.
                    if (verCode > appVerCode) {
                        showAlertbox(getString(R.string.message_upgrade), downloadLink);
                    }
                }

            }
            if (key.equals(RESPONSE_BUS_TRAVELLED)) {
                Log.i("***", "***response of bus traveeled in admin" + response.toString());
                // Cleared at the start of this branch, so the flag is already false even if
                // parsing below throws.
                isBusWorked = false;
                // Created lazily on the first bus reply. Because the list is static, it outlives
                // this activity and later replies update it in place.
                if (BUSES_ANALYSIS == null)
                    BUSES_ANALYSIS = new ArrayList<>();

                JSONArray travelledDataArray = responseObject.getJSONArray(RESPONSE_BUS_TRAVELLED);
                // Locals shadow the fields so the totals are built from this reply alone. The
                // fields are overwritten only after the whole array has parsed.
                int totalBusWorked = 0, idleTime = 0, workingTime = 0;
                double fuelConsumed = 0, totalDistanceTravelled = 0;

                for (int i = 0; i < travelledDataArray.length(); i++) {
                    JSONObject travelledBus = travelledDataArray.getJSONObject(i);
                    BusAnalysis busAnalysis = new BusAnalysis(travelledBus);
                    // Only buses that report having worked are counted, but fuel, distance and
                    // times are summed over every record.
                    if (busAnalysis.isBusWorked())
                        totalBusWorked++;

                    fuelConsumed += busAnalysis.getFuelConsumed();
                    totalDistanceTravelled += busAnalysis.getTravelledDistance();
                    idleTime += busAnalysis.getBusIdleTime();
                    workingTime += busAnalysis.getBusActiveTime();

                    // Removes the first stored entry with the same bus id before adding the new
                    // one. The list then holds one entry per bus, and refreshed buses move to the
                    // end.
                    for (int j = 0; j < BUSES_ANALYSIS.size(); j++) {
                        if (busAnalysis.getBusId() == BUSES_ANALYSIS.get(j).getBusId()) {
                            BUSES_ANALYSIS.remove(j);
                            break;
                        }
                    }

                    BUSES_ANALYSIS.add(busAnalysis);
                }
                this.totalBusWorked = totalBusWorked;
                this.fuelConsumed = fuelConsumed;
                this.totalDistanceTravelled = totalDistanceTravelled;
                // Idle and working totals are minute counts, turned into [dd:]hh:mm strings for
                // the tiles.
                busIdleTime = minutesToTime(idleTime);
                busWorkingTime = minutesToTime(workingTime);
            } else if (key.equals(RESPONSE_STAFF_PRESENT)) {
                // The staff total is the length of the present-staff array, not a count field.
                staffPresent = responseObject.getJSONArray(RESPONSE_STAFF_PRESENT).length();
                JSONArray staffPresentArray = responseObject.getJSONArray(RESPONSE_STAFF_BUSWISE_COUNT);
                for (int i = 0; i < staffPresentArray.length(); i++) {
                    JSONObject staff = staffPresentArray.getJSONObject(i);
                    // Per-bus staff counts are applied only to buses already in BUSES_ANALYSIS.
                    // They are skipped if no bus reply has built the list yet.
                    if (BUSES_ANALYSIS != null) {
                        int myBusId = staff.getInt(RESPONSE_BUS_ID);

                        for (BusAnalysis busAnalysis : BUSES_ANALYSIS) {

                            int iBusId = busAnalysis.getBusId();
                            // The loop does not break, so every entry with a matching id is
                            // updated.
                            if (myBusId == iBusId) {
                                int count = staff.getInt(RESPONSE_STAFF_COUNT);
                                busAnalysis.setStaffPresent(count);
                            }
                        }
                    }
                }
                isPresentStaff = false;
            } else if (key.equals(RESPONSE_STUDENT_PRESENT_COUNT)) {
                // Unlike staff, the student total is read as a single integer from the reply.
                studentPresent = responseObject.getInt(RESPONSE_STUDENT_PRESENT_COUNT);
                JSONArray studentPresentArray = responseObject.getJSONArray(RESPONSE_STUDENT_BUSWISE_COUNT);
                for (int i = 0; i < studentPresentArray.length(); i++) {
                    JSONObject student = studentPresentArray.getJSONObject(i);
                    if (BUSES_ANALYSIS != null) {
                        int myBusId = student.getInt(RESPONSE_BUS_ID);
                        for (BusAnalysis busAnalysis : BUSES_ANALYSIS) {
                            int iBusId = busAnalysis.getBusId();
                            if (myBusId == iBusId) {
                                int count = student.getInt(RESPONSE_STUDENT_COUNT);
                                busAnalysis.setStudentPresent(count);
                                // The per-bus total is optional. A missing or non-integer field is
                                // ignored and leaves the previous total in place.
                                try {
                                    int total = student.getInt(RESPONSE_STUDENT_TOTAL);
                                    busAnalysis.setTotalStudent(total);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                isPresentStudent = false;
            }
            // Every handled reply redraws all tiles and tries to start the next poll cycle.
            setDashboardValues();
            startThread();
        }
    }

    private void startThread() {
        // One poll cycle: refresh the unread count, wait 30 seconds, then request all three
        // services again. The next cycle is started only by the replies to that request.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    countNotification();
                    // An interrupt from onPause during this sleep skips the request, so the cycle
                    // ends there.
                    Thread.sleep(30000); //30 second delay
                    callWebService();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // Starts only when nothing is in flight and the screen is not paused. For example, after
        // the bus and staff replies it stays idle until the student reply clears the last flag.
        if (!abortThread && !isBusWorked && !isPresentStaff && !isPresentStudent)
            thread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While a detail screen is open, polling goes on in the background. Otherwise all flags
        // are set so a waking thread sends nothing, and the sleeping thread is interrupted.
        if (!INTENT_DRILL_DOWN) {
            abortThread = true;
            isBusWorked = true;
            isPresentStaff = true;
            isPresentStudent = true;
            try {
                if (thread != null || thread.isAlive())
                    thread.interrupt();
            } catch (Exception ex) {
                Log.e("***Error", "" + ex.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        countNotification();
        // onResume also runs right after onCreate, so the flags set by the first callWebService
        // are cleared here while those requests are still pending. A new poll cycle then starts.
        if (!INTENT_DRILL_DOWN) {
            abortThread = false;
            isBusWorked = false;
            isPresentStaff = false;
            isPresentStudent = false;
            try {
                if (thread != null || thread.isInterrupted() || !INTENT_DRILL_DOWN)
                    startThread();
            } catch (Exception ex) {
                Log.e("***Error", "" + ex.getMessage());
            }
        }
    }

    /**
     * on back press it will show an alert dialog for asking confirmation to exit the application or cancel the activity
     **/
    @Override
    public void onBackPressed() {
        // Back press asks for confirmation instead of closing at once. Confirming finishes this
        // activity.
        showAlertbox(getResources().getString(R.string.exit));
    }

    /**
     * method displays alert dialog for asking confirmation to exit the application or cancel the activity
     *
     * @param title
     */
    private void showAlertbox(final String title) {
        // A title-less, modal yes/no dialog. A touch outside does not dismiss it, so the user must
        // pick an answer.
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
            public void onClick(View v) {
                dialog.dismiss();
                // Finishes only this activity. Other activities left in the task are unaffected.
                finish();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * method displays alert dialog with custom text
     *
     * @param title
     * @param url
     */
    public void showAlertbox(final String title, final String url) {
        // Any failure while building or showing the dialog is swallowed, so the upgrade prompt is
        // simply skipped.
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alertbox_ok);
            dialog.setCanceledOnTouchOutside(false);

            TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);
            alertbox_title.setText(title);

            Button ok = (Button) dialog.findViewById(R.id.alertbox_yes);
            ImageView close = (ImageView) dialog.findViewById(R.id.alertClose);

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK opens the download link in a viewer for the URL and closes this screen.
                    // The close icon only dismisses the prompt.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    finish();
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Defaults to the detail screen, and each case adds an item_type extra. Some tiles replace
        // the intent with another screen; an unmatched id opens the detail screen with no extra.
        Intent intent = new Intent(this, AdminDashboardDetailsScreen.class);
        switch (id) {
            case R.id.admin_dashboard_total_bus_worked:
            case R.id.admin_dashboard_total_bus_worked_value:
                intent.putExtra("item_type", "total_bus_worked");
                // Detail screens set INTENT_DRILL_DOWN to true so polling keeps running while they
                // are shown. The tiles that open other screens set it to false.
                INTENT_DRILL_DOWN = true;
                break;
            case R.id.admin_dashboard_fuel_consumed:
            case R.id.admin_dashboard_fuel_consumed_value:
                // The fuel-consumed tile opens all-bus live tracking, not a detail list.
                intent = new Intent(this, AllBusTrackingScreen.class);
                INTENT_DRILL_DOWN = false;
                break;
            case R.id.admin_dashboard_total_distance_travelled:
            case R.id.admin_dashboard_total_distance_travelled_value:
                intent.putExtra("item_type", "total_distance_travelled");
                INTENT_DRILL_DOWN = true;
                break;
            case R.id.admin_dashboard_fuel_refilled:
            case R.id.admin_dashboard_fuel_refilled_value:
                // The fuel-refilled tile opens individual bus tracking.
                intent = new Intent(this, IndividualBusTrackingScreen.class);
                INTENT_DRILL_DOWN = false;
                break;
            case R.id.admin_dashboard_bus_idle_time:
            case R.id.admin_dashboard_bus_idle_time_value:
                intent.putExtra("item_type", "bus_idle_time");
                INTENT_DRILL_DOWN = true;
                break;
            case R.id.admin_dashboard_notification_and_alert:
            case R.id.admin_dashboard_notification_and_alert_value:
                // The notifications tile opens the notification list directly.
                intent = new Intent(this, AdminNotificationScreen.class);
                INTENT_DRILL_DOWN = false;
                break;
            case R.id.admin_dashboard_staff_present:
            case R.id.admin_dashboard_staff_present_value:
                intent.putExtra("item_type", "staff_present");
                INTENT_DRILL_DOWN = true;
                break;
            case R.id.admin_dashboard_bus_working_time:
            case R.id.admin_dashboard_bus_working_time_value:
                intent.putExtra("item_type", "bus_working_time");
                INTENT_DRILL_DOWN = true;
                break;
            case R.id.admin_dashboard_students_present:
            case R.id.admin_dashboard_students_present_value:
                intent.putExtra("item_type", "student_present");
                INTENT_DRILL_DOWN = true;
                break;
        }

        // Started for every tap, including ids that match no case.
        startActivity(intent);
    }
}
