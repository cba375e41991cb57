/*
 * Drives the admin's message screens under Robolectric against the backend: sending a bulk message
 * to a school, opening a parent's message from the inbox list, replying in its thread or through
 * ReplyScreen, and deleting it. Each test signs in as the admin, adds parent messages with push,
 * opens a screen with open, and follows the intent that screen starts by passing nextStarted's
 * result to the next open. Checks then read the views, the rows DBHelper returns and the parent's
 * inbox from inboxOf. The scrolling tests check that RecyclerView rows reused for other messages
 * show that message's own buttons and school layout.
 */
package fidel.com.myrakshak;

import android.app.Dialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationDetailsScreen;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationScreen;
import fidel.com.myrakshak.Screen.AdminScreen.ReplyScreen;
import fidel.com.myrakshak.Screen.AdminScreen.SendBulkSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test signs in with the same admin phone and password before opening any screen.
 */
public class AdminInboxTest extends MessagingTest {

    /** Signs in as admin and sends the message to school 2's parents, as its bulk screen does. */
    private static void signInAndSendToSchool2(String message) {
        signIn("9800000001", "admin123");
        // The detail_school extra is a JSON string whose school_id array names school 2, and
        // key_school_id carries the same id a second time.
        Intent toSchool = new Intent().putExtra("detail_school", "{\"school_id\":[{\"school_id\":\"2\"}]}");
        SendBulkSms sms = open(SendBulkSms.class, toSchool.putExtra("key_school_id", "2"));
        type(sms, R.id.edtTypeMsg, message);
        click(sms, R.id.btnSend);
        // Takes the intent the bulk screen starts after sending, which the tests never open.
        nextStarted(sms);
    }

    @Test
    public void parentsMessageOpensReadWithItsThreadTakesAReplyAndIsDeleted() {
        signInAndSendToSchool2("Sports day on Friday");
        push("Bus was late again", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        AdminNotificationScreen inbox = open(AdminNotificationScreen.class, new Intent());
        View list = inbox.getWindow().getDecorView();
        // A sent message's row is looked up by its cardItems view and has no btnReply, unlike a
        // parent's row, which is found by card.
        assertNull(row(list, "Sports day on Friday", R.id.cardItems).findViewById(R.id.btnReply));
        // A parent's row joins name, phone and school with " - ".
        assertNotNull(withText(list, "Sunita Sharma - 9876500001 - Green Valley School"));
        row(list, "Bus was late again", R.id.card).performClick();
        AdminNotificationDetailsScreen details = open(AdminNotificationDetailsScreen.class, nextStarted(inbox));
        DBHelper db = new DBHelper(details);
        Notifications message = db.getALLBulkMsg().get(1);   // the sent row's date text sorts first
        // Opening the details screen has already marked the parent's message as read, so getIsRead
        // returns 1.
        assertEquals(1, message.getIsRead());
        View thread = details.getWindow().getDecorView();
        assertNotNull(withText(thread, "Bus was late again"));
        type(details, R.id.edtReply, "We are checking with the driver");
        click(details, R.id.btnSendReply);
        String sent = details.getString(R.string.msg_send_successfully);
        // The send happens asynchronously, so the test waits for the success toast rather than
        // checking right after the click.
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        row(details.findViewById(R.id.notification_details_recycler_view), "We are checking with the driver", R.id.card);
        ArrayList<Notifications> replies = db.getMessageAndChildMessages(message.getId());
        // The thread lists the opened message first, so index 1 holds the reply just sent, stored
        // with the feedback_reply status.
        assertEquals("feedback_reply", replies.get(1).getStatus());
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.alertbox_yes).performClick();
        // The yes button of the confirm dialog both deletes the message and finishes the details
        // screen.
        assertTrue(details.isFinishing());
        assertEquals("Sports day on Friday", db.getALLBulkMsg().get(0).getMessage());
        // Only the admin's sent message is left, because the delete removed the parent's message.
        assertEquals(1, db.getALLBulkMsg().size());
        // The reply still reaches the parent's inbox after the message it answered is gone.
        assertTrue(inboxOf("9876500001", "parent123").contains("We are checking with the driver"));
    }

    @Test
    public void replyButtonOfAParentsMessageRepliesThroughReplyScreen() {
        signIn("9800000001", "admin123");
        push("Please call me", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        AdminNotificationScreen inbox = open(AdminNotificationScreen.class, new Intent());
        row(inbox.getWindow().getDecorView(), "Please call me", R.id.btnReply).performClick();
        Intent next = nextStarted(inbox);
        // The reply button starts ReplyScreen rather than the details screen that a tap on the
        // card opens.
        assertEquals(ReplyScreen.class.getName(), next.getComponent().getClassName());
        ReplyScreen reply = open(ReplyScreen.class, next);
        type(reply, R.id.edtReply, "Calling you at noon");
        click(reply, R.id.btnSendReply);
        // A sent reply starts the dashboard rather than returning to the inbox.
        assertEquals(AdminDashboardScreen.class.getName(), nextStarted(reply).getComponent().getClassName());
        assertTrue(inboxOf("9876500001", "parent123").contains("Calling you at noon"));
    }

    @Test
    public void rowsShowAndOpenTheirOwnMessagesAfterScrolling() {
        signIn("9800000001", "admin123");
        // %02d pads i, so 3 gives 10:03:00, and the twelve timestamps sort as text in the same
        // order they were pushed.
        for (int i = 1; i <= 12; i++) push("Message " + i, String.format("2024-05-06 10:%02d:00", i), "9876500001", "Sunita Sharma");
        AdminNotificationScreen inbox = open(AdminNotificationScreen.class, new Intent());
        RecyclerView list = (RecyclerView) inbox.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < 40; i++) list.scrollBy(0, 50);   // as a finger scrolls to the bottom
        // After the scroll, the card showing "Message 1" sits in a recycled view, and tapping it
        // must still open that message and no other.
        row(inbox.getWindow().getDecorView(), "Message 1", R.id.card).performClick();
        AdminNotificationDetailsScreen details = open(AdminNotificationDetailsScreen.class, nextStarted(inbox));
        assertNotNull(withText(details.getWindow().getDecorView(), "Message 1"));
    }

