/*
 * Shows one bus's daily figures to an admin (distance travelled, idle and working time, driver,
 * attendant and students present) and refreshes them by polling three web services. onCreate reads
 * the bus id and name from the launching intent, fills the tiles with default values and sends one
 * request to each service. Each reply reaches gotResponse, which clears that request's pending
 * flag, parses the reply by its key into fields and redraws the tiles. startThread waits 30
 * seconds and starts the next round only once all three flags are clear and polling is not
 * aborted. onPause stops the polling and onResume restarts it, while the fuel tiles open other
 * screens for the same bus.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays individual bus analysis details such as
 * Fuel Consumed, Driver, Total Distance Travelled, Attendant, Fuel Refilled, Alerts & Notification,
 * Bus Idle Time, Bus Working Time, Students Present.
 */

public class DailyBusAnalysisScreen extends AppCompatActivity implements CommunicationWorkerDelegate, View.OnClickListener {

    private static final String REQUEST_URL_BUS_TRAVELLED = ApiConstant.WS_ADMIN_BUS_TRAVELLED_DETAILS;
    private static final String REQUEST_URL_STAFF_PRESENT = ApiConstant.WS_ADMIN_STAFF_PRESENT;
    private static final String REQUEST_URL_STUDENT_PRESENT = ApiConstant.WS_ADMIN_STUDENT_PRESENT;

    private static final String REQUEST_BUS_ID = "bus_id";
    private static final String REQUEST_TYPE = "type";
    private static final String REQUEST_SCHOOL_ID = "school_id";
    private static final String REQUEST_TOKEN = "token";

    /**
     * Each of these three keys is passed to a worker as its response key and is also the name of
     * the JSON array read from that reply, so gotResponse can use one string both to pick the
     * branch and to find the data.
     */
    private static final String RESPONSE_BUS_TRAVELLED = "DailyBusDetailsBusWise";
    private static final String RESPONSE_STAFF_PRESENT = "AllStaffPresent";
    private static final String RESPONSE_STUDENT_PRESENT_COUNT = "BusWiseStudentCount";
    private static final String RESPONSE_STUDENT_ALL_COUNT = "AllStudentCount";
    private static final String RESPONSE_ATTENDEE_SWIPE = "AttendeeSwipe";
    private static final String RESPONSE_DRIVER_SWIPE = "DriverSwipe";

    private static final String RESPONSE_ID = "id";
    private static final String RESPONSE_CREATED_ON = "created_on";
    private static final String RESPONSE_UPDATED_ON = "updated_on";
    private static final String RESPONSE_ALTERNATE_PHONE = "alternate_phone";
    private static final String RESPONSE_MAIN_PHONE = "main_phone";
    private static final String RESPONSE_CARD_UID = "card_uid";
    private static final String RESPONSE_TRIGGER_DATETIME = "triggerDateTime";
    private static final String RESPONSE_TYPE = "type";
    private static final String RESPONSE_STAFF_ID = "staff_id";
    private static final String RESPONSE_STAFF_NAME = "staff_name";
    private static final String RESPONSE_BUS_ID = "bus_id";
    private static final String RESPONSE_DEVICE_ID = "device_id";
    private static final String RESPONSE_STOP_LATITUDE = "stop_latitude";
    private static final String RESPONSE_STOP_LONGITUDE = "stop_longitude";
    private static final String RESPONSE_DATE = "date";
    private static final String RESPONSE_TOTAL_TRAVELLED_DISTANCE = "total_travelled_distance";
    private static final String RESPONSE_AVERAGE_SPEED = "average_speed";
    private static final String RESPONSE_MAXIMUM_SPEED = "maximum_speed";
    private static final String RESPONSE_SPEED_LIMIT_CROSSED = "speed_limit_crossed_counter";
    private static final String RESPONSE_EMERGENCY_BREAK = "emergency_break_counter";
    private static final String RESPONSE_ON_DAY_TIME = "on_day_time";
    private static final String RESPONSE_AVERAGE_FUEL_CONSUMED = "average_fuel_consumed";
    private static final String RESPONSE_TOTAL_FUEL_CONSUMED = "total_fuel_consumed";
    private static final String RESPONSE_IDLE_TIME = "idle_time";
    private static final String RESPONSE_ACTIVE_TIME = "active_time";
    private static final String RESPONSE_STAFF_COUNT = "staff_count";
    private static final String RESPONSE_STUDENT_COUNT = "student_count";

