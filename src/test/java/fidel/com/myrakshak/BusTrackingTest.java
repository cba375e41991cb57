/*
 * Exercises the parent's live bus map in BusTrackingActivity against the test backend. The bus
 * marker follows positions set with moveBus, and new positions appear after the main looper is
 * idled fifteen seconds or after the refresh menu item is used. Route stops are cached through
 * DBHelper under a route id. Every test signs in as a parent first and then opens the map. It is
 * reached through Home's child chooser or directly with a KEY_STUDENT_ID extra. Markers are found
 * by exact coordinates, text on the map view is gathered recursively, and bus warnings are counted
 * by dialog title.
 */
package fidel.com.myrakshak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Route;
import fidel.com.myrakshak.Model.RouteConfig;
import fidel.com.myrakshak.Screen.ParentScreen.BusTrackingActivity;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SplashScreen;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusTrackingTest extends AppTest {

    /**
     * School and stop positions the tests expect on the map; at and marked compare them exactly,
     * so they must match the backend data to the last digit.
     */
    private static final double[] SCHOOL = {18.5074, 73.8077}, STOP = {18.49, 73.819};

    @Test
    public void childsBusShowsAtLatestPointWithDriverAndMovesOnPoll() {
        // The bus is moved before the screen opens so the first load already places it at this
        // point.
        backend.moveBus("1", 18.495, 73.815);
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_live_tracking);
        // Row 0 of the chooser is the first child, whose bus is bus 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final BusTrackingActivity screen = open(BusTrackingActivity.class, nextStarted(home));
        final GoogleMap map = map(screen);
        // Both the bus marker and the driver's name with phone must be drawn before the checks
        // run, because they arrive with the reply.
        waitFor(() -> at(map, 18.495, 73.815) != null && text(mapView(screen)).contains("Ramesh Pawar (9822000001)"));
        assertTrue(at(map, SCHOOL) != null && at(map, STOP) != null);
        // These two points are stops on the route, drawn as route dots besides the titled markers.
        assertTrue(at(map, 18.482, 73.801) != null && at(map, 18.501, 73.8) != null);

        backend.moveBus("1", 18.5, 73.82);
        // Advancing the clock fifteen seconds lets the screen's poll fire; waitFor then waits for
        // the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> at(map, 18.5, 73.82) != null);
        // After the poll the old bus marker must be gone, not left beside the new one.
        assertNull(at(map, 18.495, 73.815));

        click(screen, R.id.map_layout_school);
        // Each tap must centre the map on its marker; centred takes a marker whose view has no
        // translation as centred.
        assertTrue(centred(at(map, SCHOOL)));
        click(screen, R.id.map_text_view_stop);
        assertTrue(centred(at(map, STOP)));
        click(screen, R.id.map_layout_bus_logo);
        assertTrue(centred(at(map, 18.5, 73.82)));
    }

    @Test
    public void eachChildsMapShowsItsOwnRoute() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_live_tracking);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final GoogleMap aarav = map(open(BusTrackingActivity.class, nextStarted(home)));
        waitFor(() -> at(aarav, 18.482, 73.801) != null);
        click(home, R.id.parents_home_button_live_tracking);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final GoogleMap diya = map(open(BusTrackingActivity.class, nextStarted(home)));
        waitFor(() -> at(diya, 18.515, 73.78) != null);
        assertNull(at(diya, 18.482, 73.801));
    }

    @Test
    public void busWithoutPositionWarnsOnceNotAgainOnceItIsThere() throws Exception {
        // The stand-in restarted on its data with bus 1 reporting no position yet.
        JSONObject data = data();
        // An empty gps array for the first bus gives bus 1 no position when the backend restarts
        // on this data.
        data.getJSONArray("buses").getJSONObject(0).put("gps", new JSONArray());
        restartBackend(data);
        signIn("9876500001", "parent123");
        BusTrackingActivity screen = open(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101"));
        final GoogleMap map = map(screen);
        // With no position the screen warns once with the "Bus is not available." dialog.
        waitFor(() -> busDialogs() == 1);

        backend.moveBus("1", 18.495, 73.815);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> at(map, 18.495, 73.815) != null);
        click(screen, R.id.map_layout_school);
        backend.moveBus("1", 18.5, 73.82);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> at(map, 18.5, 73.82) != null);
        // Later polls that find the bus, with a tap on the school in between, must not add a
        // second warning.
        assertEquals(1, busDialogs());
    }

    @Test
    public void stopAndSchoolAreMarkedOnceThroughPollsAndRefresh() {
        backend.moveBus("1", 18.495, 73.815);
        signIn("9876500001", "parent123");
        BusTrackingActivity screen = open(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101"));
        final GoogleMap map = map(screen);
        waitFor(() -> at(map, 18.495, 73.815) != null);
        backend.moveBus("1", 18.5, 73.82);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> at(map, 18.5, 73.82) != null);
        backend.moveBus("1", 18.505, 73.825);
        // The refresh menu item reloads the bus at once, without waiting for the poll timer.
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> at(map, 18.505, 73.825) != null);
        // marked counts only titled markers, so route dots at the same point are ignored; a poll
        // and a refresh must not add a second stop or school marker.
        assertEquals(1, marked(map, STOP));
        assertEquals(1, marked(map, SCHOOL));
    }

    @Test
    public void failedStartStillClosesTheSpinner() throws Exception {
        signIn("9876500001", "parent123");
        int port = backend.port();
        // With the backend stopped, the screen's first request fails.
        backend.stop();
        open(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101"));
        final Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner must be up right after setup, before the failure is handled.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        waitFor(() -> {
            // Each check advances the clock a second, so retries or timers inside the screen can
            // run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !spinner.isShowing();
        });
        // Restarted on the same port because the host property set in AppTest keeps that port, and
        // stopBackend after the test needs a running backend.
        backend = SchoolBackend.start(port);
    }

    @Test
    public void dropRouteStopsAreStoredUnderTheDropRoute() throws Exception {
        // Bus 1 reports its positions on the drop route, 12.
        JSONObject data = data();
        // Index 4 of each gps entry is set to "12", so every position reports route 12.
        JSONArray gps = data.getJSONArray("buses").getJSONObject(0).getJSONArray("gps");
        for (int i = 0; i < gps.length(); i++) gps.getJSONArray(i).put(4, "12");
        restartBackend(data);
        signIn("9876500001", "parent123");
        final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // A controller is kept so this first screen can be paused before a second one opens.
        ActivityController<BusTrackingActivity> first = Robolectric.buildActivity(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101")).setup();
        // The first open must store route 12 as this student's route id and still cache the three
        // stops of route 1.
        waitFor(() -> "12".equals(stored("parent.bus_tracking.route_id.101")) && stops(db, 1).size() == 3);
        first.pause();
        open(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101"));
        // Only the second open stores stops under route 12.
        waitFor(() -> stops(db, 12).size() == 3);
        // The drop route's stops are stored in the reverse of route 1's order, as the two lists
        // show.
        assertEquals(Arrays.asList("18.501,73.8", "18.49,73.819", "18.482,73.801"), stops(db, 12));
        assertEquals(Arrays.asList("18.482,73.801", "18.49,73.819", "18.501,73.8"), stops(db, 1));
    }

    @Test
    public void routeStopsAreStoredOnceAndRefreshReloadsTheBus() {
        signIn("9876500001", "parent123");
        final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Two rows for route 1 are seeded before the screen opens.
        db.addRouteConfigs(new ArrayList<>(Arrays.asList(new RouteConfig(0, 1, 18.4, 73.7), new RouteConfig(1, 1, 18.41, 73.71))));
        BusTrackingActivity screen = open(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "101"));
        final GoogleMap map = map(screen);
        final List<String> server = Arrays.asList("18.482,73.801", "18.49,73.819", "18.501,73.8");
        waitFor(() -> stops(db).containsAll(server));
        // Equality, not just containment, shows the seeded rows were replaced by the backend's
        // three stops.
        assertEquals(server, stops(db));
        // No marker is drawn at a seeded point.
        assertNull(at(map, 18.4, 73.7));

        backend.moveBus("1", 18.5, 73.82);
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> at(map, 18.5, 73.82) != null);
        // A refresh that reloads the bus leaves the stored stops as they were, with none doubled.
        assertEquals(server, stops(db));
    }

    @Test
    public void reopenWithoutExtrasShowsTheFirstChildsBus() {
        signIn("9876500001", "parent123");
        Robolectric.buildActivity(BusTrackingActivity.class, busIntent().putExtra("KEY_STUDENT_ID", "102")).setup().pause();
        SplashScreen splash = open(SplashScreen.class, new Intent());
        final BusTrackingActivity screen = open(BusTrackingActivity.class, nextStarted(splash));
        waitFor(() -> text(mapView(screen)).contains("Ramesh Pawar"));
    }

    private static Intent busIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), BusTrackingActivity.class);
    }

    private static GoogleMap map(BusTrackingActivity screen) {
        // The map is only captured if getMapAsync calls back before it returns; otherwise this
        // returns null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static View mapView(BusTrackingActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The last marker standing at that point, or null. */
    private static Marker at(GoogleMap map, double... latLng) {
        // If several markers share the point, the loop keeps the last one.
        Marker found = null;
        for (Marker m : map.getMarkers()) {
            // Exact double comparison: 18.5 matches only a marker at 18.5 exactly.
            if (m.getPosition().latitude == latLng[0] && m.getPosition().longitude == latLng[1]) found = m;
        }
        return found;
    }

    /** How many titled markers (not route dots) stand at that point. */
    private static int marked(GoogleMap map, double... latLng) {
        int count = 0;
        for (Marker m : map.getMarkers()) {
            if (m.getTitle() != null && m.getPosition().latitude == latLng[0] && m.getPosition().longitude == latLng[1]) count++;
        }
        return count;
    }

    private static boolean centred(Marker marker) {
        return marker.getView().getTranslationX() == 0 && marker.getView().getTranslationY() == 0;
    }

    private static String text(View view) {
        // Each TextView's text ends with a newline, so the texts of different views can't run
        // together; other views are searched through their children.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static int busDialogs() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", which never matches the warning
            // title.
            if ("Bus is not available.".equals(String.valueOf(shadowOf(d).getTitle()))) count++;
        }
        return count;
    }

    private static List<String> stops(DBHelper db) {
        return stops(db, 1);
    }

    /**
     * A Route carrying only the id is enough for the lookup; a null result gives an empty list,
     * and each stop becomes "latitude,longitude".
     */
    private static List<String> stops(DBHelper db, int routeId) {
        Route route = new Route();
        route.setRouteId(routeId);
        List<String> out = new ArrayList<>();
        ArrayList<RouteConfig> configs = db.getRouteConfigs(route);
        if (configs != null) for (RouteConfig c : configs) out.add(c.getLatitude() + "," + c.getLongitude());
        return out;
    }
}
