/*
 * Shows one parent notification chosen by index. onCreate reloads getNotifications for the phone
 * value stored under "phone_no ", takes the entry at notification_position and shows its message,
 * date and sender. The delete menu item removes that entry and closes the screen.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.R;

/**
 * Shows one parent notification in full. "notification_position" indexes the same list that
 * NotificationScreen shows (getNotifications for the stored phone); the menu deletes it.
 */
public class NotificationDetailsScreen extends AppCompatActivity {

    private DBHelper mydb;
    private Notify notify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mydb = new DBHelper(this);
        String phone = DBConstants.getInstance().getValue(this, "phone_no ");
        // A missing extra gives 0, the first notification. The index picks the intended entry only
        // if the list is in the same order as when NotificationScreen built its rows.
        int position = getIntent().getIntExtra("notification_position", 0);
        notify = mydb.getNotifications(phone).get(position);

        ((TextView) findViewById(R.id.notification_message)).setText(notify.getMsg());
        ((TextView) findViewById(R.id.notification_date)).setText(notify.getDate());
        ((TextView) findViewById(R.id.notification_from)).setText(notify.getMSgFrom());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Passes the message and date alongside the object, then finishes at once so the
                // deleted entry is not left on screen.
                mydb.deleteNofitfy(notify, notify.getMsg(), notify.getDate());
                finish();
                return true;
            // The toolbar's up arrow only closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