    private static final String RESPONSE_ERROR = "error";

    /**
     * Model built from the last entry of the most recent bus travelled reply; staff and student
     * replies are applied only while this is non-null, so they are dropped until a bus travelled
     * reply with at least one entry has been parsed.
     */
    private BusAnalysis busAnalysis;

    private AsyncTask<Void, Void, Void> myTask;

    /**
     * These defaults are what the tiles show before any reply arrives: 0 alerts, 0 students, "0
     * km", "00:00" for both times and empty names.
     */
    private int notificationsAndAlerts = 0;
    private int studentPresent = 0;
    private double fuelConsumed = 0.0;
    private double fuelRefilled = 0.0;
    private double totalDistanceTravelled = 0.0;
    private String busIdleTime = "00:00";
    private String busWorkingTime = "00:00";
    private String driver = "";
    private String attendant = "";
    private String driverPhone = "";
    private String attendantPhone = "";
    /**
     * Set by onPause and cleared by onResume; while it is true, startThread still builds a thread
     * but does not start it.
     */
    public boolean abortThread = false;
    private boolean authenticationStatus = true;
    /**
     * Each flag is true from the moment its request is sent until its reply reaches gotResponse;
     * callWebService starts a round only when all three are false.
     */
    private boolean isBusWorked = false;
    private boolean isPresentStaff = false;
    private boolean isPresentStudent = false;
    private double appVerCode;
    String strVersionName;
    private CommunicationWorker busWorked;
    private CommunicationWorker presentStaff;
    private CommunicationWorker presentStudent;
    /**
     * Replaced on every startThread call, even when the new thread is not started, so onPause can
     * only interrupt the most recently built one.
     */
    private Thread thread;

    private LinearLayout mainLayout;
    private LinearLayout fuelConsumedLayout;
    private LinearLayout attendantLayout;
    private LinearLayout totalDistanceTravelledLayout;
    private LinearLayout driverLayout;
    private LinearLayout fuelRefilledLayout;
    private LinearLayout notificationAndAlertLayout;
    private LinearLayout busIdleTimeLayout;
    private LinearLayout busWorkingTimeLayout;
    private LinearLayout studentsPresentLayout;
    private GridLayout grid;
    private TextView fuelConsumedValue;
    private TextView attendantValue;
    private TextView totalDistanceTravelledValue;
    private TextView driverValue;
    private TextView fuelRefilledValue;
    private TextView notificationAndAlertValue;
    private TextView busIdleTimeValue;
    private TextView busWorkingTimeValue;
    private TextView studentsPresentValue;

