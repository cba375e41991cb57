/*
 * Follows a parent's message through the subadmin's inbox. The test pushes a parent's message and
 * a second one with no sender name. Only the parent's message is listed, and tapping it opens a
 * details thread containing just that message. From there the reply is sent, the message is
 * deleted, and the parent's own inbox is checked for the reply.
 */
package fidel.com.myrakshak;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationDetailsScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubadminInboxTest extends MessagingTest {

    @Test
    public void tappedParentsMessageOpensThatMessageForReplyAndDelete() {
        signIn("9800000003", "school123");
        push("Please wait at the gate", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        push("Bus 1 reached school", "2024-05-06 11:00:00", "9822000001", "");
        SchoolAdminNotification inbox = open(SchoolAdminNotification.class, new Intent());
        View list = inbox.getWindow().getDecorView();
        // The message pushed with an empty sender name is stored but not listed in the inbox.
        assertNull(withText(list, "Bus 1 reached school"));
        row(list, "Please wait at the gate", R.id.card).performClick();
        AdminNotificationDetailsScreen details = open(AdminNotificationDetailsScreen.class, nextStarted(inbox));
        View thread = details.findViewById(R.id.notification_details_recycler_view);
        assertNotNull(withText(thread, "Please wait at the gate"));
        assertNull(withText(thread, "Bus 1 reached school"));
        type(details, R.id.edtReply, "The driver will wait");
        click(details, R.id.btnSendReply);
        String sent = details.getString(R.string.msg_send_successfully);
        // The reply goes out asynchronously, so the test waits for the success toast before
        // deleting.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.alertbox_yes).performClick();
        // Deleting removes only the opened message, so the other one becomes the single bulk
        // message left.
        assertEquals("Bus 1 reached school", new DBHelper(details).getALLBulkMsg().get(0).getMessage());
        assertEquals(1, new DBHelper(details).getALLBulkMsg().size());
        // The reply must reach the parent's inbox on the backend.
        assertTrue(inboxOf("9876500001", "parent123").contains("The driver will wait"));
    }
}
