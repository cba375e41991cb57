/*
 * Shows a parent a live map of a child's school bus: the child's stop, the school, the route's
 * points as red dots, and the bus position with its driver and attendant contacts. At start-up it
 * loads the child and the cached route points from the local database. It then sends web requests
 * whose replies all arrive in gotResponse, told apart by key, which draws markers and updates
 * shared fields such as busId, routeId and routeName. Two repeating CountDownTimers poll GPS every
 * 15 seconds and the other data every five minutes, while boolean flags mark each request as
 * pending so it is not sent twice. The progress dialog closes once nothing is pending and the map
 * has loaded, and onPause stops the polling while onResume restarts it.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.MarkerBusInfoWindow;
import fidel.com.myrakshak.Model.Route;
import fidel.com.myrakshak.Model.RouteConfig;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.Settings;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.StaffInformation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * One instance serves as the map callback, the web-response delegate, the click listener for the
 * three bottom buttons and the drawer delegate.
 */
@SuppressWarnings("ALL")
public class BusTrackingActivity extends AppCompatActivity implements OnMapReadyCallback, CommunicationWorkerDelegate, View.OnClickListener, ParentNavigationDrawerComponent.NavigationDrawerDelegate {
    private DBHelper dbHelper;
    /**
     * Null until onMapReady assigns it; the web requests are sent without waiting for that.
     */
    private GoogleMap mMap;
    /**
     * Spinner shown on create and on refresh; it is closed through dismissDialogAfterTwoSeconds,
     * or at once when there is no internet.
     */
    private ProgressDialog dialog;
    /**
     * gpsApiRequest drives the GPS poll and apiRequest the slower poll of school, route, staff and
     * student data; each is replaced on restart, with the old one cancelled first.
     */
    private CountDownTimer gpsApiRequest,apiRequest;

    private static String PHONE = "5550100000", PASSWORD = "PASSWORD_PLACEHOLDER", DEVICE_ID = "123";
    /**
     * Request type values. TYPE_ROUTE and TYPE_GPS are also passed as the key that gotResponse
     * uses to tell replies apart, while TYPE_ALL and TYPE_CURRENT are only checked there.
     */
    private static String TYPE_ALL = "all", TYPE_CONFIG = "config", TYPE_ROUTE = "route", TYPE_GPS = "gps", TYPE_CURRENT = "current", TYPE_STOP = "stop";
    /**
     * Names of the JSON fields read from the replies; RESPONSE_SCHOOL, RESPONSE_DRIVER and
     * RESPONSE_STUDENT_LIST double as reply keys.
     */
    private static String RESPONSE_GPS_ROUTE = "GPSRoute", RESPONSE_CONFIG_ROUTE = "ConfigRoute", RESPONSE_ROUTE_NAME = "RouteName";
    private static String RESPONSE_CURRENT_GPS = "getCurrentGPS", RESPONSE_SCHOOL = "SchoolData", RESPONSE_DRIVER = "DriverSwipe",RESPONSE_ATTENDANT = "AttendeeSwipe";
    private static String BUS_MARKER_ID = "BusMarker";

    /**
     * Endpoint for the bus staff request, whose reply is routed under RESPONSE_DRIVER.
     */
    private static String REQUEST_BUS_REQUEST = ApiConstant.WS_BUS_ASSIGN;
    private static String REQUEST_BUS_ID = "bus_id", REQUEST_PHONE = "phone";

    // Prefixes of the keys under which each child's route id and name are saved; the student id
    // ends the key.
    private static String MY_ROUTE_ID = "parent.bus_tracking.route_id.", MY_ROUTE_NAME = "parent.bus_tracking.route_name.";
    private static String RESPONSE_BUS_ID = "bus_id", RESPONSE_SCHOOL_ID = "school_id", RESPONSE_STAFF_ID = "staff_id";
    private static String RESPONSE_CARD_UID = "card_uid", RESPONSE_STAFF_NAME = "staff_name";
    private static String RESPONSE_MAIN_PHONE = "main_phone", RESPONSE_ALTERNATE_PHONE = "alternate_phone";
    private static String RESPONSE_TYPE = "type", RESPONSE_TRIGGER_DATETIME = "triggerDateTime";

    private static String RESPONSE_STUDENT_LIST = "StudentList";

    /**
     * Arguments to callWebService; only a first request also asks for the school.
     */
    private static boolean FIRST_REQUEST = true, NOT_FIRST_REQUEST = false;

    /**
     * Milliseconds: 300000 is five minutes between general refreshes and 15000 is 15 seconds
     * between GPS polls. Each timer's onFinish sets its value back to the same number.
     */
    private static int REFRESH_INTERVAL = 300000;
    private static int REFRESH_GPS_INTERVAL = 15000;
    /**
     * Codes for selection and shownInfoWindow. SELECTION_MOVED is only given to selection, after a
     * camera change, and matches none of the three buttons.
     */
    private static int SELECTION_SCHOOL = 1,
            SELECTION_BUS = 2,
            SELECTION_STOP = 0,
            SELECTION_MOVED = 3;

    private LinearLayout schoolLayout, busLayout, stopLayout;
    private TextView schoolText, busText, stopText;
    private ImageView schoolImage, busImage, stopImage;

    private SupportMapFragment mapFragment;

    /**
     * Current markers; the school and stop markers are removed and re-added on update, while the
     * bus marker is created once and then moved.
     */
    private Marker schoolM, busM, stopM;
    private LatLng  busPosition, schoolPosition, stopPosition;
    private PolylineOptions gpsPolyLineOption, routePolyLineOption;
    private Polyline gpsPolyLine, routePolyLine;

    /**
     * GPS points received since the activity was created, oldest first.
     */
    private ArrayList<LatLng> gpsPoints;
    /**
     * Red-dot markers for the route points, kept so they can be removed before a redraw.
     */
    private ArrayList<Marker> configMarkers;
    /**
     * Built the first time a GPS reply has no points; busMarkerClicked shows it again whenever no
     * bus marker exists.
     */
    private AlertDialog.Builder busUnavailabilityAlertDialog;

    /**
     * Data for the bus marker's info window; stays null until a GPS or route reply creates it.
     */
    private MarkerBusInfoWindow busInfo = null;
    private MarkerOptions busMarkerOption, stopMarkerOption;

    private boolean authenticationStatus = true;

