/*
 * Tracks one bus on a Google map: its latest position as a marker with an info window, its GPS
 * trail for the day as a polyline, its configured route points as markers, and its school, with
 * spinners to change school and bus. onCreate reads the stored token, database and school id and
 * builds the admin drawer when the school id is "0", the sub-admin drawer otherwise. It then fires
 * callWebService and callWebServiceOfGPS and asks for the map. Every reply comes back through
 * gotResponse under a key, often suffixed with the target bus id, so replies for a bus no longer
 * tracked match no branch; each branch parses JSON into model lists and calls a show*OnMap method.
 * Busy flags are set before each request and cleared by its reply, and they gate both new reloads
 * and the 15-second refresh thread that startThread schedules, while the current position is
 * polled separately on a 15-second CountDownTimer. onPause sets the busy flags and cancels the
 * timer; onResume clears them and restarts polling.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import fidel.com.myrakshak.Model.MarkerBusInfoWindow;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminNotification;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.MarkerBus;
import fidel.com.myrakshak.Utility.MarkerGps;
import fidel.com.myrakshak.Utility.MarkerRouteConfig;
import fidel.com.myrakshak.Utility.MarkerSchool;
import fidel.com.myrakshak.Utility.MarkerStop;
import fidel.com.myrakshak.Utility.StaffInformation;
import fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the map callback, the delegate of both drawer components and the receiver of every
 * CommunicationWorker reply through gotResponse. Which drawer is built decides whether
 * ndcItemSelected or sndcItemSelected receives the taps.
 */