    @Test
    public void cardsUsedBeforeForASentMessageStillShowAParentsReplyButton() {
        signInAndSendToSchool2("Sports day on Friday");
        for (int i = 1; i <= 12; i++) push("Message " + i, String.format("2024-05-06 10:%02d:00", i), "9876500001", "Sunita Sharma");
        AdminNotificationScreen inbox = open(AdminNotificationScreen.class, new Intent());
        RecyclerView list = (RecyclerView) inbox.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < 40; i++) list.scrollBy(0, 50);   // the sent message leaves the top
        // Each view left attached after the scroll has held a parent's message. Any view recycled
        // from the sent message's row must have its reply button back.
        for (int i = 0; i < list.getChildCount(); i++) assertNotNull(list.getChildAt(i).findViewById(R.id.btnReply));
    }

    @Test
    public void threadShowsTheSchoolOnlyOnTheMessageThatNamesOne() {
        signIn("9800000001", "admin123");
        push("Bus was late again", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        AdminNotificationScreen inbox = open(AdminNotificationScreen.class, new Intent());
        row(inbox.getWindow().getDecorView(), "Bus was late again", R.id.card).performClick();
        AdminNotificationDetailsScreen details = open(AdminNotificationDetailsScreen.class, nextStarted(inbox));
        EditText reply = (EditText) details.findViewById(R.id.edtReply);
        // Twelve replies make the thread long enough that the opened message, the only one naming
        // a school, can scroll out of view.
        for (int i = 1; i <= 12; i++) {
            type(details, R.id.edtReply, "Reply " + i);
            click(details, R.id.btnSendReply);
            // The test treats the reply field clearing as the sign that a send has finished, so
            // the next reply is typed only after the previous one has been sent.
            waitFor(() -> reply.getText().length() == 0);
        }
        RecyclerView thread = (RecyclerView) details.findViewById(R.id.notification_details_recycler_view);
        for (int i = 0; i < 40; i++) thread.scrollBy(0, 50);   // the message with the school leaves the top
        // Every row still attached is a reply, so a view reused from the school-naming message
        // must hide notification_school_layout again.
        for (int i = 0; i < thread.getChildCount(); i++)
            assertEquals(View.GONE, thread.getChildAt(i).findViewById(R.id.notification_school_layout).getVisibility());
    }

    /** The CountDownTimers waiting on the main looper. */
    private static int timers() {
        // Walks the main looper's MessageQueue as a linked list through its private mMessages head
        // and each message's next field, read by reflection.
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Matching the class-name prefix also counts handlers in nested or anonymous classes
            // declared inside CountDownTimer.
            if (m.getTarget() != null && m.getTarget().getClass().getName().startsWith(CountDownTimer.class.getName())) count++;
        }
        return count;
    }

    @Test
    public void inboxRefreshesOnOneTimerAndShowsAMessageThatTookADeletedOnesPlace() {
        signIn("9800000001", "admin123");
        push("Bus was late again", "2024-05-06 10:00:00", "9876500001", "Sunita Sharma");
        // The controller is kept so the test can drive pause and resume itself and end the screen
        // at the close.
        ActivityController<AdminNotificationScreen> c = Robolectric.buildActivity(AdminNotificationScreen.class, new Intent()).setup();
        AdminNotificationScreen inbox = c.get();
        // A pause followed by a resume must leave exactly one refresh timer pending, not one timer
        // per resume.
        c.pause().resume();
        // advance is AdminMapTest's helper, which runs the paused main looper forward three
        // seconds.
        AdminMapTest.advance(3);
        assertEquals(1, timers());

        row(inbox.getWindow().getDecorView(), "Bus was late again", R.id.card).performClick();
        AdminNotificationDetailsScreen details = open(AdminNotificationDetailsScreen.class, nextStarted(inbox));
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.alertbox_yes).performClick();
        // The new message arrives after the delete, so the inbox can show it only through a
        // refresh that happens without the screen being reopened.
        push("Please call me", "2024-05-06 11:00:00", "9876500001", "Sunita Sharma");
        AdminMapTest.advance(2);
        View list = inbox.findViewById(R.id.my_recycler_view);
        assertNotNull(withText(list, "Please call me"));
        // The refreshed list must drop the deleted message as well as show the new one.
        assertNull(withText(list, "Bus was late again"));
        // Ending the lifecycle stops the inbox from leaving its timer pending on the looper after
        // the test.
        c.pause().stop().destroy();
    }
}
