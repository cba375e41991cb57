/*
 * Lists the school-admin bulk messages stored in DBHelper and provides the sub-admin navigation
 * drawer. onCreate runs init, which sets up the toolbar, RecyclerView and database helper, then
 * builds the drawer and fills the list from getALLSubadminMsg through AdapterBulkNotification.
 * addSchoolBulKSMS depends on init having set mydb and mRecyclerView first. Drawer selections
 * arrive in sndcItemSelected, which clears the shared INTENT_DRILL_DOWN flag and starts the
 * matching screen.
 */
package fidel.com.myrakshak.Screen.SubadminScreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import fidel.com.myrakshak.Adapter.AdapterBulkNotification;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AllBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent;

import java.util.ArrayList;

import static fidel.com.myrakshak.Utility.SubadminNavigationDrawerComponent.*;

public class SchoolAdminNotification extends AppCompatActivity implements SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate {
    ArrayList<Notifications> displaySchoolBulkList=new ArrayList<>();
    ArrayList<Notifications> arraySchoolBulkList;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DBHelper mydb;
    TextView msg,date;
    /**
     * Static, so it is shared across all instances and readable from other classes; every drawer
     * selection on this screen resets it to false.
     */
    public static boolean INTENT_DRILL_DOWN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subadmin_notification);
        init();
        createNavigationDrawer();
        // Read once in onCreate, so rows stored later appear only when the screen is opened again,
        // for example through the ITEM_NOTIFICATION option.
        addSchoolBulKSMS();
    }

    /**
     * The component is created on each onCreate and not kept in a field, so this class never calls
     * it again; both drawer open and close callbacks below are empty.
     */
    private void createNavigationDrawer(){
        // ITEM_CHANGEPASSWORD is not offered here, though sndcItemSelected still maps it.
        int[] menuOptions = new int[]{ITEM_HOME_ADMIN,ITEM_ALL_BUS_MAP,ITEM_INDIVIDUAL_BUS_MAP,ITEM_BUS_TRIP_SUMMARY,ITEM_NOTIFICATION,ITEM_LOGOUT};

        // ITEM_NOTIFICATION is the same id the handler maps to this screen.
        new SubadminNavigationDrawerComponent(ITEM_NOTIFICATION,menuOptions,findViewById(R.id.layout_subadmin_notification), this,this);
    }

    private void init(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        msg=(TextView)findViewById(R.id.msg);
        date = (TextView) findViewById(R.id.date);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mydb = new DBHelper(this);
    }

    private void addSchoolBulKSMS(){
        // Reads all stored rows on each call and passes the returned list directly to a new
        // adapter.
        arraySchoolBulkList = mydb.getALLSubadminMsg();
        mAdapter = new AdapterBulkNotification(arraySchoolBulkList, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this class name under "last_open_activity" each time the screen leaves the
        // foreground.
        DBConstants.getInstance().saveValue(this, "last_open_activity", this.getClass().getName());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    @Override
    public void sndcItemSelected(int selectedItem) {

        // Cleared before any navigation, whatever item is chosen, including unknown ids that fall
        // through to default.
        INTENT_DRILL_DOWN = false;

        Intent intent = null;

        switch (selectedItem){

            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing dashboard in the back stack and
            // clears the activities above it; the other items start a new activity on top without
            // finishing this one.
            case ITEM_HOME_ADMIN: intent =  new Intent(this, SchoolAdminDashboardScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case ITEM_ALL_BUS_MAP: intent =  new Intent(this, AllBusTrackingScreen.class);
                startActivity(intent);
                break;

            case ITEM_INDIVIDUAL_BUS_MAP: intent =  new Intent(this, IndividualBusTrackingScreen.class);
                startActivity(intent);
                break;

            case ITEM_BUS_TRIP_SUMMARY: intent =  new Intent(this, BusTripSummaryScreen.class);
                startActivity(intent);
                break;

            case ITEM_NOTIFICATION: intent =  new Intent(this, SchoolAdminNotification.class);
                startActivity(intent);
                break;

            case ITEM_CHANGEPASSWORD: intent =  new Intent(this, ChangePasswod.class);
                startActivity(intent);
                break;

            // Logout is started without this activity being finished here.
            case ITEM_LOGOUT: new Logout(this);
                break;

            default:
                break;
        }
    }
}
