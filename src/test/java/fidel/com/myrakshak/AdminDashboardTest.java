/*
 * Robolectric tests of the admin dashboard. dashboard() signs in as the admin, builds the screen
 * from the Intent the sign-in returns, and waits until students present shows 4, which marks
 * today's figures as loaded. Each test then clicks tiles, drawer rows, back or the upgrade dialog,
 * and checks the figures, the started Intent and whether the screen finishes. Static flags are
 * reset and each controller's lifecycle is ended so later tests start from the same state.
 */
package fidel.com.myrakshak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardDetailsScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AllBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.BulkNotification;
import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusListScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.SchoolsListScreen;
import fidel.com.myrakshak.Screen.LoginScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminDashboardTest extends AppTest {

    /** The dashboard the admin's sign-in opens, once today's figures have arrived. */
    private ActivityController<AdminDashboardScreen> dashboard() {
        ActivityController<AdminDashboardScreen> c = Robolectric.buildActivity(AdminDashboardScreen.class, signIn("9800000001", "admin123")).setup();
        AdminDashboardScreen screen = c.get();
        waitFor(() -> text(screen, R.id.admin_dashboard_students_present_value).equals("4"));
        return c;
    }

    private static String startedScreen(Activity screen) {
        // Takes the next started Intent from the activity's shadow and returns its target class
        // name.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTodaysFiguresAndAFigureListsItsBuses() {
        ActivityController<AdminDashboardScreen> c = dashboard();
        AdminDashboardScreen screen = c.get();
        // These values come from the test backend's data. The idle time 01:35 is the sum of the
        // three per-bus idle times checked below: 00:45 + 00:30 + 00:20.
        assertEquals("3", text(screen, R.id.admin_dashboard_total_bus_worked_value));
        assertEquals("75.6 km", text(screen, R.id.admin_dashboard_total_distance_travelled_value));
        assertEquals("01:35", text(screen, R.id.admin_dashboard_bus_idle_time_value));
        assertEquals("06:05", text(screen, R.id.admin_dashboard_bus_working_time_value));
        assertEquals("5", text(screen, R.id.admin_dashboard_staff_present_value));
        assertEquals("0", text(screen, R.id.admin_dashboard_notification_and_alert_value));

        // The idle-time tile opens the details screen with item_type bus_idle_time, which then
        // lists one row per bus.
        click(screen, R.id.admin_dashboard_bus_idle_time);
        Intent next = nextStarted(screen);
        assertEquals("bus_idle_time", next.getStringExtra("item_type"));
        AdminDashboardDetailsScreen details = open(AdminDashboardDetailsScreen.class, next);
        RecyclerView list = details.findViewById(R.id.recycler_view_dashboard_details);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Idle Time", text(details, R.id.admin_dashboard_details_bus_details_label));
        String[] rows = {"MH12-AB-1001 00:45", "MH12-CD-2002 00:30", "MH12-EF-3003 00:20"};
        for (int i = 0; i < 3; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_admin_dashboard_bus_name);
            TextView figure = list.getChildAt(i).findViewById(R.id.item_admin_dashboard_bus_details);
            // Each row joins the bus name and its figure with a space, e.g. "MH12-AB-1001 00:45".
            assertEquals(rows[i], name.getText() + " " + figure.getText());
        }
        // Static flag shared across tests; reset so the next test sees false.
        AdminDashboardScreen.INTENT_DRILL_DOWN = false;
        c.pause().stop().destroy();
    }

    @Test
    public void tilesOpenTheirScreens() {
        ActivityController<AdminDashboardScreen> c = dashboard();
        AdminDashboardScreen screen = c.get();
        // Mixes whole tiles and value texts, so both kinds of view are checked; figures[i] must
        // open the details screen with types[i].
        int[] figures = {R.id.admin_dashboard_total_bus_worked, R.id.admin_dashboard_total_distance_travelled_value,
                R.id.admin_dashboard_staff_present, R.id.admin_dashboard_bus_working_time, R.id.admin_dashboard_students_present_value};
        String[] types = {"total_bus_worked", "total_distance_travelled", "staff_present", "bus_working_time", "student_present"};
        for (int i = 0; i < figures.length; i++) {
            click(screen, figures[i]);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(AdminDashboardDetailsScreen.class.getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getStringExtra("item_type"));
        }
        // These tiles lead elsewhere: fuel_consumed opens the all-bus map, fuel_refilled_value the
        // single-bus map, and the notification tile the notification screen.
        click(screen, R.id.admin_dashboard_fuel_consumed);
        assertEquals(AllBusTrackingScreen.class.getName(), startedScreen(screen));
        click(screen, R.id.admin_dashboard_fuel_refilled_value);
        assertEquals(IndividualBusTrackingScreen.class.getName(), startedScreen(screen));
        click(screen, R.id.admin_dashboard_notification_and_alert);
        assertEquals(AdminNotificationScreen.class.getName(), startedScreen(screen));
        c.pause().stop().destroy();
    }

    @Test
    public void newerVersionOffersTheUpgrade() {
        // A backend version of 2 makes the dashboard show the upgrade dialog.
        backend.setVersion(2);
        AdminDashboardScreen screen = open(AdminDashboardScreen.class, signIn("9800000001", "admin123"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.message_upgrade), ((TextView) dialog.findViewById(R.id.alertbox_title)).getText().toString());
        // Yes starts an ACTION_VIEW Intent for a URL ending in the apk path and finishes the
        // dashboard.
        dialog.findViewById(R.id.alertbox_yes).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/download/MyRakshak.apk"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        ActivityController<AdminDashboardScreen> c = dashboard();
        AdminDashboardScreen screen = c.get();
        // The first back press only asks. No closes the dialog and keeps the screen; a second back
        // press followed by Yes finishes it.
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.exit), ((TextView) dialog.findViewById(R.id.alertbox_title)).getText().toString());
        dialog.findViewById(R.id.alertbox_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.alertbox_yes).performClick();
        assertTrue(screen.isFinishing());
        c.pause().stop().destroy();
    }

    /** Takes 30 s: the dashboard refreshes on a thread that sleeps that long. */
    @Test
    public void refreshesEveryThirtySecondsWithTheUnreadCount() throws InterruptedException {
        ActivityController<AdminDashboardScreen> c = dashboard();
        AdminDashboardScreen screen = c.get();
        DBHelper db = new DBHelper(screen);
        // Stores two bulk messages, one with isRead 0 and one with 1, and the figure is expected
        // to count exactly one of them.
        for (int read = 0; read < 2; read++) {
            Notifications message = new Notifications();
            message.setMessage("Bus late");
            message.setIsRead(read);
            db.insertBulkSms(message);
        }
        // Before the 30 s refresh the figure still shows 0, so the insert alone does not update
        // it. The wait then sees 1 once the refresh thread has run.
        Thread.sleep(25000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(screen, R.id.admin_dashboard_notification_and_alert_value));
        waitFor(() -> text(screen, R.id.admin_dashboard_notification_and_alert_value).equals("1"));
        c.pause().stop().destroy();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndLogoutLogsOut() {
        ActivityController<AdminDashboardScreen> c = dashboard();
        AdminDashboardScreen screen = c.get();
        ListView drawer = screen.findViewById(R.id.left_drawer);
        // Drawer rows 2 to 8 open these seven screens in order; the loop clicks row i + 2 for
        // screens[i].
        Class<?>[] screens = {DailyBusListScreen.class, AllBusTrackingScreen.class, IndividualBusTrackingScreen.class,
                BusTripSummaryScreen.class, AdminNotificationScreen.class, BulkNotification.class, SchoolsListScreen.class};
        for (int i = 0; i < screens.length; i++) {
            // performItemClick takes the row view as well as its position and id; the test passes
            // the same index for both.
            drawer.performItemClick(drawer.getChildAt(i + 2), i + 2, i + 2);
            assertEquals(screens[i].getName(), startedScreen(screen));
        }
        // Row 9 logs out: it starts the sign-in screen, clears the stored token and user type, and
        // finishes the dashboard.
        drawer.performItemClick(drawer.getChildAt(9), 9, 9);
        assertEquals(LoginScreen.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("", DBConstants.getInstance().getValue(screen, "token"));
        assertEquals("", DBConstants.getInstance().getValue(screen, "user type"));
        assertTrue(screen.isFinishing());
        c.pause().stop().destroy();
    }
}
