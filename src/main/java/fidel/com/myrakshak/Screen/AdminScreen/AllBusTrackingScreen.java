/*
 * Shows the latest position of every bus and the location of each school on a Google map, with one
 * spinner for picking a school and another for picking one of that school's buses. onCreate reads
 * the stored token and school id, builds the admin or sub-admin drawer, starts the school and bus
 * requests, and asks for the map. Replies come back through gotResponse, which parses the JSON
 * into MarkerSchool and MarkerBus lists and hands them to showSchoolsOnMap or showBusesOnMap.
 * Buses are polled every 15 seconds by a chained CountDownTimer, and schools every five minutes by
 * a sleeping background thread. The chosen school position filters which bus markers are visible
 * and which names fill the bus spinner. The isBus and isSchool flags keep at most one request of
 * each kind in flight, and onPause sets them to stop polling.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.ProgressDialog;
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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
import fidel.com.myrakshak.Utility.MarkerSchool;
import fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map readiness, drawer item callbacks for both drawer kinds, and web service replies
 * through the delegate interfaces it implements.
 */
public class AllBusTrackingScreen extends AppCompatActivity implements OnMapReadyCallback, AdminNavigationDrawerComponent.NavigationDrawerDelegate,
        SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate, CommunicationWorkerDelegate {

    /**
     * Endpoint polled for current bus positions; the school list comes from the endpoint below.
     */
    private static final String REQUEST_URL_ALL_BUS = ApiConstant.WS_ADMIN_ALL_BUSES;
    private static final String REQUEST_URL_ALL_SCHOOLS = ApiConstant.WS_ADMIN_SCHOOL_URL;

    /**
     * "token" is also the key under which init reads the session token from DBConstants.
     */
    private static final String REQUEST_TOKEN = "token";
    private static final String REQUEST_SCHOOL_ID = "school_id";
    private static final String REQUEST_TYPE = "type";

    /**
     * Of these type values, only allCurrent is sent, by callWebServiceOfGps.
     */
    private static final String VALUE_INDIVIDUAL_HISTORY = "individualHistory";
    private static final String VALUE_ALL_CURRENT = "allCurrent";
    private static final String VALUE_INDIVIDUAL_CURRENT = "individualCurrent";


    /**
     * Serves both as the JSON array name in the bus reply and as the key passed to
     * CommunicationWorker, which gotResponse uses to tell bus replies from school replies.
     */
    private static final String RESPONSE_ALL_BUS = "AllBusLocation";
    private static final String RESPONSE_BUS_NAME = "bus_name";
    private static final String RESPONSE_LATITUDE = "stop_latitude";
    private static final String RESPONSE_LONGITUDE = "stop_longitude";
    private static final String RESPONSE_BUS_FUEL = "fuel";
    private static final String RESPONSE_GPS_TIME = "on_day_time";
    private static final String RESPONSE_CREATED_ON = "created_on";
    private static final String RESPONSE_SCHOOL_ID = "school_id";
    private static final String RESPONSE_BUS_ID = "bus_id";

    /**
     * Same double role as RESPONSE_ALL_BUS, for the school reply.
     */
    private static final String RESPONSE_ALL_SCHOOL = "AllSchool";
    private static final String RESPONSE_SCHOOL_NAME = "school_name";
    private static final String RESPONSE_SCHOOL_LATITUDE = "school_latitude";
    private static final String RESPONSE_SCHOOL_LONGITUDE = "school_longitude";


    /**
     * Read from each school entry and stored in MarkerSchool, though this screen does not display
     * them.
     */
    private static final String RESPONSE_SCHOOL_STATUS = "status";
    private static final String RESPONSE_SCHOOL_SMS_FLAG = "SMSflag";



    /**
     * Public static flag that sndcItemSelected resets to false before it navigates.
     */
    public static boolean INTENT_DRILL_DOWN = false;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    /**
     * Starts at 14. After the map has first loaded, the camera listener replaces it with the
     * current zoom, so later programmatic camera moves keep the user's zoom.
     */
    private float zoomLevel = 14;
    /**
     * Holds the bus name and time that getInfoContents shows. It is created lazily and overwritten
     * whenever a bus gets focus.
     */
    private MarkerBusInfoWindow busInfo = null;
    /**
     * Indexed in parallel with allBuses, so busMarkers[i] belongs to allBuses.get(i). The array is
     * reused across polls and grows when more buses arrive.
     */
    private Marker[] busMarkers;
    private Marker[] schoolMarkers;
    private MarkerOptions[] busOptions;
    private MarkerOptions[] schoolOptions;
    /**
     * Parallel to allBuses as well, and rewritten on every bus poll.
     */
    private LatLng[] busLatLng;
    private LatLng[] schoolLatLng;
    private ArrayList<MarkerBus> allBuses;
    private ArrayList<MarkerSchool> allSchools;
    private ProgressDialog dialog;
    /**
     * Stays true in this class, so only the status string decides whether gotResponse parses a
     * reply.
     */
    private boolean authenticationStatus = true;
    private String strToken = "";
    private String strSchoolId = "";
    /**
     * Set by onPause and cleared by onResume; startThread refuses to start the five-minute wait
     * while it is true.
     */
    public boolean abortThread = false;
    /**
     * True while a school request is outstanding (or while paused), so callWebService does not
     * send a second one.
     */
    private boolean isSchool = false;
    /**
     * Same guard as isSchool, for the bus request in callWebServiceOfGps.
     */
    private boolean isBus = false;
    private LinearLayout schoolLayout;
    private LinearLayout busLayout;
    private Spinner schoolSpinner;
    private Spinner busSpinner;
    private String[] schools;
    private String[] buses;
    private Thread thread;
    private CountDownTimer timer;
    private DBConstants dbConstants;
    /**
     * Last focus kind: 0 is a bus, 1 is a school, and 2 is a user camera move. When bus markers
     * are first created, the camera only centres on the first bus if this is 0.
     */
    private int selection = 0;
    /**
     * Index into allSchools of the chosen school. Bus visibility and the bus spinner contents are
     * both filtered by this school's id.
     */
    private int originalSchoolSpinnerPosition = 0;
    /**
     * True until the map reports it has loaded. Camera moves made by code before then must not
     * overwrite zoomLevel or selection.
     */
    private boolean initialLoading = true;
    /**
     * Spinner adapters are installed only once. isSetBusAdapter is reset whenever the school
     * changes, so the bus list is rebuilt for the new school.
     */
    private boolean isSetSchoolAdapter = false;
    private boolean isSetBusAdapter = false;
    /**
     * Position inside the filtered bus spinner, not an index into allBuses;
     * getBusPositionForAllBusList converts between the two by bus name.
     */
    private int busSelectedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_bus_tracking);
        // init must run first, because it loads strSchoolId, which chooses the drawer here and is
        // sent with both requests.
        init();

        // A stored school id of "0" means the admin drawer and all schools. Any other id means the
        // sub-admin drawer, and gotResponse then keeps only the matching school.
        if (strSchoolId.equals("0")) {
            createAdminNavigationDrawer();
        }else {
            createSubAdminNavigationDrawer();
        }
        // Both requests are started before the map is requested. callWebServiceOfGps also starts
        // the 15-second bus polling timer.
        callWebService();
        callWebServiceOfGps();
        mapFragment.getMapAsync(this);
    }

    /**
     * Builds the sub-admin drawer with this screen's item marked as current. Item picks come back
     * through sndcItemSelected.
     */
    private void createSubAdminNavigationDrawer() {
        int order[] = {
                SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN,
                SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP,
                SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY,
                SubadminNavigationDrawerComponent.ITEM_NOTIFICATION,
                SubadminNavigationDrawerComponent.ITEM_LOGOUT
        };
        new SubadminNavigationDrawerComponent(SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP, order, findViewById(R.id.all_bus_map_main), this, AllBusTrackingScreen.this);
    }

    /**
     * Looks up the map fragment, toolbar and spinners, shows the loading dialog, and reads the
     * session token and school id from the DBConstants singleton.
     */
    private void init() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        schoolLayout = (LinearLayout) findViewById(R.id.map_layout_school);
        busLayout = (LinearLayout) findViewById(R.id.map_layout_bus);

        schoolSpinner = (Spinner) findViewById(R.id.map_spinner_school);
        busSpinner = (Spinner) findViewById(R.id.map_spinner_bus);

        dialog = new ProgressDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while map is loading...");
        // The dialog stays up until onMapLoaded dismisses it, whether or not any data has arrived.
        dialog.show();

        strToken = DBConstants.getInstance().getValue(getApplicationContext(), REQUEST_TOKEN);
        strSchoolId = DBConstants.getInstance().getValue(getApplicationContext(), REQUEST_SCHOOL_ID);
    }

    /**
     * Wires the camera, marker-click and load listeners, and installs the bus info window adapter.
     * The map is stored in mMap, which every drawing method uses.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Camera moves made before the first load come from code, so they are ignored.
                // Example: after a user pinches to zoom 16, zoomLevel becomes 16 and selection
                // becomes 2.
                if (!initialLoading) {
                    selection = 2;
                    zoomLevel = cameraPosition.zoom;
                }
            }
        });
        setBusInfoWindowAdapter();
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            private int noOfClicked = 0;

            @Override
            public void onInfoWindowClick(Marker marker) {

            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // i counts only buses of the chosen school, so at a match it equals the bus
                // spinner position; j indexes allBuses. Example: allBuses is [A(school 5),
                // B(school 7), C(school 5)] and school 5 is chosen; clicking C gives j=2 and i=1,
                // which is "C" in the spinner list ["A","C"].
                int i = 0, j = 0;
                if (busMarkers != null) {

                    for (Marker mkr : busMarkers) {
                        try {
                            if (mkr.equals(marker)) {
                                selection = 0;
                                busSelectedPosition = i;
                                String name = allBuses.get(j).getBusName();
                                String time = allBuses.get(j).getBusTimeOfGps();
                                if (busInfo == null) {
                                    busInfo = new MarkerBusInfoWindow();
                                }
                                busInfo.setValues("" + name, "", "", time);
                                // Installs a new adapter after busInfo changes, so the window that
                                // is about to open reads the fresh name and time.
                                setBusInfoWindowAdapter();
                                // Moves the bus spinner to the clicked bus. Its item listener then
                                // acts only if the position differs from busSelectedPosition,
                                // which was already set just above.
                                busSpinner.setSelection(i);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (allBuses.get(j).getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                            i++;
                        }
                        j++;
                    }
                }
                // School markers and school spinner entries are both built from allSchools in the
                // same order, so the marker index is the spinner position.
                if (schoolMarkers != null) {
                    i = 0;
                    for (Marker mkr : schoolMarkers) {
                        if (mkr.equals(marker)) {
                            selection = 1;
                            schoolSpinner.setSelection(i);
                            // Returning false keeps the map's default marker-click behaviour of
                            // centring on the marker and opening its info window.
                            return false;
                        }
                        i++;
                    }
                }
                return false;
            }
        });


        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.d("==*", "Map Loaded");
                // initialLoading is cleared only once; after this, camera changes are treated as
                // the user's.
                if (initialLoading) {
                    initialLoading = false;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * getInfoWindow returns null, so the map draws its default frame around the view from
     * getInfoContents. That view is custom only for bus markers and uses busInfo rather than the
     * marker's own data.
     */
    private void setBusInfoWindowAdapter() {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            private int noOfClicked = 0;
            private int i = 0;

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (busMarkers != null) {
                    for (Marker mkr : busMarkers) {
                        try {
                            if (mkr.equals(marker)) {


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
                                TextView attendant = (TextView) v.findViewById(R.id.bus_marker_attendant);
                                // Removes the driver and attendant rows so they never appear on
                                // this screen. The route fields are also left blank below.
                                baseLayout.removeView(driverLayout);
                                baseLayout.removeView(attendantLayout);
                                if (busInfo != null) {
                                    busName.setText("" + busInfo.getBusName());
                                    routeName.setText("");
                                    routeType.setText("");
                                    lastRecordedTime.setText("" + busInfo.getLastRecordedTime());
                                    error.setText("" + busInfo.getError());
                                    // The error line is shown only when busInfo reports an error;
                                    // otherwise it takes no space.
                                    if (busInfo.isError()) {
                                        error.setVisibility(View.VISIBLE);
                                    } else {
                                        error.setVisibility(View.GONE);
                                    }
                                    return v;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                }


                // Reached for school markers, or when busInfo is still null. Null makes the map
                // fall back to its default contents, which show the marker title.
                return null;
            }
        });
    }

    /**
     * Creates or moves a marker for each entry of allBuses and shows only those of the chosen
     * school. It then refocuses the camera and info window on the bus chosen in the spinner.
     * Markers are matched to buses by list index, so a bus keeps its marker only while its
     * position in the reply stays the same.
     */
    private void showBusesOnMap() {

        int size = allBuses.size();
        if (allBuses != null && size > 0) {
            if (busMarkers == null) {

                busMarkers = new Marker[size];
            } else if (busMarkers.length < size) {
                // Arrays.copyOf keeps the existing markers and pads the array with nulls, so only
                // the new indexes get markers added below.
                busMarkers = Arrays.copyOf(busMarkers, size);
            }
            if (busLatLng == null || busLatLng.length < size) {

                busLatLng = new LatLng[size];
            }
            for (int i = 0; i < size; i++) {
                // Coordinates arrive as strings. A non-numeric value throws NumberFormatException,
                // which ends this update inside gotResponse's catch.
                double lat = Double.parseDouble(allBuses.get(i).getBusLatitude());
                double lng = Double.parseDouble(allBuses.get(i).getBusLongitude());
                busLatLng[i] = new LatLng(lat, lng);
                if (busMarkers[i] == null) {
                    busMarkers[i] = mMap.addMarker(new MarkerOptions()
                            .position(busLatLng[i])
                            .title(allBuses.get(i).getBusName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_bus)));

                    // Only when the markers are first created and a bus has focus: the first bus's
                    // window is opened and the camera starts on it.
                    if (i == 0 && selection == 0) {
                        if (!busMarkers[i].isInfoWindowShown()) {
                            busMarkers[i].showInfoWindow();

                        }

                        if (busInfo == null) {
                            busInfo = new MarkerBusInfoWindow();
                        }
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng[i], zoomLevel));
                    }
                } else {
                    busMarkers[i].setPosition(busLatLng[i]);
                }

                // Buses of other schools keep their markers but are hidden, so switching school
                // only flips visibility.
                if (allBuses.get(i).getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                    busMarkers[i].setVisible(true);
                } else {
                    busMarkers[i].setVisible(false);
                }
            }
            // Before the bus spinner has an adapter, it has no selected item and this lookup
            // throws. The empty catch then skips the refocus, and setBusSpinner below fills the
            // spinner.
            try {
                int selectedBusPosition = getBusPositionForAllBusList();
                String name = allBuses.get(selectedBusPosition).getBusName();
                String time = allBuses.get(selectedBusPosition).getBusTimeOfGps();

                busInfo.setValues("" + name, "", "", time);
                setBusInfoWindowAdapter();
                busMarkers[selectedBusPosition].showInfoWindow();
                // Runs on every successful poll, so about every 15 seconds the camera recentres on
                // the selected bus at the current zoom.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng[selectedBusPosition], zoomLevel));
                selection = 0;
                // The spinner reports -1 when nothing is selected, which is clamped to 0.
                busSelectedPosition = busSpinner.getSelectedItemPosition();
                if (busSelectedPosition < 0) {
                    busSelectedPosition = 0;
                }
            } catch (Exception e) {

            }
            setBusSpinner();
        }
    }

    /**
     * Returns the index in allBuses of the first bus whose name equals the spinner's selected
     * text, or 0 if none matches. Example: with allBuses [A, B, C] and "C" selected, it returns 2.
     * If two buses share a name, the first one wins.
     */
    private int getBusPositionForAllBusList() {
        int selectedBusPosition = 0, i = 0;
        for (MarkerBus bs : allBuses) {
            if (bs.getBusName().equals(busSpinner.getSelectedItem().toString())) {
                selectedBusPosition = i;
                break;
            }
            i++;
        }
        return selectedBusPosition;
    }

    /**
     * Fills the bus spinner with the chosen school's bus names in allBuses order and attaches its
     * listeners. It runs once per school choice, guarded by isSetBusAdapter.
     */
    private void setBusSpinner() {
        if (!isSetBusAdapter) {
            int count = 0;
            for (MarkerBus bs : allBuses) {
                if (bs.getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                    count++;
                }
            }
            // The first pass counts matches so the array is exactly sized; a school with no buses
            // gives an empty spinner.
            buses = new String[count];
            count = 0;
            for (MarkerBus bs : allBuses) {
                if (bs.getSchoolId().equals(allSchools.get(originalSchoolSpinnerPosition).getSchoolId())) {
                    buses[count++] = bs.getBusName();
                }
            }
            busSpinner.setAdapter(new ArrayAdapter(AllBusTrackingScreen.this, android.R.layout.simple_spinner_dropdown_item, buses));
            // Restores the previous spinner position, which the school listener resets to 0 when
            // the school changes.
            busSpinner.setSelection(busSelectedPosition);
            // Each touch focuses the bus that is currently selected, before the drop-down opens.
            // Returning false lets the spinner still handle the touch and open.
            busSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (busSpinner.getSelectedItem() == null) {
                        return false;
                    }
                    busSelectedPosition = busSpinner.getSelectedItemPosition();
                    if (busSelectedPosition < 0) {
                        busSelectedPosition = 0;
                    }
                    int selectedBusPosition = getBusPositionForAllBusList();

                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng[selectedBusPosition], zoomLevel));
                    if (allBuses != null) {
                        String name = allBuses.get(selectedBusPosition).getBusName();
                        String time = allBuses.get(selectedBusPosition).getBusTimeOfGps();

                        if (busInfo == null) {
                            busInfo = new MarkerBusInfoWindow();
                        }
                        busInfo.setValues("" + name, "", "", time);
                    }
                    busMarkers[selectedBusPosition].showInfoWindow();
                    selection = 0;

                    return false;
                }
            });


            busSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Acts only on a real change of position, so setSelection calls that repeat
                    // busSelectedPosition (made by the touch listener and marker clicks) do not
                    // move the camera twice.
                    if (busSelectedPosition != position) {
                        busSelectedPosition = position;
                        int selectedBusPosition = getBusPositionForAllBusList();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng[selectedBusPosition], zoomLevel));
                        // The name and time are refreshed and the window opened only if it is not
                        // already open for that marker.
                        if (!busMarkers[selectedBusPosition].isInfoWindowShown() && allBuses != null) {
                            String name = allBuses.get(selectedBusPosition).getBusName();
                            String time = allBuses.get(selectedBusPosition).getBusTimeOfGps();

                            if (busInfo == null) {
                                busInfo = new MarkerBusInfoWindow();
                            }
                            busInfo.setValues("" + name, "", "", time);
                            busMarkers[selectedBusPosition].showInfoWindow();
                        }
                        selection = 0;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                    // Falls back to the current spinner position, clamped to 0, and refocuses that
                    // bus.
                    busSelectedPosition = busSpinner.getSelectedItemPosition();
                    if (busSelectedPosition < 0) {
                        busSelectedPosition = 0;
                    }
                    int selectedBusPosition = getBusPositionForAllBusList();
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busLatLng[selectedBusPosition], zoomLevel));
                    busMarkers[selectedBusPosition].showInfoWindow();
                    if (!busMarkers[selectedBusPosition].isInfoWindowShown()) {
                        busMarkers[selectedBusPosition].showInfoWindow();
                    }
                    selection = 0;
                }
            });
            isSetBusAdapter = true;
        }
    }

    /**
     * Creates or moves one marker per school, fills the school name list, and installs the school
     * spinner once. The arrays are allocated on the first call only; later calls overwrite entries
     * by index.
     */
    private void showSchoolsOnMap() {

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
            for (int i = 0; i < size; i++) {
                double lat = Double.parseDouble(allSchools.get(i).getSchoolLatitude());
                double lng = Double.parseDouble(allSchools.get(i).getSchoolLongitude());
                schools[i] = allSchools.get(i).getSchoolName();
                schoolLatLng[i] = new LatLng(lat, lng);

                if (schoolMarkers[i] == null) {
                    schoolMarkers[i] = mMap.addMarker(new MarkerOptions()
                            .position(schoolLatLng[i])
                            .title(schools[i])
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_school)));
                    // Each new marker moves the camera, so after the first load the view rests on
                    // the last school in the list.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[i], zoomLevel));
                } else {
                    schoolMarkers[i].setPosition(schoolLatLng[i]);
                }

            }
            // Read once, before the adapter exists, when the spinner reports -1. The listener
            // below therefore treats every selection as a change, including the first automatic
            // one at position 0.
            final int originalPosition = schoolSpinner.getSelectedItemPosition();
            if (!isSetSchoolAdapter) {
                schoolSpinner.setAdapter(new ArrayAdapter(AllBusTrackingScreen.this, android.R.layout.simple_spinner_dropdown_item, schools));
                schoolSpinner.setSelection(originalSchoolSpinnerPosition);
                // A touch refocuses the camera on the school that is currently selected and opens
                // its info window.
                schoolSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int originalPosition = schoolSpinner.getSelectedItemPosition();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[originalPosition], zoomLevel));
                        schoolMarkers[originalPosition].showInfoWindow();
                        selection = 1;

                        return false;
                    }
                });
                schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            if (originalPosition != position) {
                                // Changing school resets the bus position and rebuilds the bus
                                // spinner before showBusesOnMap runs, because showBusesOnMap looks
                                // up the selected bus name in that spinner. If buses are not
                                // loaded yet, the try turns the failure into a printed stack
                                // trace.
                                originalSchoolSpinnerPosition = position;
                                busSelectedPosition = 0;
                                isSetBusAdapter = false;
                                setBusSpinner();
                                showBusesOnMap();
                                // Runs after showBusesOnMap has centred on a bus, so the camera
                                // ends on the newly chosen school.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[position], zoomLevel));
                                schoolMarkers[position].showInfoWindow();
                                selection = 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {


                        // Falls back to the current school position and refocuses it.
                        int originalPosition = schoolSpinner.getSelectedItemPosition();
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(schoolLatLng[originalPosition], zoomLevel));
                        schoolMarkers[originalPosition].showInfoWindow();
                        selection = 1;

                    }
                });
                isSetSchoolAdapter = true;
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
     * Routes sub-admin drawer picks. The dashboard is opened with FLAG_ACTIVITY_CLEAR_TOP, while
     * the other screens are simply started on top of this one.
     */
    @Override
    public void sndcItemSelected(int selectedItem) {
        INTENT_DRILL_DOWN = false;

        switch (selectedItem) {

            case SubadminNavigationDrawerComponent.ITEM_HOME_ADMIN: //Dashboard
                Intent intent = new Intent(this, SchoolAdminDashboardScreen.class);
                //Steps to clear back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case SubadminNavigationDrawerComponent.ITEM_ALL_BUS_MAP://All bus tracking
                // Starts a fresh instance of this same screen, with no flags.
                Intent allBusTracking = new Intent(this, AllBusTrackingScreen.class);
                startActivity(allBusTracking);
                break;
            case SubadminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP://Individual bus tracking
                Intent individualBusTracking = new Intent(this, IndividualBusTrackingScreen.class);

                startActivity(individualBusTracking);

                break;
            case SubadminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY://Trips summary
                Intent tripSummary = new Intent(this, BusTripSummaryScreen.class);
                startActivity(tripSummary);
                break;
            case SubadminNavigationDrawerComponent.ITEM_NOTIFICATION: //Notification
                Intent notification = new Intent(this, SchoolAdminNotification.class);
                startActivity(notification);

                break;
            case SubadminNavigationDrawerComponent.ITEM_CHANGEPASSWORD: //Change password
                Intent changePassword = new Intent(this, ChangePasswod.class);
                startActivity(changePassword);

                break;
            case SubadminNavigationDrawerComponent.ITEM_LOGOUT: //Logout
                // Logout receives this activity to act on.
                new Logout(this);
                break;
        }
    }

    ///////////////////////////////////////////////////Admin
    @Override
    public void ndcItemSelected(int selectedItem) {
        // Routes admin drawer picks in the same way as sndcItemSelected, with the admin dashboard
        // and notification screens and the extra admin-only items.
        switch (selectedItem) {
            case AdminNavigationDrawerComponent.ITEM_HOME_ADMIN: //Dashboard
                Intent intent = new Intent(this, AdminDashboardScreen.class);
                //Steps to clear back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case AdminNavigationDrawerComponent.ITEM_DAILY_ANALYSIS: //Daily bus list
                Intent dailyBusList = new Intent(this, DailyBusListScreen.class);
                startActivity(dailyBusList);

                break;
            case AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP://All bus tracking
                Intent allBusTracking = new Intent(this, AllBusTrackingScreen.class);
                startActivity(allBusTracking);
                break;
            case AdminNavigationDrawerComponent.ITEM_INDIVIDUAL_BUS_MAP://Individual bus tracking
                Intent individualBusTracking = new Intent(this, IndividualBusTrackingScreen.class);


                startActivity(individualBusTracking);

                break;
            case AdminNavigationDrawerComponent.ITEM_BUS_TRIP_SUMMARY://Trips summary
                Intent tripSummary = new Intent(this, BusTripSummaryScreen.class);
                startActivity(tripSummary);
                break;
            case AdminNavigationDrawerComponent.ITEM_NOTIFICATION: //Notification
                Intent notification = new Intent(this, AdminNotificationScreen.class);
                startActivity(notification);

                break;
            case AdminNavigationDrawerComponent.ITEM_BULK_NOTIFICATION://Bulk Notification

                Intent bulkNotification = new Intent(this, BulkNotification.class);
                startActivity(bulkNotification);
                break;
            case AdminNavigationDrawerComponent.ITEM_SCHOOL_WISE_REPORT: //Schools list
                Intent schoolsList = new Intent(this, SchoolsListScreen.class);
                startActivity(schoolsList);
                break;

            case AdminNavigationDrawerComponent.ITEM_CHANGEPASSWORD: //Change password
                Intent changePassword = new Intent(this, ChangePasswod.class);
                startActivity(changePassword);

                break;
            case AdminNavigationDrawerComponent.ITEM_LOGOUT: //Logout
                new Logout(this);
                break;
        }
    }


    /**
     * Builds the admin drawer with its own item order and marks the all-bus map as the current
     * item.
     */
    private void createAdminNavigationDrawer() {
        //Setting Navigation Drawer Component for Admin
        int order[] = {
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
        new AdminNavigationDrawerComponent(AdminNavigationDrawerComponent.ITEM_ALL_BUS_MAP, order, findViewById(R.id.all_bus_map_main), this, AllBusTrackingScreen.this);
    }


    /**
     * Sends the current-position request for all buses if none is outstanding. It always arms a
     * new 15-second timer whose onFinish calls this method again, which forms the polling chain
     * that onPause stops.
     */
    private void callWebServiceOfGps() {
        try {
            if (dbConstants == null) {
                dbConstants = new DBConstants();
            }
            String strDbToken = dbConstants.getValue(getApplicationContext(), "token");
            String strDatabase = dbConstants.getValue(getApplicationContext(), "database");
            ArrayList<String[]> params = new ArrayList<>();
            params.add(new String[]{"token", strDbToken});
            params.add(new String[]{"database", strDatabase});
            params.add(new String[]{REQUEST_TOKEN, strToken});
            params.add(new String[]{REQUEST_SCHOOL_ID, strSchoolId});
            // isBus stays true until gotResponse gets the bus reply, so a slow reply causes later
            // ticks to skip sending rather than stack requests.
            if (!isBus) {
                isBus = true;
                params.add(new String[]{REQUEST_TYPE, VALUE_ALL_CURRENT});
                new CommunicationWorker(REQUEST_URL_ALL_BUS, params, RESPONSE_ALL_BUS, this);
            }
        } catch (Exception e) {

        }
        // The count and the interval are both 15000 ms, so onTick does no useful work and only
        // onFinish matters, once, after 15 seconds.
        timer = new CountDownTimer(15000, 15000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                callWebServiceOfGps();
            }
        };
        timer.start();
    }

    /**
     * Sends the school list request if none is outstanding. It is called from onCreate and again
     * from the background thread after each five-minute wait.
     */
    private void callWebService() {

        if (dbConstants == null) {
            dbConstants = new DBConstants();
        }
        String strDbToken = dbConstants.getValue(getApplicationContext(), "token");
        String strDatabase = dbConstants.getValue(getApplicationContext(), "database");
        ArrayList<String[]> params = new ArrayList<>();
        params.add(new String[]{"token", strDbToken});
        params.add(new String[]{"database", strDatabase});
        params.add(new String[]{REQUEST_TOKEN, strToken});
        params.add(new String[]{REQUEST_SCHOOL_ID, strSchoolId});
        if (!isSchool) {
            isSchool = true;
            new CommunicationWorker(REQUEST_URL_ALL_SCHOOLS, params, RESPONSE_ALL_SCHOOL, this);
        }
    }

    /**
     * Parses replies only when the status is "Success". key tells a bus reply from a school reply.
     * Whatever the outcome, it clears the matching in-flight flag so the next poll can send.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE", "" + response.toString());
        if (status.equals("Success") && authenticationStatus) {

            JSONObject jsonObject = new JSONObject("" + response);


            if (key.equals(RESPONSE_ALL_BUS)) {
                // A fresh list replaces the old one on each poll. The marker arrays persist and
                // are matched to it by index in showBusesOnMap.
                allBuses = new ArrayList<>();
                try {

                    JSONArray jsonArray = jsonObject.getJSONArray(RESPONSE_ALL_BUS);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        String busId = jobj.getString(RESPONSE_BUS_ID);
                        String busName = jobj.getString(RESPONSE_BUS_NAME);
                        String busFuel = jobj.getString(RESPONSE_BUS_FUEL);
                        String busLatitude = jobj.getString(RESPONSE_LATITUDE);
                        String busLongitude = jobj.getString(RESPONSE_LONGITUDE);
                        String busTimeOfGps = jobj.getString(RESPONSE_GPS_TIME);
                        String createdOn = jobj.getString(RESPONSE_CREATED_ON);
                        String schoolId = jobj.getString(RESPONSE_SCHOOL_ID);

                        MarkerBus marker = new MarkerBus(busId, busName, busLatitude, busLongitude, busTimeOfGps, busFuel, createdOn, schoolId);
                        allBuses.add(marker);
                    }
                    // Drawing happens inside the try, so a missing JSON field or a drawing failure
                    // is dropped silently and the screen keeps its previous markers.
                    showBusesOnMap();
                } catch (Exception e) {

                }
                // Cleared whether or not parsing worked, so the next timer tick can request again.
                isBus = false;
            } else if (key.equals(RESPONSE_ALL_SCHOOL)) {
                allSchools = new ArrayList<>();
                try {

                    JSONArray jsonArray = jsonObject.getJSONArray(RESPONSE_ALL_SCHOOL);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        String schoolId = jobj.getString(RESPONSE_SCHOOL_ID);
                        String schoolName = jobj.getString(RESPONSE_SCHOOL_NAME);
                        String schoolLatitude = jobj.getString(RESPONSE_SCHOOL_LATITUDE);
                        String schoolLongitude = jobj.getString(RESPONSE_SCHOOL_LONGITUDE);
                        String schoolSmsFlag = jobj.getString(RESPONSE_SCHOOL_SMS_FLAG);
                        String schoolStatus = jobj.getString(RESPONSE_SCHOOL_STATUS);

                        MarkerSchool school = new MarkerSchool(schoolId, schoolName, schoolLatitude, schoolLongitude, schoolStatus, schoolSmsFlag);
                        // A stored id of "0" keeps every school. Otherwise only the entry whose id
                        // matches is kept, so a sub-admin's spinner holds one school.
                        if (strSchoolId.equals("0")) {
                            allSchools.add(school);
                        } else if (strSchoolId.equals(schoolId)) {
                            allSchools.add(school);
                        }
                    }
                    showSchoolsOnMap();
                } catch (Exception e) {

                }
                // Must be cleared before startThread, which starts the five-minute wait only while
                // isSchool is false.
                isSchool = false;
                startThread();
            }
        } else if (key.equals(RESPONSE_ALL_BUS)) {
            isBus = false;
        } else if (key.equals(RESPONSE_ALL_SCHOOL)) {
            isSchool = false;
        }
    }

    /**
     * Sleeps 300000 ms (five minutes) and then sends one school request; the reply calls
     * startThread again, which keeps the cycle going. An interrupt during the sleep ends the
     * thread without sending.
     */
    private void startThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300000);
                    callWebService();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        if (!abortThread && !isSchool) {
            thread.start();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // With abortThread set and both request flags true, no new request or school wait starts
        // while paused.
        abortThread = true;
        isBus = true;
        isSchool = true;
        // Cancelling the current timer breaks the 15-second bus polling chain.
        timer.cancel();
        DBConstants dbConstant = DBConstants.getInstance();
        // Stores this class name under "last_open_activity" in DBConstants.
        dbConstant.saveValue(AllBusTrackingScreen.this, "last_open_activity", getClass().getName());
        try {
            if (thread != null || thread.isAlive()) {
                // Interrupting wakes the sleeping thread, which catches InterruptedException and
                // exits without calling callWebService.
                thread.interrupt();
            }
        } catch (Exception e) {
            Log.e("***Error", "" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the pause guards so both request methods may send again.
        abortThread = false;
        isSchool = false;
        isBus = false;
        // Restarting the same timer object begins a full 15-second countdown, after which onFinish
        // polls and rebuilds the chain.
        timer.cancel();
        timer.start();
        try {
            if (thread != null || thread.isInterrupted()) {
                // Starts a new five-minute school wait; startThread itself skips starting while a
                // school request is outstanding.
                startThread();
            }
        } catch (Exception e) {
            Log.e("***Error", "" + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity by default; finish is then called
        // explicitly as well.
        super.onBackPressed();
        finish();
    }
}
