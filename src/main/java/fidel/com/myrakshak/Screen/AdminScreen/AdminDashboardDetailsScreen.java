/*
 * Shows a per-bus list for one dashboard metric, chosen by the caller through the "item_type"
 * extra. init reads that extra, finds the two label views and sets up the RecyclerView. onResume
 * then builds an AdapterAdminDashboardDetail from the shared BusAnalysis list, the metric type and
 * the labels. Five seconds later, a background thread rebuilds that adapter once more on the UI
 * thread. The list comes from the static AdminDashboardScreen.BUSES_ANALYSIS, so this screen shows
 * whatever that list holds when each adapter is built.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import fidel.com.myrakshak.Adapter.AdapterAdminDashboardDetail;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

/**
 * Admin dashboard details screen
 */
public class AdminDashboardDetailsScreen extends AppCompatActivity {

    /**
     * Extra key whose value is expected to be one of the VALUE_INTENT_TYPE_ constants below; it is
     * read once in init and handed unchanged to the adapter as intentType.
     */
    public static final String KEY_INTENT_TYPE = "item_type";
    public static final String VALUE_INTENT_TYPE_TOTAL_BUS_WORKED = "total_bus_worked";
    public static final String VALUE_INTENT_TYPE_BUS_WORKING_TIME = "bus_working_time";
    public static final String VALUE_INTENT_TYPE_BUS_IDLE_TIME = "bus_idle_time";
    public static final String VALUE_INTENT_TYPE_TOTAL_DISTANCE_TRAVELLED = "total_distance_travelled";
    public static final String VALUE_INTENT_TYPE_FUEL_REFILLED = "fuel_refilled";
    public static final String VALUE_INTENT_TYPE_FUEL_CONSUMED = "fuel_consumed";
    public static final String VALUE_INTENT_TYPE_STUDENT_PRESENT = "student_present";
    public static final String VALUE_INTENT_TYPE_STAFF_PRESENT = "staff_present";
    public static final String VALUE_INTENT_TYPE_NOTIFICATION_AND_ALERTS = "notification_and_alerts";
    private String intentType;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the list reference taken when this activity object is constructed: later changes
     * inside that same list are seen on the next rebuild, but a later reassignment of the static
     * field is not.
     */
    private ArrayList<BusAnalysis> allDetails = AdminDashboardScreen.BUSES_ANALYSIS;
    /**
     * Passed to the adapter together with the list; nothing in this class writes to them.
     */
    private TextView busText, detailsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard_details);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setListAdapter declares Exception, so a failed build is only logged and onResume still
        // completes.
        try {
            setListAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each onResume starts its own delayed rebuild, so resuming twice within five seconds
        // leads to two rebuilds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 5000 ms off the UI thread so the delay does not block the screen.
                    Thread.sleep(5000);
                    // Views may only be touched on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setListAdapter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setListAdapter() throws Exception {
        // A fresh adapter on every call replaces the previous one, so the list is redrawn from the
        // current contents of allDetails.
        mAdapter = new AdapterAdminDashboardDetail(allDetails, intentType, busText, detailsText, AdminDashboardDetailsScreen.this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Null when the caller sent no extra; the adapter then receives null as the type.
        intentType = getIntent().getStringExtra(KEY_INTENT_TYPE);

        busText = (TextView) findViewById(R.id.admin_dashboard_details_bus_name_label);
        detailsText = (TextView) findViewById(R.id.admin_dashboard_details_bus_details_label);


        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_dashboard_details);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called after the default back handling to end this screen explicitly.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's own home id are treated as the toolbar's up
        // arrow.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
