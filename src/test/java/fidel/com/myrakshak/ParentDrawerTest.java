/*
 * Checks the navigation drawer shared by the parent screens. On each screen every drawer row is
 * clicked and the started activity is compared with SCREENS, and the screen's own row must start
 * nothing. When a row needs a child and the parent has two, a chooser dialog comes first and its
 * second entry is picked. Other tests store a stale token so the backend refuses requests, then
 * expect each screen to return to login with the token cleared. Further tests cover the bus row
 * for a parent without children and the help screen's link.
 */
package fidel.com.myrakshak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.ParentScreen.BusTrackingActivity;
import fidel.com.myrakshak.Screen.ParentScreen.FeedbackListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileEditScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileScreen1;
import fidel.com.myrakshak.Screen.ParentScreen.WeeklyMessagesScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParentDrawerTest extends AppTest {

    /** Drawer rows of a parent with weekly messages: home, children, bus, notifications, weekly SMS, feedback, help, password. */
    private static final Class<?>[] SCREENS = {Home.class, ListScreen.class, BusTrackingActivity.class, NotificationScreen.class,
            WeeklyMessagesScreen.class, FeedbackListScreen.class, HelpScreen.class, ChangePasswod.class};

    /** The screen's intent with the extras the app gives it, for the first child. */
    private static Intent screen(Class<?> screen) {
        // Screens that show one child read its id from their extras: WeeklyMessagesScreen reads
        // KEY_STUDENT_ID and the two profile screens read detail_receivable. The id 101 is the
        // first child.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (screen == WeeklyMessagesScreen.class) return intent.putExtra("KEY_STUDENT_ID", "101");
        return screen == ProfileScreen1.class || screen == ProfileEditScreen.class ? intent.putExtra("detail_receivable", "101") : intent;
    }

    /**
     * Drawer positions are one past SCREENS indexes, so index 0 (Home) is clicked at position 1.
     */
    private static void drawerItem(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, row + 1, 0);
    }

    /** Taps each drawer row of the screen, the chooser's second child where one comes first. */
    private static void eachItemOpensItsScreen(Activity activity, int self) {
        for (int row = 0; row < SCREENS.length; row++) {
            drawerItem(activity, row);
            // getNextStartedActivity consumes the intent, so each row is judged only by what its
            // own click started; on the screen's own row it must be null.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (row == self) {
                assertNull(next);
                continue;
            }
            // When nothing started, a chooser is expected; it may be a framework or a support
            // AlertDialog, hence the two casts. Position 1 picks the second child, whose id 102
            // the started intent must carry.
            if (next == null) {
                Dialog chooser = ShadowDialog.getLatestDialog();
                ListView children = chooser instanceof AlertDialog ? ((AlertDialog) chooser).getListView()
                        : ((android.support.v7.app.AlertDialog) chooser).getListView();
                children.performItemClick(null, 1, 0);
                next = shadowOf(activity).getNextStartedActivity();
                assertEquals("102", next.getStringExtra("KEY_STUDENT_ID"));
            }
            // The message names the screen and the row, so a failure points at the exact drawer
            // entry.
            assertEquals(activity.getClass().getSimpleName() + " row " + row, SCREENS[row].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndLogoutLogsOut() {
        final Home home = open(Home.class, signIn("9876500001", "parent123"));
        eachItemOpensItsScreen(home, 0);
        // The second argument is the row expected to start nothing. ProfileScreen1 has no row of
        // its own in SCREENS, so it passes 1, the children list row.
        eachItemOpensItsScreen(open(ListScreen.class, screen(ListScreen.class)), 1);
        eachItemOpensItsScreen(open(ProfileScreen1.class, screen(ProfileScreen1.class)), 1);
        eachItemOpensItsScreen(open(NotificationScreen.class, screen(NotificationScreen.class)), 3);
        eachItemOpensItsScreen(open(WeeklyMessagesScreen.class, screen(WeeklyMessagesScreen.class)), 4);
        eachItemOpensItsScreen(open(FeedbackListScreen.class, screen(FeedbackListScreen.class)), 5);
        eachItemOpensItsScreen(open(HelpScreen.class, screen(HelpScreen.class)), 6);

        // Position 9 is one past the last SCREENS row, which the asserts show to be logout.
        drawerItem(home, 8);
        assertEquals(LoginScreen.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals("", DBConstants.getInstance().getValue(home, "token"));
    }

    /**
     * Logging out clears the token, so "stale" is stored again afterwards so that the next screen
     * also meets a rejected token.
     */
    private static void loggedOut(Activity screen) {
        assertEquals(LoginScreen.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("", DBConstants.getInstance().getValue(screen, "token"));
        DBConstants.getInstance().saveValue(screen, "token", "stale");
    }

    @Test
    public void staleTokenLogsOut() {
        signIn("9876500001", "parent123");
        // Replacing the signed-in token with "stale" makes the backend refuse every request these
        // screens send.
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "token", "stale");
        final ProfileEditScreen edit = open(ProfileEditScreen.class, screen(ProfileEditScreen.class));
        // Waiting for the division spinner's adapter means the screen has finished loading before
        // Save is pressed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) edit.findViewById(R.id.stdDiv)).getAdapter() != null;
            }
        });
        click(edit, R.id.btnSave);
        loggedOut(edit);
        loggedOut(open(WeeklyMessagesScreen.class, screen(WeeklyMessagesScreen.class)));
        loggedOut(open(ListScreen.class, screen(ListScreen.class)));
        FeedbackListScreen feedback = open(FeedbackListScreen.class, screen(FeedbackListScreen.class));
        type(feedback, R.id.feedback_message, "Hello");
        click(feedback, R.id.feedback_send);
        loggedOut(feedback);
    }

    @Test
    public void staleTokenOnTheChildrenListClosesItsSpinner() {
        signIn("9876500001", "parent123");
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "token", "stale");
        ListScreen list = open(ListScreen.class, screen(ListScreen.class));
        loggedOut(list);
        int spinners = 0;
        // Counts the shown dialogs whose base context is the list screen. Each one must no longer
        // be showing, and at least one must exist, so a spinner was shown and then closed on
        // logout.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (((ContextWrapper) d.getContext()).getBaseContext() == list) {
                spinners++;
                assertFalse(d.isShowing());
            }
        }
        assertTrue(spinners > 0);
    }

    @Test
    public void busMapItemWithoutStoredChildrenOpensNothing() throws Exception {
        // Kabir moved to another parent, so his parent signs in without children.
        JSONObject data = data();
        // Index 2 is the third student; moving that student to another phone leaves the parent who
        // signs in next with no stored children.
        data.getJSONArray("students").getJSONObject(2).put("parent_phone", "9876500009");
        restartBackend(data);
        signIn("9876500002", "9876500002");
        for (Class<? extends Activity> screen : Arrays.asList(ListScreen.class, NotificationScreen.class, ProfileScreen1.class)) {
            Activity activity = open(screen, screen(screen));
            // Index 2 is the bus tracking row; with no stored children, clicking it starts no
            // activity.
            drawerItem(activity, 2);
            assertNull(screen.getSimpleName(), shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void helpShowsItsTextAndOpensOnlineHelp() {
        signIn("9876500001", "parent123");
        HelpScreen help = open(HelpScreen.class, screen(HelpScreen.class));
        // The help text begins with a fixed phrase, and clicking the online help view must start
        // an ACTION_VIEW intent for the help page.
        assertTrue(((TextView) help.findViewById(R.id.test1)).getText().toString().startsWith("MyRakshak shows where"));
        click(help, R.id.txtOnlineHelp);
        Intent link = nextStarted(help);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://helpdesk.example/support/", link.getDataString());
    }
}
