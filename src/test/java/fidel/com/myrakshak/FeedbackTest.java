/*
 * Checks the parent's feedback screen, opened from Home's feedback tile. A message sent with a
 * chosen subject must reach the backend's parent feedback list with phone and token, be listed,
 * and be stored through DBHelper. A long press removes it from both the list and the database. A
 * blank message must raise a Snackbar and send nothing.
 */
package fidel.com.myrakshak;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.ParentScreen.FeedbackListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;

import static org.junit.Assert.assertEquals;

public class FeedbackTest extends AppTest {

    private FeedbackListScreen openFromHome() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_feedback);
        return open(FeedbackListScreen.class, nextStarted(home));
    }

    @Test
    public void sentFeedbackReachesTheBackendAndIsListed() {
        FeedbackListScreen screen = openFromHome();
        ((Spinner) screen.findViewById(R.id.feedback_subject)).setSelection(2);
        // Spinner position 2 is sent as subject "3", as the check below shows.
        type(screen, R.id.feedback_message, "No SMS since Monday.");
        click(screen, R.id.feedback_send);
        final ListView list = screen.findViewById(R.id.feedback_list);
        // The item is only listed once the backend replies, so the wait polls the adapter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        Map<String, String> sent = backend.parentFeedback().get(0);
        assertEquals("9876500001", sent.get("phone"));
        assertEquals("3", sent.get("subject"));
        assertEquals("No SMS since Monday.", sent.get("description"));
        assertEquals(DBConstants.getInstance().getValue(screen, "token"), sent.get("token"));
        // Each item shows the subject's label, the message and today's date in d-M-yyyy without
        // zero padding, one per line.
        assertEquals("About SMS receiving issues.\nNo SMS since Monday.\n" + new SimpleDateFormat("d-M-yyyy").format(new Date()),
                list.getAdapter().getItem(0).toString());
        assertEquals(screen.getString(R.string.msg_send_successfully), snackbarText(screen));
        assertEquals(1, new DBHelper(screen).getFeedbacks().size());

        // The listener is called directly with a null view; that is enough to delete row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new DBHelper(screen).getFeedbacks().size());
    }

    @Test
    public void emptyMessageIsNotSent() {
        FeedbackListScreen screen = openFromHome();
        // A message of only spaces counts as empty.
        type(screen, R.id.feedback_message, "  ");
        click(screen, R.id.feedback_send);
        assertEquals(screen.getString(R.string.error_message_not_empty), snackbarText(screen));
        assertEquals(0, backend.parentFeedback().size());
    }
}
