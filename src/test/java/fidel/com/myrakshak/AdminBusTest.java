/*
 * Robolectric tests for the admin's bus list, bus analysis and schools screens against the test
 * backend. Each test signs in as the admin, opens a screen, waits for rows or figures to arrive,
 * then checks their texts and the Intent a tap starts. It builds the next screen from that Intent
 * so it gets the same extras. Two tests cover failures: requests that never complete, and a
 * backend that is down while the analysis polls.
 */
package fidel.com.myrakshak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import fidel.com.myrakshak.Adapter.AdapterSchools;
import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusAnalysisScreen;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusListScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.SchoolsListScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminBusTest extends AppTest {

    /** Waits for the list to show its rows and returns their texts. */
    private static String rows(RecyclerView list, int count, int textId) {
        // Blocks until exactly count rows are attached, then joins each row's textId text with ";"
        // after every entry, so three rows A, B, C give "A;B;C;".
        waitFor(() -> list.getChildCount() == count);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < count; i++) {
            texts.append(((TextView) list.getChildAt(i).findViewById(textId)).getText()).append(";");
        }
        return texts.toString();
    }

    @Test
    public void busListOpensTheBusAnalysisAndItsMaps() {
        signIn("9800000001", "admin123");
        DailyBusListScreen busList = open(DailyBusListScreen.class, new Intent());
        RecyclerView list = busList.findViewById(R.id.recycler_view_daily_bus);
        assertEquals("MH12-AB-1001;MH12-CD-2002;MH12-EF-3003;", rows(list, 3, R.id.msg));
        // Taps the second row, the bus later checked as id 2 and MH12-CD-2002.
        list.getChildAt(1).findViewById(R.id.card).performClick();
        Intent next = nextStarted(busList);
        assertEquals(DailyBusAnalysisScreen.class.getName(), next.getComponent().getClassName());

        // setup() runs create, start and resume on the started Intent, so the analysis reads the
        // bus that the list passed.
        ActivityController<DailyBusAnalysisScreen> c = Robolectric.buildActivity(DailyBusAnalysisScreen.class, next).setup();
        DailyBusAnalysisScreen analysis = c.get();
        // The figures fill in only after replies arrive, hence the waits; students present gets
        // its own wait below.
        waitFor(() -> text(analysis, R.id.admin_dashboard_attendant_value).startsWith("Kavita More"));
        assertEquals("MH12-CD-2002", text(analysis, R.id.txtBusName));
        assertEquals("24.8 km", text(analysis, R.id.admin_dashboard_total_distance_travelled_value));
        assertEquals("00:30", text(analysis, R.id.admin_dashboard_bus_idle_time_value));
        assertEquals("02:00", text(analysis, R.id.admin_dashboard_bus_working_time_value));
        assertEquals("Suresh Jadhav \n(9822000003)", text(analysis, R.id.admin_dashboard_driver_value));
        waitFor(() -> text(analysis, R.id.admin_dashboard_students_present_value).equals("1"));

        // On this screen the fuel_consumed tile opens the trip summary and fuel_refilled opens the
        // single-bus map, each with the bus id in the KEY_INDIVIDUAL_BUS bundle.
        click(analysis, R.id.admin_dashboard_fuel_consumed);
        Intent trip = shadowOf(analysis).getNextStartedActivity();
        assertEquals(BusTripSummaryScreen.class.getName(), trip.getComponent().getClassName());
        Bundle bus = trip.getBundleExtra("KEY_INDIVIDUAL_BUS");
        assertEquals(2, bus.getInt("KEY_BUS_ID"));
        assertEquals("MH12-CD-2002", bus.getString("KEY_BUS_NAME"));
        click(analysis, R.id.admin_dashboard_fuel_refilled);
        Intent map = shadowOf(analysis).getNextStartedActivity();
        assertEquals(IndividualBusTrackingScreen.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getBundleExtra("KEY_INDIVIDUAL_BUS").getInt("KEY_BUS_ID"));
        // Ends the activity's lifecycle before the test returns.
        c.pause().stop().destroy();
    }

    @Test
    public void schoolsListOpensThatSchoolsDashboard() {
        signIn("9800000001", "admin123");
        SchoolsListScreen schools = open(SchoolsListScreen.class, new Intent());
        RecyclerView list = schools.findViewById(R.id.recycler_view_schools);
        assertEquals("Green Valley School;Riverside Public School;", rows(list, 2, R.id.item_school_name));
        list.getChildAt(1).findViewById(R.id.card).performClick();
        Intent next = nextStarted(schools);
        // The second school is passed as the string "2" under school_id.
        assertEquals("2", next.getStringExtra("school_id"));

        ActivityController<SchoolAdminDashboardScreen> c = Robolectric.buildActivity(SchoolAdminDashboardScreen.class, next).setup();
        SchoolAdminDashboardScreen school = c.get();
        assertEquals("Riverside Public School", text(school, R.id.txtDashboardTitle));
        // Opened from the schools list, the dashboard has no drawer layout.
        assertNull(school.findViewById(R.id.drawer_layout));
        waitFor(() -> text(school, R.id.school_admin_dashboard_total_buses_value).equals("1")
                && text(school, R.id.school_admin_dashboard_total_students_value).equals("2"));
        // Static flag shared by all tests; set back to false so later tests start from that value.
        AdapterSchools.drill = false;
        c.pause().stop().destroy();
    }

    @Test
    public void closingAScreenWhileItLoadsClosesItsProgressDialog() {
        signIn("9800000001", "admin123");
        // Replaces the AsyncTask executor with one that never runs its task, so each screen stays
        // loading with its dialog up.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });   // the replies are still on their way
        for (Class<? extends Activity> screen : new Class[]{DailyBusListScreen.class, SchoolsListScreen.class, BusTripSummaryScreen.class}) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent()).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            c.pause().stop().destroy();
            // The screen name labels the assertion, so a failing run names the screen whose dialog
            // stayed open.
            assertFalse(screen.getSimpleName(), loading.isShowing());
        }
    }

    /** Takes a minute: the analysis polls on a thread that sleeps 30 s. */
    @Test
    public void busAnalysisPollsAgainAfterAFailedRound() throws Exception {
        signIn("9800000001", "admin123");
        int port = backend.port();
        // Stops the backend but keeps its port, so a new one can start at the same address later.
        backend.stop();
        Intent intent = new Intent().putExtra("bus_id", "2").putExtra("bus_name", "MH12-CD-2002");
        ActivityController<DailyBusAnalysisScreen> c = Robolectric.buildActivity(DailyBusAnalysisScreen.class, intent).setup();
        DailyBusAnalysisScreen analysis = c.get();
        // 35 one-second sleeps, each followed by running the main looper's pending work, carry the
        // screen past its first poll at 30 s while nothing answers.
        for (int second = 0; second < 35; second++) {   // the first poll, after 30 s, fails as well
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        backend = SchoolBackend.start(port);
        signIn("9800000001", "admin123");   // the backend started afresh
        // The 35 s above plus these 20 s is 55 s, close to the next 30 s round after the failed
        // one. The driver text can only come from a round made after the restart.
        Thread.sleep(20000);
        waitFor(() -> text(analysis, R.id.admin_dashboard_driver_value).startsWith("Suresh Jadhav"));
        c.pause().stop().destroy();
    }
}