    /**
     * Kept as a string: it is compared by string equality with each reply's bus_id and is parsed
     * with Integer.parseInt when a fuel tile is clicked.
     */
    private String busId = "0";
    private String busName = "";
    private TextView busNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_bus_analysis);
        // init must run first because setDashboardValues writes into the views it looks up, and
        // callWebService needs the bus id it reads from the extras.
        init();
        setDashboardValues();
        callWebService();
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        mainLayout = (LinearLayout) findViewById(R.id.admin_dashboard_main_layout);
        grid = (GridLayout) findViewById(R.id.admin_dashboard_grid);
        fuelConsumedLayout = (LinearLayout) findViewById(R.id.admin_dashboard_fuel_consumed);
        driverLayout = (LinearLayout) findViewById(R.id.admin_dashboard_driver);
        totalDistanceTravelledLayout = (LinearLayout) findViewById(R.id.admin_dashboard_total_distance_travelled);
        attendantLayout = (LinearLayout) findViewById(R.id.admin_dashboard_attendant);
        fuelRefilledLayout = (LinearLayout) findViewById(R.id.admin_dashboard_fuel_refilled);
        notificationAndAlertLayout = (LinearLayout) findViewById(R.id.admin_dashboard_notification_and_alert);
        busIdleTimeLayout = (LinearLayout) findViewById(R.id.admin_dashboard_bus_idle_time);
        busWorkingTimeLayout = (LinearLayout) findViewById(R.id.admin_dashboard_bus_working_time);
        studentsPresentLayout = (LinearLayout) findViewById(R.id.admin_dashboard_students_present);

        busNameText = (TextView) findViewById(R.id.txtBusName);

        fuelConsumedValue = (TextView) findViewById(R.id.admin_dashboard_fuel_consumed_value);
        driverValue = (TextView) findViewById(R.id.admin_dashboard_driver_value);
        totalDistanceTravelledValue = (TextView) findViewById(R.id.admin_dashboard_total_distance_travelled_value);
        attendantValue = (TextView) findViewById(R.id.admin_dashboard_attendant_value);
        fuelRefilledValue = (TextView) findViewById(R.id.admin_dashboard_fuel_refilled_value);
        notificationAndAlertValue = (TextView) findViewById(R.id.admin_dashboard_notification_and_alert_value);
        busIdleTimeValue = (TextView) findViewById(R.id.admin_dashboard_bus_idle_time_value);
        busWorkingTimeValue = (TextView) findViewById(R.id.admin_dashboard_bus_working_time_value);
        studentsPresentValue = (TextView) findViewById(R.id.admin_dashboard_students_present_value);

        // The activity expects extras holding "bus_id" and "bus_name"; the id must be a numeric
        // string for the fuel tile clicks to work.
        Bundle bundle = getIntent().getExtras();
        busId = bundle.getString("bus_id");
        busName = bundle.getString("bus_name");

        // With no name supplied, the bus name view keeps whatever text the layout gives it.
        if (busName != null && !busName.equals("")) {
            busNameText.setText(busName);
        }

        // Only the fuel tiles are made clickable here; the driver and attendant tiles get
        // listeners in gotResponse once a staff row for this bus has been matched.
        fuelConsumedLayout.setOnClickListener(this);
        fuelConsumedValue.setOnClickListener(this);
        fuelRefilledLayout.setOnClickListener(this);
        fuelRefilledValue.setOnClickListener(this);
    }

    private void setDashboardValues() {
        driverValue.setText("" + driver);
        // The "##.##" pattern keeps at most two decimals and drops trailing zeros, so 12.5 shows
        // as "12.5 km", 7.0 as "7 km" and 123.456 as "123.46 km".
        totalDistanceTravelledValue.setText(new DecimalFormat("##.##").format(totalDistanceTravelled) + " km");
        attendantValue.setText("" + attendant);
        notificationAndAlertValue.setText("" + notificationsAndAlerts);
        busIdleTimeValue.setText("" + busIdleTime);
        busWorkingTimeValue.setText("" + busWorkingTime);
        studentsPresentValue.setText("" + studentPresent);
    }

    /**
     * Splits a minute count into days, hours and minutes, each padded to two digits. For 75 it
     * gives days 0, hours 1 and minutes 15, so "01:15"; for 1505 it gives 1505/24/60 = 1 day,
     * (1505/60)%24 = 1 hour and 1505%60 = 5 minutes, so "01:01:05"; 0 gives "00:00".
     */
    private String minutesToTime(int dMinutes) {
        int days = dMinutes / 24 / 60;
        int hours = (dMinutes / 60) % 24;
        int minutes = dMinutes % 60;
        String sDays = "" + (days < 10 ? "0" : "") + days;
        String sHours = "" + (hours < 10 ? "0" : "") + hours;
        String sMinutes = "" + (minutes < 10 ? "0" : "") + minutes;
        // The day part is printed only when at least one full day is present, so shorter spans
        // keep the two-part "HH:MM" form.
        return "" + (days > 0 ? sDays + ":" : "") + sHours + ":" + sMinutes;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        switch (id) {
            case R.id.admin_dashboard_fuel_consumed_value:
            case R.id.admin_dashboard_fuel_consumed:
                intent = new Intent(DailyBusAnalysisScreen.this, BusTripSummaryScreen.class);
                Bundle bundle = new Bundle();
                // Integer.parseInt throws NumberFormatException if busId is not numeric; the id
                // and name travel inside a nested bundle stored under "KEY_INDIVIDUAL_BUS".
                bundle.putInt("KEY_BUS_ID", Integer.parseInt(busId));
                bundle.putString("KEY_BUS_NAME", busName);
                intent.putExtra("KEY_INDIVIDUAL_BUS", bundle);
                break;
            case R.id.admin_dashboard_fuel_refilled:
            case R.id.admin_dashboard_fuel_refilled_value:
                // This screen receives only the bus id in its nested bundle, not the bus name.
                intent = new Intent(DailyBusAnalysisScreen.this, IndividualBusTrackingScreen.class);
                Bundle mBundle = new Bundle();
                mBundle.putInt("KEY_BUS_ID", Integer.parseInt(busId));
                intent.putExtra("KEY_INDIVIDUAL_BUS", mBundle);
                break;
            default:
                break;
        }

        // Driver and attendant tiles are clickable but have no screen to open
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's own R.id.home are treated as the up button,
        // which closes the screen through onBackPressed.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }
        // The superclass result is still returned after going back, so the selection is not
        // reported as handled here.
        return super.onOptionsItemSelected(item);
    }

    private void callWebService() {
        DBConstants dbConstants = new DBConstants();
        // The stored token and database name are sent with all three requests.
        String token = dbConstants.getValue(getApplicationContext(), "token");
        String database = dbConstants.getValue(getApplicationContext(), "database");

        // Only start a new round when none of the three requests is still pending
        if (!isBusWorked && !isPresentStaff && !isPresentStudent) {
            // The flags are raised before the workers are built, so a second call made while these
            // requests are outstanding does nothing.
            isBusWorked = true;
            isPresentStaff = true;
            isPresentStudent = true;
            ArrayList<String[]> params = new ArrayList<String[]>();
            ArrayList<String[]> staffParams = new ArrayList<String[]>();

            params.add(new String[]{REQUEST_TOKEN, token});
            staffParams.add(new String[]{REQUEST_TOKEN, token});
            params.add(new String[]{"database", database});
            staffParams.add(new String[]{"database", database});
            // The bus travelled request is asked for this bus only; the staff and student requests
            // carry school_id "0" instead of a bus id, and their rows are filtered by bus_id in
            // gotResponse.
            params.add(new String[]{REQUEST_BUS_ID, busId});
            staffParams.add(new String[]{REQUEST_SCHOOL_ID, "0"});

            busWorked = new CommunicationWorker(REQUEST_URL_BUS_TRAVELLED, params, RESPONSE_BUS_TRAVELLED, DailyBusAnalysisScreen.this);
            presentStaff = new CommunicationWorker(REQUEST_URL_STAFF_PRESENT, staffParams, RESPONSE_STAFF_PRESENT, DailyBusAnalysisScreen.this);
            // The count type is appended to the same list after the staff worker has been built,
            // and the student worker is then built with the list that now holds it.
            staffParams.add(new String[]{REQUEST_TYPE, "count"});
            presentStudent = new CommunicationWorker(REQUEST_URL_STUDENT_PRESENT, staffParams, RESPONSE_STUDENT_PRESENT_COUNT, DailyBusAnalysisScreen.this);
        }
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE", "" + response.toString());
        // Every reply, a failed or unreadable one too, clears its own flag before it is read, and
        // startThread starts the next poll after the last of the three requests in the round.
        if (key.equals(RESPONSE_BUS_TRAVELLED)) isBusWorked = false;
        if (key.equals(RESPONSE_STAFF_PRESENT)) isPresentStaff = false;
        if (key.equals(RESPONSE_STUDENT_PRESENT_COUNT)) isPresentStudent = false;
        // Called after the flag is cleared, so the reply that completes the round is the one that
        // schedules the next poll; earlier replies find a flag still set and start nothing.
        startThread();
        // Replies that are not "Success" change no fields, so the tiles keep the values from the
        // last good reply.
        if (status.equals("Success")) {
            if (authenticationStatus) {
                JSONObject responseObject = new JSONObject(response + "");
                if (key.equals(RESPONSE_BUS_TRAVELLED)) {
                    JSONArray travelledDataArray = responseObject.getJSONArray(RESPONSE_BUS_TRAVELLED);
                    int idleTime = 0;
                    int workingTime = 0;
                    double fuelConsumed = 0;
                    double totalDistanceTravelled = 0;
                    // Each pass overwrites the locals, so only the last entry of the array is
                    // kept; an empty array leaves zero distance and "00:00" for both times.
                    for (int i = 0; i < travelledDataArray.length(); i++) {
                        JSONObject travelledBus = travelledDataArray.getJSONObject(i);
                        busAnalysis = new BusAnalysis(travelledBus);
                        fuelConsumed = busAnalysis.getFuelConsumed();
                        totalDistanceTravelled = busAnalysis.getTravelledDistance();
                        idleTime = busAnalysis.getBusIdleTime();
                        workingTime = busAnalysis.getBusActiveTime();
                    }
                    this.fuelConsumed = fuelConsumed;
                    this.totalDistanceTravelled = totalDistanceTravelled;
                    // Idle and active times from the model are minute counts, turned into "HH:MM"
                    // or "DD:HH:MM" text for the tiles.
                    this.busIdleTime = minutesToTime(idleTime);
                    this.busWorkingTime = minutesToTime(workingTime);
                } else if (key.equals(RESPONSE_STAFF_PRESENT)) {
                    JSONArray staffPresentArray = responseObject.getJSONArray(RESPONSE_STAFF_PRESENT);
                    for (int j = 0; j < staffPresentArray.length(); j++) {
                        JSONObject staff = staffPresentArray.getJSONObject(j);
                        String myBusId = staff.getString("bus_id");
                        // The match is exact string equality, so a reply holding "07" does not
                        // match a busId of "7".
                        if (myBusId.equals(busId)) {
                            if (busAnalysis != null) {
                                String type = staff.getString("type");
                                if (type.equals("driver")) {
                                    String name = staff.getString("staff_name");
                                    String phone = staff.getString("main_phone");
                                    // A non-empty phone is added on a new line in brackets, so
                                    // name "A" with phone "123" becomes "A \n(123)"; an empty
                                    // phone leaves the name alone.
                                    name = name + (!phone.equals("") ? " \n(" + phone + ")" : "");
                                    busAnalysis.setDriver(name);
                                    driver = name;
                                    driverPhone = phone;
                                    // These listeners land in onClick's default branch, so the
                                    // tiles respond to taps without opening anything.
                                    driverLayout.setOnClickListener(this);
                                    driverValue.setOnClickListener(this);
                                } else if (type.equals("attendee")) {
                                    String name = staff.getString("staff_name");
                                    String phone = staff.getString("main_phone");
                                    name = name + (!phone.equals("") ? " \n(" + phone + ")" : "");
                                    busAnalysis.setAttendant(name);
                                    attendant = name;
                                    attendantPhone = phone;
                                    attendantLayout.setOnClickListener(this);
                                    attendantValue.setOnClickListener(this);
                                }
                            }
                        }
                    }
                } else if (key.equals(RESPONSE_STUDENT_PRESENT_COUNT)) {
                    JSONArray studentPresentArray = responseObject.getJSONArray(RESPONSE_STUDENT_PRESENT_COUNT);
                    for (int j = 0; j < studentPresentArray.length(); j++) {
                        JSONObject student = studentPresentArray.getJSONObject(j);
                        String myBusId = student.getString("bus_id");
                        if (myBusId.equals(busId)) {
                            if (busAnalysis != null) {
                                // The count for the matching bus becomes the students present tile
                                // and is stored in the model through setStaffPresent.
                                int studentPresent = student.getInt("student_count");
                                busAnalysis.setStaffPresent(studentPresent);
                                this.studentPresent = studentPresent;
                            }
                        }
                    }
                }
                // Redraws all tiles from the fields, including ones this reply did not change.
                setDashboardValues();
            }
        }
    }

    // Polls the web services again after 30 seconds once all pending requests have answered
    private void startThread() {
        // The thread sleeps and then starts a new round from its own thread; the round's replies
        // call startThread again, which keeps the polling loop going.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during this 30 second sleep skips callWebService, so that chain
                    // of polls stops.
                    Thread.sleep(30000);
                    callWebService();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // No thread starts while the screen is paused or while any of the three requests is still
        // outstanding.
        if (!abortThread && !isBusWorked && !isPresentStaff && !isPresentStudent) {
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Raising all three flags as well as abortThread means neither startThread nor a sleeping
        // thread that wakes can begin another round while the screen is paused.
        abortThread = true;
        isBusWorked = true;
        isPresentStaff = true;
        isPresentStudent = true;
        try {
            if (thread != null && thread.isAlive()) {
                // Interrupting the sleeping thread ends it without sending another round.
                thread.interrupt();
            }
        } catch (Exception ex) {
            Log.e("***Error", "" + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flags and abortThread lets startThread schedule a round 30 seconds from
        // now.
        abortThread = false;
        isBusWorked = false;
        isPresentStaff = false;
        isPresentStudent = false;
        try {
            startThread();
        } catch (Exception ex) {
            Log.e("***Error", "" + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling so the activity closes.
        super.onBackPressed();
        finish();
    }

}
