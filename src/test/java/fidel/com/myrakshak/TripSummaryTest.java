/*
 * Tests the bus trip summary map: choosing a bus and a time window, playback of the bus along its
 * trail, and keeping the chosen day. chooseDay fills the date dialog with yesterday and a from and
 * till time, then confirms it. bus1From7To730 opens bus 1 the way its map does, waits for its
 * first trail, then applies 07:00 to 07:30. trail waits for exactly one polyline and returns its
 * points. Each test ends the screen's lifecycle through its controller.
 */
package fidel.com.myrakshak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import fidel.com.myrakshak.Screen.AdminScreen.BusTripSummaryScreen;

import static fidel.com.myrakshak.AdminMapTest.busPicker;
import static fidel.com.myrakshak.AdminMapTest.mapOf;
import static fidel.com.myrakshak.AdminMapTest.trailFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripSummaryTest extends AppTest {

    /** Yesterday, when every GPS point of the data is in the past. */
    private static final Calendar YESTERDAY = Calendar.getInstance();

    static {
        // Computed once when the class loads, so every test uses the same day.
        YESTERDAY.add(Calendar.DAY_OF_MONTH, -1);
    }

    /** Picks yesterday and the time window in the date dialog. */
    private static void chooseDay(BusTripSummaryScreen screen, int fromHour, int fromMinute, int tillHour, int tillMinute) {
        click(screen, R.id.linearLayout_date_picker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.alert_datePicker)).updateDate(YESTERDAY.get(Calendar.YEAR),
                YESTERDAY.get(Calendar.MONTH), YESTERDAY.get(Calendar.DAY_OF_MONTH));
        TimePicker from = dialog.findViewById(R.id.alert_from_timePicker), till = dialog.findViewById(R.id.alert_till_timePicker);
        from.setCurrentHour(fromHour);
        from.setCurrentMinute(fromMinute);
        till.setCurrentHour(tillHour);
        till.setCurrentMinute(tillMinute);
        // Only the positive button applies the date and times.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<LatLng> trail(GoogleMap map) {
        // Waits until exactly one polyline is drawn, so the points are read from a single trail.
        waitFor(() -> map.getPolylines().size() == 1);
        return map.getPolylines().get(0).getPoints();
    }

    /** Signs in as admin and opens bus 1's trip summary, as its map does, on yesterday's 07:00 to 07:30. */
    private static ActivityController<BusTripSummaryScreen> bus1From7To730() {
        signIn("9800000001", "admin123");
        Bundle bus = new Bundle();
        bus.putInt("KEY_BUS_ID", 1);
        bus.putString("KEY_BUS_NAME", "MH12-AB-1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusTripSummaryScreen.class).putExtra("KEY_INDIVIDUAL_BUS", bus);
        ActivityController<BusTripSummaryScreen> c = Robolectric.buildActivity(BusTripSummaryScreen.class, intent).setup();
        GoogleMap map = mapOf(c.get());
        // The default trail is awaited first, so the window chosen afterwards replaces a finished
        // load.
        waitFor(() -> trailFrom(map, 18.506, 73.806));
        chooseDay(c.get(), 7, 0, 7, 30);
        waitFor(() -> trailFrom(map, 18.496, 73.808));
        return c;
    }

    @Test
    public void pickedBusOfTheSecondSchoolKeepsItsTrailForTheChosenWindow() {
        signIn("9800000001", "admin123");
        ActivityController<BusTripSummaryScreen> c = Robolectric.buildActivity(BusTripSummaryScreen.class, new Intent()).setup();
        BusTripSummaryScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        // Item 2 of the bus picker is a bus of the second school, and both spinners must follow
        // that choice.
        shadowOf(busPicker()).clickOnItem(2);
        waitFor(() -> trailFrom(map, 18.525, 73.85));
        Spinner buses = screen.findViewById(R.id.map_spinner_bus);
        assertEquals("MH12-EF-3003", buses.getSelectedItem());
        assertEquals("Riverside Public School", ((Spinner) screen.findViewById(R.id.map_spinner_school)).getSelectedItem());

        chooseDay(screen, 7, 0, 7, 30);
        waitFor(() -> trailFrom(map, 18.5308, 73.8475));
        List<LatLng> points = trail(map);
        // The 07:00 to 07:30 window leaves three points, the last at latitude 18.517.
        assertEquals(3, points.size());
        assertEquals(18.517, points.get(2).latitude, 0);
        // The date label shows yesterday as yyyy-MM-dd, and the bus choice survives the new
        // window.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(YESTERDAY.getTime()), text(screen, R.id.txt_bus_trip_date));
        assertEquals("MH12-EF-3003", buses.getSelectedItem());
        c.pause().stop().destroy();
    }

    @Test
    public void playMovesTheBusAlongTheTrailAtTheChosenSpeed() {
        ActivityController<BusTripSummaryScreen> c = bus1From7To730();
        BusTripSummaryScreen screen = c.get();
        GoogleMap map = mapOf(screen);
        String day = text(screen, R.id.txt_bus_trip_date);

        SeekBar speed = screen.findViewById(R.id.speedSeekBar);
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A touch down and up at x 0 puts the speed at progress 0.
        assertEquals(0, speed.getProgress());

        long start = SystemClock.uptimeMillis();
        click(screen, R.id.linearLayout_play_pause);
        // The bus marker is the last one added when play starts; it begins at the first point of
        // the window, at 07:05.
        Marker bus1 = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(day + " 07:05:00", bus1.getTitle());
        assertEquals(18.496, bus1.getPosition().latitude, 0);
        ImageView playPause = screen.findViewById(R.id.image_view_play_pause);
        assertEquals(R.drawable.ic_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        while (!bus1.getTitle().endsWith("07:15:00")) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(SystemClock.uptimeMillis() - start >= 500);

        click(screen, R.id.linearLayout_play_pause);
        assertEquals(R.drawable.ic_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // While paused, advancing the clock leaves the marker at 07:15 and its position, so
        // play/pause holds playback.
        AdminMapTest.advance(5);
        assertTrue(map.getMarkers().contains(bus1));
        assertEquals(day + " 07:15:00", bus1.getTitle());
        assertEquals(18.5074, bus1.getPosition().latitude, 0);

        click(screen, R.id.linearLayout_stop);
        // Stop removes the bus marker from the map.
        assertFalse(map.getMarkers().contains(bus1));
        c.pause().stop().destroy();
    }

    @Test
    public void skippingOrCancellingTheDateDialogKeepsTheChosenDayForTheNextBus() {
        ActivityController<BusTripSummaryScreen> c = bus1From7To730();
        BusTripSummaryScreen screen = c.get();
        GoogleMap map = mapOf(screen);

        click(screen, R.id.linearLayout_date_picker);
        // The neutral button and the back press each close the dialog without changing the chosen
        // day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(screen, R.id.linearLayout_date_picker);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.map_spinner_bus)).setSelection(1);
        // The next bus is loaded for the same day and window, giving a two-point trail.
        waitFor(() -> trailFrom(map, 18.51, 73.79));
        assertEquals(2, trail(map).size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(YESTERDAY.getTime()), text(screen, R.id.txt_bus_trip_date));
        c.pause().stop().destroy();
    }
}
