/*
 * Checks the admin's all-bus and single-bus map screens under Robolectric: school and bus markers,
 * the school and bus spinners, info windows, bus trails drawn as polylines, and the periodic
 * position poll. Static helpers get the GoogleMap from the screen's SupportMapFragment and find
 * markers by title and trails by their first point. advance moves time on the paused main looper,
 * while holdRequests and release capture AsyncTask work so a test decides when requests run and
 * when their replies arrive. Several tests edit the backend's data and restart it before signing
 * in, and each map test closes its screens with pause, stop and destroy.
 */
package fidel.com.myrakshak;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fidel.com.myrakshak.Screen.AdminScreen.AllBusTrackingScreen;
import fidel.com.myrakshak.Screen.AdminScreen.IndividualBusTrackingScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminMapTest extends AppTest {

    static GoogleMap mapOf(AppCompatActivity screen) {
        // A one-element array lets the anonymous callback store the map, since a local variable it
        // captures can't be reassigned.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Holds the map only if getMapAsync has called back before returning. Otherwise this is
        // null.
        return map[0];
    }

    static Marker marker(GoogleMap map, String title) {
        // Linear search that returns the first marker with that title, or null when none has it.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    static boolean visible(GoogleMap map, String title) {
        // The title must name an existing marker, because marker returns null otherwise.
        return marker(map, title).getView().getVisibility() == View.VISIBLE;
    }

    /** Text of a view in the info window the map shows, or null. */
    static String window(AppCompatActivity screen, int id) {
        // The lookup searches only the map fragment's view, so it finds an info window only while
        // that window sits inside it.
        TextView view = screen.getSupportFragmentManager().findFragmentById(R.id.map).getView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Whether the map draws a line that starts at that point. */
    static boolean trailFrom(GoogleMap map, double latitude, double longitude) {
        for (Polyline line : map.getPolylines()) {
            // A polyline with no points has no start, so it is skipped.
            LatLng first = line.getPoints().isEmpty() ? null : line.getPoints().get(0);
            // Coordinates are compared with exact double equality. trailFrom(map, 18.506, 73.806)
            // is true only for a line whose first point holds exactly those values.
            if (first != null && first.latitude == latitude && first.longitude == longitude) return true;
        }
        return false;
    }

    static AlertDialog busPicker() {
        // Waits for a dialog that has a list view, which a dialog showing only a message lacks.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void advance(int seconds) {
        // Runs every main-looper task that falls due while the clock moves that many seconds
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** From now on the app's requests wait here, as on a slow network, until released. */
    static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        // From here on, each AsyncTask's work is added to the list instead of being run, and it
        // stays there until release runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Lets the held requests, and those they lead to, reach the stand-in, and delivers the replies. */
    static void release(List<Runnable> held) {
        // Idling first runs main-looper work already queued, which may hand more tasks to the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        while (!held.isEmpty()) {
            // Tasks run in the order they were held, and the idle after each one delivers its
            // result. Any request that result starts joins the list, so the loop ends only when no
            // work is left.
            held.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** With the stand-in down, the screen's poll goes on after that many failed polls, and stops once the screen is left. */
    void pollOutlastsFailuresAndStopsWhenLeft(ActivityController<?> c, int failures) {
        List<Runnable> held = holdRequests();
        // With the backend stopped, each request that goes out fails.
        backend.stop();
        for (int i = 0; i < failures; i++) {
            // Each 15-second step should fire one poll, which is held and then failed by release.
            advance(15);
            release(held); // the poll fails
        }
        advance(15);
        // Exactly one held request shows the poll was rescheduled after the failures.
        assertEquals(1, held.size()); // and the next one still goes out

        c.pause().stop().destroy();
        // The last poll fails only after the screen is destroyed. The final advance then must
        // schedule no new request, which the empty list confirms.
        release(held); // its failure comes after the screen is left
        advance(15);
        assertTrue(held.isEmpty());
    }

    static ActivityController<IndividualBusTrackingScreen> individualMap(int busId) {
        Bundle bus = new Bundle();
        bus.putInt("KEY_BUS_ID", busId);
        // The bus id goes inside a Bundle stored under KEY_INDIVIDUAL_BUS, not as a plain extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualBusTrackingScreen.class).putExtra("KEY_INDIVIDUAL_BUS", bus);
        return Robolectric.buildActivity(IndividualBusTrackingScreen.class, intent).setup();
    }

    @Test
    public void allBusMapShowsSchoolsAndBusesAndTheSpinnersSelect() {
        signIn("9800000001", "admin123");
        ActivityController<AllBusTrackingScreen> c = Robolectric.buildActivity(AllBusTrackingScreen.class, new Intent()).setup();
        AllBusTrackingScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        // Five markers are the two schools and three buses whose titles the test checks below.
        waitFor(() -> map.getMarkers().size() == 5);
        Spinner schools = screen.findViewById(R.id.map_spinner_school), buses = screen.findViewById(R.id.map_spinner_bus);
        assertEquals("Green Valley School", schools.getSelectedItem());
        // The first school is selected at the start, so only its two buses are visible and the
        // third bus stays hidden.
        assertTrue(visible(map, "MH12-AB-1001") && visible(map, "MH12-CD-2002") && !visible(map, "MH12-EF-3003"));
        assertEquals(2, buses.getCount());

        buses.setSelection(1);
        // Picking a bus in the spinner opens that bus's info window.
        assertTrue(marker(map, "MH12-CD-2002").isInfoWindowShown());
        assertEquals("MH12-CD-2002", window(screen, R.id.bus_marker_bus_name_text));

        schools.setSelection(1);
        assertTrue(marker(map, "Riverside Public School").isInfoWindowShown());
        // Switching school swaps which buses are visible and leaves the new school's only bus
        // selected.
        assertTrue(visible(map, "MH12-EF-3003") && !visible(map, "MH12-AB-1001") && !visible(map, "MH12-CD-2002"));
        assertEquals(1, buses.getCount());
        assertEquals("MH12-EF-3003", buses.getSelectedItem());
        c.pause().stop().destroy();
    }

    /** A bus tapped after another school's bus gets its own row, not one counted past that bus. */
    @Test
    public void tappedBusMarkerSelectsThatBus() throws Exception {
        JSONObject data = data();
        JSONArray buses = data.getJSONArray("buses");
        // The copy of buses[1] keeps that bus's school and other fields but takes a new id and
        // name.
        JSONObject fourth = new JSONObject(buses.getJSONObject(1).toString()).put("bus_id", "4").put("bus_name", "MH12-GH-4004");
        // The backend now lists buses[0], buses[2], buses[1] and then the copy, so the new bus
        // follows a bus at index 2 in that list.
        data.put("buses", new JSONArray().put(buses.get(0)).put(buses.get(2)).put(buses.get(1)).put(fourth));
        restartBackend(data);

        signIn("9800000001", "admin123");
        ActivityController<AllBusTrackingScreen> c = Robolectric.buildActivity(AllBusTrackingScreen.class, new Intent()).setup();
        AllBusTrackingScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        // Six markers: the original five plus the new bus.
        waitFor(() -> map.getMarkers().size() == 6);
        marker(map, "MH12-GH-4004").getView().performClick();
        assertTrue(marker(map, "MH12-GH-4004").isInfoWindowShown());
        assertEquals("MH12-GH-4004", window(screen, R.id.bus_marker_bus_name_text));
        // The tapped bus must be the one selected in the spinner, not the entry at its index in
        // the backend's list.
        assertEquals("MH12-GH-4004", ((Spinner) screen.findViewById(R.id.map_spinner_bus)).getSelectedItem());
        c.pause().stop().destroy();
    }

    @Test
    public void individualMapPicksABusAndFollowsIt() {
        signIn("9800000001", "admin123");
        // With no bus extra in the intent, the screen asks for a bus through a picker dialog.
        ActivityController<IndividualBusTrackingScreen> c = Robolectric.buildActivity(IndividualBusTrackingScreen.class, new Intent()).setup();
        IndividualBusTrackingScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        AlertDialog picker = busPicker();
        // The picker lists all three buses.
        assertEquals(3, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(0);
        waitFor(() -> trailFrom(map, 18.506, 73.806) && marker(map, "Green Valley School") != null);
        boolean routeStop = false;
        // Finds a marker at the route stop's exact coordinates among every marker on the map.
        for (Marker m : map.getMarkers()) routeStop |= m.getPosition().latitude == 18.482 && m.getPosition().longitude == 73.801;
        assertTrue(routeStop);

        advance(15);
        // The bus's info window appears only after a 15-second step of the looper.
        waitFor(() -> "MH12-AB-1001".equals(window(screen, R.id.bus_marker_bus_name_text)));
        assertTrue(marker(map, "MH12-AB-1001").isInfoWindowShown());

        ((Spinner) screen.findViewById(R.id.map_spinner_bus)).setSelection(1);
        waitFor(() -> trailFrom(map, 18.512, 73.785));
        // The previous bus's trail must be removed once another bus is picked.
        assertFalse(trailFrom(map, 18.506, 73.806));
        advance(15);
        // The driver and attendant text is checked as name followed by phone in parentheses.
        waitFor(() -> "Suresh Jadhav (9822000003)".equals(window(screen, R.id.bus_marker_driver)));
        assertEquals("MH12-CD-2002", window(screen, R.id.bus_marker_bus_name_text));
        assertEquals("Kavita More (9822000004)", window(screen, R.id.bus_marker_attendant));
        c.pause().stop().destroy();
    }

    @Test
    public void individualMapSwitchesToASchoolWithFewerBuses() {
        signIn("9800000001", "admin123");
        Bundle bus = new Bundle();
        bus.putInt("KEY_BUS_ID", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualBusTrackingScreen.class).putExtra("KEY_INDIVIDUAL_BUS", bus);
        ActivityController<IndividualBusTrackingScreen> c = Robolectric.buildActivity(IndividualBusTrackingScreen.class, intent).setup();
        IndividualBusTrackingScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        Spinner schools = screen.findViewById(R.id.map_spinner_school), buses = screen.findViewById(R.id.map_spinner_bus);
        // The screen is ready once the school marker, both bus entries and bus 1's trail are all
        // there.
        waitFor(() -> marker(map, "Green Valley School") != null && buses.getCount() == 2 && trailFrom(map, 18.506, 73.806));

        schools.setSelection(1);
        assertNotNull(marker(map, "Riverside Public School"));
        // The second school has a single bus, so the bus spinner shrinks to one entry.
        assertEquals(1, buses.getCount());
        assertEquals("MH12-EF-3003", buses.getItemAtPosition(0));
        c.pause().stop().destroy();
    }

    /** A tapped school marker selects its school and its buses. */
    @Test
    public void tappedSchoolMarkerSelectsThatSchool() {
        signIn("9800000001", "admin123");
        ActivityController<AllBusTrackingScreen> c = Robolectric.buildActivity(AllBusTrackingScreen.class, new Intent()).setup();
        AllBusTrackingScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        waitFor(() -> map.getMarkers().size() == 5);
        // A tap on a school marker drives both spinners, as the two checks below show.
        marker(map, "Riverside Public School").getView().performClick();
        assertEquals("Riverside Public School", ((Spinner) screen.findViewById(R.id.map_spinner_school)).getSelectedItem());
        assertEquals("MH12-EF-3003", ((Spinner) screen.findViewById(R.id.map_spinner_bus)).getSelectedItem());
        c.pause().stop().destroy();
    }

    /** The bus poll shows a bus that starts later, goes on after a failed poll, and stops when the screen is left. */
    @Test
    public void allBusMapPollShowsNewBusesOutlastsAFailureAndStopsWhenLeft() throws Exception {
        JSONObject data = data();
        JSONObject fourth = new JSONObject(data.getJSONArray("buses").getJSONObject(1).toString())
                .put("bus_id", "4").put("bus_name", "MH12-GH-4004").put("gps", new JSONArray());
        data.getJSONArray("buses").put(fourth);
        restartBackend(data);
        signIn("9800000001", "admin123");
        ActivityController<AllBusTrackingScreen> c = Robolectric.buildActivity(AllBusTrackingScreen.class, new Intent()).setup();
        GoogleMap map = mapOf(c.get());
        waitFor(() -> map.getMarkers().size() == 5);
        // Giving the bus a position lets the next 15-second poll add its marker.
        backend.moveBus("4", 18.51, 73.79);
        advance(15);
        waitFor(() -> marker(map, "MH12-GH-4004") != null);

        pollOutlastsFailuresAndStopsWhenLeft(c, 1);
    }

    /** A refresh adds the bus's new points to its trail once, and the map goes on following the bus. */
    @Test
    public void individualMapTrailGrowsAndTheBusStaysFollowed() throws Exception {
        signIn("9800000001", "admin123");
        ActivityController<IndividualBusTrackingScreen> c = individualMap(1);
        GoogleMap map = mapOf(c.get());
        waitFor(() -> trailFrom(map, 18.506, 73.806) && marker(map, "MH12-AB-1001") != null);
        // Keeps the drawn polyline itself, so the checks below see points added to this same line
        // rather than a new one.
        Polyline trail = map.getPolylines().get(0);
        int drawn = trail.getPoints().size();
        backend.moveBus("1", 18.52, 73.82);
        // This waits in real time because the refresh does not run on the looper that advance
        // drives.
        Thread.sleep(10000); // the full refresh runs on a thread 15 s after the first load
        waitFor(() -> trail.getPoints().size() > drawn);
        // The new point is added exactly once, at index drawn, with the latitude just given to the
        // bus.
        assertEquals(drawn + 1, trail.getPoints().size());
        assertEquals(18.52, trail.getPoints().get(drawn).latitude, 0);

        advance(15);
        // The looper polls then move the bus marker to each new position.
        waitFor(() -> marker(map, "MH12-AB-1001").getPosition().latitude == 18.52);
        backend.moveBus("1", 18.53, 73.83);
        advance(15);
        waitFor(() -> marker(map, "MH12-AB-1001").getPosition().latitude == 18.53);
        // The followed marker's view must end with no vertical translation.
        assertEquals(0, marker(map, "MH12-AB-1001").getView().getTranslationY(), 0);
        c.pause().stop().destroy();
    }

    /** The position poll goes on after failed polls, and stops when the screen is left. */
    @Test
    public void individualMapPollOutlastsFailuresAndStopsWhenLeft() {
        signIn("9800000001", "admin123");
        ActivityController<IndividualBusTrackingScreen> c = individualMap(1);
        GoogleMap map = mapOf(c.get());
        waitFor(() -> marker(map, "MH12-AB-1001") != null);
        // The position poll here must outlast two failed polls in a row.
        pollOutlastsFailuresAndStopsWhenLeft(c, 2);
    }

    /** A bus picked again while the other bus's staff is still loading gets its trail back. */
    @Test
    public void individualMapSwitchesBackWhileLoading() {
        signIn("9800000001", "admin123");
        ActivityController<IndividualBusTrackingScreen> c = individualMap(1);
        GoogleMap map = mapOf(c.get());
        Spinner buses = c.get().findViewById(R.id.map_spinner_bus);
        waitFor(() -> buses.getCount() == 2 && trailFrom(map, 18.506, 73.806));
        // Holding requests from here keeps the load for the other bus pending while the selection
        // changes back.
        List<Runnable> held = holdRequests();
        buses.setSelection(1);
        // Idling lets the second bus's request be made and held before the first bus is picked
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        buses.setSelection(0);
        // The late reply for the second bus arrives after the switch back and must not remove bus
        // 1's trail.
        release(held);
        assertTrue(trailFrom(map, 18.506, 73.806));
        c.pause().stop().destroy();
    }

    /** Both maps switch to a school that has no bus, and the all-bus map's empty bus list can be touched. */
    @Test
    public void mapsSwitchToASchoolWithoutBuses() throws Exception {
        JSONObject data = data();
        // The copy of schools[1] becomes a third school with a new id. No bus in the data carries
        // that id.
        data.getJSONArray("schools").put(new JSONObject(data.getJSONArray("schools").getJSONObject(1).toString())
                .put("school_id", "3").put("school_name", "Hilltop School"));
        restartBackend(data);
        signIn("9800000001", "admin123");
        ActivityController<IndividualBusTrackingScreen> c = individualMap(1);
        GoogleMap map = mapOf(c.get());
        Spinner schools = c.get().findViewById(R.id.map_spinner_school), buses = c.get().findViewById(R.id.map_spinner_bus);
        // Three schools are listed but the bus spinner still holds the two buses of the first
        // school.
        waitFor(() -> schools.getCount() == 3 && buses.getCount() == 2 && trailFrom(map, 18.506, 73.806));
        schools.setSelection(2);
        advance(1);
        assertNotNull(marker(map, "Hilltop School"));
        assertEquals(0, buses.getCount());
        c.pause().stop().destroy();

        ActivityController<AllBusTrackingScreen> all = Robolectric.buildActivity(AllBusTrackingScreen.class, new Intent()).setup();
        GoogleMap allMap = mapOf(all.get());
        Spinner allSchools = all.get().findViewById(R.id.map_spinner_school), allBuses = all.get().findViewById(R.id.map_spinner_bus);
        // Six markers are the three schools and three buses.
        waitFor(() -> allMap.getMarkers().size() == 6);
        allSchools.setSelection(2);
        advance(1);
        // Selecting the school with no bus leaves the bus spinner empty.
        assertEquals(0, allBuses.getCount());
        // A touch 5 pixels in from the top left of the empty spinner must be handled without
        // throwing. MotionEvent.obtain takes the down time, event time, action, x, y and meta
        // state.
        allBuses.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        all.pause().stop().destroy();
    }
}
