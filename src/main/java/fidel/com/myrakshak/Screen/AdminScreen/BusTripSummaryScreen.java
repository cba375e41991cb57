/*
 * Shows the recorded GPS track of one bus for one day on a Google map and replays it as a moving
 * bus marker. onCreate sets up the views and calls callWebService, which sends up to three
 * requests (all buses, all schools, the chosen bus's GPS history) and marks each one outstanding
 * with the isBus, isSchool and isGps flags. gotResponse tells the replies apart by their cause
 * tag, fills the lists, builds the spinners and clears the matching flag, and the progress dialog
 * closes once all three flags are false. Only points inside the date and time window picked in
 * showDateTimeDialog are kept, and they are joined into a polyline. Play hands control to
 * playPauseMimic, which animates one segment at a time through animateMarker, whose end listener
 * calls playPauseMimic again until the points run out.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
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
import fidel.com.myrakshak.Utility.DoubleArrayEvaluator;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.MarkerBus;
import fidel.com.myrakshak.Utility.MarkerGps;
import fidel.com.myrakshak.Utility.MarkerRouteConfig;
import fidel.com.myrakshak.Utility.MarkerSchool;
import fidel.com.myrakshak.Utility.MarkerStop;
import fidel.com.myrakshak.Utility.StaffInformation;
import fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display total details of the Buses trip for the particular day.
 */
public class BusTripSummaryScreen extends AppCompatActivity implements OnMapReadyCallback, CommunicationWorkerDelegate, View.OnClickListener, AdminNavigationDrawerComponent.NavigationDrawerDelegate, SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate {

    /**
     * Null until onMapReady runs; every marker, polyline and camera call in this screen goes
     * through it.
     */
    private GoogleMap mMap;
    /**
     * Zoom used by every camera move. The camera listener set in onMapReady overwrites it with the
     * user's current zoom, so recentring on a bus or school keeps that zoom. Starts at 14.
     */
    private float zoomLevel = 14;
    private SupportMapFragment mapFragment;
    /**
     * Each of these layouts gets this activity as its click listener, but onClick acts only on the
     * date, play/pause and stop ids.
     */
    private LinearLayout bottomLayout, schoolLayout, busLayout, dateLayout, playPauseLayout, stopLayout;
    private Spinner schoolSpinner, busSpinner;
    /**
     * Extras stored under KEY_INDIVIDUAL_BUS. When not null, the screen was opened for one bus: it
     * sets the target bus, turns on the toolbar up button and routes the home item to back in
     * onOptionsItemSelected.
     */
    private Bundle bundle;
    /**
     * Spinner progress dialog shown before each fetch. gotResponse dismisses it only when no
     * request is still outstanding.
     */
    private ProgressDialog dialog;

    //Flags
    private boolean isSchool = false, isBus = false, isGps = false, authenticationStatus = true, isSetSchoolAdapter = false, isSetStopAdapter = false, isSetBusAdapter = false;

    //All required ArrayList and arrays.
    private ArrayList<MarkerBus> allBuses;
    /**
     * Rebuilt from each school reply and filtered by mySchoolId; originalSchoolSpinnerPosition
     * indexes into it, and its order matches the schools array and the school spinner rows.
     */
    private ArrayList<MarkerSchool> allSchools;
    /**
     * Kept GPS points of the target bus, in reply order. Null means no track is loaded, and in
     * that case the play button fetches again instead of playing.
     */
    private ArrayList<MarkerGps> allGps;
    private ArrayList<MarkerStop> allStops;
    private ArrayList<StaffInformation> allStaff;
    /**
     * Route config points are appended on every GPS reply; it goes back to null only when another
     * bus is chosen in the bus spinner.
     */
    private ArrayList<MarkerRouteConfig> allRoutes;
    /**
     * buses first holds every bus name for the picker dialog, then setBusSpinner replaces it with
     * the names of the selected school's buses; schools holds the names of allSchools in the same
     * order.
     */
    private String[] buses, stops, schools;
    private LatLng[] stopLatLng, gpsLatLng, schoolLatLng, routeLatLng;
    private LatLng busLatLng;
    private Marker[] stopMarkers, gpsMarkers, schoolMarkers, routeMarkers;
    private Marker busMarker;
    private MarkerOptions[] stopOptions, gpsOptions, schoolOptions, routeOptions;
    private MarkerOptions busOption;

    //required strings
    private String routeId = "0", mySchoolId = "0", dateOfGps = "", fromTime = "", toTime = "";

    //required Integers
    private int index = 0, targetBusId = 0, originalSchoolSpinnerPosition = 0, oneMinuteDuration = 100, ratingSpeedDuration = 50;
    /**
     * VALUE_LOW_SPEED and VALUE_MEDIUM_SPEED are used as durations in milliseconds for one
     * animated segment, so the larger value, 500, gives the slower replay.
     */
    private final static int VALUE_HIGH_SPEED = 5, VALUE_MEDIUM_SPEED = 50, VALUE_LOW_SPEED = 500;
    /**
     * Shows the pause icon while a replay runs and the play icon otherwise; playPauseMimic and the
     * stop button set it.
     */
    private ImageView playPause;
    /**
     * True while replay should go on. playPauseMimic checks it before each segment, so setting it
     * false lets the segment in flight finish and then ends the chain.
     */
    private boolean play = false;
    private SeekBar speedSeek;
    /**
     * Name of the bus being replayed; it fills the info window values and picks the matching row
     * when the bus spinner is built.
     */
    private String targetBusName = "";

    //Polyline variables
    private PolylineOptions polylineOptions, gpsPath;
    /**
     * The polyline now drawn for the loaded track; clearGpsData removes it from the map before a
     * new track is fetched.
     */
    private Polyline gpsLine;

    //all keys required for api.
    private final static String
            REQUEST_TOKEN = "token",
            REQUEST_TYPE = "type",
            REQUEST_SCHOOL_ID = "school_id",
            REQUEST_DATE = "date",
            REQUEST_ROUTE_ID = "route_id",
            REQUEST_ROUTE_TYPE = "type",
            REQUEST_BUS_ID = "bus_id";


