/*
 * Hosts three swipeable tabs titled "BUS", "SCHOOL" and "ROUTE" in a ViewPager. The pages come
 * from AdapterViewPager, and a SlidingTabLayout linked to the pager sits above them. init sets up
 * the toolbar and hides the soft keyboard on entry. It then gives the pager its adapter before
 * linking the tabs to the pager. The admin navigation drawer is created after init, and its
 * selections run through the same switch of admin screens used by the notification list.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import fidel.com.myrakshak.Adapter.AdapterViewPager;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.SlidingTabLayout;

import static fidel.com.myrakshak.Utility.AdminNavigationDrawerComponent.*;

public class BulkNotification extends AppCompatActivity implements AdminNavigationDrawerComponent.NavigationDrawerDelegate {


    ViewPager pager;
    AdapterViewPager adapter;
    SlidingTabLayout tabs;
    /**
     * Tab titles in page order, handed to AdapterViewPager together with the count.
     */
    CharSequence Titles[] = {"BUS", "SCHOOL", "ROUTE"};
    /**
     * Kept equal to Titles.length; both are passed to the adapter as the number of pages and their
     * titles.
     */
    int Numboftabs = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_notification);
        init();
        createNavigationDrawer();
    }

    private void init() {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The adapter is built from the fragment manager, titles and count before the pager
        // receives it.
        adapter = new AdapterViewPager(getSupportFragmentManager(), Titles, Numboftabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assigning the Sliding Tab Layout to the View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // The same accent colour is returned for every tab position.
                return getResources().getColor(R.color.colorAccent);
            }

        });
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling to end this screen explicitly.
        finish();
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        // Ids outside these cases are ignored. ITEM_CHANGEPASSWORD has a case but is not in the
        // drawer's items, and ITEM_BULK_NOTIFICATION starts another instance of this screen.
        switch (selectedItem) {
            case ITEM_HOME_ADMIN:
                Intent iDashboard = new Intent(BulkNotification.this, AdminDashboardScreen.class);
                // With CLEAR_TOP, if the dashboard is already in the task, the activities above it
                // are cleared instead of stacking a new copy on top.
                iDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(iDashboard);
                return;
            case ITEM_DAILY_ANALYSIS:
                Intent iDailyList = new Intent(BulkNotification.this, DailyBusListScreen.class);
                startActivity(iDailyList);
                return;
            case ITEM_ALL_BUS_MAP:
                Intent iAllBusTracking = new Intent(BulkNotification.this, AllBusTrackingScreen.class);
                startActivity(iAllBusTracking);
                return;
            case ITEM_INDIVIDUAL_BUS_MAP:
                Intent iIndividualBustracking = new Intent(BulkNotification.this, IndividualBusTrackingScreen.class);
                startActivity(iIndividualBustracking);
                return;
            case ITEM_BUS_TRIP_SUMMARY:
                Intent iTripSummary = new Intent(BulkNotification.this, BusTripSummaryScreen.class);
                startActivity(iTripSummary);
                return;
            case ITEM_NOTIFICATION:
                Intent iNotification = new Intent(BulkNotification.this, AdminNotificationScreen.class);
                startActivity(iNotification);
                return;
            case ITEM_BULK_NOTIFICATION:
                Intent iBulkNotification = new Intent(BulkNotification.this, BulkNotification.class);
                startActivity(iBulkNotification);
                return;
            case ITEM_SCHOOL_WISE_REPORT:
                Intent iSchoolList = new Intent(BulkNotification.this, SchoolsListScreen.class);
                startActivity(iSchoolList);
                return;
            case ITEM_CHANGEPASSWORD:
                Intent iChangePassword = new Intent(BulkNotification.this, ChangePasswod.class);
                startActivity(iChangePassword);
                return;
            case ITEM_LOGOUT:
                new Logout(this);
                return;
        }
    }

    // Create navigation drawer
    private void createNavigationDrawer() {
        // The same nine entries as the notification list's drawer, in the same order.
        int items[] = {ITEM_HOME_ADMIN, ITEM_DAILY_ANALYSIS, ITEM_ALL_BUS_MAP, ITEM_INDIVIDUAL_BUS_MAP,
                ITEM_BUS_TRIP_SUMMARY, ITEM_NOTIFICATION, ITEM_BULK_NOTIFICATION, ITEM_SCHOOL_WISE_REPORT, ITEM_LOGOUT};
        // ITEM_BULK_NOTIFICATION is the same id as this screen's own case in ndcItemSelected.
        // Each id in items should have a case there.
        new AdminNavigationDrawerComponent(ITEM_BULK_NOTIFICATION, items, findViewById(R.id.bulk_notification_main), BulkNotification.this, BulkNotification.this);
    }
}
