/*
 * Shows a school dashboard of present and total students, active and total buses, and the local
 * notification count, and keeps it refreshed. onCreate binds the views through init and picks
 * either a drawer or a plain up-arrow toolbar by user type. It then sends an app-update check and
 * three web requests (bus travelled, bus list, students present), whose replies all return through
 * gotResponse, told apart by a string key. Three in-flight flags stop callWebService from starting
 * a new round while one is still open. The student-present reply redraws the values and starts a
 * thread that waits 30 seconds and calls callWebService again; per-bus data lives in the static
 * BUSES_ANALYSIS list, and taps on the tiles open detail, map or notification screens.
 */
package fidel.com.myrakshak.Screen.SubadminScreen;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Adapter.AdapterSchools;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.Model.School;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AllBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.BulkNotification;
import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusListScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.SchoolsListScreen;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolAdminDashboardScreen extends AppCompatActivity implements CommunicationWorkerDelegate, View.OnClickListener,
        SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate, AdminNavigationDrawerComponent.NavigationDrawerDelegate{

    private LinearLayout presentStudentsLayout,layoutIndividualBusMap,layoutAllBusMap,totalStudentsLayout,layoutNotification, activeBusesLayout, totalBusesLayout;
    private TextView presentStudentsValue, txtIndividualBusMap, totalStudentsValue, txtNotification, activeBusesValue, totalBusesValue,versionCodeText;
    private DBHelper dbHelper;
    private DrawerLayout drawerLayout;
    Bundle bundle;
    private School school;
    private TextView txtDashboardTitle;

    /**
     * Set just before this screen starts another activity from a tile or drawer item: true only
     * for the three tiles that open SchoolAdminDashboardDetailScreen, false otherwise.
     */
    public static boolean INTENT_DRILL_DOWN = false;

    /**
     * Holds one BusAnalysis per bus id, built from the bus-travelled reply and then given per-bus
     * student counts from the student-present reply. It is set to null when the user leaves via
     * back, and gotResponse recreates it when null.
     */
    public static ArrayList<BusAnalysis> BUSES_ANALYSIS;

    /**
     * Poll thread created by startThread; onDestroy interrupts it so its 30-second sleep ends
     * without sending another request.
     */
    private Thread thread;
    /**
     * Set in onDestroy; once true, startThread never starts a new poll thread, so polling stops
     * after the screen is gone.
     */
    public boolean abortThread = false;
    /**
     * Gates the parsing of successful update and bus-travelled replies; nothing in this class sets
     * it to false.
     */
    private boolean authenticationStatus = true;
    /**
     * These three flags mark a request still awaiting its reply. callWebService sends a new round
     * only when all three are false, and gotResponse clears each one when its key comes back,
     * whether or not the request succeeded.
     */
    private boolean isPresentStudent = false;
    private boolean isBusWorked = false;
    private boolean isBusRoute = false;

    /**
     * Count of buses whose BusAnalysis reports isBusWorked in the latest bus-travelled reply;
     * shown on the active buses tile.
     */
    private int totalBusWorked = 0;
    /**
     * Length of the BusList array in the latest bus-list reply; shown on the total buses tile.
     */
    private int totalBuses = 0;
    private int notificationsAndAlerts = 0;
    private int staffPresent = 0;
    private int studentPresent = 0;
    private double fuelConsumed = 0d;
    private double fuelRefilled = 0d;
    private double totalDistanceTravelled = 0d;
    private String busIdleTime = "00:00";
    private String busWorkingTime = "00:00";
    /**
     * Kept as strings because they are copied straight from the reply into the tiles.
     */
    private String countOfAllStudent = "0";
    private String countofAllPresentStudent = "0";

    /**
     * Request credentials read from DBConstants in init; strSchoolId is replaced by the intent
     * extra when the screen is opened with extras.
     */
    public String strToken;
    public String strDatabase;
    public String strSchoolId;

    /**
     * Cached result of dbHelper.countALLBulkMsg; setDashboardValue clamps a negative value to 0 so
     * that countNotification keeps querying.
     */
    int countNotification=0;
    Toolbar toolbar;
    /**
     * Package versionCode held as a double. It is compared with the server's versionCode in the
     * update reply and shown after a "v" prefix, so a code of 12 prints as 12.0.
     */
    private double appVerCode;
    String strVersionName;
    String strUserType;

    private static final String REQUEST_TOKEN = "token";
    private static final String REQUEST_SCHOOL_ID = "school_id";
    private static final String REQUEST_TYPE = "type";

    /**
     * The three dashboard endpoints; each reply is routed back by the matching RESPONSE_ key
     * passed to CommunicationWorker.
     */
    private static final String REQUEST_URL_BUS_TRAVELLED = ApiConstant.WS_ADMIN_BUS_TRAVELLED_DETAILS;
    private static final String REQUEST_URL_BUS_ROUTE = ApiConstant.WS_ADMIN_BUS_LIST;
    private static final String REQUEST_URL_STUDENT_PRESENT = ApiConstant.WS_ADMIN_STUDENT_PRESENT;

    private static final String RESPONSE_ERROR = "error";
    /**
     * Keys passed to CommunicationWorker and handed back to gotResponse. Several also serve as the
     * JSON field names read from the reply; for example, BusList is both the key and the array
     * name.
     */
    private static final String RESPONSE_BUS_TRAVELLED = "DailyBusDetailsSchoolWise";
    private static final String RESPONSE_BUS_LIST = "BusList";
    private static final String RESPONSE_STUDENT_PRESENT_COUNT = "AllStudentPresentCount";
    private static final String RESPONSE_STUDENT_BUSWISE_COUNT = "BusWiseStudentCount";
    private static final String RESPONSE_STUDENT_ALL_COUNT = "AllStudentCount";
    private static final String RESPONSE_STAFF_PRESENT ="AllStaffPresent" ;
    private static final String RESPONSE_STAFF_BUSWISE_COUNT = "BusWiseStaffCount";


    private static final String RESPONSE_ID = "id";
    private static final String RESPONSE_DEVICE_ID = "device_id";
    private static final String RESPONSE_STUDENT_COUNT = "student_count";
    private static final String RESPONSE_STAFF_COUNT = "staff_count";
    private static final String RESPONSE_ACTIVE_TIME = "active_time";
    private static final String RESPONSE_IDLE_TIME = "idle_time";
    private static final String RESPONSE_ON_DAY_TIME = "on_day_time";
    private static final String RESPONSE_TOTAL_TRAVELLED_DISTANCE ="total_travelled_distance";
    private static final String RESPONSE_TOTAL_FUEL_CONSUMED ="total_fuel_consumed";
    private static final String RESPONSE_SPEED_LIMIT_CROSSED = "speed_limit_crossed_counter";
    private static final String RESPONSE_AVERAGE_SPEED = "average_speed";
    private static final String RESPONSE_EMERGENCY_BREAK = "emergency_break_counter";
    /**
     * bus_id, student_count and student_total_count are read from each per-bus entry of the
     * student-present reply to match and fill BUSES_ANALYSIS.
     */
    private static final String RESPONSE_BUS_ID = "bus_id";
    private static final String RESPONSE_DATE = "date";
    private static final String RESPONSE_AVERAGE_FUEL_CONSUMED = "average_fuel_consumed";
    private static final String RESPONSE_MAXIMUM_SPEED = "maximum_speed";
    private static final String RESPONSE_STOP_LATITUDE ="stop_latitude";
    private static final String RESPONSE_STOP_LONGITUDE = "stop_longitude";
    private static final String RESPONSE_CREATED_ON = "created_on";
    private static final String RESPONSE_UPDATED_ON = "updated_on";
    private static final String RESPONSE_STUDENT_TOTAL ="student_total_count";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout is inflated first; for admins it is replaced below, so init binds
        // whichever layout is current.
        setContentView(R.layout.activity_school_admin_dashboard);
        init();
        countNotification();
        setDashboardValue();

        // init must run before this check, because it reads the user type. Subadmins keep the
        // drawer layout. Admins and super-admins get a second layout without a drawer, so init
        // and the value refresh run again to bind the new views, and the toolbar shows an up
        // arrow. Any other user type gets neither.
        if (strUserType.equals("subadmin")) {
            createSubadminNavigationDrawer();
        }
        else  if (strUserType.equals("admin") || strUserType.equals("superadmin")) {

            setContentView(R.layout.activity_school_admin_dashboard_without_drawer);
            init();
            countNotification();
            setDashboardValue();
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);


        }

        // Sent only after the final layout is set, so the fields that setDashboardValue writes to
        // belong to the views on screen.
        callupdateService();
        callWebService();
    }

    private void callupdateService() {
        // No parameters are sent; the reply arrives in gotResponse under the key "update app" and
        // may raise the upgrade dialog.
        new CommunicationWorker(ApiConstant.WS_UPDATE, null,"update app", this);
    }

    /**
     * Refreshes the notification count from the local database; also called from the poll thread
     * before each 30-second wait.
     */
    private void countNotification() {

        // A negative count from the database stops further queries until setDashboardValue resets
        // it to 0.
        if (countNotification > -1) {
            countNotification = dbHelper.countALLBulkMsg();
        }
    }

    /**
     * Builds the subadmin drawer with home selected, attached to the dashboard root view; item
     * taps come back through sndcItemSelected.
     */
    private void createSubadminNavigationDrawer() {
        // Define the menu for sub admin users
        int menu[]= {
                SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN,
                SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY,
                SubadminNavigationDrawerComponent.ITEM_NOTIFICATION,
                SubadminNavigationDrawerComponent.ITEM_LOGOUT
        };
        // Set the menu in navigation drawer
        new SubadminNavigationDrawerComponent(
                SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN, menu, findViewById(R.id.school_admin_dashboard_main), this, this);

    }

    private void createAdminNavigationDrawer() {
        // Define the menu for admin users
        int menu[]= {
                AdminNavigationDrawerComponent.ITEM_HOME_ADMIN,
                AdminNavigationDrawerComponent.ITEM_DAILY_ANALYSIS,
                AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP,
                AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP,
                AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY,
                AdminNavigationDrawerComponent.ITEM_NOTIFICATION,
                AdminNavigationDrawerComponent.ITEM_BULK_NOTIFICATION,
                AdminNavigationDrawerComponent.ITEM_SCHOOL_WISE_REPORT,
                AdminNavigationDrawerComponent.ITEM_LOGOUT
        };
        // Set the menu in navigation drawer
        new AdminNavigationDrawerComponent(
                AdminNavigationDrawerComponent.ITEM_HOME_ADMIN, menu,findViewById(R.id.school_admin_dashboard_main), this, this);
    }

    /**
     * Binds all views of the current layout and loads the credentials. For admins it runs twice,
     * once per layout, so every field here is rebound to the second layout's views.
     */
    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default toolbar shows the menu icon with up navigation off; the admin branch of
        // onCreate turns up navigation back on.
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        presentStudentsLayout = (LinearLayout) findViewById(R.id.school_admin_dashboard_present_students);
        layoutIndividualBusMap = (LinearLayout) findViewById(R.id.layoutIndividualBusMAp);
        layoutAllBusMap = (LinearLayout) findViewById(R.id.layoutAllBusMap);
        totalStudentsLayout = (LinearLayout) findViewById(R.id.school_admin_dashboard_total_students);
        layoutNotification = (LinearLayout) findViewById(R.id.layoutNotificationAndAlert);
        activeBusesLayout = (LinearLayout) findViewById(R.id.school_admin_dashboard_active_buses);
        totalBusesLayout = (LinearLayout) findViewById(R.id.school_admin_dashboard_total_buses);
        presentStudentsValue = (TextView) findViewById(R.id.school_admin_dashboard_present_students_value);
        dbHelper = new DBHelper(this);

        txtIndividualBusMap = (TextView) findViewById(R.id.txtIndividualBusMap);
        totalStudentsValue = (TextView) findViewById(R.id.school_admin_dashboard_total_students_value);
        txtNotification = (TextView) findViewById(R.id.txtNotification);
        activeBusesValue = (TextView) findViewById(R.id.school_admin_dashboard_active_buses_value);
        totalBusesValue = (TextView) findViewById(R.id.school_admin_dashboard_total_buses_value);
        // Read here because onCreate's layout choice depends on it.
        strUserType = DBConstants.getInstance().getValue( this, "user type");
        //Navigation Drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        activeBusesValue.setOnClickListener(this);
        activeBusesLayout.setOnClickListener(this);

        presentStudentsLayout.setOnClickListener(this);
        presentStudentsValue.setOnClickListener(this);
        layoutIndividualBusMap.setOnClickListener(this);

        txtDashboardTitle = (TextView) findViewById(R.id.txtDashboardTitle);

        layoutAllBusMap.setOnClickListener(this);
        // Each init starts a fresh shared list, dropping per-bus data left by an earlier screen
        // instance.
        BUSES_ANALYSIS=new ArrayList<BusAnalysis>();

        //Version Name
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            strVersionName = pInfo.versionName;


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appVerCode = pInfo.versionCode;

        versionCodeText = (TextView) findViewById(R.id.versionCode);
        // The label is set only for a positive version code; otherwise the layout's own text
        // stays.
        if(appVerCode>0){
            versionCodeText.setText("MyRakshak v"+appVerCode);
        }


        totalStudentsLayout.setOnClickListener(this);
        totalStudentsValue.setOnClickListener(this);
        dbHelper = new DBHelper(this);
        layoutNotification.setOnClickListener(this);
        txtNotification.setOnClickListener(this);

        // Token, database name and stored school id come from the same DBConstants store that
        // onPause writes to.
        strToken = DBConstants.getInstance().getValue(getApplicationContext(), "token");
        strDatabase = DBConstants.getInstance().getValue(getApplicationContext(), "database");
        Log.i("&&&","&&&sds"+strDatabase);
        strSchoolId = DBConstants.getInstance().getValue(getApplicationContext(), REQUEST_SCHOOL_ID);
        // Extras take precedence: a launcher passing key_school_name and school_id sets the title
        // and the school whose data is requested.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            String strSchoolName = bundle.getString("key_school_name");
            strSchoolId = bundle.getString(REQUEST_SCHOOL_ID);
            txtDashboardTitle.setText("" + strSchoolName);
        }
    }

    //Call Bus Route, Bus Travelled and Student Present
    private void callWebService() {
        // Skips the whole round while any earlier reply is pending, so the poll thread cannot
        // stack duplicate requests.
        if (!isBusWorked && !isPresentStudent && !isBusRoute) {
            Log.i("===","===school_id while calling service"+strSchoolId);
            // The flags are set before sending, so a call made before any reply arrives sees the
            // round as open.
            isBusWorked = true;
            isPresentStudent = true;
            isBusRoute = true;

            // Parameters shared by all three requests
            ArrayList<String[]> params = new ArrayList<>();
            params.add(new String[] {REQUEST_TOKEN, strToken});
            params.add(new String[] {"database", strDatabase});
            params.add(new String[] {REQUEST_SCHOOL_ID, strSchoolId});
            new CommunicationWorker(REQUEST_URL_BUS_TRAVELLED, params, RESPONSE_BUS_TRAVELLED, this);
            new CommunicationWorker(REQUEST_URL_BUS_ROUTE, params, RESPONSE_BUS_LIST, this);
            // type=count is added after the first two workers are built and before the
            // student-present worker, which receives the list with it.
            params.add(new String[]{REQUEST_TYPE, "count"});
            new CommunicationWorker(REQUEST_URL_STUDENT_PRESENT, params, RESPONSE_STUDENT_PRESENT_COUNT, this);
        }
    }

    private void resetDashbaordValues() {
        presentStudentsValue.setText("0");
        totalStudentsValue.setText("0");
        txtNotification.setText("0");
        activeBusesValue.setText("0");
        totalBusesValue.setText("0");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's own home id count as the up arrow that admins
        // see; it routes through onBackPressed and its exit rules.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE", "" + response.toString());
        if (status.equals("Success") && authenticationStatus) {
            // Parsed from the reply's string form; a reply that is not a JSON object throws
            // JSONException out of this method.
            JSONObject responseObject = new JSONObject("" + response);

            if (key.equals("update app")){
                Log.i("&&&","&&&response in admin"+response.toString());




                if (response instanceof JSONObject){
                    JSONObject jsonObject=(JSONObject) response;
                    int verCode=jsonObject.getInt("versionCode");
                    String versionName=jsonObject.getString("versionName");
                    String downloadLink=jsonObject.getString("downloadLink");
                    Log.i("&&&","&&&"+verCode+versionName+downloadLink);
                    // For example, a server versionCode of 13 against an app code of 12.0 shows
                    // the upgrade dialog with the download link; an equal or lower code shows
                    // nothing.
                    if(verCode>appVerCode)
                        showAlertbox(getString(R.string.message_upgrade),downloadLink);
                }

            }

            if (key.equals(RESPONSE_BUS_TRAVELLED)) {
                Log.i("&&&","&&&response of bus trvaelled"+response.toString());
                isBusWorked = false;
                if (BUSES_ANALYSIS == null)
                    BUSES_ANALYSIS = new ArrayList<>();
                JSONArray busTravelledArray = responseObject.getJSONArray(RESPONSE_BUS_TRAVELLED);

                // This local counter shadows the field; the field is overwritten only after the
                // whole array has been read.
                int totalBusWorked = 0;
                int workingTime = 0;
                for (int i = 0;i < busTravelledArray.length();i++) {
                    JSONObject travelledBus = busTravelledArray.getJSONObject(i);
                    BusAnalysis busAnalysis = new BusAnalysis(travelledBus);
                    if (busAnalysis.isBusWorked())
                        totalBusWorked++;
                    fuelConsumed += busAnalysis.getFuelConsumed();
                    // Active times are summed and passed to minutesToTime as minutes; for example,
                    // buses with 90 and 45 give 135, stored as "02:15".
                    workingTime += busAnalysis.getBusActiveTime();

                    // Drops the first entry with the same bus id before adding, so a repeat poll
                    // replaces a bus's data rather than duplicating it; the replaced bus moves to
                    // the end of the list.
                    for (int j = 0; j < BUSES_ANALYSIS.size(); j++) {
                        if (busAnalysis.getBusId() == BUSES_ANALYSIS.get(j).getBusId()) {
                            BUSES_ANALYSIS.remove(j);
                            break;
                        }
                    }
                    BUSES_ANALYSIS.add(busAnalysis);
                }

                this.totalBusWorked = totalBusWorked;
                busWorkingTime = minutesToTime(workingTime);
            }
        }
        // Cleared again outside the success check, so a failed or unauthenticated reply does not
        // block the next round.
        if (key.equals(RESPONSE_BUS_TRAVELLED))
            isBusWorked = false;

        if (key.equals(RESPONSE_BUS_LIST)) {
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {
                    JSONObject jsonObjcet = (JSONObject) response;
                    // Only the array length is used; setDashboardValue shows it at once.
                    totalBuses =jsonObjcet.getJSONArray(RESPONSE_BUS_LIST).length();
                    setDashboardValue();
                }
            }
            // Cleared whether or not the request succeeded.
            isBusRoute = false;
        }

        if (key.equals(RESPONSE_STUDENT_PRESENT_COUNT)) {
            Log.i("&&&","&&&response of student present count"+response.toString());
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {
                    JSONObject jsonObjcet = (JSONObject) response;
                    // Totals are taken as strings and shown unchanged on the tiles.
                    countOfAllStudent= jsonObjcet.getString(RESPONSE_STUDENT_ALL_COUNT);
                    countofAllPresentStudent= jsonObjcet.getString(RESPONSE_STUDENT_PRESENT_COUNT);
                    JSONArray jsonArray = jsonObjcet.getJSONArray(RESPONSE_STUDENT_BUSWISE_COUNT);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Per-bus counts attach only to buses already in BUSES_ANALYSIS, and a bus
                        // id with no match is ignored. The counts therefore land only if the
                        // bus-travelled reply was handled first.
                        if (BUSES_ANALYSIS != null) {
                            int myBusId = obj.getInt(RESPONSE_BUS_ID);

                            for (BusAnalysis busAnalysis : BUSES_ANALYSIS) {
                                int iBusId = busAnalysis.getBusId();
                                if (myBusId == iBusId) {
                                    int count = obj.getInt(RESPONSE_STUDENT_COUNT);
                                    busAnalysis.setStudentPresent(count);
                                    // student_total_count is optional per entry; when it is
                                    // absent, the bus keeps its previous total.
                                    try {
                                        int total = obj.getInt(RESPONSE_STUDENT_TOTAL);
                                        busAnalysis.setTotalStudent(total);
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This reply closes the round: the flag clears, the tiles redraw and the next poll is
            // scheduled.
            isPresentStudent = false;
            setDashboardValue();
            startThread();
        }
    }

    /**
     * Formats a minute count as HH:MM, with a DD: prefix only when there is at least one day; for
     * example, 125 gives "02:05" and 1500 gives "01:01:00".
     */
    private String minutesToTime(int dMinutes) {
        int days = dMinutes / 24 / 60;
        int hours = (dMinutes / 60) % 24;
        int minutes = dMinutes % 60;

        String sDays = "" + (days < 10 ? "0" : "") + days;
        String sHours = "" + (hours < 10 ? "0" : "") + hours;
        String sMinutes = "" + (minutes < 10 ? "0" : "") + minutes;
        // Only the day part is conditional; hours wrap at 24 because whole days carry the rest.
        return "" + (days > 0 ? (sDays + ":") : "") + sHours + ":" + sMinutes;
    }

    /**
     * Schedules one poll: refresh the notification count, wait 30 seconds, then try
     * callWebService, which still skips if a round is open.
     */
    private void startThread() {

        //set thread
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    countNotification();
                    // An interrupt from onDestroy ends the sleep with InterruptedException, which
                    // skips callWebService.
                    Thread.sleep(30*1000);
                    callWebService();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // Not started after onDestroy, nor while the bus-travelled or student-present reply is
        // pending; isBusRoute is not checked here.
        if (!abortThread && !isBusWorked && !isPresentStudent)
            thread.start();
    }

    //Show Dashboard Values
    private void setDashboardValue(){
        presentStudentsValue.setText(""+countofAllPresentStudent);
        activeBusesValue.setText(""+totalBusWorked);
        totalBusesValue.setText(""+totalBuses);
        totalStudentsValue.setText(""+countOfAllStudent);
        // Clamping to 0 also lets countNotification query the database again.
        if( countNotification<0)
            countNotification =0;
        txtNotification.setText(""+ countNotification);
    }
    //alert box to update app

    public void showAlertbox(String title,String url) {
        try {
            final Dialog dialog = new Dialog(SchoolAdminDashboardScreen.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alertbox_ok);
            dialog.setCanceledOnTouchOutside(false);
            TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);
            alertbox_title.setText(title);
            Button ok = (Button) dialog.findViewById(R.id.alertbox_yes);
            ImageView close=(ImageView)dialog.findViewById(R.id.alertClose);

            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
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

        Intent intent = new Intent(this, SchoolAdminDashboardDetailScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        switch (v.getId()) {
            case R.id.school_admin_dashboard_present_students:
            case R.id.school_admin_dashboard_present_students_value:
                intent.putExtra("item_type", "student_present");
                INTENT_DRILL_DOWN = true;
                break;

            case R.id.school_admin_dashboard_active_buses:
            case R.id.school_admin_dashboard_active_buses_value:
                intent.putExtra("item_type", "bus_working_time");
                INTENT_DRILL_DOWN = true;
                break;

            case R.id.layoutIndividualBusMAp:
                // The map and notification cases replace the intent, so those screens open without
                // CLEAR_TOP and without item_type.
                intent = new Intent(this, IndividualBusTrackingScreen.class);
                INTENT_DRILL_DOWN = false;
                break;

            case R.id.school_admin_dashboard_total_students:
            case R.id.school_admin_dashboard_total_students_value:
                callWebServiceForStudentList();
                intent.putExtra("item_type", "student_total_count");
                INTENT_DRILL_DOWN = true;
                break;

            case R.id.layoutAllBusMap:
                intent = new Intent(this, AllBusTrackingScreen.class);
                INTENT_DRILL_DOWN = false;
                break;

            case R.id.layoutNotificationAndAlert:
            case R.id.txtNotification:
                intent = new Intent(this, SchoolAdminNotification.class);
                INTENT_DRILL_DOWN = false;
                break;
        }
        // Starts whichever intent the switch left.
        startActivity(intent);
    }

    private void callWebServiceForStudentList() {
        ArrayList<String[]> param = new ArrayList<>();
        param.add(new String[]{REQUEST_TOKEN, strToken});
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        // reset this on every navigation drawer navigation
        INTENT_DRILL_DOWN = false;
        switch (selectedItem) {
            case AdminNavigationDrawerComponent.ITEM_HOME_ADMIN:
                // Home restarts this dashboard class with CLEAR_TOP.
                Intent intent = new Intent(this, SchoolAdminDashboardScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_DAILY_ANALYSIS:
                intent = new Intent(this, DailyBusListScreen.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP:
                intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP:
                intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY:
                intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_NOTIFICATION:
                intent = new Intent(this, AdminNotificationScreen.class);
                startActivity(intent);
                break;
            case AdminNavigationDrawerComponent.ITEM_BULK_NOTIFICATION:
                intent = new Intent(this, BulkNotification.class);
                startActivity(intent);
                break;
            case AdminNavigationDrawerComponent.ITEM_SCHOOL_WISE_REPORT:
                intent = new Intent(this, SchoolsListScreen.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_CHANGEPASSWORD:
                intent = new Intent(this, ChangePasswod.class);
                startActivity(intent);
                break;

            case AdminNavigationDrawerComponent.ITEM_LOGOUT:
                // Logout is handled entirely by the Logout class.
                new Logout(this);
                break;
        }
    }

    @Override
    public void sndcItemSelected(int selectedItem) {
        // reset this on every navigation drawer navigation
        INTENT_DRILL_DOWN = false;
        switch (selectedItem) {
            case SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN:
                // For subadmins, ITEM_HOME_ADMIN leads to the admin dashboard, not back to this screen.
                Intent intent = new Intent(this, AdminDashboardScreen.class);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP:
                 intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP:
                 intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY:
                 intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_NOTIFICATION:
                 intent = new Intent(this, SchoolAdminNotification.class);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_CHANGEPASSWORD:
                 intent = new Intent(this, ChangePasswod.class);
                startActivity(intent);
                break;

            case SubadminNavigationDrawerComponent.ITEM_LOGOUT:
                new Logout(this);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the cached fields, for example after returning from a detail screen,
        // without waiting for the next poll.
        setDashboardValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before interrupting, so a reply arriving later cannot start a new thread through
        // startThread.
        abortThread = true;
        if (thread != null)
            thread.interrupt();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this class name under last_open_activity each time the screen goes to the
        // background.
        DBConstants.getInstance().saveValue(this,"last_open_activity",this.getClass().getName());
    }

    @Override
    public void onBackPressed() {
     // With AdapterSchools.drill set, back leaves at once; otherwise the user confirms in an exit
     // dialog.
     if(AdapterSchools.drill){
         Log.i("&&&", "&&&alert not");
         // Nulls the shared per-bus list on the way out; gotResponse recreates it if needed.
         BUSES_ANALYSIS = null;
         finish();
     }
     else{
         Log.i("&&&", "&&&alert");
         showAlertbox(getResources().getString(R.string.exit));
     }


    }
    /**
     * Exit confirmation: Yes clears BUSES_ANALYSIS and finishes, while No only closes the dialog.
     */
    private void showAlertbox(String title) {
        final Dialog dialog = new Dialog(SchoolAdminDashboardScreen.this);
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

                BUSES_ANALYSIS = null;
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


}
