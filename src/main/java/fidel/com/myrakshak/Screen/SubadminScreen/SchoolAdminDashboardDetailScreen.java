/*
 * Shows a detail list for one dashboard metric chosen by the caller. The KEY_INTENT_TYPE extra,
 * one of the VALUE_INTENT_TYPE_* strings, is read in init and passed to
 * AdapterSubadminDashboardDetail together with the shared bus analysis list and two header labels.
 * onResume attaches the adapter and starts a background thread that rebuilds it once more, on the
 * UI thread, after five seconds; onPause interrupts that thread. init must run before
 * setListAdapter, because it assigns intentType, the labels and the RecyclerView.
 */
package fidel.com.myrakshak.Screen.SubadminScreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import fidel.com.myrakshak.Adapter.AdapterSubadminDashboardDetail;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

public class SchoolAdminDashboardDetailScreen extends AppCompatActivity {

    public static final String KEY_INTENT_TYPE = "item_type";
    public static final String VALUE_INTENT_TYPE_BUS_WORKING_TIME = "bus_working_time";
    public static final String VALUE_INTENT_TYPE_BUS_IDLE_TIME = "bus_idle_time";
    public static final String VALUE_INTENT_TYPE_FUEL_CONSUMED = "fuel_consumed";
    public static final String VALUE_INTENT_TYPE_NOTIFICATION_AND_ALERTS = "notification_and_alerts";
    public static final String VALUE_INTENT_TYPE_FUEL_REFILLED = "fuel_refilled";
    public static final String VALUE_INTENT_TYPE_STUDENT_PRESENT = "student_present";
    public static final String VALUE_INTENT_TYPE_STAFF_PRESENT = "staff_present";
    public static final String VALUE_INTENT_TYPE_TOTAL_BUS_WORKED = "total_bus_worked";
    public static final String VALUE_INTENT_TYPE_TOTAL_DISTANCE_TRAVELLED = "total_distance_travelled";
    public static final String VALUE_INTENT_TYPE_STUDENT_LIST = "allStudentList";
    public static final String VALUE_INTENT_TYPE_TOTAL_STUDENT = "student_total_count";

    private String intentType;
    private TextView busText, detailsText;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Thread refreshThread;

    /**
     * Refers to the same list object as SchoolAdminDashboardScreen.BUSES_ANALYSIS, taken when the
     * activity is constructed, so each rebuild shows whatever that list holds at that moment.
     */
    private ArrayList<BusAnalysis> allDetails = SchoolAdminDashboardScreen.BUSES_ANALYSIS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_admin_dashboard_detail_screen);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Exceptions from building the adapter are printed and swallowed, which leaves any
            // earlier adapter in place.
            setListAdapter();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rebuild the list once more after five seconds.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each resume starts another such thread; onPause interrupts it.
                    Thread.sleep(5000);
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
                    // Interrupting the thread during its sleep raises InterruptedException, which
                    // ends up here, so pausing within five seconds of resuming skips the delayed
                    // rebuild.
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshThread.interrupt();
    }

    /**
     * Creates a new adapter on each call rather than updating the old one; the adapter also
     * receives busText and detailsText along with the list and intentType.
     */
    private void setListAdapter() throws Exception{

        mAdapter = new AdapterSubadminDashboardDetail(allDetails, intentType, busText, detailsText, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void init(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        // This is null when the caller added no KEY_INTENT_TYPE extra, and it is passed to the
        // adapter as is.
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
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's R.id.home finish the screen through
        // onBackPressed; the item is then still passed to the superclass.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