public class IndividualBusTrackingScreen extends AppCompatActivity
        implements OnMapReadyCallback, AdminNavigationDrawerComponent.NavigationDrawerDelegate,
        SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate, CommunicationWorkerDelegate {

    /**
     * Static, so one value is shared by every instance of this screen; this class resets it to
     * false before each sub-admin drawer navigation.
     */
    public static boolean INTENT_DRILL_DOWN = false;

    /**
     * Three endpoints are used: the schools list, the bus-assignment list that answers the staff
     * request, and one bus endpoint that serves the all-buses list, the current position and the
     * day's trail, told apart by the type parameter.
     */
    private static final String REQUEST_URL_ALL_SCHOOLS = ApiConstant.WS_ADMIN_SCHOOL_URL;
    private static final String REQUEST_URL_ALL_BUS = ApiConstant.WS_ADMIN_ALL_BUSES;
    private static final String REQUEST_URL_BUS_ASSIGN = ApiConstant.WS_ADMIN_BUS_ASSIGN;

    /**
     * Parameter names sent with every request, alongside the literal "database" key; the values
     * come from the stored credentials read in init.
     */
    private static final String REQUEST_TOKEN = "token";
    private static final String REQUEST_SCHOOL_ID = "school_id";

    /**
     * Each of these names plays two roles: gotResponse compares the key it receives against it,
     * and it names the array or object read from the reply body. Keys for bus-specific requests
     * get the target bus id appended, for example "IndividualBusLocation7", so a reply for a bus
     * that is no longer tracked matches no branch.
     */
    private static final String RESPONSE_ALL_SCHOOL = "AllSchool";
    private static final String RESPONSE_ALL_BUS = "AllBusLocation";
    private static final String RESPONSE_INDIVIDUAL_HISTORY = "IndividualBusLocation";
    private static final String RESPONSE_LOCATION_HISTORY = "LocationHistory";
    private static final String RESPONSE_INDIVIDUAL_CONFIG_ROUTE_HISTORY = "IndividualBusConfigLocation";
    private static final String RESPONSE_INDIVIDUAL_GPS_ROUTE_HISTORY = "IndividualBusAllGPSLocation";
    private static final String RESPONSE_GET_ROUTE_STOP = "getRouteStop";
    private static final String RESPONSE_DRIVER_SWIPE = "DriverSwipe";
    private static final String RESPONSE_ATTENDEE_SWIPE = "AttendeeSwipe";

    /**
     * JSON field names inside the reply records. Several constants hold the same string, such as
     * "bus_id" or "type", so changing the value of one constant does not change the fields read
     * through the others.
     */
    private static final String RESPONSE_BUS_ID = "bus_id";
    private static final String RESPONSE_BUS_NAME = "bus_name";
    private static final String RESPONSE_BUS_FUEL = "fuel";
    private static final String RESPONSE_LATITUDE = "stop_latitude";
    private static final String RESPONSE_LONGITUDE = "stop_longitude";
    private static final String RESPONSE_CREATED_ON = "created_on";
    private static final String RESPONSE_GPS_LATITUDE = "school_latitude";
    private static final String RESPONSE_GPS_LONGITUDE = "school_longitude";
    private static final String RESPONSE_GPS_TIME = "on_day_time";

    private static final String RESPONSE_ROUTE_ID = "route_id";
    private static final String RESPONSE_GPS_BUS_ID = "bus_id";
    private static final String RESPONSE_SCHOOL_ID = "school_id";
    private static final String RESPONSE_SCHOOL_LATITUDE = "school_latitude";
    private static final String RESPONSE_SCHOOL_LONGITUDE = "school_longitude";
    private static final String RESPONSE_SCHOOL_NAME = "school_name";
    private static final String RESPONSE_SCHOOL_SMS_FLAG = "SMSflag";
    private static final String RESPONSE_SCHOOL_STATUS = "status";

    /**
     * Fields of a stop record, read in the getRouteStop branch; the coordinates there are read
     * through RESPONSE_LATITUDE and RESPONSE_LONGITUDE, which hold the same strings.
     */
    private static final String RESPONSE_POINT_ID = "point_id";
    private static final String RESPONSE_STOP_NAME = "stop_name";
    private static final String RESPONSE_STOP_TYPE = "type";
    private static final String RESPONSE_ROUTE_LATITUDE = "stop_latitude";
    private static final String RESPONSE_ROUTE_LONGITUDE = "stop_longitude";

    /**
     * Read from staff records; the staff branch matches its value against "driver" and "attendee".
     */
    private static final String RESPONSE_TYPE = "type";

    /**
     * Staff record fields; the three id fields are read with getInt, so a non-numeric value throws
     * and the whole staff reply ends in that branch's catch.
     */
    private static final String RESPONSE_STAFF_ID = "staff_id";
    private static final String RESPONSE_CARD_UID = "card_uid";
    private static final String RESPONSE_STAFF_NAME = "staff_name";
    private static final String RESPONSE_MAIN_PHONE = "main_phone";
    private static final String RESPONSE_ALTERNATE_PHONE = "alternate_phone";
    private static final String RESPONSE_TRIGGER_DATETIME = "triggerDateTime";

    /**
     * Fields of a configured route point, read in the trail branch together with the latitude and
     * longitude fields.
     */
    private static final String RESPONSE_ROUTE_TIME = "created_on";
    private static final String RESPONSE_ROUTE_RECORD_ID = "record_id";
    private static final String RESPONSE_SEQUENCE_NO = "sequence_no";

    /**
     * Fields of one GPS trail point; created_on is the same string as RESPONSE_CREATED_ON.
     */
    private static final String RESPONSE_GPS_ID = "gps_id";
    private static final String RESPONSE_GPS_SPEED = "speed";
    private static final String RESPONSE_GPS_CREATED_ON = "created_on";

    /**
     * Request parameter names added per request; REQUEST_TYPE is "type" like the other two, so the
     * all-buses list and the trail request both carry a "type" entry.
     */
    private static final String REQUEST_BUS_ID = "bus_id";
    private static final String REQUEST_TYPE = "type";
    private static final String REQUEST_ROUTE_TYPE = "type";
    private static final String REQUEST_ROUTE_ID = "route_id";

    // Value to send in Request
    private static final String VALUE_ALL_CURRENT = "allCurrent";
    /**
     * Values for the type parameter on the bus endpoint: allCurrent asks for every bus,
     * individualCurrent for one bus's latest position and individualBusAll for its trail and route
     * points.
     */
    private static final String VALUE_INDIVIDUAL_CURRENT = "individualCurrent";
    private static final String VALUE_INDIVIDUAL_HISTORY = "individualHistory";
    private static final String VALUE_INDIVIDUAL_BUS_ALL = "individualBusAll";

    private static final String VALUE_ROUTE_TYPE = "getRoute";
    private static final String VALUE_ROUTE_STOP = "getRouteStop";

    /**
     * Values of selection, naming what the camera follows. Only SELECTION_BUS lets position
     * updates recenter on the bus; SELECTION_MOVE is set by the camera listener when the user pans
     * away and leaves the camera where the user put it.
     */
    private static final int SELECTION_BUS=0;
    private static final int SELECTION_SCHOOL=1;
    private static final int SELECTION_STOP=2;
    private static final int SELECTION_MOVE=3;

    /**
     * Created on first use by showDialog and reused; dismissed when the map finishes loading, when
     * the trail reply is handled and before the bus picker opens.
     */
    private ProgressDialog dialog;

    /**
     * Latest bus position, set only by the current-position reply; null until then, which the
     * click handlers check before moving the camera.
     */
    private LatLng busLatLng;
    private LatLng schoolLatLng;
    /**
     * Coordinates converted from the model lists. gpsLatLng is indexed like allGps; stopLatLng and
     * routeLatLng are sized on the first reply and reused.
     */
    private LatLng[] schoolsLatLng;
    private LatLng[] stopLatLng;
    private LatLng[] gpsLatLng;
    private LatLng[] routeLatLng;

    /**
     * Kept in step with the user's zoom by the camera listener, so recentering on the bus, school
     * or a stop keeps that zoom instead of jumping back to the start value.
     */
    private float zoomLevel = 14.0f;

    /**
     * Starts as SELECTION_BUS so the first position reply recenters on the bus.
     */
    private int selection = SELECTION_BUS;

    /**
     * Both lists are rebuilt on every reply. allSchools keeps every school when the stored school
     * id is "0" and only the matching school otherwise.
     */
    private ArrayList<MarkerSchool> allSchools;
    private ArrayList<MarkerBus> allBuses;

    private ArrayList<MarkerBus> schoolWiseBuses;

    /**
     * Spinner labels. buses is rebuilt by setBusSpinner to hold only the buses of the selected
     * school, so a bus row is not an index into allBuses; getSelectionBusPosition converts it by
     * name.
     */
    private String[] schools;
    private String[] buses;
    private String[] stops;

    private MarkerOptions busOption;
    private MarkerOptions[] schoolOptions;
    private MarkerOptions[] stopOptions;
    private MarkerOptions[] gpsOptions;
    private MarkerOptions[] routeOptions;

    /**
     * Each flag makes sure a spinner gets its adapter and listeners only once. isSetBusAdapter
     * also swallows the first onItemSelected after the bus listeners are added, so the automatic
     * initial selection does not count as the user switching buses.
     */
    private boolean isSetSchoolAdapter = false;
    private boolean isSetStopAdapter = false;
    private boolean isSetBusAdapter = false;

    /**
     * busMarker is created by the first position reply and moved afterwards; both markers are set
     * to null when the tracked bus changes, since mMap.clear removes them from the map.
     */
    private Marker busMarker;
    private Marker schoolMarker;

    /**
     * Texts for the bus info window. Created by the first position reply and later given the route
     * id and staff; the info window adapter reads it each time the window is drawn.
     */
    private MarkerBusInfoWindow busInfo = null;

    /**
     * Id taken from the last configured route point, "0" until one arrives or after a bus change;
     * it is shown as the route name and startThread tests it.
     */
    private String routeId = "0";

    /**
     * The most recent refresh thread; each startThread call builds a new one, and onPause
     * interrupts it so a sleeping refresh does not fire.
     */
    private Thread thread;

    /**
     * Position poll timer; each expiry calls callWebServiceOfGPS, which arms a fresh timer and
     * stores it here, so this field holds the one armed last.
     */
    private CountDownTimer gpsTimer;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;

    private Spinner schoolSpinner;
    private Spinner busSpinner;
    private Spinner stopSpinner;

    private LinearLayout bottomLayout;

    private LinearLayout busLayout;
    private LinearLayout schoolLayout;
    private LinearLayout stopLayout;

    private TextView busText;

    /**
     * Set once a route point has been drawn; cleared when the bus changes.
     */
    private boolean isSetRouteConfig = false;

    /**
     * The GPS trail. polyline is created once from polylineOptions and extended afterwards; it is
     * removed and nulled on a bus change so the next trail starts fresh.
     */
    private PolylineOptions polylineOptions;
    private Polyline polyline;

    /**
     * Markers parallel to the LatLng arrays of the same names; stopMarkers also decides which
     * marker taps count as stop taps.
     */
    private Marker[] schoolMarkers;
    private Marker[] stopMarkers;
    private Marker[] gpsMarkers;
    private Marker[] routeMarkers;

    private MarkerOptions schoolOption;

    private GoogleMap.InfoWindowAdapter infoAdapter;

    /**
     * Builder for the bus picker. Once it is non-null the picker is not built again, so it appears
     * at most once per screen instance.
     */
    private AlertDialog.Builder alert = null;

    /**
     * isShowTimeOut limits the timeout toast to the first failed reply. abortThread is set by
     * onPause and cleared by onResume; while it is set, startThread does not schedule a refresh.
     */
    private boolean isShowTimeOut = false;
    public boolean abortThread = false;

    /**
     * Busy flags, one per request kind, set when a request is sent and cleared when its reply or
     * failure arrives. callWebService sends nothing while any of isBus, isSchool, isGps, isConfig
     * or isStaff is set, and onPause sets them so nothing is sent while paused.
     */
    private boolean isSchool = false;
    private boolean isBus = false;
    private boolean isGps = false;
    private boolean isConfig = false;
    private boolean isCurrent = false;
    private boolean isStop = false;
    private boolean isStaff = false;

    /**
     * True until the first refresh thread wakes. While it is true the camera listener never
     * switches to SELECTION_MOVE, so camera moves made during loading do not count as the user
     * panning away.
     */
    private boolean initialLoading = true;

    /**
     * Replies are handled only while this is true; nothing in this class sets it to false.
     */
    private boolean authenticationStatus = true;

    /**
     * Grows with each trail reply, keeping the day's points in arrival order; set to null on a bus
     * change so the new bus's trail is read from its first point.
     */
    private ArrayList<MarkerGps> allGps;

    /**
     * The tracked bus. A bundle from the caller gives a placeholder whose fields other than id and
     * name are "0"; each all-buses reply replaces it with the record of the same id, which carries
     * the school id used to preselect the school spinner.
     */
    private MarkerBus targetBus;

    /**
     * 0 means no bus chosen yet. With 0 no bus-specific request is sent and the picker is offered
     * once the bus list arrives; otherwise it is the suffix of the bus-specific reply keys.
     */
    private int targetBusId = 0;
    /**
     * Last index into allBuses found by getSelectionBusPosition; reset to 0 by setBusSpinner.
     */
    private int allBusPosition = 0;
    private String targetBusName = "";

    /**
     * Number of GPS points already drawn into the polyline, so showGpsOnMap converts only newer
     * ones; reset to 0 on a bus change.
     */
    private int busGpsInitialSize = 0;

    /**
     * School spinner row currently applied, used as an index into allSchools; setBusSpinner
     * filters the buses by the school at this index.
     */
    private int originalSchoolPosition = 0;

    /**
     * Which info window was last asked for: 1 school, 2 bus, 3 stop, 0 none. Only 2 is acted on:
     * position and staff updates then reopen the bus window so it shows fresh text.
     */
    private int shownInfoWindow = 1;

    /**
     * Model lists parsed from the replies; all set to null when the tracked bus changes.
     */
    private ArrayList<MarkerRouteConfig> allRoutes;
    private ArrayList<MarkerStop> allStops;
    private ArrayList<StaffInformation> allStaff;

    /**
     * Stored credentials read in init and sent with every request; a school id of "0" selects the
     * admin drawer and keeps every school in allSchools.
     */
    private String strToken = "";
    private String strDatabase = "";
    private String strSchoolId = "";

    /**
     * Builds the screen and starts loading. init must run first because it finds the views and
     * reads strSchoolId, which picks the drawer. The progress dialog goes up before the requests
     * start, and the map is requested last; it arrives asynchronously through onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_individual_bus_tracking);

        init();

        if (strSchoolId.equals("0")) {
            createAdminNavigationDrawer();
        } else {
            createSubAdminNavigationDrawer();
        }

        // Recenters on schoolLatLng, the school last placed by showSchoolsOnMap or
        // setSchoolMarker, at the user's zoom; nothing happens before the schools reply.
        schoolLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (schoolLatLng != null) {
                    int position=schoolSpinner.getSelectedItemPosition();
                    try {
                        selection = SELECTION_SCHOOL;
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(schoolLatLng, zoomLevel));
                    } catch (Exception ex) {
                        Log.e("** Error 3", "" + ex);
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Recenters on the latest bus position at a fixed zoom of 14 rather than zoomLevel, and
        // makes later position updates follow the bus again.
        busLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busLatLng != null) {
                    try {
                        selection = SELECTION_BUS;
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(busLatLng, 14));
                    } catch (Exception ex) {
                        Log.e("** Error 4", "" + ex);
                        ex.printStackTrace();
                    }
                }
            }
        });

        // stopLayout is taken out of bottomLayout in init, so this handler only matters if that
        // view is put back.
        stopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (stopLatLng != null) {
                    int position=schoolSpinner.getSelectedItemPosition();
                    try {
                        selection = SELECTION_STOP;
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(stopLatLng[position], 14));
                    } catch (Exception ex) {
                        Log.e("** Error 5", "" + ex);
                        ex.printStackTrace();
                    }
                }
            }
        });

        showDialog();

        // callWebService sends the all-buses request and, with a bus already chosen, the school,
        // trail and staff requests; callWebServiceOfGPS asks for the current position and arms the
        // 15-second poll. With no bus in the bundle, only the all-buses request goes out and the
        // timer starts.
        callWebService();
        callWebServiceOfGPS();

        mapFragment.getMapAsync(this);

    }

    /**
     * Reuses a single ProgressDialog. The isShowing check lets a bus change or a pick call this
     * while the dialog is already up without showing it twice.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while map is loading...");
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Needs showDialog to have run at least once, which onCreate does before any caller can be
     * reached.
     */
    private void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Builds the drawer for a school-level user with the individual-bus item marked as current;
     * taps are delivered to sndcItemSelected.
     */
    private void createSubAdminNavigationDrawer() {
        // Create and set the Navigation Drawer for current screen
        int[] items = new int[] {
                SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN,
                SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY,
                SubadminNavigationDrawerComponent.ITEM_NOTIFICATION,
                SubadminNavigationDrawerComponent.ITEM_LOGOUT
        };
        new SubadminNavigationDrawerComponent(
                SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP, items, findViewById(R.id.individual_bus_map_main),
                this, this);
    }

    /**
     * Finds the views, sets up the toolbar, and reads the bus passed by the caller and the stored
     * credentials. It runs before any request is sent, so every request carries these values.
     */
    private void init() {

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.menu_expand);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        bottomLayout = (LinearLayout) findViewById(R.id.map_layout_bottom);

        schoolLayout = (LinearLayout) findViewById(R.id.map_layout_school);
        busLayout = (LinearLayout) findViewById(R.id.map_layout_bus);
        stopLayout = (LinearLayout) findViewById(R.id.map_layout_stop);

        schoolSpinner = (Spinner) findViewById(R.id.map_spinner_school);
        busSpinner = (Spinner) findViewById(R.id.map_spinner_bus);
        stopSpinner = (Spinner) findViewById(R.id.map_spinner_stop);

        // Hides the stop picker by detaching its row from the bottom bar.
        bottomLayout.removeView(stopLayout);

        // The caller may pass a bus under "KEY_INDIVIDUAL_BUS". Without it targetBusId stays 0 and
        // the user picks a bus from a dialog once the bus list arrives.
        Bundle b = getIntent().getBundleExtra("KEY_INDIVIDUAL_BUS");
        if (b != null) {
            targetBusId = b.getInt("KEY_BUS_ID");
            try {
                targetBusName = b.getString("KEY_BUS_NAME");
            } catch (Exception e) {

            }
            // Placeholder used until the all-buses reply supplies the full record with the same
            // id; only its id and name are read before then.
            targetBus = new MarkerBus("" + targetBusId, targetBusName, "0", "0", "0", "0", "0", "0");
        }

        // First touch listener on the bus spinner. setBusSpinner later replaces it, since a view
        // keeps a single touch listener. Returning false lets the spinner still open its list.
        busSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selection = SELECTION_BUS;
                busClick();
                return false;
            }
        });

        DBConstants dbConstants = DBConstants.getInstance();
        strToken = dbConstants.getValue(getApplicationContext(), "token");
        strDatabase = dbConstants.getValue(getApplicationContext(), "database");
        strSchoolId = dbConstants.getValue(getApplicationContext(), "school_id");
    }

    /**
     * Marks the bus window as the one to keep open and, when the bus marker and its info exist,
     * shows it and recenters on the bus unless the user has chosen another target or panned away.
     * Called by the bus spinner touch and after every position reply.
     */
    private void busClick() {
        shownInfoWindow = 2;
        if (busInfo != null && busMarker != null) {
            busMarker.showInfoWindow();
            if (busLatLng != null) {
                try {
                    if (selection == SELECTION_BUS) {
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(busLatLng, zoomLevel));
                    }
                } catch (Exception ex) {
                    Log.e("** Error 6", "" + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the map, starts the camera at a fixed coordinate, and installs the camera, info
     * window, marker click and load listeners. mMap stays null until this runs.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(18.468263, 73.867308), zoomLevel));

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                // The user's zoom is kept for later recentering. After initial loading, a camera
                // change away from the bus (within about a metre is on it) sets SELECTION_MOVE,
                // which stops position updates from recentering on the bus.
                zoomLevel = position.zoom;
                if (!initialLoading && (busLatLng == null
                        || Math.abs(position.target.latitude - busLatLng.latitude) > 1e-5
                        || Math.abs(position.target.longitude - busLatLng.longitude) > 1e-5)) {
                    selection = SELECTION_MOVE;
                }
            }
        });

        setBusInfoWindowAdapter();

        // Records which marker the user tapped, so later updates keep the right info window open
        // and the camera follows the right target. Returning false keeps the map's default
        // handling, which centers the marker and opens its info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                if (busMarker != null && busMarker.equals(marker)) {
                    shownInfoWindow = 2;
                    selection = SELECTION_BUS;

                } else if (stopMarkers != null) {
                    for (Marker stopM : stopMarkers) {
                        if (stopM.equals(marker)) {
                            shownInfoWindow = 3;
                            selection = SELECTION_STOP;
                        }
                    }
                } else if (schoolMarker != null) {
                    if (schoolMarker.equals(marker)) {
                        shownInfoWindow = 1;
                        selection = SELECTION_BUS;
                    }
                } else {
                    shownInfoWindow = 0;
                    selection = SELECTION_BUS;
                }
                return false;
            }
        });

        // Dismisses the progress dialog once the map is drawn, even if data replies are still
        // pending.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                Log.d("==*", "Map Loaded");
                dismissDialog();
            }
        });

    }

    /**
     * Installs an adapter that builds the bus info window from busInfo. getInfoWindow returns null
     * so the map keeps its default frame and asks getInfoContents for the inner view; any other
     * marker, or the bus before busInfo exists, gets null and so the default title window. It is
     * reinstalled after busInfo changes and showInfoWindow is called again, because an open info
     * window is drawn once and does not refresh by itself.
     */
    private void setBusInfoWindowAdapter() {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            LinearLayout driverLayout;
            LinearLayout attendantLayout;
            LinearLayout baseLayout;

            View v;

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (busMarker != null && busMarker.equals(marker)) {
                    // A new view is inflated on every drawing, so staff rows removed for one
                    // drawing are back for the next.
                    v = getLayoutInflater().inflate(R.layout.item_bus_marker_info_window, null);

                    final TextView busName = (TextView) v.findViewById(R.id.bus_marker_bus_name_text);
                    final TextView routeName = (TextView) v.findViewById(R.id.bus_marker_route_name_text);
                    final TextView routeType = (TextView) v.findViewById(R.id.bus_marker_route_type_text);
                    final TextView lastRecordedTime = (TextView) v
                            .findViewById(R.id.bus_marker_last_recorded_time_text);
                    final TextView error = (TextView) v.findViewById(R.id.bus_marker_error_text);

                    driverLayout = (LinearLayout) v.findViewById(R.id.bus_marker_driver_layout);
                    attendantLayout = (LinearLayout) v.findViewById(R.id.bus_marker_attendant_layout);
                    baseLayout = (LinearLayout) v.findViewById(R.id.bus_marker_layout);

                    final TextView driver = (TextView) v.findViewById(R.id.bus_marker_driver);
                    final TextView attendant = (TextView) v.findViewById(R.id.bus_marker_attendant);

                    if (busInfo != null) {
                        busName.setText("" + busInfo.getBusName());
                        routeName.setText("" + busInfo.getRouteName());
                        routeType.setText("" + busInfo.getRouteType());
                        lastRecordedTime.setText("" + busInfo.getLastRecordedTime());
                        error.setText("" + busInfo.getError());

                        String driverName = busInfo.getDriver();
                        String attendantName = busInfo.getAttendant();

                        driver.setText("" + driverName);
                        attendant.setText("" + attendantName);

                        // A driver recorded as "NA" or empty has its row removed from the window;
                        // the attendant below is treated the same way.
                        if (driverName.equals("NA") || driverName.equals("")) {
                            baseLayout.removeView(driverLayout);
                        }

                        if (attendantName.equals("NA") || attendantName.equals("")) {
                            baseLayout.removeView(attendantLayout);
                        }

                        // The error line is shown only when busInfo reports an error.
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
     * Drawer open and close need no handling on this screen.
     */
    @Override
    public void ndcDrawerOpen() {
    }

    @Override
    public void ndcDrawerClose() {
    }

    /**
     * Positions match the ids passed in items by createAdminNavigationDrawer; other ids do
     * nothing.
     */
    @Override
    public void ndcItemSelected(int position) {
        switch (position) {
            case AdminNavigationDrawerComponent.ITEM_HOME_ADMIN: {

                Intent intent = new Intent(this, AdminDashboardScreen.class);
                // CLEAR_TOP returns to an existing dashboard in the task and closes the screens
                // above it, this one included, instead of stacking a new dashboard.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_DAILY_ANALYSIS: {
                Intent intent = new Intent(this, DailyBusListScreen.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP: {
                Intent intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);

            }
            break;
            case AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP: {
                // Opens a fresh copy of this screen with no bus bundle, so its user picks a bus
                // from the dialog.
                Intent intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY: {
                Intent intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
            }
            break;

            case AdminNavigationDrawerComponent.ITEM_NOTIFICATION: {
                Intent intent = new Intent(this, AdminNotificationScreen.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_BULK_NOTIFICATION: {
                Intent intent = new Intent(this, BulkNotification.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_SCHOOL_WISE_REPORT: {
                Intent intent = new Intent(this, SchoolsListScreen.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_CHANGEPASSWORD: {
                Intent intent = new Intent(this, ChangePasswod.class);
                startActivity(intent);
            }
            break;
            case AdminNavigationDrawerComponent.ITEM_LOGOUT:
                // Logout is given this activity and handles the sign-out itself.
                new Logout(this);
                break;
        }
    }

    /**
     * Sub-admin counterpart of ndcItemSelected. It clears the shared drill-down flag before any
     * navigation, then opens the chosen screen; the dashboard is reached with CLEAR_TOP as in the
     * admin drawer.
     */
    @Override
    public void sndcItemSelected(int position) {
        INTENT_DRILL_DOWN = false;
        switch (position) {
            case SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN: {

                Intent intent = new Intent(this, SchoolAdminDashboardScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
            case SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP: {
                Intent intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);

            }
            break;
            case SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP: {
                Intent intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
            }
            break;
            case SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY: {
                Intent intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
            }
            break;

            case SubadminNavigationDrawerComponent.ITEM_NOTIFICATION: {
                Intent intent = new Intent(this, SchoolAdminNotification.class);
                startActivity(intent);
            }
            break;
            case SubadminNavigationDrawerComponent.ITEM_CHANGEPASSWORD: {
                Intent intent = new Intent(this, ChangePasswod.class);
                startActivity(intent);
            }
            break;
            case SubadminNavigationDrawerComponent.ITEM_LOGOUT:
                new Logout(this);
                break;
        }
    }

    /**
     * Builds the drawer for an all-schools admin, whose list also holds daily analysis, bulk
     * notification and school-wise report; taps go to ndcItemSelected.
     */
    private void createAdminNavigationDrawer() {

        int[] items = new int[]{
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
        new AdminNavigationDrawerComponent(
                AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP, items, findViewById(R.id.individual_bus_map_main),
                this, this);
    }

    /**
     * Maps the selected row of the filtered bus spinner to its index in allBuses by bus name.
     * Example:
     * buses = {"B2","B5"} and allBuses = [B1,B2,B3,B5], so row 1 gives "B5", which gives 3. With
     * no match, the previous allBusPosition is returned.
     */
    private int getSelectionBusPosition() {
        if (allBuses != null && buses != null && busSpinner.getSelectedItemPosition() >= 0) {
            int i = 0;
            for (MarkerBus busMarker : allBuses) {
                if (buses[busSpinner.getSelectedItemPosition()].equals(busMarker.getBusName())) {
                    allBusPosition = i;
                    break;
                }
                i++;
            }
        }
        return allBusPosition;
    }

    /**
     * Fills the bus spinner with the buses whose school id matches the school at
     * originalSchoolPosition, then selects the row named targetBusName. Listeners are added only
     * while isSetBusAdapter is false.
     */
    private void setBusSpinner() {
        Iterator<MarkerBus> busIterator;
        MarkerBus bus;
        int i = 0;

        try {

            // The first pass counts matches to size the array and the second fills it. Example:
            // allBuses from schools A, B, A with school A selected gives a two-row list.
            busIterator = allBuses.iterator();
            while (busIterator.hasNext()) {
                bus = busIterator.next();
                if (bus.getSchoolId().equals(allSchools.get(originalSchoolPosition).getSchoolId())) {
                    i++;
                }
            }

            buses = new String[i];
            i = 0;
            allBusPosition = 0;

            busIterator = allBuses.iterator();
            while (busIterator.hasNext()) {
                bus = busIterator.next();
                if (bus.getSchoolId().equals(allSchools.get(originalSchoolPosition).getSchoolId())) {
                    buses[i] = bus.getBusName();
                    i++;
                }
            }
        } catch (Exception e1) {
            // Any failure in the filtering, for example allSchools still null before the schools
            // reply, falls back to listing every bus.
            i = 0;
            buses = new String[allBuses.size()];

            for (MarkerBus markerBus : allBuses) {
                buses[i] = markerBus.getBusName();
                i++;
            }
        }

        try {
            ArrayAdapter<String> busArrAdpt = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, buses);

            busArrAdpt.notifyDataSetChanged();
            busSpinner.setAdapter(busArrAdpt);

            i = 0;

            // Selects the tracked bus's row; the loop runs to the end, so if two buses share the
            // name the later row wins.
            for (String bus_name : buses) {
                if (bus_name.equals(targetBusName)) {
                    busSpinner.setSelection(i);
                }
                i++;
            }

        } catch (Exception e1) {

        }

        if (!isSetBusAdapter) {
            // Replaces the listener set in init: touching the spinner recenters on the bus at the
            // user's zoom and opens its window. Before the first position reply busMarker is still
            // null, so this ends in the catch.
            busSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        selection = SELECTION_BUS;
                        mMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(busLatLng, zoomLevel));
                        busMarker.showInfoWindow();
                    } catch (Exception ex) {
                        Log.e("** Error 7", "" + ex);
                        ex.printStackTrace();
                    }
                    return false;
                }
            });

            busSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // The first call after the listeners are added only sets isSetBusAdapter;
                    // later selections switch the tracked bus through onBusChanged, with the row
                    // mapped to its allBuses index.
                    if (isSetBusAdapter) {
                        onBusChanged(getSelectionBusPosition());
                    }
                    selection = SELECTION_BUS;
                    isSetBusAdapter = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    try {
                        if (selection == SELECTION_BUS) {
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(busLatLng, zoomLevel));
                        }
                        busMarker.showInfoWindow();
                    } catch (Exception ex) {
                        Log.e("** Error 8", "" + ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Makes sure buses holds names and, when no bus was passed in, shows a one-time picker over
     * every bus. Example: opened from the drawer with no bundle, targetBusId is 0, so the first
     * all-buses reply opens the picker; a pick sets targetBusId and calls callWebService to load
     * that bus.
     */
    private void showBusListDialog(final ArrayList<MarkerBus> allBuses) {

        if (buses == null) {
            buses = new String[allBuses.size()];
            for (int i = 0; i < allBuses.size(); i++) {
                buses[i] = allBuses.get(i).getBusName();
            }
        }

        if (targetBusId == 0 && alert == null) {
            alert = new AlertDialog.Builder(this);

            alert.setTitle("Select any Bus to Continue.");

            ArrayAdapter<String> busArrAdpt = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_singlechoice, buses);
            alert.setSingleChoiceItems(busArrAdpt, allBuses.size(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes allBuses, since the picker lists every bus. The
                            // position poll picks up the new targetBusId at its next 15-second
                            // tick, as callWebServiceOfGPS only asks when the id is above 0.
                            Log.d("Selected", "Item " + which);
                            targetBus = allBuses.get(which);
                            targetBusId = Integer.parseInt(targetBus.getBusId());
                            targetBusName = targetBus.getBusName();
                            busSpinner.setSelection(which);

                            showDialog();
                            callWebService();

                            dialog.dismiss();
                        }
                    });

            // Backing out of the picker leaves the screen, since there is nothing to show without
            // a bus.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });

            // Busy flags are cleared so the callWebService sent after a pick is not blocked, and
            // the progress dialog is closed so the picker can be used.
            isSchool = false;
            isStop = false;
            isGps = false;
            isCurrent = false;
            isConfig = false;
            isBus = false;

            dismissDialog();

            alert.show();
        }
        busSpinner.getSelectedItemPosition();
        // The spinner is built only once from here; later rebuilds come from the school spinner.
        if (!isSetBusAdapter) {
            setBusSpinner();
        }
    }

    /**
     * When the bus listeners are set, switches tracking to the bus at position in allBuses: it
     * resets the route id and refreshes the bus window, and when the id differs from the current
     * target it also drops every drawn object and cached list, clears the map, resets the trail
     * counter and busy flags, and reloads. Example: tracking bus 5 and picking bus 7 sets
     * targetBusId to 7, so replies still keyed with 5 are ignored from then on.
     */
    private void onBusChanged(int position) {
        if (isSetBusAdapter) {
            targetBus = allBuses.get(position);

            int busId = Integer.parseInt(allBuses.get(position).getBusId());
            String targetTime = allBuses.get(position).getBusTimeOfGps();

            selection = SELECTION_BUS;
            shownInfoWindow = 2;
            routeId = "0";

            if (busMarker != null) {
                busMarker.showInfoWindow();
            }

            if (busInfo != null) {
                busInfo.clearStaffInfo();
                busInfo.setValues(targetBusName, routeId, "", targetTime);
                setBusInfoWindowAdapter();
            }

            // The trail belongs to the old bus, so it is removed whenever the id changes.
            if (polyline != null && targetBusId != busId) {
                polyline.remove();
                polyline = null;
            }

            if (targetBusId > 0 && targetBusId != busId) {

                targetBusId = busId;
                targetBusName = allBuses.get(position).getBusName();

                try {
                    allStaff = null;
                    allGps = null;
                    allRoutes = null;
                    allStops = null;
                    allSchools = null;
                    stops = null;
                    schools = null;
                    stopLatLng = null;
                    gpsLatLng = null;
                    routeLatLng = null;
                    schoolMarkers = null;
                    schoolMarker = null;
                    schoolLatLng = null;
                    stopOptions = null;
                    gpsOptions = null;
                    routeOptions = null;
                    busMarker = null;
                    gpsMarkers = null;
                    routeMarkers = null;
                    stopMarkers = null;
                    polylineOptions = null;
                    // mMap.clear removes every marker and polyline, which is why each reference
                    // above is set to null first; the try also covers a map that is still null.
                    mMap.clear();
                } catch (Exception e) {

                }

                // With allGps gone, drawing must restart at the first point of the new bus's
                // trail.
                busGpsInitialSize = 0;

                showDialog();

                isSchool = false;
                isStop = false;
                isGps = false;
                isCurrent = false;
                isConfig = false;
                isBus = false;
                isStaff = false;
                isSetRouteConfig = false;

                // The busy flags were reset just above, so callWebService is not blocked by
                // requests still pending for the old bus.
                callWebService();
            }
        }
    }

    /**
     * Fills the school names and, on the first call, sets up the school spinner, selecting the
     * tracked bus's school found by matching targetBus in allBuses and that bus's school id in
     * allSchools. Later calls only redraw the marker at originalSchoolPosition. On the first call
     * no marker is placed here: the spinner's first onItemSelected, whose position equals
     * originalSchoolPosition, takes the else branch and creates it.
     */
    private void showSchoolsOnMap() {
        int size = allSchools.size();
        if (allSchools != null && size > 0) {
            if (schools == null) {
                schools = new String[size];
            }

            // Leaves schoolLatLng at the last school in the list; setSchoolMarker or the spinner
            // callback later sets it to the selected one.
            for (int i = 0; i < size; i++) {
                double latitude = Double.parseDouble(allSchools.get(i).getSchoolLatitude());
                double longitude = Double
                        .parseDouble(allSchools.get(i).getSchoolLongitude());
                schools[i] = allSchools.get(i).getSchoolName();

                schoolLatLng = new LatLng(latitude, longitude);
            }

            int myposition = schoolSpinner.getSelectedItemPosition();
            if (myposition < 0) {
                myposition = 0;
            }

            originalSchoolPosition = myposition;

            int i = 0;

            if (!isSetSchoolAdapter) {
                ArrayAdapter<String> schoolArrAdpt = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_dropdown_item,
                        schools);
                schoolSpinner.setAdapter(schoolArrAdpt);

                try {
                    // Select the school of the tracked bus
                    for (; i < allBuses.size(); i++) {
                        if (targetBus.getBusId().equals(allBuses.get(i).getBusId())) {
                            String schoolId = allBuses.get(i).getSchoolId();
                            for (int j = 0; j < allSchools.size(); j++) {
                                if (schoolId.equals(allSchools.get(j).getSchoolId())) {
                                    originalSchoolPosition = j;
                                }
                            }
                        }
                    }
                } catch (Exception e1) {

                }

                schoolSpinner.setSelection(originalSchoolPosition);

                // Touching the spinner recenters on the current school and opens its window; while
                // schoolMarker is null this ends in the catch.
                schoolSpinner.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        int position = schoolSpinner
                                .getSelectedItemPosition();

                        try {
                            selection = SELECTION_SCHOOL;
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(schoolLatLng, zoomLevel));
                            schoolMarker.showInfoWindow();
                        } catch (Exception ex) {
                            Log.e("** Error 9", "" + ex);
                            ex.printStackTrace();
                        }

                        return false;
                    }
                });

                schoolSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {
                                // A new row applies that school: its marker is placed, and the bus
                                // list is rebuilt with isSetBusAdapter cleared so the bus
                                // listeners are added again. The same row, as on the first
                                // callback after setup, only places or moves the marker and
                                // refreshes the bus list.
                                if (originalSchoolPosition != position) {


                                    originalSchoolPosition = position;
                                    setSchoolMarker(originalSchoolPosition);
                                    isSetBusAdapter = false;
                                    setBusSpinner();

                                    onBusChanged(getSelectionBusPosition());


                                } else {
                                    try {
                                        double latitude = Double
                                                .parseDouble(allSchools.get(originalSchoolPosition)
                                                        .getSchoolLatitude());
                                        double longitude = Double
                                                .parseDouble(allSchools.get(originalSchoolPosition)
                                                        .getSchoolLongitude());

                                        schoolLatLng = new LatLng(latitude, longitude);

                                        if (schoolMarker == null) {
                                            schoolMarker = mMap.addMarker(new MarkerOptions()
                                                    .position(schoolLatLng)
                                                    .title(schools[position])
                                                    .icon(BitmapDescriptorFactory
                                                            .fromResource(R.drawable.map_icon_school)));
                                        } else {
                                            schoolMarker.setPosition(schoolLatLng);
                                        }

                                        setBusSpinner();
                                    } catch (Exception ex) {
                                        Log.d("*** Error SMA", "" + ex);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                int position = schoolSpinner.getSelectedItemPosition();

                                try {
                                    if (selection == SELECTION_SCHOOL) {
                                        mMap.moveCamera(CameraUpdateFactory
                                                .newLatLngZoom(schoolLatLng, zoomLevel));
                                        schoolMarker.showInfoWindow();
                                    }
                                } catch (Exception ex) {
                                    Log.e("** Error 11", "" + ex);
                                    ex.printStackTrace();
                                }
                            }

                        });

                isSetSchoolAdapter = true;

            } else {
                setSchoolMarker(originalSchoolPosition);
            }
        }
    }

    /**
     * Replaces the school marker with one at allSchools[position], titled from schools, and
     * recenters on it only while the school is the camera's target. A bad position or coordinate
     * is logged and leaves no marker.
     */
    private void setSchoolMarker(int position) {

        try {
            if (schoolMarker != null) {
                schoolMarker.remove();
            }
            schoolMarker = null;
        } catch (Exception ex) {
            Log.d("*** Error SMR", "" + ex);
        }

        try {
            double latitude = Double.parseDouble(allSchools.get(position).getSchoolLatitude());
            double longitude = Double.parseDouble(allSchools.get(position).getSchoolLongitude());

            schoolLatLng = new LatLng(latitude, longitude);

            if (schoolMarker == null) {
                schoolMarker = mMap.addMarker(new MarkerOptions()
                        .position(schoolLatLng)
                        .title(schools[position])
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.map_icon_school)));
            } else {
                schoolMarker.setPosition(schoolLatLng);
            }

        } catch (Exception ex) {
            Log.d("*** Error SMA", "" + ex);
        }

        try {
            if (selection == SELECTION_SCHOOL) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng, zoomLevel));
                schoolMarker.showInfoWindow();
            }
        } catch (Exception ex) {
            Log.e("** Error 10", "" + ex);
            ex.printStackTrace();
        }
    }

    private void showGpsOnMap() {
        int size = allGps.size();
        // Grown with allGps; the points already converted keep their places.
        if (gpsLatLng == null) {
            gpsLatLng = new LatLng[size];
        } else if (gpsLatLng.length < size) {
            gpsLatLng = Arrays.copyOf(gpsLatLng, size);
        }

        // Fresh options each call; they are only used when the polyline is first created, giving
        // it a 5-pixel width in the primary color.
        polylineOptions = new PolylineOptions();
        polylineOptions.width(5);
        polylineOptions.color(getResources().getColor(R.color.colorPrimary));

        List<LatLng> polyPoints = new ArrayList<LatLng>();

        double latitude;
        double longitude;

        // Example: a first reply with 40 points converts indices 0 to 39 and sets
        // busGpsInitialSize to 40; a later reply holding 43 converts only 40 to 42.
        if (allGps != null && size > 0) {
            // Only points received since the last update are added
            for (int i = busGpsInitialSize; i < size; i++) {
                latitude = Double.parseDouble(allGps.get(i).getGpsLatitude());
                longitude = Double.parseDouble(allGps.get(i).getGpsLongitude());
                allGps.get(i).getTimeOfGps();

                gpsLatLng[i] = new LatLng(latitude, longitude);

                polylineOptions.add(gpsLatLng[i]);
                polyPoints.add(gpsLatLng[i]);
            }
            busGpsInitialSize = size;
        }

        // The first call creates the polyline from polylineOptions. Later calls add polyPoints, the
        // points converted in this call, to its points.
        if (polyline == null) {
            polyline = mMap.addPolyline(polylineOptions);
        } else {
            // getPoints returns a copy, so the extended list has to be written back with
            // setPoints.
            List<LatLng> points = polyline.getPoints();
            points.addAll(polyPoints);
            polyline.setPoints(points);
        }
    }

    /**
     * Draws a marker for each configured route point and takes the route id from them; the last
     * point's id ends up in routeId and in the bus window's route name. The arrays are sized on
     * the first reply, and the loop runs over as many points as routeLatLng holds.
     */
    private void showRouteOnMap() {
        if (allRoutes != null) {
            int size = allRoutes.size();
            if (size > 0) {
                if (routeMarkers == null) {
                    routeMarkers = new Marker[size];
                }

                if (routeLatLng == null) {
                    routeLatLng = new LatLng[size];
                }


                String responseRouteId;

                for (int i = 0; i < routeLatLng.length; i++) {
                    double latitude = allRoutes.get(i).getLatitude();
                    double longitude = allRoutes.get(i).getLongitude();
                    responseRouteId = allRoutes.get(i).getRouteId();

                    if (!responseRouteId.equals(routeId)) {
                        routeId = responseRouteId;
                    }

                    if (busInfo != null) {
                        busInfo.setRouteName(routeId);
                    }

                    setBusInfoWindowAdapter();
                    if (busMarker != null) {
                        busMarker.showInfoWindow();
                    }

                    isSetRouteConfig = true;

                    routeLatLng[i] = new LatLng(latitude, longitude);

                    routeMarkers[i] = mMap.addMarker(new MarkerOptions()
                            .position(routeLatLng[i])
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.map_icon_red_dot)));
                }

                setBusInfoWindowAdapter();
            }
        }
    }

    /**
     * Places or moves a marker for each stop and, once, gives the stop spinner its adapter and
     * listeners. The arrays are sized on the first reply; later replies move the existing markers.
     */
    private void showStopOnMap() {
        int size = allStops.size();
        if (allStops != null && size > 0) {
            if (stopMarkers == null) {
                stopMarkers = new Marker[size];
            }

            if (stopLatLng == null) {
                stopLatLng = new LatLng[size];
            }

            if (stops == null) {
                stops = new String[size];
            }

            double latitude;
            double longitude;

            for (int i = 0; i < stopLatLng.length; i++) {
                latitude = allStops.get(i).getLatitude();
                longitude = allStops.get(i).getLongitude();
                stops[i] = allStops.get(i).getStopName();

                stopLatLng[i] = new LatLng(latitude, longitude);

                if (stopMarkers[i] == null) {
                    stopMarkers[i] = mMap.addMarker(new MarkerOptions()
                            .position(stopLatLng[i])
                            .title(stops[i])
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.map_icon_bus_stop_icon)));
                } else {
                    stopMarkers[i].setPosition(stopLatLng[i]);
                }
            }

            // Captured once here; the onItemSelected listener compares against this value, so the
            // row selected at setup does not move the camera.
            int originalPosition = stopSpinner.getSelectedItemPosition();

            if (!isSetStopAdapter) {
                ArrayAdapter<String> stopArrAdpt = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_dropdown_item, stops);
                stopSpinner.setAdapter(stopArrAdpt);

                // Touching the spinner recenters on the selected stop and opens its window.
                stopSpinner.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int originalPosition = stopSpinner
                                .getSelectedItemPosition();

                        try {
                            selection = SELECTION_STOP;
                            mMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(stopLatLng[originalPosition], zoomLevel));
                            stopMarkers[originalPosition].showInfoWindow();
                        } catch (Exception ex) {
                            Log.e("** Error 12", "" + ex);
                            ex.printStackTrace();

                        }

                        return false;
                    }
                });

                stopSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent,
                                                       View view, int position, long id) {
                                if (originalPosition != position) {
                                    try {
                                        selection = SELECTION_STOP;
                                        mMap.moveCamera(CameraUpdateFactory
                                                .newLatLngZoom(stopLatLng[position], zoomLevel));
                                        stopMarkers[position].showInfoWindow();
                                    } catch (Exception ex) {
                                        Log.e("** Error 13", "" + ex);
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                                int originalPosition = stopSpinner
                                        .getSelectedItemPosition();
                                try {
                                    if (selection == SELECTION_STOP) {
                                        mMap.moveCamera(CameraUpdateFactory
                                                .newLatLngZoom(stopLatLng[originalPosition], zoomLevel));
                                    }
                                    stopMarkers[originalPosition].showInfoWindow();
                                } catch (Exception ex) {
                                    Log.e("** Error 14", "" + ex);
                                    ex.printStackTrace();

                                }
                            }
                        });

                isSetStopAdapter = true;
            }
        }
    }

    /**
     * Polls the tracked bus's current position. Every call arms a new 15 s timer that calls this
     * method again; onPause cancels it and onResume starts it again. isCurrent blocks a second
     * request while one is in flight. With target bus id 0, only the timer keeps running.
     */
    private void callWebServiceOfGPS() {
        if (!isCurrent && targetBusId > 0) {
            isCurrent = true;
            ArrayList<String[]> param = new ArrayList<String[]>();
            param.add(new String[]{REQUEST_TOKEN, strToken});
            param.add(new String[]{"database", strDatabase});
            param.add(new String[]{REQUEST_SCHOOL_ID, strSchoolId});
            param.add(new String[]{REQUEST_BUS_ID, "" + targetBusId});
            param.add(new String[]{REQUEST_TYPE, VALUE_INDIVIDUAL_CURRENT});

            // The key carries the bus id, so a position reply for a bus no longer tracked is not
            // drawn.
            new CommunicationWorker(REQUEST_URL_ALL_BUS, param, RESPONSE_INDIVIDUAL_HISTORY + targetBusId, this);
        }

        // Poll the current bus position every 15 seconds
        gpsTimer = new CountDownTimer(15000, 15000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                callWebServiceOfGPS();
            }
        }.start();
    }

    /**
     * Sends the full reload. The all-buses request goes out only when none of the five bulk flags
     * is set; with a bus chosen, the school list, the trail with route points and the staff
     * assignment follow. Each flag is set before its request and cleared by the matching branch of
     * gotResponse, so a new reload is not sent while one is outstanding.
     */
    private void callWebService() {
        ArrayList<String[]> param = new ArrayList<String[]>();
        param.add(new String[]{REQUEST_TOKEN, strToken});
        param.add(new String[]{"database", strDatabase});
        param.add(new String[]{REQUEST_TYPE, VALUE_ALL_CURRENT});
        param.add(new String[]{REQUEST_SCHOOL_ID, strSchoolId});

        if (!isBus && !isSchool && !isGps && !isConfig && !isStaff) {

            isBus = true;
            new CommunicationWorker(REQUEST_URL_ALL_BUS, param, RESPONSE_ALL_BUS, this);

            if (targetBusId > 0) {
                isSchool = true;
                isStaff = true;
                isGps = true;
                isConfig = true;

                new CommunicationWorker(REQUEST_URL_ALL_SCHOOLS, param, RESPONSE_ALL_SCHOOL, this);

                // The bus id and a second type entry are added to the same list used for the
                // earlier requests, so the trail request carries both allCurrent and
                // individualBusAll under "type".
                param.add(new String[]{REQUEST_BUS_ID, "" + targetBusId});
                param.add(new String[]{REQUEST_TYPE, VALUE_INDIVIDUAL_BUS_ALL});
                new CommunicationWorker(REQUEST_URL_ALL_BUS, param, RESPONSE_INDIVIDUAL_GPS_ROUTE_HISTORY + targetBusId, this);

                // The staff request uses its own list with no bus id or type; its records are
                // filtered by bus id in gotResponse.
                ArrayList<String[]> assignParam = new ArrayList<String[]>();
                assignParam.add(new String[]{REQUEST_TOKEN, strToken});
                assignParam.add(new String[]{"database", strDatabase});
                assignParam.add(new String[]{REQUEST_SCHOOL_ID, strSchoolId});
                new CommunicationWorker(REQUEST_URL_BUS_ASSIGN, assignParam, RESPONSE_DRIVER_SWIPE + targetBusId, this);
            }

        }
    }

    /**
     * Handles every reply. The key picks the branch; the branches are separate ifs, but the keys
     * differ, so at most one runs. A successful reply is parsed as a JSON object before any
     * branch, so a body that is not JSON throws out of this method. Each branch catches its own
     * parse errors, logs them and still clears its busy flag, and every call that returns normally
     * ends with startThread.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE of " + key, "" + response.toString());

        if (status.equals("Success") && authenticationStatus) {

            JSONObject ResponseObject = new JSONObject("" + response);

            if (key.equals(RESPONSE_ALL_BUS)) {
                JSONArray busesArray;
                // Rebuilt from scratch each time; the matching record replaces targetBus so its
                // school id and name are current.
                allBuses = new ArrayList<MarkerBus>();

                try {
                    busesArray = ResponseObject.getJSONArray(RESPONSE_ALL_BUS);

                    for (int i = 0; i < busesArray.length(); i++) {
                        JSONObject jsonObject = busesArray.getJSONObject(i);

                        String busId = jsonObject.getString(RESPONSE_BUS_ID);
                        String busName = jsonObject.getString(RESPONSE_BUS_NAME);
                        String busFuel = jsonObject.getString(RESPONSE_BUS_FUEL);
                        String latitude = jsonObject.getString(RESPONSE_LATITUDE);
                        String longitude = jsonObject.getString(RESPONSE_LONGITUDE);
                        String gpsTime = jsonObject
                                .getString(RESPONSE_GPS_TIME);
                        String createdOn = jsonObject
                                .getString(RESPONSE_CREATED_ON);
                        String schoolId = jsonObject.getString(RESPONSE_SCHOOL_ID);


                        MarkerBus myBus = new MarkerBus(busId, busName, latitude, longitude, gpsTime, busFuel, createdOn, schoolId);

                        allBuses.add(myBus);

                        try {
                            if (targetBus.getBusId().equals(myBus.getBusId())) {
                                targetBus = myBus;
                                targetBusName = targetBus.getBusName();
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Called on every reply, but the picker opens only the first time with no bus,
                    // and the spinner is built only once.
                    showBusListDialog(allBuses);
                } catch (Exception ex) {
                    Log.e("** Error Bus response", "" + ex);
                    ex.printStackTrace();
                }

                isBus = false;
            }

            if (key.equals(RESPONSE_ALL_SCHOOL)) {
                JSONArray schoolsArray;
                allSchools = new ArrayList<MarkerSchool>();
                try {
                    schoolsArray = ResponseObject
                            .getJSONArray(RESPONSE_ALL_SCHOOL);

                    String schoolId;
                    String schoolName;
                    String schoolLatitude;
                    String schoolLongitude;
                    String schoolSmsFlag;
                    String schoolStatus;

                    for (int i = 0; i < schoolsArray.length(); i++) {
                        JSONObject jsonObject = schoolsArray.getJSONObject(i);

                        schoolId = jsonObject.getString(RESPONSE_SCHOOL_ID);
                        schoolName = jsonObject.getString(RESPONSE_SCHOOL_NAME);
                        schoolLatitude = jsonObject
                                .getString(RESPONSE_SCHOOL_LATITUDE);
                        schoolLongitude = jsonObject
                                .getString(RESPONSE_SCHOOL_LONGITUDE);
                        schoolSmsFlag = jsonObject
                                .getString(RESPONSE_SCHOOL_SMS_FLAG);
                        schoolStatus = jsonObject
                                .getString(RESPONSE_SCHOOL_STATUS);

                        MarkerSchool mySchool = new MarkerSchool(schoolId,
                                schoolName, schoolLatitude, schoolLongitude,
                                schoolStatus, schoolSmsFlag);
                        // A school id of "0" keeps every school; any other keeps only the user's
                        // own.
                        if (strSchoolId.equals("0")) {
                            allSchools.add(mySchool);
                        } else if (strSchoolId.equals(schoolId)) {
                            allSchools.add(mySchool);
                        }
                    }

                    showSchoolsOnMap();
                } catch (Exception ex) {
                    Log.e("** Error school", "" + ex);
                    ex.printStackTrace();

                }

                isSchool = false;
            }

            if (key.equals(RESPONSE_INDIVIDUAL_GPS_ROUTE_HISTORY + targetBusId)) {

                // Each reply holds the whole day, oldest first, so only the points past those
                // already held are appended; showGpsOnMap draws only the new tail.
                if (allGps == null) {
                    allGps = new ArrayList<MarkerGps>();
                }

                try {
                    JSONArray gpsArray = ResponseObject.getJSONArray(RESPONSE_INDIVIDUAL_GPS_ROUTE_HISTORY);

                    String gpsId;
                    String gpsSchoolId;
                    String gpsBusId;
                    String gpsRouteId;
                    String gpsLatitude;
                    String gpsLongitude;
                    String gpsTime;
                    String gpsSpeed;
                    String gpsCreatedOn;

                    // Starts past the points already held. Example: with 40 held, a reply of 43
                    // reads indices 40 to 42; a reply no longer than the held list adds nothing.
                    for (int i = allGps.size(); i < gpsArray.length(); i++) {
                        JSONObject jsonObject = gpsArray.getJSONObject(i);

                        gpsId = jsonObject.getString(RESPONSE_GPS_ID);
                        gpsSchoolId = jsonObject.getString(RESPONSE_SCHOOL_ID);
                        gpsBusId = jsonObject.getString(RESPONSE_BUS_ID);
                        gpsRouteId = jsonObject.getString(RESPONSE_ROUTE_ID);
                        gpsLatitude = jsonObject
                                .getString(RESPONSE_ROUTE_LATITUDE);
                        gpsLongitude = jsonObject
                                .getString(RESPONSE_ROUTE_LONGITUDE);
                        gpsTime = jsonObject
                                .getString(RESPONSE_GPS_TIME);
                        gpsSpeed = jsonObject.getString(RESPONSE_GPS_SPEED);
                        gpsCreatedOn = jsonObject
                                .getString(RESPONSE_GPS_CREATED_ON);

                        MarkerGps myGps = new MarkerGps(gpsId, gpsSchoolId,
                                gpsBusId, gpsLatitude, gpsLongitude, gpsTime,
                                gpsSpeed, gpsRouteId, gpsCreatedOn);

                        allGps.add(myGps);
                    }

                    showGpsOnMap();
                } catch (Exception ex) {
                    Log.e("** Error Gps response", "" + ex);
                    ex.printStackTrace();

                }

                if (allRoutes == null) {
                    allRoutes = new ArrayList<MarkerRouteConfig>();
                }

                try {

                    JSONArray configArray = ResponseObject.getJSONArray(RESPONSE_INDIVIDUAL_CONFIG_ROUTE_HISTORY);

                    String recordId;
                    String routeId;
                    String schoolId;
                    String sequenceNo;
                    String createdOn;
                    double latitude;
                    double longitude;

                    for (int i = 0; i < configArray.length(); i++) {
                        JSONObject jsonObject = configArray.getJSONObject(i);

                        recordId = jsonObject.getString(RESPONSE_ROUTE_RECORD_ID);
                        routeId = jsonObject.getString(RESPONSE_ROUTE_ID);
                        schoolId = jsonObject.getString(RESPONSE_SCHOOL_ID);
                        sequenceNo = jsonObject.getString(RESPONSE_SEQUENCE_NO);
                        createdOn = jsonObject.getString(RESPONSE_CREATED_ON);
                        latitude = Double.parseDouble(jsonObject.getString(RESPONSE_LATITUDE));
                        longitude = Double.parseDouble(jsonObject.getString(RESPONSE_LONGITUDE));

                        MarkerRouteConfig myRoute = new MarkerRouteConfig(
                                recordId, routeId, schoolId, sequenceNo,
                                createdOn, latitude, longitude);

                        allRoutes.add(myRoute);
                    }

                    showRouteOnMap();
                } catch (Exception ex) {
                    Log.e("** Error routes", "" + ex);
                    ex.printStackTrace();
                }

                // Trail and route points arrive in one reply, so both flags clear here, and the
                // progress dialog closes once the bus is loaded.
                isGps = false;
                isConfig = false;

                dismissDialog();
            }

            // Current position: creates the bus marker on the first reply, titled with the bus
            // name, and moves it afterwards. busInfo is made here if needed and given the name,
            // route id and reported time; the window is reopened when the bus is the one chosen,
            // and busClick recenters if the camera still follows the bus.
            if (key.equals(RESPONSE_INDIVIDUAL_HISTORY + targetBusId)) {

                try {
                    JSONObject bus = ResponseObject
                            .getJSONObject(RESPONSE_INDIVIDUAL_HISTORY);
                    String busId;
                    String latitude;
                    String longitude;
                    String gpsTime;
                    String createdOn;

                    busId = bus.getString(RESPONSE_BUS_ID);
                    latitude = bus.getString(RESPONSE_LATITUDE);
                    longitude = bus.getString(RESPONSE_LONGITUDE);
                    gpsTime = bus.getString(RESPONSE_GPS_TIME);
                    createdOn = bus.getString(RESPONSE_CREATED_ON);

                    busLatLng = new LatLng(Double.parseDouble(latitude),
                            Double.parseDouble(longitude));

                    if (busMarker == null) {
                        busOption = new MarkerOptions()
                                .position(busLatLng)
                                .title("" + targetBusName)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.map_icon_bus));
                        busMarker = mMap.addMarker(busOption);
                    } else {
                        busMarker.setPosition(busLatLng);
                    }

                    if (busInfo == null) {
                        busInfo = new MarkerBusInfoWindow();
                    }

                    Log.d("^** individual history", "GPS TIME " + gpsTime);

                    busInfo.setValues(targetBusName, "" + routeId, "", gpsTime);

                    setBusInfoWindowAdapter();
                    if (shownInfoWindow == 2) {
                        busMarker.showInfoWindow();
                    }
                    if (selection == SELECTION_BUS) {
                        try {
                            busClick();
                        } catch (Exception ex) {
                            Log.e("** Error 15", "" + ex);
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("** Error history ", "" + ex);
                    ex.printStackTrace();
                }

                isCurrent = false;
            }

            // Stop records are appended to allStops and drawn, and isStop is cleared whether or
            // not parsing succeeds.
            if (key.equals(RESPONSE_GET_ROUTE_STOP + targetBusId)) {

                if (allStops == null) {
                    allStops = new ArrayList<MarkerStop>();
                }

                try {
                    JSONArray stopArray = ResponseObject
                            .getJSONArray(RESPONSE_GET_ROUTE_STOP);
                    String pointId;
                    String stopName;
                    String stopType;
                    double latitude;
                    double longitude;

                    for (int i = 0; i < stopArray.length(); i++) {
                        JSONObject jsonObject = stopArray.getJSONObject(i);

                        pointId = jsonObject.getString(RESPONSE_POINT_ID);
                        stopName = jsonObject
                                .getString(RESPONSE_STOP_NAME);
                        stopType = jsonObject.getString(RESPONSE_STOP_TYPE);
                        latitude = Double.parseDouble(jsonObject
                                .getString(RESPONSE_LATITUDE));
                        longitude = Double.parseDouble(jsonObject
                                .getString(RESPONSE_LONGITUDE));

                        MarkerStop myStop = new MarkerStop(pointId, stopName,
                                stopType, latitude, longitude);

                        allStops.add(myStop);
                    }

                    showStopOnMap();
                } catch (Exception ex) {
                    Log.e("** Error stops response", "" + ex);
                    ex.printStackTrace();

                }

                isStop = false;

            }

            // Reads drivers and then attendees into allStaff, then picks, for the tracked bus, the
            // last driver and the last attendee held. Example: two driver records for the bus
            // leave the second one as driver.
            if (key.equals(RESPONSE_DRIVER_SWIPE + targetBusId)) {
                if (allStaff == null) {
                    allStaff = new ArrayList<StaffInformation>();
                }
                try {
                    JSONArray driversArray = ResponseObject.getJSONArray(RESPONSE_DRIVER_SWIPE);

                    JSONArray attendeesArray = ResponseObject.getJSONArray(RESPONSE_ATTENDEE_SWIPE);

                    int staffId;
                    int busId;
                    int schoolId;
                    String cardUid;
                    String staffName;
                    String mainPhone;
                    String alternatePhone;
                    String type;
                    String triggerDateTime;

                    for (int i = 0; i < driversArray.length(); i++) {
                        JSONObject jsonObject = driversArray.getJSONObject(i);

                        staffId = jsonObject.getInt(RESPONSE_STAFF_ID);
                        busId = jsonObject.getInt(RESPONSE_BUS_ID);
                        schoolId = jsonObject.getInt(RESPONSE_SCHOOL_ID);
                        cardUid = jsonObject.getString(RESPONSE_CARD_UID);
                        staffName = jsonObject.getString(RESPONSE_STAFF_NAME);
                        mainPhone = jsonObject.getString(RESPONSE_MAIN_PHONE);
                        alternatePhone = jsonObject.getString(RESPONSE_ALTERNATE_PHONE);
                        type = jsonObject.getString(RESPONSE_TYPE);
                        triggerDateTime = jsonObject.getString(RESPONSE_TRIGGER_DATETIME);

                        StaffInformation staffInfo = new StaffInformation();
                        staffInfo.setValues(staffId, cardUid, staffName,
                                mainPhone, alternatePhone, type,
                                triggerDateTime, busId, schoolId);

                        allStaff.add(staffInfo);
                    }

                    for (int i = 0; i < attendeesArray.length(); i++) {
                        JSONObject jsonObject = attendeesArray.getJSONObject(i);

                        staffId = jsonObject.getInt(RESPONSE_STAFF_ID);
                        busId = jsonObject.getInt(RESPONSE_BUS_ID);
                        schoolId = jsonObject.getInt(RESPONSE_SCHOOL_ID);
                        cardUid = jsonObject.getString(RESPONSE_CARD_UID);
                        staffName = jsonObject.getString(RESPONSE_STAFF_NAME);
                        mainPhone = jsonObject.getString(RESPONSE_MAIN_PHONE);
                        alternatePhone = jsonObject.getString(RESPONSE_ALTERNATE_PHONE);
                        type = jsonObject.getString(RESPONSE_TYPE);
                        triggerDateTime = jsonObject.getString(RESPONSE_TRIGGER_DATETIME);

                        StaffInformation staffInfo = new StaffInformation();
                        staffInfo.setValues(staffId, cardUid, staffName,
                                mainPhone, alternatePhone, type,
                                triggerDateTime, busId, schoolId);

                        allStaff.add(staffInfo);
                    }

                    StaffInformation driver = null;
                    StaffInformation attendant = null;

                    for (StaffInformation staff : allStaff) {
                        if (staff.getBusId() == targetBusId) {
                            switch (staff.getType()) {
                                case "driver":
                                    driver = staff;
                                    break;
                                case "attendee":
                                    attendant = staff;
                                    break;
                            }
                        }
                    }

                    // busInfo is created by the position reply. If it does not exist yet, the
                    // staff is shown after a later reply.
                    if (driver != null || attendant != null) {
                        busInfo.setStaffInfo(driver, attendant);
                        setBusInfoWindowAdapter();
                        if (shownInfoWindow == 2) {
                            busMarker.showInfoWindow();
                        }
                    }

                    isStaff = false;
                } catch (Exception ex) {
                    Log.e("** Error 16", "Staff Not Available: " + ex);
                    ex.printStackTrace();
                }

                isStaff = false;
            }

        } else if (!status.equals("Success")) {
            // Only the first failure shows the toast and clears all the busy flags. isShowTimeOut
            // is not reset in this class; every failure clears the flags of its own request.
            if (!isShowTimeOut) {
                Toast.makeText(IndividualBusTrackingScreen.this,
                        "Connection Timeout. Please check speed of your Internet connection.", Toast.LENGTH_LONG).show();

                isShowTimeOut = true;
                abortThread = false;

                isSchool = false;
                isBus = false;
                isGps = false;
                isConfig = false;
                isCurrent = false;
                isStop = false;
                isStaff = false;
            }
            if (key.equals(RESPONSE_ALL_BUS)) {
                isBus = false;
            } else if (key.equals(RESPONSE_ALL_SCHOOL)) {
                isSchool = false;
            } else if (key.equals(RESPONSE_INDIVIDUAL_GPS_ROUTE_HISTORY + targetBusId)) {
                isGps = false;
                isConfig = false;
            } else if (key.equals(RESPONSE_INDIVIDUAL_HISTORY + targetBusId)) {
                isCurrent = false;
            } else if (key.equals(RESPONSE_DRIVER_SWIPE + targetBusId)) {
                isStaff = false;
            }
        }

        // Runs after every reply that reaches it, so a refresh is considered each time a request
        // finishes.
        startThread();

    }

    /**
     * Schedules a one-off reload. The thread starts only when not paused and none of the bulk
     * flags is set, so in a batch of four requests only the reply that clears the last flag starts
     * it. isCurrent and isStop are not checked, so a position reply also schedules one when the
     * bulk requests are idle.
     */
    private void startThread() {

        // Refresh all data after 15 seconds
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(15000);
                    // The first wake-up ends initial loading, after which camera moves away from
                    // the bus count as the user panning.
                    initialLoading = false;
                    callWebService();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if (!abortThread && !isBus && !isSchool && !isGps && !isConfig && !isStaff) {
            thread.start();
        } else if (!routeId.equals("0")) {

            if (!isSetRouteConfig) {

            }
        }
    }

    /**
     * Sets every busy flag and abortThread and cancels the GPS poll's timer, so callWebService,
     * startThread and the GPS poll send nothing while paused. It also records this screen as the
     * last one opened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        abortThread = true;

        isSchool = true;
        isBus = true;
        isGps = true;
        isConfig = true;
        isCurrent = true;
        isStaff = true;
        gpsTimer.cancel();

        DBConstants dbConstant = DBConstants.getInstance();
        dbConstant.saveValue(this, "last_open_activity", this.getClass().getName());

        try {
            if (thread != null || thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception ex) {
            Log.e("** Error 1", "" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Clears the flags so requests can run again, and starts the GPS poll's timer afresh. When
     * thread is still null, the isInterrupted call throws into the catch and no refresh is
     * scheduled here; the next response schedules it instead.
     */
    @Override
    protected void onResume() {
        super.onResume();

        abortThread = false;
        isSchool = false;
        isBus = false;
        isGps = false;
        isConfig = false;
        isCurrent = false;
        isStop = false;
        isStaff = false;
        // gpsTimer exists here because onCreate armed it through callWebServiceOfGPS; cancel
        // followed by start restarts the full 15-second count.
        gpsTimer.cancel();
        gpsTimer.start();

        try {
            if (thread != null || thread.isInterrupted()) {
                startThread();
            }
        } catch (Exception ex) {
            Log.e("** Error 2", "Thread didn't interrupted: " + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing after the default handling makes sure the screen closes, including when called
        // from the cancelled bus picker.
        super.onBackPressed();
        this.finish();
    }
}
