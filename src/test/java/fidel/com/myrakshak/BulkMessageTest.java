/*
 * Drives the admin's bulk notification flow end to end. The test signs in as an admin, ticks
 * targets on BulkNotification's bus, school or route tab, and sends a message from SendBulkSms. It
 * then reads the sent-message rows DBHelper keeps and checks which parents' inboxes got the text.
 * Every successful send must land back on AdminDashboardScreen. The receiver names recorded differ
 * by tab: "Route Id" on the bus tab, "School Id" on the school tab and "Route ID" on the route
 * tab. Row lookups, tab lookups by label and inbox reading come from MessagingTest.
 */
package fidel.com.myrakshak;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.AdminScreen.BulkNotification;
import fidel.com.myrakshak.Screen.AdminScreen.SendBulkSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BulkMessageTest extends MessagingTest {

    /** Taps the bus and ticks (or unticks) the routes at these rows of its route dialog. */
    private static void tickRoutes(View root, String bus, int... rows) {
        // Tapping the bus's card is what opens its route dialog.
        row(root, bus, R.id.cardView).performClick();
        // The dialog is only usable once it is showing and holds its list, so the wait checks all
        // three conditions on the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // Each listed index gets one click, so an index given twice ends where it began; the view
        // passed is the list's child at that index, so only rows already laid out can be ticked.
        for (int i : rows) list.performItemClick(list.getChildAt(i), i, i);
        // OK closes the dialog and keeps the ticks it now shows.
        dialog.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void busTabSendsEveryTickedRoute() {
        signIn("9800000001", "admin123");
        BulkNotification screen = open(BulkNotification.class, new Intent());
        View root = screen.getWindow().getDecorView();
        tickRoutes(root, "MH12-AB-1001", 0, 1, 1);   // routes 1 and 12 ticked, 12 unticked
        tickRoutes(root, "MH12-CD-2002", 0);         // route 2
        click(screen, R.id.btnSend);
        SendBulkSms sms = open(SendBulkSms.class, nextStarted(screen));
        // Sending before typing must only raise the empty-message toast and not leave the screen,
        // which the later nextStarted relies on.
        click(sms, R.id.btnSend);
        assertEquals(sms.getString(R.string.error_message_not_empty), ShadowToast.getTextOfLatestToast());
        type(sms, R.id.edtTypeMsg, "Buses leave early today");
        click(sms, R.id.btnSend);
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(sms).getComponent().getClassName());
        ArrayList<Notifications> sent = new DBHelper(sms).getALLBulkMsg();
        // One row per ticked route, in tick order: route 1 from the first bus, then route 2 from
        // the second.
        assertEquals(2, sent.size());
        assertEquals("Sent To: Route Id: 1", sent.get(0).getReceiverName());
        assertEquals("Sent To: Route Id: 2", sent.get(1).getReceiverName());
        // The bus tab tags its rows with this status.
        assertEquals("send_to_bus_of_specific_route", sent.get(0).getStatus());
        // The first parent is on a ticked route and gets the message; the second, per the backend
        // data, is not and must not.
        assertTrue(inboxOf("9876500001", "parent123").contains("Buses leave early today"));
        assertFalse(inboxOf("9876500002", "9876500002").contains("Buses leave early today"));
    }

    @Test
    public void schoolTabReachesThatSchoolsParents() {
        signIn("9800000001", "admin123");
        BulkNotification screen = open(BulkNotification.class, new Intent());
        View root = screen.getWindow().getDecorView();
        withText(root, "SCHOOL").performClick();
        // The school row's check must be ticked before that row's own send button is used.
        row(root, "Riverside Public School", R.id.check).performClick();
        row(root, "Riverside Public School", R.id.btnSend).performClick();
        SendBulkSms sms = open(SendBulkSms.class, nextStarted(screen));
        type(sms, R.id.edtTypeMsg, "Riverside closes at noon");
        click(sms, R.id.btnSend);
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(sms).getComponent().getClassName());
        ArrayList<Notifications> sent = new DBHelper(sms).getALLBulkMsg();
        assertEquals(1, sent.size());
        // Only the ticked school is recorded, by its id.
        assertEquals("Sent To: School Id: 2", sent.get(0).getReceiverName());
        assertTrue(inboxOf("9876500002", "9876500002").contains("Riverside closes at noon"));
        assertFalse(inboxOf("9876500001", "parent123").contains("Riverside closes at noon"));
    }

    @Test
    public void routeTabSendsToTheRoutesParentsAndSaysWhenThereAreNone() {
        signIn("9800000001", "admin123");
        BulkNotification screen = open(BulkNotification.class, new Intent());
        View root = screen.getWindow().getDecorView();
        withText(root, "ROUTE").performClick();
        ((RecyclerView) row(root, "Route1", R.id.list)).scrollToPosition(4);
        // The list is scrolled first so the Route5 row is bound to a view and can be found.
        row(root, "Route5", R.id.check).performClick();
        row(root, "Route5", R.id.btnSend).performClick();
        SendBulkSms sms = open(SendBulkSms.class, nextStarted(screen));
        type(sms, R.id.edtTypeMsg, "Evening route cancelled");
        click(sms, R.id.btnSend);
        String none = sms.getString(R.string.not_any_user);
        // With no parents on route 5 the app only toasts after the backend replies, so the wait is
        // needed; no sent row may be stored.
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new DBHelper(sms).getALLBulkMsg().isEmpty());
        // Route 5 is unticked again so that only route 3 is sent on the second try.
        row(root, "Route5", R.id.check).performClick();
        row(root, "Route3", R.id.check).performClick();
        row(root, "Route3", R.id.btnSend).performClick();
        sms = open(SendBulkSms.class, nextStarted(screen));
        type(sms, R.id.edtTypeMsg, "Route 3 runs late");
        click(sms, R.id.btnSend);
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(sms).getComponent().getClassName());
        // The route tab writes "Route ID" with capital letters, unlike the bus tab's "Route Id".
        assertEquals("Sent To: Route ID: 3", new DBHelper(sms).getALLBulkMsg().get(0).getReceiverName());
        assertTrue(inboxOf("9876500002", "9876500002").contains("Route 3 runs late"));
    }

    @Test
    public void routeTabKeepsTicksAcrossScrollingAndWholeRouteIds() {
        signIn("9800000001", "admin123");
        BulkNotification screen = open(BulkNotification.class, new Intent());
        View root = screen.getWindow().getDecorView();
        withText(root, "ROUTE").performClick();
        // Routes 1 and 12 are both ticked, so a match on "1" must not also catch or replace "12".
        row(root, "Route1", R.id.check).performClick();
        row(root, "Route12", R.id.check).performClick();
        ((RecyclerView) row(root, "Route1", R.id.list)).scrollToPosition(4);
        // Route 5 is ticked after scrolling, so the ticks on routes 1 and 12, now out of view,
        // must survive.
        row(root, "Route5", R.id.check).performClick();
        row(root, "Route5", R.id.btnSend).performClick();
        SendBulkSms sms = open(SendBulkSms.class, nextStarted(screen));
        type(sms, R.id.edtTypeMsg, "Routes change today");
        click(sms, R.id.btnSend);
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(sms).getComponent().getClassName());
        ArrayList<String> sentTo = new ArrayList<>();
        for (Notifications sent : new DBHelper(sms).getALLBulkMsg()) sentTo.add(sent.getReceiverName());
        // The order of the rows is not part of the check, so the names are sorted as strings:
        // "Route ID: 1" before "Route ID: 12" before "Route ID: 5".
        Collections.sort(sentTo);
        assertEquals(Arrays.asList("Sent To: Route ID: 1", "Sent To: Route ID: 12", "Sent To: Route ID: 5"), sentTo);
    }

    @Test
    public void busDialogShowsRoutesTickedBeforeSoTheyCanBeUnticked() {
        signIn("9800000001", "admin123");
        BulkNotification screen = open(BulkNotification.class, new Intent());
        View root = screen.getWindow().getDecorView();
        tickRoutes(root, "MH12-AB-1001", 0);   // route 1
        // The reopened dialog shows route 1 already ticked, so clicking row 0 again unticks it.
        tickRoutes(root, "MH12-AB-1001", 0);   // reopened: route 1 unticked
        tickRoutes(root, "MH12-CD-2002", 0);   // route 2
        click(screen, R.id.btnSend);
        SendBulkSms sms = open(SendBulkSms.class, nextStarted(screen));
        type(sms, R.id.edtTypeMsg, "Only bus 2 today");
        click(sms, R.id.btnSend);
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(sms).getComponent().getClassName());
        ArrayList<Notifications> sent = new DBHelper(sms).getALLBulkMsg();
        // Only bus 2's route remains, so exactly one row is stored.
        assertEquals(1, sent.size());
        assertEquals("Sent To: Route Id: 2", sent.get(0).getReceiverName());
    }
}
