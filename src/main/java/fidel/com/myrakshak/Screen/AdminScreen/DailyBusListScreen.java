/*
 * Shows the admin a list of buses fetched from the server. onCreate builds the toolbar and an
 * empty RecyclerView, adds the admin navigation drawer, shows a spinner dialog and posts the
 * request. gotResponse then dismisses the dialog, parses the BusList array into DailyBus objects
 * and installs a new adapter over them. The drawer reports taps through ndcItemSelected, which
 * opens the matching admin screen or logs out. The stored token and database values go with the
 * request, and onPause records this class as the last opened activity.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import fidel.com.myrakshak.Adapter.AdapterDailyBusAnalysis;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.DailyBus;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent.*;

public class DailyBusListScreen extends AppCompatActivity implements AdminNavigationDrawerComponent.NavigationDrawerDelegate,CommunicationWorkerDelegate{
    /**
     * Request parameter names and the JSON keys read from the reply. RESPONSE_BUS_LIST is also the
     * key passed to CommunicationWorker and checked again in gotResponse.
     */
    private static String REQUEST_URL = ApiConstant.WS_ADMIN_BUS_LIST;
    private static String REQUEST_SCHOOL = "school_id";
    private static String REQUEST_TOKEN = "token";

    private static String RESPONSE_BUS_LIST = "BusList";
    private static String RESPONSE_BUS_ID = "bus_id";
    private static String RESPONSE_BUS_NAME = "bus_name";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Thread thread;
    public boolean abortThread = false;
    /**
     * Null until the first successful reply; gotResponse assigns a new list each time.
     */
    ArrayList<DailyBus> buses;
    private boolean authenticationStatus = true;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_bus_list);

        init();
        createNavigationDrawer();

        // The dialog is built after init and shown before the request goes out. It can be
        // cancelled with back but not by touching outside it.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while data is loading...");
        dialog.show();

        callWebService();
    }

    private void init() {
        /* setting up the toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /* setting up the recyclerview */
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_daily_bus);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Runs while buses is still null, so the list starts without parsed data; gotResponse
        // calls this again with the parsed list.
        setBusesList();
    }

    /**
     * Builds a fresh adapter over the current buses rather than updating the old one, so each call
     * rebinds the whole list.
     */
    private void setBusesList() {
        mAdapter = new AdapterDailyBusAnalysis(buses, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /* implementing the navigation drawer */
    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        switch (selectedItem) {
            case ITEM_HOME_ADMIN:
                Intent intent = new Intent(this, AdminDashboardScreen.class);
                // FLAG_ACTIVITY_CLEAR_TOP returns to a dashboard already in the back stack by
                // closing the activities above it, instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_DAILY_ANALYSIS:
                // Starts another copy of this screen, which loads the bus list again.
                intent = new Intent(this, DailyBusListScreen.class);
                startActivity(intent);
                break;
            case ITEM_ALL_BUS_MAP:
                intent = new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);
                break;
            case ITEM_INDIVIDUAL_BUS_MAP:
                intent = new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
                break;
            case ITEM_BUS_TRIP_SUMMARY:
                intent = new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
                break;
            case ITEM_NOTIFICATION:
                intent = new Intent(this, AdminNotificationScreen.class);
                startActivity(intent);
                break;
            case ITEM_BULK_NOTIFICATION:
                intent = new Intent(this, BulkNotification.class);
                startActivity(intent);
                break;
            case ITEM_SCHOOL_WISE_REPORT:
                intent = new Intent(this, SchoolsListScreen.class);
                startActivity(intent);
                break;
            case ITEM_CHANGEPASSWORD:
                intent = new Intent(this,ChangePasswod.class);
                startActivity(intent);
                break;
            case ITEM_LOGOUT:
                new Logout(this);
                break;
        }
    }

    private void createNavigationDrawer() {
        int[] items = {ITEM_HOME_ADMIN, ITEM_DAILY_ANALYSIS, ITEM_ALL_BUS_MAP, ITEM_INDIVIDUAL_BUS_MAP,
                ITEM_BUS_TRIP_SUMMARY, ITEM_NOTIFICATION, ITEM_BULK_NOTIFICATION, ITEM_SCHOOL_WISE_REPORT, ITEM_LOGOUT};
        // ITEM_DAILY_ANALYSIS is passed as the current item, and the daily_bus_analysis_list_main
        // view is the layout handed to the drawer.
        new AdminNavigationDrawerComponent(ITEM_DAILY_ANALYSIS,items, findViewById(R.id.daily_bus_analysis_list_main), this, this);
    }

    /* call the web service */
    private void callWebService() {
        DBConstants dbConstant = new DBConstants();
        String token = dbConstant.getValue(this, "token");
        String database = dbConstant.getValue(this, "database");
        ArrayList<String[]> params = new ArrayList<String[]>();
        // school_id is always sent as the string "0" (0 + "").
        params.add(new String[]{REQUEST_SCHOOL, 0 + ""});
        params.add(new String[]{REQUEST_TOKEN, token});
        params.add(new String[]{"database", database});

        // This activity is the delegate, so the result arrives in gotResponse with
        // RESPONSE_BUS_LIST as its key.
        new CommunicationWorker(REQUEST_URL, params, RESPONSE_BUS_LIST, this);
    }
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE",""+response.toString());
        // Dismissed before any check, so the dialog closes even when the status is not "Success"
        // or parsing throws.
        dialog.dismiss();
        if (status.equals("Success") && authenticationStatus) {
            // The response goes through its string form, so a JSONObject or raw JSON text both
            // parse here.
            JSONObject responseObject = new JSONObject(response+"");
            if (key.equals(RESPONSE_BUS_LIST)) {
                JSONArray busListArray = responseObject.getJSONArray(RESPONSE_BUS_LIST);
                buses = new ArrayList<>();
                for (int i = 0; i < busListArray.length(); i++) {
                    JSONObject busObject = busListArray.getJSONObject(i);
                    // bus_id is read as a string and parsed. A non-numeric value throws
                    // NumberFormatException, which is not a JSONException. Example:
                    // {"bus_id":"7","bus_name":"Route A"} becomes DailyBus(7, "Route A", "", "").
                    int busId = Integer.parseInt(busObject.getString(RESPONSE_BUS_ID));
                    String busName = busObject.getString(RESPONSE_BUS_NAME);

                    DailyBus myBus = new DailyBus(busId, busName, "","");
                    buses.add(myBus);
                }

                // fill the recycler view list
                setBusesList();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        DBConstants dbConstant = DBConstants.getInstance();
        // Stores this class's full name under last_open_activity each time the screen goes to the
        // background.
        dbConstant.saveValue(this, "last_open_activity",this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        // A reply still on its way must not leave the progress dialog on a closed screen.
        dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and finish() is then called explicitly.
        super.onBackPressed();
        finish();
    }
}
