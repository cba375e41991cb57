/*
 * Parent-side settings screen that shows the toolbar and a navigation drawer with ITEM_SETTINGS
 * selected, and opens the screen picked in the drawer. The drawer is rebuilt in onResume each time
 * the screen comes to the front, and ParentNavigationDrawerComponent reports choices back through
 * ndcItemSelected, which starts the matching activity or hands this activity to Logout.
 */
package fidel.com.myrakshak.Screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ParentScreen.BusTrackingActivity;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

public class Settings extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
    }

    /**
     * Builds the drawer in onResume rather than onCreate, so a new drawer is made every time the
     * activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createNavigationDrawer();
    }

    //----Setting Navigation Drawer----//
    private void createNavigationDrawer() {
        // drawer item ids shown; ITEM_SETTINGS (this screen) is the selected item
        int[] items = {ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        // Passes the selected item, the list of items to show, the root view with id "main", this
        // activity as context and this activity as the delegate that receives drawer callbacks.
        new ParentNavigationDrawerComponent(ITEM_SETTINGS, items, findViewById(R.id.main), this, this);
    }

    //initialize
    private void init() {
        //Initialise Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Drawer open and close need no action on this screen; only item selection is handled.
     */
    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        switch (selectedItem) {
            //----Home----//
            case ITEM_HOME:
                startActivity(new Intent(this, Home.class));
                break;
            //----List----//
            case ITEM_LIST_SCREEN:
                startActivity(new Intent(this, ListScreen.class));
                break;
            //----Track bus----//
            case ITEM_LIVE_TRACKING:
                startActivity(new Intent(this, BusTrackingActivity.class));
                break;
            //----Notifications----//
            case ITEM_NOTIFICATION:
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            // SMS history and feedback both open NotificationScreen, the same screen as
            // notifications.
            case ITEM_SMS_HISTORY:
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            case ITEM_FEEDBACK:
                startActivity(new Intent(this, NotificationScreen.class));
                break;
            //----Help----//
            case ITEM_HELP:
                startActivity(new Intent(this, HelpScreen.class));
                break;
            //----Change password----//
            case ITEM_CHANGEPASSWORD:
                startActivity(new Intent(this, ChangePasswod.class));
                break;
            //----Settings----//
            case ITEM_SETTINGS:
                startActivity(new Intent(this, Settings.class));
                break;
            //----Logout----//
            case ITEM_LOGOUT:
                // Logout is given this activity; nothing else is done on this screen for that
                // item.
                new Logout(this);
                break;
        }
    }
}
