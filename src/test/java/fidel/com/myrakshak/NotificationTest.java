/*
 * Exercises the parent notification screen against the test backend; fetched messages land in the
 * local database, which the tests read through DBHelper by parent phone. The first test drives the
 * activity lifecycle with an ActivityController. It shows that polling stops while the screen is
 * paused, even after a manual refresh, and runs again after resume. The second test follows the
 * newest notification from the list into the details screen, deletes it there, and checks the list
 * afterwards.
 */
package fidel.com.myrakshak;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationDetailsScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    /**
     * Full texts of the two seeded messages. A list row shows only their first 47 characters
     * followed by "...", which the asserts rebuild with substring.
     */
    private static final String LATE = "Bus MH12-AB-1001 will reach 10 minutes late tomorrow due to road work.";
    private static final String CLOSED = "School will remain closed on Monday for the local holiday.";

    /**
     * Repeats the check through waitFor until the stored count for the first parent equals count,
     * so the test waits for background fetches instead of guessing a delay.
     */
    private static void waitForStored(final DBHelper db, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getNotifications("9876500001").size() == count;
            }
        });
    }

    @Test
    public void pollRestsWhilePausedEvenAfterRefreshAndRunsAgainOnResume() throws Exception {
        signIn("9876500001", "parent123");
        ActivityController<NotificationScreen> controller = Robolectric.buildActivity(NotificationScreen.class).setup();
        DBHelper db = new DBHelper(controller.get());
        // Two messages exist before the test adds any, so the refresh must raise the count to
        // three.
        waitForStored(db, 2);
        backend.addMessage("9876500001", "Bus MH12-AB-1001 leaves 5 minutes early today.", "2026-01-05 07:00:00", "");
        shadowOf(controller.get()).clickMenuItem(R.id.menu_refresh);
        waitForStored(db, 3);

        // While paused, the looper runs twelve seconds past and the test waits a real second,
        // giving any scheduled poll and its background fetch time to run. The count staying at
        // three shows that none did.
        controller.pause();
        backend.addMessage("9876500001", "Bus MH12-AB-1001 is back on time.", "2026-01-06 07:00:00", "");
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(3, db.getNotifications("9876500001").size());

        controller.resume();
        // Advancing five seconds after resume lets the poll run again and store the fourth
        // message.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitForStored(db, 4);
    }

    @Test
    public void pollStoresMessagesNewestFirstAndDetailsDeleteOne() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_notification);
        NotificationScreen screen = open(NotificationScreen.class, nextStarted(home));
        final DBHelper db = new DBHelper(screen);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.getNotifications("9876500001").size() == 2;
            }
        });
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // One system notification was posted per stored message, so the count matches the two
        // stored rows.
        assertEquals(2, shadowOf(manager).size());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = row(list, 0);
        // The newest message sits at index 0, and LATE is longer than 47 characters, so the row
        // holds its truncated form.
        assertEquals(LATE.substring(0, 47) + "...", text(newest, R.id.msg));
        assertTrue(text(newest, R.id.date).endsWith(" 16:10:00"));
        assertEquals("Green Valley School", text(newest, R.id.txtMsgFrom));
        assertEquals(CLOSED.substring(0, 47) + "...", text(row(list, 1), R.id.msg));

        newest.findViewById(R.id.card).performClick();
        Intent opened = nextStarted(screen);
        // The details intent carries the adapter position of the tapped row, which is 0 for the
        // newest message.
        assertEquals(0, opened.getIntExtra("notification_position", -1));
        NotificationDetailsScreen details = open(NotificationDetailsScreen.class, opened);
        View shown = details.getWindow().getDecorView();
        assertEquals(LATE, text(shown, R.id.notification_message));
        assertEquals(text(newest, R.id.date), text(shown, R.id.notification_date));
        assertEquals("Green Valley School", text(shown, R.id.notification_from));
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        // Deleting finishes the details screen; once the list screen's looper runs for a second,
        // the adapter holds only the older message, now at position 0.
        assertTrue(details.isFinishing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(CLOSED.substring(0, 47) + "...", text(row(list, 0), R.id.msg));
    }
}