    /**
     * Identity of the child, bus, route, school and stop; busId, routeId and the names change as
     * GPS replies choose between pickup and drop.
     */
    private String studentId;
    private String busId = "0";
    private String routeId;
    private String schoolId;
    private String stopId;

    private String busName;
    private String schoolName;
    private String routeName;
    private String stopName;

    /**
     * selection is where the camera should stay centred, and shownInfoWindow is whose info window
     * should open; both start at the bus.
     */
    private int selection = SELECTION_BUS,shownInfoWindow = SELECTION_BUS;
    /**
     * Zoom reused for every camera move; camera changes update it only when the zoom is above 10.
     */
    private float zoomLevel = 14;

    public boolean abortThread = false;
    /**
     * Pending-request flags, set true when a request is sent and false when its reply or a failure
     * arrives. isLoadMap turns true once the map has finished loading and is never reset.
     */
    private boolean isSchool = false, isConfig = false, isGps = false,isStaff = false, isStudentList = false,isLoadMap = false;
    private boolean isWeeklyMessage = false;
    private boolean isShowTimeOut = false;
    /**
     * Makes sure the staff request triggered by a bus id in a GPS reply is sent at most once per
     * activity instance.
     */
    private boolean isBusChanged = false;
    private boolean isRouteChanged = false;
    private boolean isRouteConfigChanged = false;
    /**
     * isStaffChanged allows one extra staff request from the staff reply. isSetDriver and
     * isSetAttendant record which contacts have arrived and decide which rows the bus info window
     * keeps.
     */
    private boolean isStaffChanged = false,isSetDriver = false,isSetAttendant = false;

    /**
     * Time string of the newest GPS entry with a bus, shown in the bus info window.
     */
    private String dateTime= "";

    private Thread thread;
    private Student student;
    /**
     * Either pickup or drop, chosen for each GPS entry by comparing its bus id with the student's
     * return bus id.
     */
    private String routeType = "pickup";

    private DBConstants dbConstants = DBConstants.getInstance();

    /**
     * Student picker dialog, saved when a row is tapped so onPause can dismiss it.
     */
    private DialogInterface myDialog;
    /**
     * Route points for routeId, loaded from the database in init and replaced by route replies.
     */
    private ArrayList<RouteConfig> routeConfig;
    /**
     * Read by callWebService and reused by the requests sent from gotResponse, so they stay null
     * until callWebService has run with a connection.
     */
    String token,database;

    private   ArrayList<StaffInformation> allStaff;

    private ParentNavigationDrawerComponent drawer;


