/*
 * Covers the parent Home screen after sign-in. Home refreshes each child's record from the backend
 * into DBHelper, starts PullNotificationService with the parent's phone, and opens a screen from
 * each tile. The weekly messages and bus tracking tiles first show a child chooser dialog. Other
 * tests cover the upgrade prompt for a newer backend version and the confirmation asked on back.
 * They also check that opening Home with an older student table leaves routes_config empty.
 */
package fidel.com.myrakshak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.Screen.ParentScreen.BusTrackingActivity;
import fidel.com.myrakshak.Screen.ParentScreen.FeedbackListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Screen.ParentScreen.WeeklyMessagesScreen;
import fidel.com.myrakshak.Service.PullNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    private static String opened(Home home, int tile) {
        click(home, tile);
        return nextStarted(home).getComponent().getClassName();
    }

    /** Taps the chooser's row for the child and returns the screen it opens. */
    private static Intent chosen(Home home, int tile, int child) {
        click(home, tile);
        // The chooser's row index is the child's position: row 0 gives student 101 and row 1 gives
        // 102.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(child);
        return nextStarted(home);
    }

    @Test
    public void homeRefreshesChildrenStartsPollingAndOpensEachTile() {
        Intent signedIn = signIn("9876500001", "parent123");
        final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        Student aarav = db.getStudent("101");
        // The class is changed locally so the refresh is visible when the backend's value replaces
        // it.
        aarav.setClassName("9");
        db.updateStudentData(aarav);

        final Home home = open(Home.class, signedIn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getStudent("101").getClassName().equals("5");
            }
        });
        // The latest dialog is the progress dialog Home shows while it loads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(PullNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals("9876500001", service.getStringExtra("phone"));

        assertEquals(NotificationScreen.class.getName(), opened(home, R.id.parents_home_notification));
        assertEquals(ListScreen.class.getName(), opened(home, R.id.parents_home_button_profile));
        assertEquals(FeedbackListScreen.class.getName(), opened(home, R.id.parents_home_feedback));
        assertEquals(HelpScreen.class.getName(), opened(home, R.id.parents_home_button_help));
        Intent weekly = chosen(home, R.id.parents_home_weekly_messages, 1);
        assertEquals(WeeklyMessagesScreen.class.getName(), weekly.getComponent().getClassName());
        assertEquals("102", weekly.getStringExtra("KEY_STUDENT_ID"));
        Intent bus = chosen(home, R.id.parents_home_button_live_tracking, 0);
        assertEquals(BusTrackingActivity.class.getName(), bus.getComponent().getClassName());
        assertEquals("101", bus.getStringExtra("KEY_STUDENT_ID"));
    }

    @Test
    public void newerVersionOffersTheDownload() {
        // Version 2 is reported by the backend, so Home must offer the upgrade.
        backend.setVersion(2);
        final Home home = open(Home.class, signIn("9876500001", "parent123"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting until the progress dialog is no longer the latest lets the upgrade
                // prompt replace it.
                return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.message_upgrade), ((TextView) dialog.findViewById(R.id.alertbox_title)).getText().toString());
        dialog.findViewById(R.id.alertbox_yes).performClick();
        Intent download = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link is built from the same host the app talks to.
        assertEquals("http://127.0.0.1:" + backend.port() + "/download/MyRakshak.apk", download.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        // A saved value here lets the test see that leaving clears it.
        DBConstants.getInstance().saveValue(home, "last_open_activity", Home.class.getName());
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.exit), ((TextView) dialog.findViewById(R.id.alertbox_title)).getText().toString());
        // Answering No keeps Home open.
        dialog.findViewById(R.id.alertbox_no).performClick();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertbox_yes).performClick();
        assertTrue(home.isFinishing());
        // Answering Yes finishes Home and clears the saved last screen.
        assertEquals("", DBConstants.getInstance().getValue(home, "last_open_activity"));
    }

    @Test
    public void anOlderStudentTableIsRebuiltWithTheRouteStopsDropped() {
        Intent signedIn = signIn("9876500001", "parent123");
        // As an older install left it: a student table without today's columns, and a route's stops
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The student table is recreated with only an id and student_id, and one route stop row is
        // added.
        db.execSQL("drop table student");
        db.execSQL("create table student (id integer primary key autoincrement, student_id text)");
        db.execSQL("insert into student (student_id) values ('101')");
        db.execSQL("insert into routes_config (route_id, stop_latitude, stop_longitude) values (1, '18.5', '73.8')");
        // Opening Home is enough for the app to act on the old table.
        open(Home.class, signedIn);
        // No stop rows may remain afterwards.
        assertEquals(0, DatabaseUtils.queryNumEntries(new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "routes_config"));
    }
}
