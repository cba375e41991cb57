/*
 * Shows the admin the list of schools returned by the server. onCreate sets up the toolbar,
 * RecyclerView and admin navigation drawer, shows a spinner dialog, sends the stored token and
 * database, and binds an adapter over allSchools. gotResponse parses the AllSchool array into
 * School objects, rebinds the list and closes the dialog. A background thread can wait 15 seconds
 * and ask for the list again. abortThread and isSchool, cleared in onResume and set in onPause,
 * decide whether startThread launches it, and onPause interrupts one that is still running.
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

import fidel.com.myrakshak.Adapter.AdapterSchools;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.School;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent.*;

public class SchoolsListScreen extends AppCompatActivity implements AdminNavigationDrawerComponent.NavigationDrawerDelegate,CommunicationWorkerDelegate{
    /**
     * JSON keys read from each school entry. AllSchool is also the key handed to
     * CommunicationWorker.
     */
    private static String RESPONSE_ALL_SCHOOL = "AllSchool";
    private static String RESPONSE_SCHOOL_ID = "school_id";
    private static String RESPONSE_SCHOOL_NAME = "school_name";
    private static String RESPONSE_SCHOOL_LATITUDE = "school_latitude";
    private static String RESPONSE_SCHOOL_LONGITUDE = "school_longitude";
    private static String RESPONSE_SCHOOL_STATUS = "status";
    private static String RESPONSE_SCHOOL_SMS_FLAG = "SMSflag";

    private static String REQUEST_SCHOOL_URL = ApiConstant.WS_ADMIN_SCHOOL_URL;
    private static String REQUEST_TOKEN = "token";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Thread thread;
    /**
     * Null until a reply is parsed; gotResponse builds a new list each time.
     */
    private ArrayList<School> allSchools;
    private boolean authenticationStatus = true;
    private ProgressDialog dialog;
    /**
     * Together with isSchool, this is true while the screen is paused; startThread launches only
     * when both are false.
     */
    public boolean abortThread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schools_list);

        init();
        createNavigationDrawer();

        dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Please wait while data is loading...");
        dialog.show();

        callWebService();
        // Binds an adapter over allSchools as it stands after the request call; gotResponse
        // rebinds it once the schools are parsed.
        setSchoolList();
    }

    private void init() {
        /* setting up the toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /* setting up the recyclerview */
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_schools);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

    }

    private void setSchoolList() {
        mAdapter = new AdapterSchools(allSchools, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /* implementing navigation drawer */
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
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_DAILY_ANALYSIS:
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
        // ITEM_SCHOOL_WISE_REPORT is passed as the current item, and schools_list_main is the
        // layout handed to the drawer.
        new AdminNavigationDrawerComponent(ITEM_SCHOOL_WISE_REPORT,items, findViewById(R.id.schools_list_main), this, this);
    }

    /* call the web service */
    private void callWebService() {
        String token = DBConstants.getInstance().getValue(this, "token");
        String database = DBConstants.getInstance().getValue(this, "database");
        ArrayList<String[]> param = new ArrayList<String[]>();
        param.add(new String[]{REQUEST_TOKEN, token});
        param.add(new String[]{"database", database});

        // This activity is the delegate, so the reply comes back through gotResponse.
        new CommunicationWorker(REQUEST_SCHOOL_URL, param, RESPONSE_ALL_SCHOOL, this);
    }

    /* implementing the communication callback method */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        // A reply with any status other than "Success" skips parsing, but the dialog is still
        // closed below.
        if (status.equals("Success")&&authenticationStatus) {
            JSONObject responseObject = new JSONObject(response+"");

            // The list is replaced before parsing. If an entry fails, setSchoolList is skipped and
            // the adapter keeps the list it already had.
            allSchools = new ArrayList<>();
            try {
                JSONArray schoolsArray = responseObject.getJSONArray(RESPONSE_ALL_SCHOOL);
                for (int i = 0; i < schoolsArray.length(); i++) {
                    JSONObject schoolObject = schoolsArray.getJSONObject(i);
                    // getInt also accepts a numeric string, so "12" and 12 both give 12. A
                    // non-numeric id throws and drops the whole list.
                    int schoolId = schoolObject.getInt(RESPONSE_SCHOOL_ID);
                    String schoolName = schoolObject.getString(RESPONSE_SCHOOL_NAME);
                    // Each of these keys must be present: getString throws on a missing key, the
                    // catch below logs it and the new list is not shown. Only the id and name go
                    // into the School, with an empty third argument.
                    String schoolLatitude = schoolObject.getString(RESPONSE_SCHOOL_LATITUDE);
                    String schoolLongitude = schoolObject.getString(RESPONSE_SCHOOL_LONGITUDE);
                    String smsflag = schoolObject.getString(RESPONSE_SCHOOL_SMS_FLAG);
                    String schoolStatus = schoolObject.getString(RESPONSE_SCHOOL_STATUS);
                    School mySchool = new School(schoolId, schoolName, "");
                    allSchools.add(mySchool);
                }

                // fill the recycler list
                setSchoolList();
            } catch (Exception ex) {
                Log.e("***Error", "" + ex.getMessage());
            }
        }
        // Placed after the status check, so the dialog closes for every reply.
        dialog.dismiss();
    }

    private boolean isSchool = false;

    private void startThread() {
        // The runnable sleeps 15000 ms (15 seconds), then repeats the request from this background
        // thread. An interrupt during the sleep ends it with only a stack trace.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                    callWebService();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // A new Thread object is assigned even when the flags keep it from starting.
        if (abortThread == false && isSchool == false) {
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both flags are set first, so startThread cannot launch a new refresh while the screen is
        // paused.
        abortThread = true;
        isSchool = true;
        try {
            // Only a live thread is interrupted; one still in its 15-second wait then exits
            // without calling the service.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception ex) {
            Log.e("***Error", "" + ex.getMessage());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        abortThread = false;
        isSchool = false;

        // The class name is saved on each resume, while DailyBusListScreen saves it in onPause.
        DBConstants dbConstant = DBConstants.getInstance();
        dbConstant.saveValue(this, "last_open_activity",this.getClass().getName());

        try {
            // startThread is called only when a thread object already exists and reports its
            // interrupt flag set.
            if (thread != null && thread.isInterrupted()) {
                startThread();
            }
        } catch (Exception ex) {
            Log.e("***Error", "" + ex.getMessage());
        }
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