    //all responce strings for api
    private final static String RESPONSE_SCHOOL_STATUS = "status", RESPONSE_SCHOOL_NAME = "school_name", RESPONSE_SCHOOL_ID = "school_id", RESPONSE_SCHOOL_LATITUDE = "school_latitude", RESPONSE_SCHOOL_LONGITUDE = "school_longitude", RESPONSE_SCHOOL_SMS_FLAG = "SMSflag";
    /**
     * The all-bus and GPS parsers in gotResponse also read their coordinates under these
     * stop_latitude and stop_longitude keys, not under the RESPONSE_GPS_ coordinate keys.
     */
    private final static String RESPONSE_STOP_TYPE = "type", RESPONSE_STOP_NAME = "stop_name", RESPONSE_LATITUDE = "stop_latitude", RESPONSE_LONGITUDE = "stop_longitude", RESPONSE_CREATED_ON = "created_on", RESPONSE_POINT_ID = "point_id";
    private final static String RESPONSE_BUS_ID = "bus_id", RESPONSE_BUS_NAME = "bus_name", RESPONSE_BUS_FUEL = "fuel";
    private final static String RESPONSE_GPS_ID = "gps_id", RESPONSE_GPS_BUS_ID = "bus_id", RESPONSE_GPS_ROUTE_ID = "route_id", RESPONSE_GPS_LATITUDE = "school_latitude", RESPONSE_GPS_LONGITUDE = "school_longitude", RESPONSE_GPS_TIME = "on_day_time", RESPONSE_GPS_SPEED = "speed", RESPONSE_GPS_CREATED_ON = "created_on";
    private final static String RESPONSE_ROUTE_RECORD_ID = "record_id", RESPONSE_ROUTE_ID = "route_id", RESPONSE_SEQUENCE_NO = "sequence_no", RESPONSE_ROUTE_TIME = "created_on", RESPONSE_ROUTE_LATITUDE = "stop_latitude", RESPONSE_ROUTE_LONGITUDE = "stop_longitude";

    //GET key required for API
    private final static String VALUE_ROUTE_TYPE = "getRoute", VALUE_ROUTE_STOP = "getRouteStop", VALUE_INDIVIDUAL_BUS_ALL = "individualBusAll", VALUE_ALL_CURRENT = "allCurrent", VALUE_INDIVIDUAL_CURRENT = "individualCurrent", VALUE_INDIVIDUAL_HISTORY = "individualHistory";

    //Response keys of API
    private final static String RESPONSE_GET_ROUTE = "getRoute", RESPONSE_GET_ROUTE_STOP = "getRouteStop", RESPONSE_ALL_BUS = "AllBusLocation", RESPONSE_ALL_SCHOOL = "AllSchool", RESPONSE_INDIVIDUAL_BUS_GPS = "IndividualBusAllGPSLocation", RESPONSE_INDIVIDUAL_BUS_CONFIG = "IndividualBusConfigLocation", RESPONSE_INDIVIDUAL_HISTORY = "IndividualBusLocation", RESPONSE_LOCATION_HISTORY = "LocationHistory";

    //GET URL required for API
    private final static String REQUEST_URL_ALL_BUS = ApiConstant.WS_ADMIN_ALL_BUSES, REQUEST_URL_ALL_SCHOOLS = ApiConstant.WS_ADMIN_SCHOOL_URL;

    //UI variables.
    private AlertDialog.Builder alert = null;
    /**
     * Shows dateOfGps; set once in init and again when the date dialog's OK is pressed.
     */
    private TextView dateText;
    /**
     * alertCalendarFrom is filled when the date dialog opens and is used only to format the
     * default from-time.
     */
    private Calendar alertCalendarFrom, alertCalendarTill;
    /**
     * Created on the first replayed segment and refreshed with the bus name, routeId and point
     * time on each later segment.
     */
    private MarkerBusInfoWindow busInfo = null;

