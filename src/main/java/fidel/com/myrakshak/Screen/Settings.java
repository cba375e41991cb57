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

public class Settings extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        createNavigationDrawer();
    }

    //----Setting Navigation Drawer----//
    private void createNavigationDrawer() {
        // drawer item ids shown; 9 (this screen) is the selected item
        int[] items = {1, 2, 3, 4, 5, 6, 7, 8, 10};
        new ParentNavigationDrawerComponent(9, items, findViewById(R.id.main), this, this);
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
            case 1:
                Intent l1 = new Intent(this, Home.class);
                startActivity(l1);
                break;
            //----List----//
            case 2:
                Intent l2 = new Intent(this, ListScreen.class);
                startActivity(l2);
                break;
            //----Track bus----//
            case 3:
                Intent l3 = new Intent(this, BusTrackingActivity.class);
                startActivity(l3);
                break;
            //----Notifications----//
            case 4:
                Intent l4 = new Intent(this, NotificationScreen.class);
                startActivity(l4);
                break;
            case 5:
                Intent l5 = new Intent(this, NotificationScreen.class);
                startActivity(l5);
                break;
            case 6:
                Intent l6 = new Intent(this, NotificationScreen.class);
                startActivity(l6);
                break;
            //----Help----//
            case 7:
                Intent l7 = new Intent(this, HelpScreen.class);
                startActivity(l7);
                break;
            //----Change password----//
            case 8:
                Intent l8 = new Intent(this, ChangePasswod.class);
                startActivity(l8);
                break;
            //----Settings----//
            case 9:
                Intent l9 = new Intent(this, Settings.class);
                startActivity(l9);
                break;
            //----Logout----//
            case 10:
                Logout logout = new Logout(this);
                break;
        }
    }
}
