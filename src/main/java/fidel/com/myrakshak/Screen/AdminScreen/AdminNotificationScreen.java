/*
 * Lists every stored notification and polls the local database about once a second, rebuilding the
 * adapter only when the set of rows changes. onCreate loads the list and starts the heartBeat
 * timer chain. onPause sets abortThread, so the chain stops after its next tick. onResume clears
 * that flag and restarts the chain, and heartBeat first cancels any pending timer, so the calls
 * from onCreate and onResume never leave two chains running. The screen also hosts the admin
 * navigation drawer, whose selections open other admin screens, and saves its class name as
 * "last_open_activity" on pause.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import fidel.com.myrakshak.Adapter.AdapterBulkNotification;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;

import java.util.ArrayList;

import static fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent.*;

/**
 * Admin Notification Page
 */
public class AdminNotificationScreen extends AppCompatActivity implements AdminNavigationDrawerComponent.NavigationDrawerDelegate {
    private TextView msg;
    private TextView date;
    private ArrayList<Notify> notificationList = new ArrayList<>();
    /**
     * Constructed in a field initializer, with this activity as its argument, before onCreate
     * runs.
     */
    private DBHelper mydb = new DBHelper(this);
    private ArrayList<Notify> array_list;
    private String phone;
    private Button clcik;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * arraySchoolBulkList stays null until the first load, which is what forces the first adapter
     * build.
     */
    private ArrayList<Notifications> arraySchoolBulkList, displaySchoolBulkList = new ArrayList<Notifications>();

    /**
     * Stops the periodic list refresh
     */
    private boolean abortThread = false;