    /**
     * init must run before callWebService because it sets the target bus, the date and the
     * progress dialog that the request code reads. The map itself only arrives later, through
     * onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_trip_summary);
        init();
        callWebService();
    }

    // Initialize the all objects all views present in this activity's screen.
    private void init() {
        // getMapAsync returns at once; mMap stays null until onMapReady is called.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        bottomLayout = (LinearLayout) findViewById(R.id.map_layout_bottom);

        schoolLayout = (LinearLayout) findViewById(R.id.map_layout_school);
        busLayout = (LinearLayout) findViewById(R.id.map_layout_bus);

        dateLayout = (LinearLayout) findViewById(R.id.linearLayout_date_picker);
        playPauseLayout = (LinearLayout) findViewById(R.id.linearLayout_play_pause);
        stopLayout = (LinearLayout) findViewById(R.id.linearLayout_stop);

        schoolSpinner = (Spinner) findViewById(R.id.map_spinner_school);
        busSpinner = (Spinner) findViewById(R.id.map_spinner_bus);
        dateText = (TextView) findViewById(R.id.txt_bus_trip_date);

        playPause = (ImageView) findViewById(R.id.image_view_play_pause);
        speedSeek = (SeekBar) findViewById(R.id.speedSeekBar);
        // Starts the bar at the middle snap point, which matches the initial ratingSpeedDuration
        // of 50 ms per segment.
        speedSeek.setProgress(VALUE_MEDIUM_SPEED);

        Calendar calendar = Calendar.getInstance();
        // dateOfGps defaults to today in yyyy-MM-dd, the form sent as the date parameter and
        // parsed together with the times in gotResponse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        dateOfGps = sdf.format(calendar.getTime());
        dateText.setText("" + dateOfGps);

        // Touches outside the dialog do not close it, so it stays up until gotResponse dismisses
        // it.
        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while map is loading...");

        bundle = getIntent().getBundleExtra("KEY_INDIVIDUAL_BUS");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);

        //Check if there is Bundle data.
        //If yes then this activity is opened for an individual bus else it is opened from the navigationDrawer.
        if (bundle != null) {
            // A targetBusId above 0 makes callWebService also ask for the schools and this bus's
            // GPS. mySchoolId keeps its initial "0" on this path, so the admin drawer is built
            // below.
            targetBusId = bundle.getInt("KEY_BUS_ID");
            targetBusName = bundle.getString("KEY_BUS_NAME");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            // With no target bus only the all-bus list is fetched, and the picker dialog in
            // showBusListDialog then asks the user for a bus.
            targetBusId = 0;
            DBConstants dbConstants = new DBConstants();
            mySchoolId = dbConstants.getValue(getApplicationContext(), "school_id");
            toolbar.setNavigationIcon(R.drawable.menu_expand);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Create navigation drawer according to the login user.
        if (mySchoolId.equals("0"))
            createNavigationDrawer();
        else createSubAdminNavigationDrawer();

        // Sets the all listeners and handlers present in this activity's screen.
        schoolLayout.setOnClickListener(this);
        busLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        playPauseLayout.setOnClickListener(this);
        stopLayout.setOnClickListener(this);

        // Listener to change plotting speed when seekBar's progress changes.
        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last value reported while dragging; it is only acted on when the touch ends.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the bar to one of three points. 0 to 33 snaps to 0 with 500 ms per
                // segment, 66 to 100 snaps to 100 with oneMinuteDuration, and anything between
                // snaps to 50 with 50 ms. Example: releasing at 40 snaps to 50 and sets 50 ms.
                if (progress <= 33) {
                    progress = 0;
                    ratingSpeedDuration = VALUE_LOW_SPEED;
                } else if (progress >= 66) {
                    progress = 100;
                    ratingSpeedDuration = oneMinuteDuration;
                } else {
                    progress = 50;
                    ratingSpeedDuration = VALUE_MEDIUM_SPEED;
                }
                // When the snapped value differs, setProgress reports it back through
                // onProgressChanged, so the progress field ends up equal to the snapped point.
                speedSeek.setProgress(progress);
            }
        });
        // Shown before onCreate calls callWebService, so it covers the first fetch; gotResponse
        // dismisses it.
        dialog.show();
    }

    //This method is call for setting up data to the options menu of toolbar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a bundle, the home or up item goes back and every item is then passed to the
        // default handling; without a bundle every item is reported as handled here.
        boolean flag = false;
        if (bundle != null) {
            if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
                onBackPressed();
            }
            flag = super.onOptionsItemSelected(item);
        } else
            flag = true;

        return flag;
    }

    /**
     * Only the date, play/pause and stop layouts are acted on; the school and bus layouts fall
     * through to the default case.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linearLayout_date_picker:
                showDateTimeDialog();
                break;

            case R.id.linearLayout_play_pause:
                // allGps is null when no track was ever loaded or clearGpsData dropped it, so the
                // tap fetches again. The three flags are cleared first because callWebService
                // sends nothing while any of them is set.
                if (allGps != null) {
                    // Turning play on starts or resumes the segment chain from index; turning it
                    // off lets the running segment finish, and the next playPauseMimic call then
                    // only shows the play icon.
                    play = !play;
                    playPauseMimic();
                } else {
                    dialog.show();
                    isSchool = isBus = isGps = false;
                    playPause.setImageResource(R.drawable.ic_play);
                    callWebService();
                }
                break;

            case R.id.linearLayout_stop:
                // Stop keeps allGps and the drawn polyline but rewinds index to 0 and removes the
                // bus marker, so the next play starts again from the first point.
                playPause.setImageResource(R.drawable.ic_play);
                stopMimic();
                break;

            default:
                break;
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Keeps track of the zoom level and moves the camera to the initial position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Replies can reach gotResponse before this runs; until then mMap is null.
        mMap = googleMap;
        // Keeps zoomLevel equal to the user's current zoom so the later moveCamera calls do not
        // reset it.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                zoomLevel = cameraPosition.zoom;
            }
        });
        // Fixed first view, kept until a track, a school or the bus marker moves the camera.
        LatLng latLng = new LatLng(18.539098, 73.899050);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
    }

    //Clears all GPS data.
    private void clearGpsData() {
        // Resets everything tied to the loaded track so the next GPS reply starts from empty: the
        // point list, the polyline on the map, the bus marker, the path options and the replay
        // position. It runs before a refetch for a new date or a new bus.
        Log.d("***", "Clearing GPS data from map.");
        if (allGps != null) allGps.removeAll(allGps);
        allGps = null;
        if (gpsLine != null) gpsLine.remove();
        gpsLine = null;
        if (busMarker != null) busMarker.remove();
        busMarker = null;
        // Dropping gpsPath makes gotResponse start a fresh PolylineOptions, so points of the
        // previous track are not drawn again with the new ones.
        if (gpsPath != null) gpsPath = null;
        if (busMarker != null) busMarker = null;
        play = false;
        index = 0;
    }

    //Stops playing of gps.
    private void stopMimic() {
        // Called at the end of a track, on replay errors and from the stop button. play and index
        // are reset before remove(), so when busMarker is already null the exception is swallowed
        // with those two already cleared.
        try {
            play = false;
            index = 0;
            busMarker.remove();
            busMarker = null;
        } catch (Exception ex) {
        }

    }

    //Recursive function for playing of gps.
    private void playPauseMimic() {
        // Each call advances one segment: index is increased first, then the move from
        // allGps[index - 1] to allGps[index] is animated, and animateMarker's end listener calls
        // this method again. Example with 3 points: the first call gives index 1 and animates
        // point 0 to point 1, the next gives index 2 and animates 1 to 2, the third gives index 3,
        // which is not below the size, so replay stops.
        try {
            if (play) {
                index++;
                // busOption is built once, at the first point, and reused for every marker added
                // later; after that only its title changes per segment.
                if (busOption == null) {
                    // With an empty allGps this get throws, and the catch below shows the no-data
                    // message and stops replay.
                    MarkerGps busStartGps = allGps.get(index - 1);
                    LatLng busLatLng = new LatLng(Double.parseDouble(busStartGps.getGpsLatitude()), Double.parseDouble(busStartGps.getGpsLongitude()));
                    String time = busStartGps.getTimeOfGps();
                    busOption = new MarkerOptions()
                            .position(busLatLng)
                            .title("" + time)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_bus));
                }
                MarkerGps startGps, stopGps;
                LatLng start, stop;
                Log.d("**", "GPS size " + allGps.size());
                playPause.setImageResource(R.drawable.ic_pause);
                if (index < allGps.size()) {
                    startGps = allGps.get(index - 1);
                    String time = startGps.getTimeOfGps();
                    start = new LatLng(Double.parseDouble(startGps.getGpsLatitude()), Double.parseDouble(startGps.getGpsLongitude()));
                    stopGps = allGps.get(index);
                    stop = new LatLng(Double.parseDouble(stopGps.getGpsLatitude()), Double.parseDouble(stopGps.getGpsLongitude()));
                    // The info window values are created once and then refreshed on every segment.
                    if (busInfo == null) {
                        busInfo = new MarkerBusInfoWindow();
                    }
                    // routeId is the field, which only ever holds "0" here; the route ids read per
                    // point in gotResponse are local and are not stored in it.
                    busInfo.setValues(targetBusName, "" + routeId, "", time);
                    busOption.title("" + time);
                    // busMarker is still null on the first segment; animateMarker adds it on the
                    // first animation frame.
                    if (busMarker != null) {
                        busMarker.setTitle("" + time);
                        busMarker.showInfoWindow();
                    }
                    Log.d("**", "index " + index);
                    // ratingSpeedDuration, set by the seek bar, is the length of this one segment
                    // in milliseconds.
                    animateMarker(start, stop, ratingSpeedDuration, index, true);
                } else {
                    // Past the last point: index rewinds and the marker goes away, so pressing
                    // play again replays the whole track from the start.
                    stopMimic();
                    playPause.setImageResource(R.drawable.ic_play);
                }
            } else {
                // Reached when play was turned off. The chain ends here, and index keeps the last
                // segment played, so the next play continues with the following one.
                playPause.setImageResource(R.drawable.ic_play);
            }
        } catch (Exception e) {
            // Any failure, such as a coordinate that Double.parseDouble cannot read, ends replay
            // with the no-data message and the play icon.
            e.printStackTrace();
            Toast.makeText(this, "There is no data present for the bus for the selected date. Please choose different date and try again.", Toast.LENGTH_LONG).show();
            playPause.setImageResource(R.drawable.ic_play);
            stopMimic();
        }
    }

    //Added animation for the shifting of bus on the map.
    private void animateMarker(LatLng from, LatLng to, long duration, int index, boolean isShowMarker) {
        // Latitude and longitude are moved together as one two-element array, and the decelerating
        // curve makes the marker slow down as it nears each point.
        double[] start = {from.latitude, from.longitude};
        double[] end = {to.latitude, to.longitude};
        ValueAnimator latLngAnimator = ValueAnimator.ofObject(new DoubleArrayEvaluator(), start, end);
        latLngAnimator.setInterpolator(new DecelerateInterpolator());
        // With isShowMarker false the animator runs for 0 ms and has no update listener, so only
        // the end listener fires and the chain moves on without drawing.
        if (isShowMarker) {
            latLngAnimator.setDuration(duration);
            latLngAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        double[] latLng = (double[]) animation.getAnimatedValue();
                        busLatLng = new LatLng(latLng[0], latLng[1]);
                        // The first frame adds the marker from busOption; later frames only move
                        // it. The camera follows every frame at the current zoomLevel.
                        if (busMarker == null) {
                            busMarker = mMap.addMarker(busOption);
                        } else {
                            busMarker.setPosition(busLatLng);
                        }
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng, zoomLevel));
                    } catch (Exception ex) {
                    }
                }
            });
        } else {
            latLngAnimator.setDuration(0);
        }
        // The end listener is what keeps replay going: each finished segment calls playPauseMimic,
        // which decides from play and index whether another segment follows.
        latLngAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playPauseMimic();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        latLngAnimator.start();
    }

    //Shows dialog.
    private void showBusListDialog() {

        // buses is allocated and filled once, with every bus for the picker. setBusSpinner later
        // replaces it with the names of the current school's buses.
        if (buses == null) {
            buses = new String[allBuses.size()];
            for (int i = 0; i < allBuses.size(); i++) {
                buses[i] = allBuses.get(i).getBusName();
            }
        }

        // The picker appears only while no bus is chosen and only once per screen, because alert
        // stays set after it is built. Choosing a row sets the target bus and fetches its data;
        // cancelling leaves the screen.
        if (targetBusId == 0 && alert == null) {

            alert = new AlertDialog.Builder(this);
            alert.setTitle("Select any Bus to Continue.");
            ArrayAdapter<String> busArrAdpt = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice, buses);
            alert.setSingleChoiceItems(busArrAdpt, allBuses.size(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Selected", "Item " + which);
                    // which is a position in allBuses, since the picker lists every bus in that
                    // order.
                    targetBusId = Integer.parseInt(allBuses.get(which).getBusId());
                    targetBusName = allBuses.get(which).getBusName();
                    busSpinner.setSelection(which);
                    dialog.dismiss();
                    // Inside this listener dialog is the picker's DialogInterface, so the progress
                    // dialog has to be reached through BusTripSummaryScreen.this.
                    BusTripSummaryScreen.this.dialog.show();
                    callWebService();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BusTripSummaryScreen.this.onBackPressed();
                }
            });
            // Clears the flags so that callWebService, called when a row is chosen, is not held
            // back by a request marked as outstanding.
            isSchool = isGps = isBus = false;
            alert.show();
        }

        // Runs whether or not the picker was shown; setBusSpinner does nothing while its adapter
        // is already set.
        setBusSpinner();
    }

    /**
     * Builds the bus spinner once per school choice; isSetBusAdapter stays true until the school
     * spinner picks another school. Two passes over allBuses first count and then copy the names
     * of the buses whose school id matches allSchools[originalSchoolSpinnerPosition], and buses is
     * resized to that count. Example: 5 buses, 2 of them in the selected school, give a 2-element
     * array in allBuses order.
     */
    private void setBusSpinner() {
        if (!isSetBusAdapter) {
            int i = 0;
            for (MarkerBus markerBus : allBuses) {
                if (markerBus.getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                    i++;
                }
            }
            buses = new String[i];
            i = 0;
            for (MarkerBus markerBus : allBuses) {
                if (markerBus.getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                    buses[i] = markerBus.getBusName();
                    i++;
                }
            }


            busSpinner.setAdapter(new ArrayAdapter(BusTripSummaryScreen.this, android.R.layout.simple_spinner_dropdown_item, buses));
            // Selects the row of the target bus by name; with duplicate names the last match wins.
            for (int j = 0; j < buses.length; j++) {
                if (buses[j].equals(targetBusName)) {
                    busSpinner.setSelection(j);
                }
            }

            // A touch on the spinner recentres the map on the replaying bus and shows its info
            // window. Returning false lets the spinner open as usual. Before any replay busLatLng
            // or busMarker is null, and the catch only logs it.
            busSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng, zoomLevel));
                        busMarker.showInfoWindow();
                    } catch (Exception ex) {
                        Log.e("** Error", "" + ex);
                        ex.printStackTrace();
                    }
                    return false;
                }
            });

            busSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The rows hold the chosen school's buses: the row's bus is found in allBuses by name.
                    String rowName = parent.getItemAtPosition(position).toString();
                    // With duplicate names the last matching bus in allBuses wins; if no name
                    // matches, position keeps the row number.
                    for (int j = 0; j < allBuses.size(); j++) {
                        if (allBuses.get(j).getBusName().equals(rowName)) position = j;
                    }
                    int busId = Integer.parseInt(allBuses.get(position).getBusId());
                    String busName = allBuses.get(position).getBusName();
                    String targetTime = allBuses.get(position).getBusTimeOfGps();
                    // A newly picked bus starts with routeId "0" until its data arrives.
                    routeId = "0";
                    if (busMarker != null)
                        busMarker.showInfoWindow();
                    if (busInfo != null)
                        busInfo.setValues(targetBusName, routeId, "", targetTime);
                    // Flags are cleared so that the callWebService call below actually sends its
                    // requests.
                    isSchool = isGps = isBus = false;
                    // Only a switch to a different bus fetches again; picking the bus already
                    // replayed changes nothing. targetBusId 0 means the picker dialog has not
                    // chosen a bus yet, so this path is skipped.
                    if (targetBusId > 0 && targetBusId != busId) {
                        try {
                            // Drops the loaded track, routes, stops and schools so the replies to
                            // the fetch below rebuild them for the new bus.
                            allGps = null;
                            allRoutes = null;
                            allStops = null;
                            allSchools = null;
                            stops = null;
                            stopLatLng = gpsLatLng = routeLatLng = null;
                            stopMarkers = gpsMarkers = routeMarkers = null;
                            stopOptions = gpsOptions = routeOptions = null;
                            polylineOptions = null;
                        } catch (Exception ex) {

                        }
                        targetBusId = busId;
                        targetBusName = busName;
                        // Also removes the old polyline and bus marker from the map and rewinds
                        // replay to the first point.
                        clearGpsData();
                        dialog.show();
                        callWebService();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    try {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng, zoomLevel));
                        busMarker.showInfoWindow();
                    } catch (Exception ex) {
                        Log.e("** Error", "" + ex);
                        ex.printStackTrace();
                    }
                }
            });
            isSetBusAdapter = true;
        }
    }

    //Shows schools on map.
    private void showSchoolsOnMap() {
        // Places or moves one marker per school, then builds the school spinner once. The marker,
        // position and name arrays are sized by the first school list and reused by index on later
        // replies.
        int size = allSchools.size();
        if (allSchools != null && size > 0) {
            if (schoolMarkers == null) {
                schoolMarkers = new Marker[size];
            }
            if (schoolLatLng == null) {
                schoolLatLng = new LatLng[size];
            }
            if (schools == null) {
                schools = new String[size];
            }
            double latitude, longitude;
            for (int i = 0; i < size; i++) {
                latitude = Double.parseDouble(allSchools.get(i).getSchoolLatitude());
                longitude = Double.parseDouble(allSchools.get(i).getSchoolLongitude());
                schools[i] = allSchools.get(i).getSchoolName();
                schoolLatLng[i] = new LatLng(latitude, longitude);
                // Markers already on the map are moved instead of added again, so repeated school
                // replies do not stack markers.
                if (schoolMarkers[i] == null) {
                    schoolMarkers[i] = mMap.addMarker(new MarkerOptions().position(schoolLatLng[i]).title(schools[i]).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_school)));
                } else {
                    schoolMarkers[i].setPosition(schoolLatLng[i]);
                }
            }

            // Captured before the adapter is set; onItemSelected compares against this value, so
            // the position held at this moment counts as the unchanged school.
            final int originalPosition = schoolSpinner.getSelectedItemPosition();

            if (!isSetSchoolAdapter) {
                schoolSpinner.setAdapter(new ArrayAdapter(BusTripSummaryScreen.this, android.R.layout.simple_spinner_dropdown_item, schools));
                // Looks up the target bus's school among allSchools; its index becomes
                // originalSchoolSpinnerPosition, which also decides the buses setBusSpinner lists.
                // If the bus is not found, the earlier value, initially 0, stays.
                for (int i = 0; i < allBuses.size(); i++) {
                    if (allBuses.get(i).getBusId().equals("" + targetBusId)) {
                        for (int j = 0; j < allSchools.size(); j++) {
                            if (allSchools.get(j).getSchoolId().equals(allBuses.get(i).getSchoolId())) {
                                originalSchoolSpinnerPosition = j;
                            }
                        }
                    }
                }
                schoolSpinner.setSelection(originalSchoolSpinnerPosition);
                // A touch recentres on the school now selected and shows its info window;
                // returning false lets the spinner open as usual.
                schoolSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int originalPosition = schoolSpinner.getSelectedItemPosition();
                        try {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[originalPosition], zoomLevel));
                            schoolMarkers[originalPosition].showInfoWindow();
                        } catch (Exception ex) {
                            Log.e("** Error", "" + ex);
                            ex.printStackTrace();
                        }
                        return false;
                    }
                });
                schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A different school invalidates the bus adapter and moves the camera to
                        // that school. setBusSpinner runs either way but rebuilds only when
                        // isSetBusAdapter was cleared.
                        if (originalPosition != position) {
                            originalSchoolSpinnerPosition = position;
                            isSetBusAdapter = false;
                            try {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[position], zoomLevel));
                                schoolMarkers[position].showInfoWindow();
                            } catch (Exception ex) {
                                Log.e("** Error", "" + ex);
                                ex.printStackTrace();
                            }
                        }
                        setBusSpinner();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        int originalPosition = schoolSpinner.getSelectedItemPosition();
                        try {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[originalPosition], zoomLevel));
                            schoolMarkers[originalPosition].showInfoWindow();
                        } catch (Exception ex) {
                            Log.e("** Error", "" + ex);
                            ex.printStackTrace();
                        }
                    }
                });
                isSetSchoolAdapter = true;
            }
        }
    }

    //Displays the dialog for choose the date and time limits from user.
    private void showDateTimeDialog() {

        // Asks for a date plus from and till times. OK stores them as dateOfGps in yyyy-MM-dd,
        // fromTime as HH:mm:ss with seconds 00 and toTime as HH:mm:ss with seconds 59, clears the
        // old track and fetches again; gotResponse then keeps only points inside that window.
        AlertDialog.Builder dateTimeDialog = new AlertDialog.Builder(this);
        dateTimeDialog.setTitle("Date and Time Dialog");
        dateTimeDialog.setMessage("Please select date, from time, and till time to view the trip summary of the bus.");

        View view = getLayoutInflater().inflate(R.layout.alert_datetime_picker_layout, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.alert_datePicker);
        final TimePicker fromTimePicker = (TimePicker) view.findViewById(R.id.alert_from_timePicker);
        final TimePicker tillTimePicker = (TimePicker) view.findViewById(R.id.alert_till_timePicker);

        // Defaults cover the whole day, 00:00 to 23:59.
        fromTimePicker.setCurrentHour(0);
        fromTimePicker.setCurrentMinute(0);
        tillTimePicker.setCurrentHour(23);
        tillTimePicker.setCurrentMinute(59);

        // Opening the dialog already resets dateOfGps to today and the window to 00:00:00 to
        // 23:59:59. Skip, like cancelling, puts back the day and window chosen before.
        final String chosenDate = dateOfGps, chosenFrom = fromTime, chosenTill = toTime;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        dateOfGps = sdf.format(calendar.getTime());

        // Formats the default picker times at once, so fromTime becomes 00:00:00 and toTime
        // 23:59:59 while the dialog is open.
        int hour = fromTimePicker.getCurrentHour();
        int minute = fromTimePicker.getCurrentMinute();
        alertCalendarFrom = Calendar.getInstance();
        alertCalendarFrom.set(Calendar.HOUR_OF_DAY, hour);
        alertCalendarFrom.set(Calendar.MINUTE, minute);
        alertCalendarFrom.set(Calendar.SECOND, 0);
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        fromTime = sdf1.format(alertCalendarFrom.getTime());

        hour = tillTimePicker.getCurrentHour();
        minute = tillTimePicker.getCurrentMinute();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds set to 59 include the whole till minute: a till time of 09:00 becomes 09:00:59.
        calendar.set(Calendar.SECOND, 59);
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        toTime = sdf2.format(calendar.getTime());

        dateTimeDialog.setView(view);

        dateTimeDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The calendar starts at now and takes the picked day, month (0-based, as
                // DatePicker returns it) and year.
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                dateOfGps = sdf.format(calendar.getTime());
                dateText.setText("" + dateOfGps);

                int hour = fromTimePicker.getCurrentHour();
                int minute = fromTimePicker.getCurrentMinute();
                // Only the HH:mm:ss part of calendar is formatted, so the date set above has no
                // effect on fromTime or toTime.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
                fromTime = sdf1.format(calendar.getTime());

                hour = tillTimePicker.getCurrentHour();
                minute = tillTimePicker.getCurrentMinute();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 59);
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                toTime = sdf2.format(calendar.getTime());

                // The old track is cleared first so the new reply's points are not added to the
                // previous path.
                clearGpsData();

                // dialog here is the date dialog passed to onClick; the progress dialog is the
                // outer field.
                dialog.dismiss();
                BusTripSummaryScreen.this.dialog.show();
                callWebService();
            }
        });

        dateTimeDialog.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() fires the cancel listener below, so Skip has the same effect as
                // dismissing the dialog with back.
                dialog.cancel();
            }
        });

        dateTimeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dateOfGps = chosenDate;
                fromTime = chosenFrom;
                toTime = chosenTill;
            }
        });

        dateTimeDialog.show();
    }

    //Shows graph plotting message.
    private void showGraphPlottingWaitMessage() {
        Toast.makeText(this, "Please wait while the program plotting data on map.", Toast.LENGTH_LONG).show();
    }

    //Shows gps unavailabitliy message.
    private void showGpsDataUnAvailabilityMessage() {
        // Shown when the time window filtered out every point of the reply.
        Toast.makeText(this, "The GPS data from selected timeframe is not present. Please try selecting with different timeframe.", Toast.LENGTH_LONG).show();
    }

    //Shows mobile internet connection error message.
    private void showInternetConnectionErrorMessage() {
        // Any failed reply ends the screen after this message.
        Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_LONG).show();
        onBackPressed();
    }

    /**
     * Drawer opening and closing need no action on this screen.
     */
    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    /**
     * Maps a sub-admin drawer id to the screen it opens. Home adds FLAG_ACTIVITY_CLEAR_TOP, which
     * closes the activities above an existing dashboard; every other item starts a new activity,
     * including a new instance of this screen for the trip summary item.
     */
    @Override
    public void sndcItemSelected(int pageNo) {
        switch (pageNo) {
            case SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN:
                Intent dashboard = new Intent(BusTripSummaryScreen.this, SchoolAdminDashboardScreen.class);
                dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dashboard);
                break;
            case SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP:
                Intent allBusTrackingScreen = new Intent(BusTripSummaryScreen.this, AllBusTrackingScreen.class);
                startActivity(allBusTrackingScreen);
                break;
            case SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP:
                Intent individualBusTrackingScreen = new Intent(BusTripSummaryScreen.this, IndividualBusTrackingScreen.class);
                startActivity(individualBusTrackingScreen);
                break;
            case SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY:
                Intent busTripSummaryScreen = new Intent(BusTripSummaryScreen.this, BusTripSummaryScreen.class);
                startActivity(busTripSummaryScreen);
                break;
            case SubadminNavigationDrawerComponent.ITEM_NOTIFICATION:
                Intent subadminNotification = new Intent(BusTripSummaryScreen.this, SchoolAdminNotification.class);
                startActivity(subadminNotification);
                break;
            case SubadminNavigationDrawerComponent.ITEM_CHANGEPASSWORD:
                Intent subadminChangePassword = new Intent(BusTripSummaryScreen.this, ChangePasswod.class);
                startActivity(subadminChangePassword);
                break;
            // Logout is started through its constructor with this activity.
            case SubadminNavigationDrawerComponent.ITEM_LOGOUT:
                new Logout(this);
                break;
            default:
                break;
        }
    }

    /**
     * Same mapping for the admin drawer; its home item also uses FLAG_ACTIVITY_CLEAR_TOP, and the
     * trip summary item starts a new instance of this screen.
     */
    @Override
    public void ndcItemSelected(int pageNo) {
        switch (pageNo) {
            case AdminNavigationDrawerComponent.ITEM_HOME_ADMIN:
                Intent dashboard = new Intent(BusTripSummaryScreen.this, AdminDashboardScreen.class);
                dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(dashboard);
                break;
            case AdminNavigationDrawerComponent.ITEM_DAILY_ANALYSIS:
                Intent dailyBusList = new Intent(BusTripSummaryScreen.this, DailyBusListScreen.class);
                startActivity(dailyBusList);
                break;
            case AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP:
                Intent allBusTrackingScreen = new Intent(BusTripSummaryScreen.this, AllBusTrackingScreen.class);
                startActivity(allBusTrackingScreen);
                break;
            case AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP:
                Intent individualBusTrackingScreen = new Intent(BusTripSummaryScreen.this, IndividualBusTrackingScreen.class);
                startActivity(individualBusTrackingScreen);
                break;
            case AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY:
                Intent busTripSummaryScreen = new Intent(BusTripSummaryScreen.this, BusTripSummaryScreen.class);
                startActivity(busTripSummaryScreen);
                break;
            case AdminNavigationDrawerComponent.ITEM_NOTIFICATION:
                Intent adminNotification = new Intent(BusTripSummaryScreen.this, AdminNotificationScreen.class);
                startActivity(adminNotification);
                break;
            case AdminNavigationDrawerComponent.ITEM_BULK_NOTIFICATION:
                Intent bulkSMS = new Intent(BusTripSummaryScreen.this, BulkNotification.class);
                startActivity(bulkSMS);
                break;
            case AdminNavigationDrawerComponent.ITEM_SCHOOL_WISE_REPORT:
                Intent viewSchool = new Intent(BusTripSummaryScreen.this, SchoolsListScreen.class);
                startActivity(viewSchool);
                break;
            case AdminNavigationDrawerComponent.ITEM_CHANGEPASSWORD:
                Intent adminChangePassword = new Intent(BusTripSummaryScreen.this, ChangePasswod.class);
                startActivity(adminChangePassword);
                break;
            case AdminNavigationDrawerComponent.ITEM_LOGOUT:
                new Logout(this);
                break;
            default:
                break;
        }
    }

    //Creates navigation drawer for admin.
    private void createNavigationDrawer() {
        // init calls this when mySchoolId is "0". The array passed as options lists the admin
        // items, and the drawer is attached to the bus_trip_summary_main view.
        int[] options = new int[]{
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
        // ITEM_BUS_TRIP_SUMMARY is the id ndcItemSelected uses for this screen.
        new AdminNavigationDrawerComponent(AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY, options, findViewById(R.id.bus_trip_summary_main), this, this);
    }

    //Creates navigation drawer for sub admin.
    private void createSubAdminNavigationDrawer() {
        // init calls this for any other stored school id; the sub-admin options are a shorter list
        // than the admin one.
        int[] options = new int[]{
                SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN,
                SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY,
                SubadminNavigationDrawerComponent.ITEM_NOTIFICATION,
                SubadminNavigationDrawerComponent.ITEM_LOGOUT
        };
        // ITEM_BUS_TRIP_SUMMARY is also the id sndcItemSelected uses for this screen.
        new SubadminNavigationDrawerComponent(SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY, options, findViewById(R.id.bus_trip_summary_main), this, this);
    }

    // This method used for call the web service of web API.
    private void callWebService() {
        // Reads the token, database and school id from storage on every call, so mySchoolId
        // follows the stored login. Nothing is sent while any request is outstanding. Otherwise
        // the current location of all buses is always requested, and when a bus is chosen the
        // school list and that bus's full GPS history are requested too.
        DBConstants dbConstants = new DBConstants();
        String token = dbConstants.getValue(getApplicationContext(), "token");
        String database = dbConstants.getValue(getApplicationContext(), "database");
        mySchoolId = dbConstants.getValue(getApplicationContext(), "school_id");
        if (!isSchool && !isBus && !isGps) {
            ArrayList<String[]> param = new ArrayList<>();

            param.add(new String[]{REQUEST_TOKEN, token});
            // Every request carries token and database first.
            param.add(new String[]{"database", database});
            if (!isBus) {
                isBus = true;
                param.add(new String[]{REQUEST_TYPE, VALUE_ALL_CURRENT});
                param.add(new String[]{REQUEST_SCHOOL_ID, mySchoolId});
                // Each CommunicationWorker gets a cause string, and gotResponse uses it to tell
                // the replies apart.
                new CommunicationWorker(REQUEST_URL_ALL_BUS, param, RESPONSE_ALL_BUS, this);
                Log.d("%%", "sent request: isBus " + isBus);
            }

            if (targetBusId > 0) {
                if (!isSchool) {
                    isSchool = true;
                    // isGps is raised together with isSchool, before the GPS request below goes
                    // out, so the progress dialog stays up until both replies have arrived.
                    isGps = true;
                    new CommunicationWorker(REQUEST_URL_ALL_SCHOOLS, param, RESPONSE_ALL_SCHOOL, this);
                    Log.d("%%", "sent request: isSchool " + isSchool);
                }
                // The same param list object is handed to all three workers and extended here;
                // after these adds it holds token, database, type allCurrent, school_id, type
                // individualBusAll, bus_id and, when set, date.
                param.add(new String[]{REQUEST_TYPE, VALUE_INDIVIDUAL_BUS_ALL});
                param.add(new String[]{REQUEST_BUS_ID, "" + targetBusId});
                if (!dateOfGps.equals(""))
                    param.add(new String[]{REQUEST_DATE, "" + dateOfGps});
                // The cause carries the bus id, so gotResponse handles this GPS reply only while
                // that bus is still the target.
                new CommunicationWorker(REQUEST_URL_ALL_BUS, param, RESPONSE_INDIVIDUAL_BUS_GPS + targetBusId, this);
                Log.d("%%", "sent request: isGps " + isGps);
            }
        }
    }

    //This method is overridden for getting response for the queries from server.
    @Override
    public void gotResponse(Object obj, String status, String cause) throws JSONException {
        // Handles one reply per call. cause says which request it answers and is also the key of
        // the JSON array read from the reply, except the GPS cause, which has the bus id appended.
        // On success the matching branch parses and clears its flag; on failure every flag is
        // cleared and the screen closes. A parse error inside a branch is logged, and the flag is
        // still cleared.
        Log.d("*** RESPONCE of " + cause, "" + obj.toString());
        if (status.equals("Success") && authenticationStatus) {
            // The reply object is parsed through its string form.
            JSONObject reader = new JSONObject("" + obj);
            if (cause.equals(RESPONSE_ALL_BUS)) {
                // allBuses persists across replies, so buses are merged by id instead of being
                // rebuilt.
                if (allBuses == null) {
                    allBuses = new ArrayList<>();
                }
                try {
                    JSONArray JArray = reader.getJSONArray(RESPONSE_ALL_BUS);
                    for (int i = 0; i < JArray.length(); i++) {
                        JSONObject JRecord = JArray.getJSONObject(i);
                        String busId = JRecord.getString(RESPONSE_BUS_ID);
                        String busName = JRecord.getString(RESPONSE_BUS_NAME);
                        String busFuel = JRecord.getString(RESPONSE_BUS_FUEL);
                        String busLatitude = JRecord.getString(RESPONSE_LATITUDE);
                        String busLongitude = JRecord.getString(RESPONSE_LONGITUDE);
                        String busTime = JRecord.getString(RESPONSE_GPS_TIME);
                        String busCreatedOn = JRecord.getString(RESPONSE_CREATED_ON);
                        String schoolId = JRecord.getString(RESPONSE_SCHOOL_ID);

                        MarkerBus bus = new MarkerBus(busId, busName, busLatitude, busLongitude, busTime, busFuel, busCreatedOn, schoolId);
                        boolean isInsertIntoArray = false;
                        // Replace the already known bus in place.
                        for (int j = 0; j < allBuses.size(); j++) {
                            if (allBuses.get(j).getBusId().equals(bus.getBusId())) {
                                allBuses.set(j, bus);
                                isInsertIntoArray = true;
                            }
                        }
                        // New ids are appended, so a repeated reply keeps the order in which buses
                        // were first seen.
                        if (!isInsertIntoArray) allBuses.add(bus);
                    }
                    // Runs the picker dialog and the bus spinner set-up with the merged list.
                    showBusListDialog();
                } catch (Exception ex) {
                    Log.e("** Error", "" + ex);
                    ex.printStackTrace();
                }
                // Cleared even when parsing failed, so the progress dialog can still close.
                isBus = false;
                Log.d("%%", "received response: isBus " + isBus);
            }
            if (cause.equals(RESPONSE_ALL_SCHOOL)) {
                // Replaced on every reply. An admin (mySchoolId "0") keeps every school; a school
                // login keeps only its own school.
                allSchools = new ArrayList<>();
                try {
                    JSONArray JArray = reader.getJSONArray(RESPONSE_ALL_SCHOOL);
                    for (int i = 0; i < JArray.length(); i++) {
                        JSONObject JRecord = JArray.getJSONObject(i);
                        String schoolId = JRecord.getString(RESPONSE_SCHOOL_ID);
                        String schoolName = JRecord.getString(RESPONSE_SCHOOL_NAME);
                        String schoolLatitude = JRecord.getString(RESPONSE_SCHOOL_LATITUDE);
                        String schoolLongitude = JRecord.getString(RESPONSE_SCHOOL_LONGITUDE);
                        String smsFlag = JRecord.getString(RESPONSE_SCHOOL_SMS_FLAG);
                        String schoolstatus = JRecord.getString(RESPONSE_SCHOOL_STATUS);
                        MarkerSchool school = new MarkerSchool(schoolId, schoolName, schoolLatitude, schoolLongitude, schoolstatus, smsFlag);
                        if (mySchoolId.equals("0"))
                            allSchools.add(school);
                        else if (mySchoolId.equals(schoolId))
                            allSchools.add(school);
                    }
                    showSchoolsOnMap();
                } catch (Exception ex) {
                    Log.e("** Error", "" + ex);
                    ex.printStackTrace();
                }
                isSchool = false;
                Log.d("%%", "received response: isSchool " + isSchool);
            }
            if (cause.equals(RESPONSE_INDIVIDUAL_BUS_GPS + targetBusId)) {
                // A fresh list and index 0: the reply replaces the loaded track, and replay starts
                // again from the first point.
                allGps = new ArrayList<>();
                index = 0;

                // Reused when not null; clearGpsData sets it to null, so each new date or bus
                // starts with an empty path.
                if (gpsPath == null) {
                    gpsPath = new PolylineOptions();
                    gpsPath.color(getResources().getColor(R.color.colorPrimary));
                    gpsPath.width(3);
                }
                try {
                    // The array key is the cause without the bus id.
                    JSONArray JArray = reader.getJSONArray(RESPONSE_INDIVIDUAL_BUS_GPS);
                    LatLng latLng = null;
                    for (int i = 0; i < JArray.length(); i++) {
                        JSONObject JRecord = JArray.getJSONObject(i);
                        String gpsId = JRecord.getString(RESPONSE_GPS_ID);
                        String schoolId = JRecord.getString(RESPONSE_SCHOOL_ID);
                        String busId = JRecord.getString(RESPONSE_GPS_BUS_ID);
                        String routeId = JRecord.getString(RESPONSE_GPS_ROUTE_ID);
                        double gpsLatitude = JRecord.getDouble(RESPONSE_LATITUDE);
                        double gpsLongitude = JRecord.getDouble(RESPONSE_LONGITUDE);
                        String gpsTime = JRecord.getString(RESPONSE_GPS_TIME);
                        String gpsSpeed = JRecord.getString(RESPONSE_GPS_SPEED);
                        String createdOn = JRecord.getString(RESPONSE_GPS_CREATED_ON);
                        // gpsTime must read yyyy-MM-dd HH:mm:ss; a point whose time cannot be
                        // parsed is timed at now.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar date = Calendar.getInstance();
                        try {
                            date.setTime(simpleDateFormat.parse(gpsTime));
                        } catch (Exception ex) {
                            date.setTime(new Date());
                        }
                        Calendar fromTimeCalendar = null;
                        Calendar tillTimeCalendar = null;
                        try {
                            // Until the date dialog has been opened, fromTime and toTime are
                            // empty, parsing fails, and the window falls back to the whole day of
                            // dateOfGps, 00:00:00 to 23:59:59.
                            String fromTimeStr = dateOfGps + " " + fromTime;
                            fromTimeCalendar = Calendar.getInstance();
                            fromTimeCalendar.setTime(simpleDateFormat.parse(fromTimeStr));
                        } catch (Exception ex) {
                            String fromTimeStr = dateOfGps + " " + "00:00:00";
                            fromTimeCalendar = Calendar.getInstance();
                            try {
                                fromTimeCalendar.setTime(simpleDateFormat.parse(fromTimeStr));
                            } catch (Exception ex1) {
                                // If dateOfGps itself cannot be parsed, the bound becomes now.
                                fromTimeCalendar.setTime(new Date());
                            }
                        }
                        try {
                            String tillTimeStr = dateOfGps + " " + toTime;
                            tillTimeCalendar = Calendar.getInstance();
                            tillTimeCalendar.setTime(simpleDateFormat.parse(tillTimeStr));
                        } catch (Exception ex) {
                            String tillTimeStr = dateOfGps + " " + "23:59:59";
                            tillTimeCalendar = Calendar.getInstance();
                            try {
                                tillTimeCalendar.setTime(simpleDateFormat.parse(tillTimeStr));
                            } catch (Exception ex1) {
                                tillTimeCalendar.setTime(new Date());
                            }
                        }

                        // sinceFrom is how far the point lies after the window start, and
                        // windowLength is the window length, both in milliseconds. A point is kept
                        // only when 0 <= sinceFrom <= windowLength. Example: a window of 08:00:00 to
                        // 09:00:59 gives windowLength = 3,659,000. A point at 08:30:00 gives sinceFrom
                        // = 1,800,000 and is kept; a point at 07:59:00 gives a negative sinceFrom and
                        // is dropped.
                        long sinceFrom = date.getTimeInMillis() - fromTimeCalendar.getTimeInMillis();
                        long windowLength = tillTimeCalendar.getTimeInMillis() - fromTimeCalendar.getTimeInMillis();
                        oneMinuteDuration = 10 / (int) windowLength;
                        Log.d("**", "First: " + sinceFrom + " second " + windowLength);
                        if (sinceFrom >= 0 && windowLength >= 0 && windowLength >= sinceFrom) {
                            MarkerGps gps = new MarkerGps(gpsId, schoolId, busId, "" + gpsLatitude, "" + gpsLongitude, gpsTime, gpsSpeed, routeId, createdOn);
                            allGps.add(gps);

                            // Kept points go both into allGps, for replay, and into gpsPath, for
                            // the drawn line, in reply order.
                            latLng = new LatLng(gpsLatitude, gpsLongitude);
                            gpsPath.add(latLng);
                        }
                    }
                    // An empty result only shows a message; the empty list stays set, so the play
                    // button does not fetch again.
                    if (allGps.size() == 0)
                        showGpsDataUnAvailabilityMessage();

                    if (gpsPath != null) {
                        // The polyline is added even when it has no points; gpsLine keeps it so
                        // clearGpsData can remove it.
                        gpsLine = mMap.addPolyline(gpsPath);
                    } else {
                        showGpsDataUnAvailabilityMessage();
                    }
                    // latLng holds the last kept point, where the camera ends up.
                    if (latLng != null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                    }
                    Log.d("** Polyline", "Total Gps " + allGps.size());

                } catch (Exception ex) {
                    Log.e("** Error", "" + ex);
                    ex.printStackTrace();
                }
                // Route points are appended to any already held; only a bus change in the bus
                // spinner resets allRoutes.
                if (allRoutes == null) {
                    allRoutes = new ArrayList<>();
                }
                try {
                    JSONArray JArray = reader.getJSONArray(RESPONSE_INDIVIDUAL_BUS_CONFIG);
                    for (int i = 0; i < JArray.length(); i++) {
                        JSONObject JRecord = JArray.getJSONObject(i);
                        String recordId = JRecord.getString(RESPONSE_ROUTE_RECORD_ID);
                        String routeId = JRecord.getString(RESPONSE_ROUTE_ID);
                        String schoolId = JRecord.getString(RESPONSE_SCHOOL_ID);
                        String sequence = JRecord.getString(RESPONSE_SEQUENCE_NO);
                        String created = JRecord.getString(RESPONSE_CREATED_ON);
                        // Route coordinates are read as strings and parsed, while the GPS points
                        // above are read with getDouble.
                        double stopLatitude = Double.parseDouble(JRecord.getString(RESPONSE_LATITUDE));
                        double stopLongitude = Double.parseDouble(JRecord.getString(RESPONSE_LONGITUDE));

                        MarkerRouteConfig route = new MarkerRouteConfig(recordId, routeId, schoolId, sequence, created, stopLatitude, stopLongitude);
                        allRoutes.add(route);
                    }
                } catch (Exception ex) {
                    Log.e("** Error", "" + ex);
                    ex.printStackTrace();
                }
                // Cleared even when parsing failed, so the progress dialog can still close.
                isGps = false;
                Log.d("%%", "received response: isGps " + isGps);
            }
        } else {
            // Any non-Success status shows the connection message and leaves the screen.
            showInternetConnectionErrorMessage();
            Log.d("***2", "Response failed");
            isSchool = isBus = isGps = false;
        }
        Log.d("***2", "isSchool = " + isSchool + " isBus = " + isBus + " isGps = " + isGps);
        // The progress dialog closes only when no request is outstanding, whichever reply comes
        // last.
        if (!isSchool && !isBus && !isGps) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A reply still on its way must not leave the progress dialog on a closed screen.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Also reached from the picker's cancel listener and after a failed reply; finish() then ends
     * this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