    /**
     * Order matters: init must run before the listeners are set and before startWebRequesting,
     * because it finds the views and sets studentId and busId, which the requests send.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_tracking);
        init();
        createNavigationDrawer();

        schoolLayout.setOnClickListener(this);
        busLayout.setOnClickListener(this);
        stopLayout.setOnClickListener(this);
        schoolText.setOnClickListener(this);
        busText.setOnClickListener(this);
        stopText.setOnClickListener(this);
        schoolImage.setOnClickListener(this);
        busImage.setOnClickListener(this);
        stopImage.setOnClickListener(this);

        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while map is loading...");
        dialog.show();

        mapFragment.getMapAsync(this);

        startWebRequesting();
    }

    @Override
    public void onClick(View v) {
        // Each of the three buttons reacts the same whether its layout, logo or text is tapped.
        switch (v.getId()) {
            case R.id.map_layout_school:
            case R.id.map_layout_school_logo:
            case R.id.map_text_view_school:
                schoolClick();
                break;
            case R.id.map_layout_bus:
            case R.id.map_layout_bus_logo:
            case R.id.map_text_view_bus:
                busClick();
                break;
            case R.id.map_layout_stop:
            case R.id.map_layout_stop_logo:
            case R.id.map_text_view_stop:
                stopClick();
                break;
        }
    }

    /**
     * Points both selection and the info window at the school; before the school reply,
     * schoolPosition and schoolM are null and nothing moves.
     */
    private void schoolClick() {
        selection = SELECTION_SCHOOL;
        shownInfoWindow = SELECTION_SCHOOL;
        if (schoolPosition != null && selection == SELECTION_SCHOOL) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolPosition, zoomLevel));
        }if (schoolM != null && shownInfoWindow == SELECTION_SCHOOL) {
            schoolM.showInfoWindow();
        }
    }

    private void busClick() {
        shownInfoWindow = SELECTION_BUS;
        selection = SELECTION_BUS;
        busMarkerClicked();
    }

    /**
     * Centres on the stop only when the student's stored longitude and latitude are both non-zero.
     * A zero in either counts as no stop, so it falls back to the school and shows a toast.
     * shownInfoWindow is then the school, so the stop's window is not opened.
     */
    private void stopClick() {
        selection = SELECTION_STOP;
        shownInfoWindow = SELECTION_STOP;
        if (stopPosition != null && selection == SELECTION_STOP) {
            double lng = Double.parseDouble(student.getLongitude());
            double lat = Double.parseDouble(student.getLatitude());
            if (lng != 0 && lat != 0) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopPosition, zoomLevel));
            } else {
                schoolClick();
                Toast.makeText(this, "The stop location is not present in MyRaskhak system for you. Please check it with our team by sending Feedback message.", Toast.LENGTH_LONG).show();
            }
        }
        if (stopM != null && shownInfoWindow == SELECTION_STOP) {
            stopM.showInfoWindow();
        }
    }

    /**
     * Sends the first round of requests at once, then starts both timers that repeat them.
     */
    private void startWebRequesting() {
        callWebService(FIRST_REQUEST);
        callWebServiceOfGPS();
        startThread();
        startGPSThread();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            // Refresh cancels both timers and clears the pending flags for school, config, staff
            // and student list so those are sent again. isGps is left as it is, so a GPS poll that
            // is already pending blocks a second one.
            case R.id.menu_refresh:
                apiRequest.cancel();
                gpsApiRequest.cancel();
                ndcDrawerClose();
                isSchool = false; isConfig = false; isStaff = false; isStudentList = false;
                startWebRequesting();
                Toast.makeText(BusTrackingActivity.this,"Please wait while we are refreshing contents.",Toast.LENGTH_LONG).show();
                dialog.show();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Called after each GPS reply with points as well as on bus clicks, so the camera keeps
     * following the bus while selection stays SELECTION_BUS. With no bus marker yet, the
     * unavailability dialog is shown instead, once it has been built.
     */
    private void busMarkerClicked() {
        if (busPosition != null && selection == SELECTION_BUS) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busPosition, zoomLevel));
        }
        if (busM != null && busInfo != null) {
            if (shownInfoWindow == SELECTION_BUS) {
                busM.showInfoWindow();
            }
        } else {
            if (busUnavailabilityAlertDialog != null) {
                busUnavailabilityAlertDialog.show();
            }
        }
    }

    /**
     * Sets up the toolbar, the database helper and the child's bus, route and stop data before any
     * view is used.
     */
    private void init() {

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        dbHelper = new DBHelper(BusTrackingActivity.this);

        Bundle bundle = getIntent().getExtras();
        // Without extras, getExtras returns null, getString throws, and the first stored student
        // is used instead.
        try {
            studentId = bundle.getString("KEY_STUDENT_ID");
        } catch (Exception ex) {
            ArrayList<Student> students = dbHelper.getALLStudent();
            studentId = students.get(0).getStudentId();
        }
        // The route id and name saved for this child take priority over the student's values.
        // An empty saved value is filled from the student and saved.
        routeId = dbConstants.getValue(this, MY_ROUTE_ID + studentId);
        routeName = dbConstants.getValue(this, MY_ROUTE_NAME + studentId);
        student = dbHelper.getStudent(studentId);
        busId = student.getBusId();
        busName = student.getBus_name();

        if (routeId.equals("")) {
            routeId = student.getRoute();
            dbConstants.saveValue(this, MY_ROUTE_ID + studentId, routeId);
        }
        if (routeName.equals("")) {
            routeName = student.getRouteName();
            dbConstants.saveValue(this, MY_ROUTE_NAME + studentId, routeName);
        }
        stopId = student.getStopId();
        stopName = student.getStopName();
        // The student list reply stores the school id through setSchoolName, so this is the id
        // sent in the school request.
        schoolId = student.getSchoolName();

        // Cached route points are looked up by the numeric route id, so routeId must parse as an
        // int here.
        Route route = new Route();
        route.setRouteId(Integer.parseInt(routeId));
        routeConfig = dbHelper.getRouteConfigs(route);

        schoolLayout = (LinearLayout) findViewById(R.id.map_layout_school);
        busLayout = (LinearLayout) findViewById(R.id.map_layout_bus);
        stopLayout = (LinearLayout) findViewById(R.id.map_layout_stop);
        schoolText = (TextView) findViewById(R.id.map_text_view_school);
        busText = (TextView) findViewById(R.id.map_text_view_bus);
        stopText = (TextView) findViewById(R.id.map_text_view_stop);
        schoolImage = (ImageView) findViewById(R.id.map_layout_school_logo);
        busImage = (ImageView) findViewById(R.id.map_layout_bus_logo);
        stopImage = (ImageView) findViewById(R.id.map_layout_stop_logo);
    }

    /**
     * Builds the stop marker from the student's stored coordinates, replacing any previous one.
     * Any exception, such as a coordinate that does not parse or the map not being ready, is
     * logged and only keeps info windows closed. gotResponse calls this after every successful
     * reply.
     */
    private void addStopMarker() {
        boolean isStop;
        String stopLongitude = student.getLongitude();
        String stopLatitude = student.getLatitude();
        try {
            double longitude = Double.parseDouble(stopLongitude);
            double latitude = Double.parseDouble(stopLatitude);
            stopPosition = new LatLng(latitude, longitude);
            MarkerOptions stopMarkerOption = new MarkerOptions();
            stopMarkerOption.position(stopPosition).title(stopName).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_bus_stop_icon));
            if (stopM != null) {
                stopM.remove();
            }
            stopM = mMap.addMarker(stopMarkerOption);
            isStop = true;
            if (selection == SELECTION_STOP) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopPosition, zoomLevel));
            }
        } catch (Exception ex) {
            Log.e("*** Error", ""+ex);
            isStop = false;
        }
        showInfoWindows(isStop);
    }

    /**
     * Opens only the info window named by shownInfoWindow; isStop false suppresses all three, and
     * the camera listener always passes true.
     */
    private void showInfoWindows(boolean isStop) {
        if (shownInfoWindow == SELECTION_BUS) {
            if (busM != null && busInfo != null && isStop) {
                busM.showInfoWindow();
            }
        } else if (shownInfoWindow == SELECTION_STOP) {
            if (stopM != null && isStop) {
                stopM.showInfoWindow();
            }
        } else if (shownInfoWindow == SELECTION_SCHOOL) {
            if (schoolM != null && isStop) {
                schoolM.showInfoWindow();
            }
        }
    }

    /**
     * Only one GPS request is pending at a time, because isGps blocks new ones until the reply or
     * a failure clears it. Unlike callWebService, no toast is shown when offline. The reply comes
     * back to gotResponse with key TYPE_GPS.
     */
    private void callWebServiceOfGPS() {
        GeneralManager manager = new GeneralManager(this);
        if (manager.isInternetConnected() && !isGps) {
            isGps = true;
            DBConstants dbConstants = new DBConstants();
            String token = dbConstants.getValue(super.getApplicationContext(), "token");
            String database = dbConstants.getValue(super.getApplicationContext(), "database");
            // Parameters are name and value pairs held as two-element string arrays.
            ArrayList arrayList = new ArrayList();
            arrayList.add(new String[]{"token", token});
            arrayList.add(new String[]{"database", database});
            arrayList.add(new String[]{"student_id", studentId});
            arrayList.add(new String[]{"type", TYPE_GPS});
            new CommunicationWorker(ApiConstant.WS_BUS_TRACE_URL, arrayList, TYPE_GPS, this);
        }
    }

    /**
     * Sends up to four requests, each skipped while its flag shows one pending: the school only on
     * a first request, the route points only when none are cached, the bus staff, and the parent's
     * student list. Each reply returns to gotResponse under the key given as the worker's third
     * argument.
     */
    private void callWebService(boolean isFirstRequest) {
        GeneralManager manager = new GeneralManager(this);
        if (manager.isInternetConnected()) {
            DBConstants dbConstants = new DBConstants();
            token = dbConstants.getValue(super.getApplicationContext(), "token");
            database = dbConstants.getValue(super.getApplicationContext(), "database");

            try {
                if (!isSchool && isFirstRequest) {
                    isSchool = true;
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(new String[]{"token", token});
                    arrayList.add(new String[]{"database", database});
                    arrayList.add(new String[]{"school_id", schoolId});
                    new CommunicationWorker(ApiConstant.WS_SCHOOL_URL, arrayList, RESPONSE_SCHOOL, this);
                }if (!isConfig && (routeConfig == null || routeConfig.size() == 0)) {
                    isConfig = true;
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(new String[]{"token", token});
                    arrayList.add(new String[]{"database", database});
                    arrayList.add(new String[]{"student_id", studentId});
                    arrayList.add(new String[]{"type", TYPE_ROUTE});
                    arrayList.add(new String[]{"route_id", routeId});
                    new CommunicationWorker(ApiConstant.WS_BUS_TRACE_URL, arrayList, TYPE_ROUTE, this);
                }if (!isStaff) {
                    isStaff = true;
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(new String[]{"token", token});
                    arrayList.add(new String[]{"database", database});
                    arrayList.add(new String[]{REQUEST_BUS_ID, busId});
                    new CommunicationWorker(REQUEST_BUS_REQUEST, arrayList, RESPONSE_DRIVER, this);
                }if (!isStudentList) {
                    isStudentList = true;
                    ArrayList arrayList = new ArrayList();
                    // The student list is requested by the parent's stored phone value.
                    String phone = dbConstants.getValue(this, "phone_no ");
                    arrayList.add(new String[]{"token", token});
                    arrayList.add(new String[]{"database", database});
                    arrayList.add(new String[]{REQUEST_PHONE, "" + phone});
                    new CommunicationWorker(ApiConstant.WS_STUDENT_LIST, arrayList, RESPONSE_STUDENT_LIST, this);
                }
            } catch (Exception ex) {
                Log.e("Error", "" + ex);
            }
        } else {
            // Offline, the progress dialog is dismissed and a toast is shown; the timers keep
            // running, so the next poll tries again.
            dialog.dismiss();
            Toast.makeText(this, getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called once the map object exists. It draws what is already known from the database and
     * installs the listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fixed starting view used before any school, stop or bus position is known.
        LatLng puneKp = new LatLng(18.539098,73.899050);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(puneKp, zoomLevel));

        addStopMarker();
        setRouteConfig();

        // After any camera change, selection becomes SELECTION_MOVED, so data updates stop
        // re-centring until a button or marker click sets selection again. Zoom is kept only above
        // 10: zooming out to 8 keeps the previous level, while zooming to 16 stores 16.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                selection = SELECTION_MOVED;
                if (cameraPosition.zoom > 10) {
                    zoomLevel = cameraPosition.zoom;
                }
                showInfoWindows(true);
            }
        });

        setBusInfoWindowAdapter();

        // Any marker that is neither the bus nor the school, red route dots included, is handled
        // as the stop. Returning false lets the map also run its default marker handling.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (busM != null && busM.equals(marker)) {
                    busClick();
                }else if(schoolM != null && schoolM.equals(marker)) {
                    schoolClick();
                }else{
                    stopClick();
                }
                return false;
            }
        });
        // The dialog is only dismissed here if no reply is still awaited; otherwise the end of
        // gotResponse does it. isStudentList is not part of either check.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d("==*","Map Loaded");
                isLoadMap = true;
                if(!isSchool && !isStaff && !isConfig && !isGps && isLoadMap) {
                    dismissDialogAfterTwoSeconds();
                }
            }
        });
    }

    /**
     * getInfoWindow returns null so the map draws its default frame around getInfoContents. Only
     * the bus marker gets the custom view, and other markers get the default title window. This is
     * installed again after staff replies so the new contacts are used.
     */
    private void setBusInfoWindowAdapter() {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (busM != null && busM.equals(marker)) {
                    View v = getLayoutInflater().inflate(R.layout.item_bus_marker_info_window, null);
                    TextView busName = (TextView) v.findViewById(R.id.bus_marker_bus_name_text);
                    TextView routeName = (TextView) v.findViewById(R.id.bus_marker_route_name_text);
                    TextView routeType = (TextView) v.findViewById(R.id.bus_marker_route_type_text);
                    TextView lastRecordedTime = (TextView) v.findViewById(R.id.bus_marker_last_recorded_time_text);
                    TextView error = (TextView) v.findViewById(R.id.bus_marker_error_text);
                    LinearLayout driverLayout = (LinearLayout) v.findViewById(R.id.bus_marker_driver_layout);
                    LinearLayout attendantLayout = (LinearLayout) v.findViewById(R.id.bus_marker_attendant_layout);
                    LinearLayout baseLayout = (LinearLayout) v.findViewById(R.id.bus_marker_layout);

                    TextView driver = (TextView) v.findViewById(R.id.bus_marker_driver);
                    TextView driverLabel = (TextView) v.findViewById(R.id.bus_marker_driver_label);
                    TextView attendant = (TextView) v.findViewById(R.id.bus_marker_attendant);
                    TextView attendantLabel = (TextView) v.findViewById(R.id.bus_marker_attendant_label);
                    // Both rows use the same label. A row is removed when no contact of that type
                    // has arrived or its value is empty.
                    driverLabel.setText("Bus Contact No.: ");
                    attendantLabel.setText("Bus Contact No.: ");
                    if(!isSetDriver || busInfo.getDriver().equals("")) {
                        baseLayout.removeView(driverLayout);
                    }
                    if(!isSetAttendant || busInfo.getAttendant().equals("")) {
                        baseLayout.removeView(attendantLayout);
                    }

                    if (busInfo != null) {
                        busName.setText("" + busInfo.getBusName());
                        routeName.setText("" + busInfo.getRouteName());
                        routeType.setText("" + busInfo.getRouteType());
                        lastRecordedTime.setText("" + busInfo.getLastRecordedTime());
                        error.setText("" + busInfo.getError());
                        try {
                            driver.setText("" + busInfo.getDriver());
                        }catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                        }try {
                            attendant.setText("" + busInfo.getAttendant());
                        }catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                        }

                        if (busInfo.isError()) {
                            error.setVisibility(View.VISIBLE);
                        } else {
                            error.setVisibility(View.GONE);
                        }
                        return v;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Replaces the red dots with one per cached route point, and clears isConfig whether or not
     * any point was drawn.
     */
    private void setRouteConfig() {
        if (routeConfig != null && routeConfig.size() > 0) {
            resetRouteConfig();
            for (RouteConfig config : routeConfig) {
                if (configMarkers == null) {
                    configMarkers = new ArrayList<>();
                }
                Marker cfg = mMap.addMarker(new MarkerOptions().position(new LatLng(config.getLatitude(), config.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_red_dot)));
                configMarkers.add(cfg);
            }
        }
        isConfig = false;
    }

    /**
     * Removes every marker in configMarkers when there are route points; the outer loop repeats
     * the same removal once per point, and the list itself is not emptied.
     */
    private void resetRouteConfig() {
        if (routeConfig != null && routeConfig.size() > 0) {
            for (RouteConfig config : routeConfig) {
                if (configMarkers != null) {
                    for (int i = 0; i < configMarkers.size(); i++) {
                        Marker m = configMarkers.get(i);
                        m.remove();
                    }
                }
            }
        }
    }

    /**
     * Single handler for every reply, told apart by key. After any success the stop marker is
     * redrawn, and on every call, success or failure, the dialog check at the end runs.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("***RESPONCE",""+response);
        if (status.equals(RESPONSE_SUCCESS)) {
            JSONObject responseObject = new JSONObject(""+response);

            if (key.equals(TYPE_ROUTE)) {
                try {
                    // A reply without a ConfigRoute array throws here and is caught by the outer
                    // catch, which clears isConfig.
                    JSONArray configArray = responseObject.getJSONArray(RESPONSE_CONFIG_ROUTE);
                    try {
                        // A route name in the response replaces the current one, is passed to the
                        // bus info window, and is saved for this child as the preference read by
                        // init().
                        String responseRouteName = responseObject.getString(RESPONSE_ROUTE_NAME);
                        if(responseRouteName != null) {
                            routeName = responseRouteName;
                            if (busInfo == null) {
                                busInfo = new MarkerBusInfoWindow();
                            }
                            busInfo.setValues(""+busName, ""+routeName, "", dateTime);
                            dbConstants.saveValue(this, MY_ROUTE_NAME + studentId, routeName);
                        }
                    }catch (Exception ex){
                        Log.d("***","Error: " + ex);
                    }
                    // Sizes default to 0 when routeConfig or the array is missing. Points are
                    // replaced only when none are cached or the count differs: 12 cached and 12
                    // received keeps the cache even if the coordinates differ, while 12 cached and
                    // 15 received replaces it.
                    int routeConfigSize = 0,configArraySize = 0;
                    try {
                        routeConfigSize = routeConfig.size();
                    }catch (Exception ex){
                        Log.d("***","Error: " + ex);
                    }try{
                        configArraySize = configArray.length();
                    }catch (Exception ex){
                        Log.d("***","Error: " + ex);
                    }
                    if (routeConfigSize == 0 || configArraySize != routeConfigSize) {
                        // The new points are stored under the route id they were requested for.
                        int routeId = Integer.parseInt(this.routeId);
                        if (routeName.equals("")) {
                            if (busInfo == null) {
                                busInfo = new MarkerBusInfoWindow();
                            }
                            busInfo.setValues(""+busName, ""+routeName, "", dateTime);
                            dbConstants.saveValue(this, MY_ROUTE_NAME + studentId, routeName);
                        }
                        // Order matters here. The old red-dot markers are removed first, then the
                        // new list is built with each point's array index as its id, the route's stored
                        // stops are deleted, and finally the new points are stored and drawn.
                        routeConfig = new ArrayList<>();
                        try {
                            for (Marker marker : configMarkers) {
                                marker.remove();
                            }
                            configMarkers = null;
                        }catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                        }
                        for (int i = 0; i < configArray.length(); i++) {
                            JSONObject config = configArray.getJSONObject(i);
                            double longitude = config.getDouble("stop_longitude");
                            double latitude = config.getDouble("stop_latitude");
                            RouteConfig routeConfig = new RouteConfig(i,routeId,latitude,longitude);
                            this.routeConfig.add(routeConfig);
                        }
                        try {
                            dbHelper.removeRouteConfigs(routeConfig);
                        }catch (Exception ex){
                            Log.d("***","Error: " + ex);
                        }
                        dbHelper.addRouteConfigs(routeConfig);
                        setRouteConfig();
                    }
                } catch (Exception ex) {
                    Log.d("***","Error: " + ex);
                    Log.e("Config Not Found", ""+ex);
                    isConfig = false;
                }
            }
            // GPS replies carry their points under GPSRoute; if that is missing, getCurrentGPS is
            // tried, and if both are missing the outer catch clears isGps.
            if (key.equals(TYPE_ALL) || key.equals(TYPE_GPS) ||key.equals(TYPE_CURRENT)) {
                JSONArray gpsArray = null;
                try {
                    try {
                        gpsArray = responseObject.getJSONArray(RESPONSE_GPS_ROUTE);
                    } catch (Exception ex) {
                        gpsArray = responseObject.getJSONArray(RESPONSE_CURRENT_GPS);
                    }try {
                        // gpsPoints is only ever appended to across polls, so its last element is
                        // the newest point received. The bus marker always uses that last element.
                        if (gpsPoints == null) {
                            gpsPoints = new ArrayList<>();
                        }

                        String responseBusId;
                        String responseRouteId;
                        int total = gpsArray.length();
                        // Each entry is handled in its own try, so one bad entry is logged and the
                        // rest still run.
                        for (int i = 0; i < total; i++) {
                            try {

                                JSONObject gps = gpsArray.getJSONObject(i);
                                responseBusId = gps.getString("bus_id");
                                responseRouteId = gps.getString("route_id");

                                // An entry with bus id 0 adds no point and leaves busId and
                                // routeType as they were, but the route fields below are still
                                // reset from the student.
                                if(!responseBusId.equals("0")) {
                                    if (!busId.equals(responseBusId)) {
                                        busId = responseBusId;
                                    }

                                    // Matching the student's return bus id means the bus is on the
                                    // drop run; any other id means pickup.
                                    if(student.getBusIdReturn().equals(busId)) {
                                        busName = student.getBus_nameReturn();
                                        routeType = "drop";
                                    }else{
                                        busName = student.getBus_name();
                                        routeType = "pickup";
                                    }

                                    // The first non-zero bus id triggers one staff request for
                                    // that bus.
                                    if (!isBusChanged) {
                                        isStaff = true;
                                        isBusChanged = true;
                                        ArrayList arrayList = new ArrayList();
                                        arrayList.add(new String[]{"token", token});
                                        arrayList.add(new String[]{"tookan", token});
                                        arrayList.add(new String[]{"database", database});
                                        arrayList.add(new String[]{REQUEST_BUS_ID, busId});
                                        new CommunicationWorker(REQUEST_BUS_REQUEST, arrayList, RESPONSE_DRIVER, this);
                                    }
                                    double longitude = gps.getDouble("stop_longitude");
                                    double latitude = gps.getDouble("stop_latitude");
                                    dateTime = gps.getString("on_day_time");

                                    gpsPoints.add(new LatLng(latitude, longitude));
                                }

                                    // routeId, routeName, busId, busName and stopName are reset
                                    // from the student's pickup or drop values for each entry, and
                                    // the stop marker's title follows stopName.
                                    if (routeType.equals("drop")) {
                                        routeId = student.getRouteIdReturn();
                                        routeName = student.getRouteReturnName();
                                        busId = student.getBusIdReturn();
                                        busName = student.getBus_nameReturn();
                                        stopName = student.getStopNameReturn();
                                        if (stopM != null) {
                                            stopM.setTitle(stopName);
                                        }
                                    } else {
                                        routeId = student.getRoute();
                                        routeName = student.getRouteName();
                                        busId = student.getBusId();
                                        busName = student.getBus_name();
                                        stopName = student.getStopName();
                                        if (stopM != null) {
                                            stopM.setTitle(stopName);
                                        }
                                    }

                                    //Route change
                                    if (!responseRouteId.equals("0")) {
                                            if (!routeId.equals(responseRouteId)) {
                                            routeId = responseRouteId;
                                        }
                                    }

                                    // The route-point request for the resolved route is sent at
                                    // most once per activity instance. That route id is also saved
                                    // as the value init() reads for this child on the next start.
                                    if (!isRouteConfigChanged) {
                                        isRouteConfigChanged = true;
                                        ArrayList arrayList = new ArrayList();
                                        arrayList.add(new String[]{"token", token});
                                        arrayList.add(new String[]{"database", database});
                                        arrayList.add(new String[]{"student_id", studentId});
                                        arrayList.add(new String[]{"type", TYPE_ROUTE});
                                        arrayList.add(new String[]{"route_id", routeId});
                                        new CommunicationWorker(ApiConstant.WS_BUS_TRACE_URL, arrayList, TYPE_ROUTE, this);
                                        dbConstants.saveValue(this, MY_ROUTE_ID + studentId, routeId);
                                    }

                            } catch (Exception ex) {
                                Log.d("***","Error: " + ex);
                                ex.printStackTrace();
                            }
                        }

                        // With points, the bus marker is created at the newest point the first
                        // time, which switches selection and the info window to the bus so the
                        // camera follows it; on later polls it is only moved.
                        int gpsSize = gpsPoints.size();
                        if (gpsSize > 0) {
                            if (busM == null) {
                                busPosition = gpsPoints.get(gpsSize - 1);
                                busMarkerOption = new MarkerOptions();
                                // The bus marker's title is the school name, which is null until
                                // the school reply arrives.
                                busMarkerOption.position(busPosition).title("" + schoolName).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_bus));
                                busM = mMap.addMarker(busMarkerOption);
                                if (busInfo == null) {
                                    busInfo = new MarkerBusInfoWindow();
                                }
                                busInfo.setValues(""+busName, ""+routeName, "", dateTime);
                                shownInfoWindow = SELECTION_BUS;
                                selection = SELECTION_BUS;
                            } else {
                                busPosition = gpsPoints.get(gpsSize - 1);
                                busM.setPosition(busPosition);
                                if (busInfo == null) {
                                    busInfo = new MarkerBusInfoWindow();
                                }
                                busInfo.setValues(""+busName, ""+routeName, "", dateTime);
                            }
                            busMarkerClicked();
                            isGps = false;
                        } else {
                            // With no points, the unavailability dialog is built and shown only
                            // once. The view then goes to the stop, or to the school if either
                            // stop coordinate is zero.
                            if (busUnavailabilityAlertDialog == null) {
                                busUnavailabilityAlertDialog = new AlertDialog.Builder(this);
                                busUnavailabilityAlertDialog.setTitle("Bus is not available.");
                                busUnavailabilityAlertDialog.setMessage("Bus tracking is currently not available for your student. ");
                                busUnavailabilityAlertDialog.setPositiveButton("OK, I Understood", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                busUnavailabilityAlertDialog.show();
                            }
                            double lng = Double.parseDouble(student.getLongitude());
                            double lat = Double.parseDouble(student.getLatitude());
                            if (lng != 0 && lat != 0) {
                                stopClick();
                            } else {
                                schoolClick();
                            }
                            isGps = false;
                        }
                    } catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                            Log.e("GPS Not Found", ""+ex);
                            isGps = false;
                    }
                } catch (Exception ex) {
                    Log.d("***","Error: " + ex);
                    Log.e("GPS Not Found", ""+ex);
                    isGps = false;
                }
            }
            if (key.equals(RESPONSE_SCHOOL)) {
                try {
                    // Replaces the school marker, and centres on it only if the school is the
                    // current selection.
                    JSONObject school = responseObject.getJSONObject(RESPONSE_SCHOOL);
                    double longitude = school.getDouble("school_longitude");
                    double latitude = school.getDouble("school_latitude");
                    schoolName = school.getString("school_name");
                    schoolPosition = new LatLng(latitude, longitude);
                    MarkerOptions mo = new MarkerOptions();
                    mo.position(schoolPosition).title(schoolName).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_school));
                    if (schoolM != null) {
                        schoolM.remove();
                    }
                    schoolM = mMap.addMarker(mo);
                    if (selection == SELECTION_SCHOOL) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolPosition, zoomLevel));
                    }isSchool = false;
                }catch (Exception ex) {
                    Log.d("***","Error: " + ex);
                    Log.e("School Not Found", ""+ex);
                    isSchool = false;
                }
            }
            // The DriverSwipe and AttendeeSwipe objects are parsed independently, so a reply with
            // only one of them still yields that contact.
            if(key.equals(RESPONSE_DRIVER)) {
                    try {
                        StaffInformation driver = null;
                        StaffInformation attendee = null;
                        allStaff = new ArrayList<>();
                        try{
                            JSONObject jsonObject = responseObject.getJSONObject(RESPONSE_DRIVER);
                            int staffId = jsonObject.getInt(RESPONSE_STAFF_ID);
                            int busId = jsonObject.getInt(RESPONSE_BUS_ID);
                            int schoolId = jsonObject.getInt(RESPONSE_SCHOOL_ID);
                            String cardUid = jsonObject.getString(RESPONSE_CARD_UID);
                            String staffName = jsonObject.getString(RESPONSE_STAFF_NAME);
                            String mainPhone = jsonObject.getString(RESPONSE_MAIN_PHONE);
                            String alternatePhone = jsonObject.getString(RESPONSE_ALTERNATE_PHONE);
                            String type = jsonObject.getString(RESPONSE_TYPE);
                            String triggerDateTime = jsonObject.getString(RESPONSE_TRIGGER_DATETIME);
                            StaffInformation staff = new StaffInformation();
                            staff.setValues(staffId,cardUid,staffName,mainPhone,alternatePhone,type,triggerDateTime,busId,schoolId);
                            allStaff.add(staff);
                        }catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                            Log.d("** E1","Error "+ex);
                        }

                        try{
                            JSONObject jsonObject = responseObject.getJSONObject(RESPONSE_ATTENDANT);
                            int staffId = jsonObject.getInt(RESPONSE_STAFF_ID);
                            int busId = jsonObject.getInt(RESPONSE_BUS_ID);
                            int schoolId = jsonObject.getInt(RESPONSE_SCHOOL_ID);
                            String cardUid = jsonObject.getString(RESPONSE_CARD_UID);
                            String staffName = jsonObject.getString(RESPONSE_STAFF_NAME);
                            String mainPhone = jsonObject.getString(RESPONSE_MAIN_PHONE);
                            String alternatePhone = jsonObject.getString(RESPONSE_ALTERNATE_PHONE);
                            String type = jsonObject.getString(RESPONSE_TYPE);
                            String triggerDateTime = jsonObject.getString(RESPONSE_TRIGGER_DATETIME);
                            StaffInformation staff = new StaffInformation();
                            staff.setValues(staffId,cardUid,staffName,mainPhone,alternatePhone,type,triggerDateTime,busId,schoolId);
                            allStaff.add(staff);
                        }catch (Exception ex) {
                            Log.d("***","Error: " + ex);
                            Log.d("** E2","Error "+ex);
                        }try {
                            if(allStaff.size() > 0) {
                                for (StaffInformation staff : allStaff) {
                                    // Only the types driver and attendee are used; staff of any
                                    // other type is ignored.
                                    switch (staff.getType()) {
                                        case "driver":
                                            driver = staff;
                                            isSetDriver = true;
                                            isStaff = false;
                                            break;
                                        case "attendee":
                                            attendee = staff;
                                            isSetAttendant = true;
                                            isStaff = false;
                                            break;
                                    }
                                }
                                if (busInfo != null) {
                                    busInfo.setStaffInfo(driver, attendee);
                                }setBusInfoWindowAdapter();
                                // If the bus marker exists and its window is the one shown, that
                                // window is reopened with the new contacts; otherwise the staff
                                // request is sent once more per activity instance.
                                if (busM != null && shownInfoWindow == SELECTION_BUS) {
                                    busM.showInfoWindow();
                                    isStaff = false;
                                } else if (!isStaffChanged) {
                                    isStaff = true;
                                    isStaffChanged = true;
                                    ArrayList arrayList = new ArrayList();
                                    arrayList.add(new String[]{"token", token});
                                    arrayList.add(new String[]{"t00oken", token});
                                    arrayList.add(new String[]{"database", database});
                                    arrayList.add(new String[]{REQUEST_BUS_ID, busId});
                                    new CommunicationWorker(REQUEST_BUS_REQUEST, arrayList, RESPONSE_DRIVER, this);
                                }
                            }else {
                                isStaff = false;
                            }
                        }catch (Exception ex) {
                            ex.printStackTrace();
                            isStaff = false;
                        }
                    }catch (Exception ex) {
                        ex.printStackTrace();
                        isStaff = false;
                    }
                }

            // Each student in the list is inserted into the local database, or updated when its id
            // is already stored.
            if (key.equals(RESPONSE_STUDENT_LIST)) {
                try {
                    JSONObject listStudent = new JSONObject(""+response);
                    JSONArray students = listStudent.getJSONArray(RESPONSE_STUDENT_LIST);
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
                        // The school id is saved through setSchoolName, and init reads it back
                        // with getSchoolName.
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

                        DBHelper mydb = new DBHelper(BusTrackingActivity.this);
                        if (!mydb.checkExistId(studentId)) {
                            mydb.insertStudentData(mstudent);
                        } else {
                            mydb.updateStudentData(mstudent);
                        }mydb.close();

                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                isStudentList = false;
            }addStopMarker();

        } else {
            // On failure, the pending flags for config, school, GPS, staff and the student list
            // are cleared so the next poll can send those requests again.
            isConfig = false;
            isSchool = false;
            isGps = false;
            isStaff = false;
            isStudentList = false;
            // The timeout toast is shown at most once per activity instance.
            if (!status.equals(RESPONSE_SUCCESS) && !isShowTimeOut) {
                Toast.makeText(BusTrackingActivity.this, getResources().getString(R.string.connection_timeout), Toast.LENGTH_LONG).show();
                isShowTimeOut = true;
            }
        }
        // When nothing is pending and the map has loaded, the camera is centred on the bus or the
        // school if that one is selected while the dialog is still up. The dialog dismissal is
        // then scheduled, again on each later reply that meets this condition.
        if (!isSchool && !isConfig && !isGps && !isStaff && isLoadMap) {
        // Dismiss the dialog once all pending requests are completed.
        try {
            if (dialog.isShowing()) {
                if (mMap != null && busPosition != null) {
                    if (selection == SELECTION_BUS) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busPosition, zoomLevel));
                    }
                } else if (mMap != null && schoolPosition != null) {
                    if (selection == SELECTION_SCHOOL) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolPosition, zoomLevel));
                    }
                } else if (selection == SELECTION_BUS) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busPosition, zoomLevel));
                }
            }
        } catch (Exception ex) {
            Log.d("***","Error: " + ex);
            Log.d("Exception ", "Move After Dialog " + ex);
        }
        dismissDialogAfterTwoSeconds();
    }
}

    /**
     * Dismisses the progress dialog after a single 1000 ms countdown.
     */
    private void dismissDialogAfterTwoSeconds() {
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }
        }.start();
    }

    /**
     * Runs a one-shot 15-second timer whose finish polls GPS and then starts the next timer unless
     * abortThread is set. Starting again cancels any timer already counting. A start at 0 s polls
     * at 15 s, 30 s, 45 s and so on until abortThread is set.
     */
    private void startGPSThread() {
        if (!abortThread) {
            if (gpsApiRequest != null) {
                gpsApiRequest.cancel();
            }
            gpsApiRequest = new CountDownTimer(REFRESH_GPS_INTERVAL, REFRESH_GPS_INTERVAL) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    REFRESH_GPS_INTERVAL = 15000;
                    callWebServiceOfGPS();
                    if (!abortThread) {
                        startGPSThread();
                    }
                }
            };
            gpsApiRequest.start();
        }
    }

    /**
     * Same pattern every 300000 ms, five minutes, calling callWebService without the school
     * request.
     */
    private void startThread() {
        if (!abortThread) {
            if (apiRequest != null) {
                apiRequest.cancel();
            }
            apiRequest = new CountDownTimer(REFRESH_INTERVAL, REFRESH_INTERVAL) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    REFRESH_INTERVAL = 300000;
                    callWebService(NOT_FIRST_REQUEST);
                    if (!abortThread) {
                        startThread();
                    }
                }
            };
            apiRequest.start();
        }
    }

    @Override
    public void ndcDrawerOpen() { }

    @Override
    public void ndcDrawerClose() {
        drawer.closeDrawer();
    }

    /**
     * Screens common to all children open directly. The others go through a choice of child: with
     * more than one stored student a picker is shown, otherwise the first student is used. Polling
     * stops afterwards in every case.
     */
    @Override
    public void ndcItemSelected(int selectedItem) {
        boolean commonScreenForAllStudents = false;
        Intent intent = null;
        switch (selectedItem) {
            case ITEM_HOME: // Home
                commonScreenForAllStudents = true;
                intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_LIST_SCREEN: // Profile
                // With more than one child the list screen opens. Otherwise the single profile
                // opens and the child choice below also runs, which starts nothing for this item.
                if(LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    intent = new Intent(this, ListScreen.class);
                }else {
                    intent = new Intent(this, ProfileScreen1.class);
                }startActivity(intent);
                break;
            case ITEM_NOTIFICATION: // Notification
                commonScreenForAllStudents = true;
                intent = new Intent(this, NotificationScreen.class);
                startActivity(intent);
                break;

            case ITEM_FEEDBACK: // Feedback
                commonScreenForAllStudents = true;
                intent = new Intent(this, FeedbackListScreen.class);
                startActivity(intent);
                break;
            case ITEM_HELP: // Help
                commonScreenForAllStudents = true;
                intent = new Intent(this, HelpScreen.class);
                startActivity(intent);
                break;
            case ITEM_CHANGEPASSWORD: // Change password
                commonScreenForAllStudents = true;
                intent = new Intent(this, ChangePasswod.class);
                startActivity(intent);
               break;
            case ITEM_SETTINGS: // Settings
                commonScreenForAllStudents = true;
                intent = new Intent(this, Settings.class);
                startActivity(intent);
                break;
            case ITEM_LOGOUT: // Logout
                commonScreenForAllStudents = true;
                new Logout(this);
                break;
        }
        if (!commonScreenForAllStudents) {
            ArrayList<Student> students = new DBHelper(this).getALLStudent();
            int countStudents = students.size();
            if (countStudents > 1) {
                showDialog(students, selectedItem);
            } else {
                Student student = students.get(0);
                String studentId = student.getStudentId();
                launchActivity(selectedItem,studentId);
            }
        }
        stopThread();
    }

    /**
     * Only live tracking and weekly messages are started here, each with the chosen student id in
     * the extras; any other item starts nothing.
     */
    private void launchActivity(int selectedItem,String studentId) {
        Intent intent = null;Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID",studentId);
        switch (selectedItem) {
            case ITEM_LIVE_TRACKING: // Bus map
                intent = new Intent(this, BusTrackingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case ITEM_SMS_HISTORY: // Weekly messages
                intent = new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Lists the students by name. A tap launches the item for the student at that position and
     * keeps the dialog so onPause can dismiss it.
     */
    private void showDialog(final ArrayList<Student> students, final int selectedItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");
        ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>( this, android.R.layout.select_dialog_singlechoice);
        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }
        // The checked position is students.size(), one past the last row index.
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);
                launchActivity(selectedItem,studentId);
                myDialog = dialog;
            }
        });
        dialog.show();
    }

    /**
     * The weekly messages item is offered only if some stored student has alert preferences equal
     * to 1. The drawer is built only once.
     */
    private void createNavigationDrawer() {
        ArrayList<Student> students = new DBHelper(this).getALLStudent();
        for (Student student : students) {
            if (student.getAlertPrefs().equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }
        int items[] = null;
        if (isWeeklyMessage) {
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }else {
            items = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }
        if (drawer == null) {
            drawer = new ParentNavigationDrawerComponent(
                    ITEM_LIVE_TRACKING,
                    items,findViewById(R.id.main1),this,this);
        }
    }


    /**
     * Sets abortThread so neither timer reschedules at its next finish, and marks school, config
     * and GPS as pending so those requests are skipped. Timers already counting are not cancelled
     * here. thread is interrupted only if it is set and alive.
     */
    private void stopThread() {
        abortThread = true;
        isSchool = true;isConfig = true; isGps = true;
        try {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }catch (Exception ex) {
            Log.e("***Error", ""+ex.getMessage());
        }
    }

    /**
     * Stops polling, records this class name under last_open_activity, and closes the student
     * picker if one was used.
     */
    @Override
    protected void onPause() {
        super.onPause();
        abortThread = true;
        isSchool = true;isConfig = true; isGps = true;
        stopThread();
        DBConstants dbConstant = DBConstants.getInstance();
        dbConstant.saveValue(this, "last_open_activity", getClass().getName());

        if(myDialog != null) {
            myDialog.dismiss();
        }
    }

    /**
     * Clears the pending flags and restarts all requests and both timers. onResume also follows
     * onCreate, so the first start runs startWebRequesting from both, and the second call cancels
     * and replaces the timers the first one started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        abortThread = false;
        isSchool = false;isConfig = false; isGps = false;
        startWebRequesting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