    /**
     * The refresh chain's pending timer; heartBeat cancels it, so only one chain runs
     */
    private CountDownTimer countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_notification);
        init();
        createNavigationDrawer();
        addSchoolBulKSMS();
        heartBeat();
    }

    /**
     * Refreshes the list every second until aborted
     */
    private void heartBeat() {
        // A one-shot 1-second timer whose onFinish schedules the next one, giving a refresh about
        // every second. A chain already running is cancelled first.
        if (countdown != null) countdown.cancel();
        // Both values are 1000 ms, so onTick does nothing useful and all work happens in onFinish
        // after one second.
        countdown = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The refresh runs once more even after abortThread is set, because the flag is
                // checked only afterwards.
                addSchoolBulKSMS();
                if (!abortThread) {
                    heartBeat();
                }
            }
        };
        countdown.start();
    }

    private void addSchoolBulKSMS() {
        ArrayList<Notifications> tempNotifications = mydb.getALLBulkMsg();
        // The adapter is rebuilt only when the rows change: their count or their ids in order
        // (rows are never edited, but for the read flag, which this list does not show).
        boolean changed = arraySchoolBulkList == null || (arraySchoolBulkList.size() != tempNotifications.size());
        for (int i = 0; !changed && i < tempNotifications.size(); i++)
            changed = arraySchoolBulkList.get(i).getId() != tempNotifications.get(i).getId();
        // Example: stored ids 5, 6, 7 and fresh ids 5, 6, 8 have the same size, but the loop finds
        // a difference at index 2, so the adapter is rebuilt; an identical 5, 6, 7 leaves the
        // current adapter and its scroll position alone.
        if (changed) {
            // The fresh list becomes the baseline for the next comparison.
            arraySchoolBulkList = tempNotifications;
            mAdapter = new AdapterBulkNotification(arraySchoolBulkList, AdminNotificationScreen.this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    // Create navigation drawer
    private void createNavigationDrawer() {
        // Each id here should have a case in ndcItemSelected. ITEM_NOTIFICATION is the same id
        // as this screen's own case there.
        int items[] = {ITEM_HOME_ADMIN, ITEM_DAILY_ANALYSIS, ITEM_ALL_BUS_MAP, ITEM_INDIVIDUAL_BUS_MAP,
                ITEM_BUS_TRIP_SUMMARY, ITEM_NOTIFICATION, ITEM_BULK_NOTIFICATION, ITEM_SCHOOL_WISE_REPORT, ITEM_LOGOUT};
        // ITEM_NOTIFICATION is passed first as this screen's own entry, and this activity is
        // passed as the NavigationDrawerDelegate so drawer selections reach ndcItemSelected.
        new AdminNavigationDrawerComponent(ITEM_NOTIFICATION, items, findViewById(R.id.mainNotification), AdminNotificationScreen.this, AdminNotificationScreen.this);
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        msg = (TextView) findViewById(R.id.msg);
        date = (TextView) findViewById(R.id.date);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Called when the drawer is open
     */
    @Override
    public void ndcDrawerOpen() {

    }

    /**
     * Called when the drawer is close
     */
    @Override
    public void ndcDrawerClose() {

    }

    /**
     * Called when a item is been selected in the navigation drawer
     *
     * @param selectedItem id of the selected drawer item
     */
    @Override
    public void ndcItemSelected(int selectedItem) {
        // Ids outside these cases are ignored. ITEM_CHANGEPASSWORD has a case but is not in the
        // drawer's items, and ITEM_NOTIFICATION starts another instance of this screen.
        switch (selectedItem) {
            case ITEM_HOME_ADMIN:
                Intent iDashboard = new Intent(AdminNotificationScreen.this, AdminDashboardScreen.class);
                // With CLEAR_TOP, if the dashboard is already in the task, the activities above it
                // are cleared instead of stacking a new copy on top.
                iDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iDashboard);
                return;
            case ITEM_DAILY_ANALYSIS:
                Intent iDailyList = new Intent(AdminNotificationScreen.this, DailyBusListScreen.class);
                startActivity(iDailyList);
                return;
            case ITEM_ALL_BUS_MAP:
                Intent iAllBusTracking = new Intent(AdminNotificationScreen.this, AllBusTrackingScreen.class);
                startActivity(iAllBusTracking);
                return;
            case ITEM_INDIVIDUAL_BUS_MAP:
                Intent iIndividualBustracking = new Intent(AdminNotificationScreen.this, IndividualBusTrackingScreen.class);
                startActivity(iIndividualBustracking);
                return;
            case ITEM_BUS_TRIP_SUMMARY:
                Intent iTripSummary = new Intent(AdminNotificationScreen.this, BusTripSummaryScreen.class);
                startActivity(iTripSummary);
                return;
            case ITEM_NOTIFICATION:
                Intent iNotification = new Intent(AdminNotificationScreen.this, AdminNotificationScreen.class);
                startActivity(iNotification);
                return;
            case ITEM_BULK_NOTIFICATION:
                Intent iBulkNotification = new Intent(AdminNotificationScreen.this, BulkNotification.class);
                startActivity(iBulkNotification);
                return;
            case ITEM_SCHOOL_WISE_REPORT:
                Intent iSchoolList = new Intent(AdminNotificationScreen.this, SchoolsListScreen.class);
                startActivity(iSchoolList);
                return;
            case ITEM_CHANGEPASSWORD:
                Intent iChangePassword = new Intent(AdminNotificationScreen.this, ChangePasswod.class);
                startActivity(iChangePassword);
                return;
            case ITEM_LOGOUT:
                new Logout(this);
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before heartBeat; otherwise the restarted chain would stop after its first tick.
        abortThread = false;
        heartBeat();
    }

    /**
     * Call when the screen loses its current focus
     */
    @Override
    protected void onPause() {
        super.onPause();
        DBConstants dbConstant = DBConstants.getInstance();
        // Stores this class's full name under "last_open_activity" each time the screen is left.
        dbConstant.saveValue(AdminNotificationScreen.this, "last_open_activity", this.getClass().getName());
        // Ends the polling chain after its pending tick, so the database is not polled while the
        // screen is in the background.
        abortThread = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
