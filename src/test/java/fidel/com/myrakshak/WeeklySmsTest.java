package fidel.com.myrakshak;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.WeeklyMessagesScreen;
import fidel.com.myrakshak.Screen.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeeklySmsTest extends AppTest {

    private static WeeklyMessagesScreen chosenFromHome(Home home, int child) {
        click(home, R.id.parents_home_button_weekly_mesage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(child);
        Intent intent = nextStarted(home);
        return open(WeeklyMessagesScreen.class, intent);
    }

    /** Waits for the list and returns the text of its first row's message. */
    private static String newest(WeeklyMessagesScreen screen, final int count) {
        final RecyclerView list = screen.findViewById(R.id.weekly_message_list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        return ((TextView) row(list, 0).findViewById(R.id.weekly_message_data)).getText().toString();
    }

    @Test
    public void chosenChildsMessagesNewestFirstOrTheAlertWhenNone() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        WeeklyMessagesScreen aarav = chosenFromHome(home, 0);
        assertEquals("101", aarav.getIntent().getStringExtra("KEY_STUDENT_ID"));
        assertEquals("Aarav boarded bus MH12-AB-1001 at Karve Nagar today.", newest(aarav, 4));

        chosenFromHome(home, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && "SMS History Alert!!!".equals(shadowOf(alert).getTitle().toString());
            }
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void reopenedWithoutExtrasShowsTheFirstChild() {
        signIn("9876500001", "parent123");
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "last_open_activity", WeeklyMessagesScreen.class.getName());
        SplashScreen splash = open(SplashScreen.class, new Intent());
        WeeklyMessagesScreen screen = open(WeeklyMessagesScreen.class, nextStarted(splash));
        assertEquals("Aarav boarded bus MH12-AB-1001 at Karve Nagar today.", newest(screen, 4));
    }
}
