/*
 * Tests the subadmin school dashboard: its counts, the screens it opens, the notification counter
 * refreshed on a background poll, and leaving it. dashboard opens the screen and waits until
 * present students shows "2", which marks the first load as finished before any count is read.
 * opened clicks a view and returns the class name of the screen it started. The tests also cover
 * polling with the backend down, admins opening a school from the list, and the drawer items. push
 * comes from MessagingTest and takes a message, time, sender number and sender name.
 */
package fidel.com.myrakshak;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fidel.com.myrakshak.Adapter.AdapterSchools;
import fidel.com.myrakshak.Screen.AdminScreen.AllBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.SchoolsListScreen;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardDetailScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminNotification;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubadminDashboardTest extends MessagingTest {

    private static String opened(Activity screen, int id) {
        click(screen, id);
        return nextStarted(screen).getComponent().getClassName();
    }

    private static SchoolAdminDashboardScreen dashboard(Intent intent) {
        SchoolAdminDashboardScreen screen = open(SchoolAdminDashboardScreen.class, intent);
        waitFor(() -> text(screen, R.id.school_admin_dashboard_present_students_value).equals("2"));
        return screen;
    }

    @Test
    public void subadminSeesItsSchoolRefreshedAndOpensItsScreens() throws Exception {
        AdapterSchools.drill = false;   // as in a fresh process, no admin has opened a school
        // With the backend reporting version 2, the dashboard shows the upgrade dialog checked
        // below.
        backend.setVersion(2);
        SchoolAdminDashboardScreen screen = dashboard(signIn("9800000003", "school123"));
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.message_upgrade)));
        assertEquals("2", text(screen, R.id.school_admin_dashboard_total_buses_value));
        assertEquals("3", text(screen, R.id.school_admin_dashboard_total_students_value));
        assertEquals("2", text(screen, R.id.school_admin_dashboard_active_buses_value));
        assertEquals("0", text(screen, R.id.txtNotification));
        click(screen, R.id.school_admin_dashboard_present_students);
        Intent detail = nextStarted(screen);
        // Each count opens the same detail screen, told apart only by item_type.
        assertEquals("student_present", detail.getStringExtra("item_type"));
        View rows = open(SchoolAdminDashboardDetailScreen.class, detail).findViewById(R.id.recycler_view_dashboard_details);
        assertNotNull(withText(rows, "MH12-AB-1001"));
        assertNotNull(withText(rows, "MH12-CD-2002"));
        // Present students list the buses of two students but not the third bus.
        assertNull(withText(rows, "MH12-EF-3003"));
        click(screen, R.id.school_admin_dashboard_active_buses);
        assertEquals("bus_working_time", nextStarted(screen).getStringExtra("item_type"));
        click(screen, R.id.school_admin_dashboard_total_students);
        assertEquals("student_total_count", nextStarted(screen).getStringExtra("item_type"));
        assertEquals(AllBusTrackingScreen.class.getName(), opened(screen, R.id.layoutAllBusMap));
        assertEquals(IndividualBusTrackingScreen.class.getName(), opened(screen, R.id.layoutIndividualBusMAp));
        assertEquals(SchoolAdminNotification.class.getName(), opened(screen, R.id.layoutNotificationAndAlert));
        assertEquals("1", stored("school_id"));   // what the map screens show
        // The dashboard polls on its own thread every 30 s; a message stored now is counted at
        // the next round and shown at the one after.
        push("Is the bus on time?", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        // Rounds come every 30 s and a message is shown two rounds after it is stored, so the wait
        // can take up to about 60 s; 75 s leaves some margin. The main looper is idled so the
        // poll's UI updates get applied.
        long end = System.currentTimeMillis() + 75000;
        while (!text(screen, R.id.txtNotification).equals("1") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("1", text(screen, R.id.txtNotification));
        screen.onBackPressed();
        View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(ask, screen.getString(R.string.exit)));
        // Back asks before exiting, and confirming finishes the dashboard.
        ask.findViewById(R.id.alertbox_yes).performClick();
        assertTrue(screen.isFinishing());
    }

    /** Lets the main looper run, while the dashboard polls on its own thread, until the time or the text. */
    private static void idleUntil(long time, TextView view, String text) throws InterruptedException {
        // Returns as soon as the text appears, or once the wall-clock time has passed;
        // Thread.sleep lets the background poll move on between idles.
        while (!view.getText().toString().equals(text) && System.currentTimeMillis() < time) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void failedRoundsKeepTheRefreshGoingAndLeavingStopsIt() throws Exception {
        AdapterSchools.drill = false;
        ActivityController<SchoolAdminDashboardScreen> controller =
                Robolectric.buildActivity(SchoolAdminDashboardScreen.class, signIn("9800000003", "school123")).setup();
        SchoolAdminDashboardScreen screen = controller.get();
        TextView count = (TextView) screen.findViewById(R.id.txtNotification);
        waitFor(() -> text(screen, R.id.school_admin_dashboard_present_students_value).equals("2"));
        // Every wait below is measured from this moment, so each push lands between two rounds.
        long start = System.currentTimeMillis();   // next rounds at 30, 60 and 90 s, all failing
        int port = backend.port();
        // The port is kept so the backend can be restarted where the app expects it at the end.
        backend.stop();
        idleUntil(start + 5000, count, "-");
        // This push, at about 5 s, is counted at 30 s and shown at 60 s even though the backend
        // fetch fails.
        push("Is the bus on time?", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        idleUntil(start + 45000, count, "-");
        // This push, at about 45 s, would be counted at 60 s and shown only at 90 s.
        push("Where is the bus now?", "2024-05-06 10:05:00", "9876500001", "Sunita Sharma");
        idleUntil(start + 80000, count, "1");
        assertEquals("1", count.getText().toString());   // counted at 30 s, shown by the round at 60 s
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertbox_yes).performClick();
        // With the dashboard destroyed before 90 s, waiting until 100 s must leave the count at
        // "1".
        controller.pause().stop().destroy();
        idleUntil(start + 100000, count, "2");
        assertEquals("1", count.getText().toString());   // no round at 90 s
        // The backend is restarted on the same port for later tests.
        backend = SchoolBackend.start(port);
    }

    @Test
    public void adminAndSuperadminOpenASchoolFromTheListWithoutDrawer() {
        for (String[] admin : new String[][]{{"9800000001", "admin123"}, {"9800000002", "super123"}}) {
            signIn(admin[0], admin[1]);
            SchoolsListScreen list = open(SchoolsListScreen.class, new Intent());
            // Opening a school from the list starts the dashboard for that school.
            row(list.getWindow().getDecorView(), "Green Valley School", R.id.card).performClick();
            SchoolAdminDashboardScreen screen = dashboard(nextStarted(list));
            assertEquals("Green Valley School", text(screen, R.id.txtDashboardTitle));
            assertEquals("3", text(screen, R.id.school_admin_dashboard_total_students_value));
            // A dashboard opened from the list has no drawer but an up arrow, and back finishes it
            // without the exit dialog.
            assertNull(screen.findViewById(R.id.drawer_layout));
            assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogoutLogsOut() {
        SchoolAdminDashboardScreen screen = dashboard(signIn("9800000003", "school123"));
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        Class[] expected = {AllBusTrackingScreen.class, IndividualBusTrackingScreen.class, BusTripSummaryScreen.class,
                SchoolAdminNotification.class, LoginScreen.class};
        for (int i = 0; i < expected.length; i++) {
            // Positions 2 to 6 are checked against the expected screens in order; the last, login,
            // also clears the stored token.
            drawer.performItemClick(drawer.getAdapter().getView(i + 2, null, drawer), i + 2, i + 2);
            assertEquals(expected[i].getName(), nextStarted(screen).getComponent().getClassName());
        }
        assertEquals("", stored("token"));
    }
}
