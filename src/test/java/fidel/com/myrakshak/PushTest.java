/*
 * Drives push messages through the app as Android would deliver them and checks what reaches the
 * user. push broadcasts a receive intent, lets the main looper deliver it, and runs the
 * GCMIntentService that the receiver started. posted reads every notification the shadow
 * NotificationManager holds, and openFrom opens the screen that one of them targets. Each test
 * signs in first, because the role and stored login decide which screen a notification opens and
 * whether it is kept. The tests cover a parent notice, an admin and subadmin message, a push for
 * another device, clearing, the pull service and a send error.
 */
package fidel.com.myrakshak;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationScreen;
import fidel.com.myrakshak.Screen.AdminScreen.ReplyScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminNotification;
import fidel.com.myrakshak.Service.PullNotificationService;
import fidel.com.myrakshak.Utility.GCMIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push as Android does and runs the service that the receiver starts. */
    private void push(String receiverDeviceId, String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("receiver_device_id", receiverDeviceId);
        // Extras come as key, value pairs, so ("msg_type", "notice") sets msg_type to notice; an
        // odd count fails on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(push);
        // The broadcast is only queued on the main looper; without this idle the receiver has not
        // run and no service has been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The started intent is only recorded, not run, so the test builds the service with that
        // exact intent and handles it in full before checking notifications.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent().destroy();
    }

    /**
     * Returns every notification posted so far in this test, so the counts below include earlier
     * pushes.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opens the screen that a posted notification leads to, as a tap on it does. */
    private <T extends Activity> T openFrom(Class<T> screen) {
        // The first notification whose saved content intent names the screen is used, opened with
        // that same intent and its extras; if none matches, the test fails.
        for (Notification notification : posted()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if (!intent.getComponent().getClassName().equals(screen.getName())) continue;
            T opened = open(screen, intent);
            // Lets work the opened screen posts within two seconds run before the caller looks at
            // its views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return opened;
        }
        throw new AssertionError("no notification opens " + screen.getName());
    }

    private static View shown(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The match is a case-insensitive substring match, so the text must appear in exactly one
        // view or the assertion fails.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    @Test
    public void parentGetsThePushAndSeesItListed() {
        signIn("9876500001", "parent123");
        // The third test shows that a push for a different device id is dropped, so "test-device"
        // is the id these tests treat as this phone's.
        push("test-device", "Notice", "Bus 1 is 15 minutes late.", "msg_type", "notice", "dt", "2026-01-05 07:40:00", "sender_id", "Green Valley School");
        assertEquals(1, posted().size());
        assertEquals("Bus 1 is 15 minutes late.", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationScreen screen = openFrom(NotificationScreen.class);
        shown(screen, "Bus 1 is 15 minutes late.");
    }

    @Test
    public void adminAndSubadminGetAParentsMessageWithReply() {
        signIn("9800000001", "admin123");
        push("test-device", "Notice", "Please stop the bus at the gate.", "msg_type", "feedback", "dt", "2026-01-05 08:00:00",
                "sender_id", "9876500001", "sender_name", "Mr Sharma", "school_name", "Green Valley School", "parent_feedback_id", "7");
        AdminNotificationScreen admin = openFrom(AdminNotificationScreen.class);
        shown(admin, "Please stop the bus at the gate.");
        // Tapping Reply must start ReplyScreen with the parent's number, taken from sender_id, as
        // key_sender_phone.
        shown(admin, "Reply").performClick();
        Intent reply = shadowOf(admin).getNextStartedActivity();
        assertEquals(ReplyScreen.class.getName(), reply.getComponent().getClassName());
        assertEquals("9876500001", reply.getStringExtra("key_sender_phone"));

        signIn("9800000003", "school123");
        // This push carries no msg_type, yet the subadmin's screen still lists it.
        push("test-device", "Notice", "Is the bus on time?", "dt", "2026-01-05 09:00:00", "sender_id", "9876500002", "sender_name", "Mrs Patil");
        SchoolAdminNotification school = openFrom(SchoolAdminNotification.class);
        shown(school, "Is the bus on time?");
    }

    @Test
    public void otherDevicesPushIsCleanedUpAndClearRemovesNotifications() {
        signIn("9876500001", "parent123");
        push("another-device", "Notice", "Not for this phone.");
        assertEquals(0, posted().size());
        // Nothing is posted or stored, and the test then waits until a logged response under that
        // tag contains clean_up.
        assertTrue(new DBHelper(app).getAllNotifications("9876500001").isEmpty());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("***RESPONCE")) if (item.msg.contains("clean_up")) return true;
                return false;
            }
        });
        push("test-device", "Notice", "First.");
        push("test-device", "Notice", "Second.");
        // Two separate pushes stay as two notifications, so the clear action below has more than
        // one to remove.
        assertEquals(2, posted().size());
        push("test-device", "action", "fidel.com.myrakshak.CLEAR_NOTIFICATION");
        assertEquals(0, posted().size());
    }

    @Test
    public void homeStartsThePullOfNotifications() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(PullNotificationService.class.getName(), started.getComponent().getClassName());
        // Start id 1 is the first delivery; the later startCommand uses 2, as Android does for a
        // second start.
        ServiceController<PullNotificationService> service = Robolectric.buildService(PullNotificationService.class, started).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted().size() == 2;
            }
        });
        assertEquals(2, new DBHelper(app).getAllNotifications("9876500001").size());
        backend.addMessage("9876500001", "Bus 1 leaves early today.", "2026-01-05 07:00:00", "Green Valley School");
        // Home starts the service again; Android makes a new one only if the first stopped.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = Robolectric.buildService(PullNotificationService.class, started).create();
        }
        // The third message added to the backend must reach the local store through this second
        // round.
        service.startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new DBHelper(app).getAllNotifications("9876500001").size() == 3;
            }
        });
    }

    @Test
    public void adminGetsASendErrorWithoutItReachingTheInbox() {
        signIn("9800000001", "admin123");
        push("test-device", "message_type", "send_error");
        assertEquals(1, posted().size());
        // The send error produces one notification but stores no bulk message.
        assertTrue(new DBHelper(app).getALLBulkMsg().isEmpty());
    }
}
