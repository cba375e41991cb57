/*
 * Checks that choosing the last drawer row on the parent home screen signs the user out. It opens
 * the drawer, scrolls to the final row and confirms that row shows the logout title, then clicks
 * it. It then expects the login screen to start, the stored token, user type and password to be
 * empty, and the local student table to be empty.
 */
package fidel.com.myrakshak;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTest {

    @Test
    public void logoutFromTheDrawerClearsTheLogin() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // Scrolling to the last position and then idling the main looper for half a second lets
        // the ListView lay out its rows, so getChildAt can reach the logout row among the visible
        // children.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(home.getString(R.string.title_drawer_logout), ((TextView) row.findViewById(R.id.drawer_text)).getText().toString());
        // getPositionForView maps the visible child back to its adapter position, because the
        // child index differs from the adapter position once the list has scrolled.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertEquals(LoginScreen.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals("", stored("token"));
        assertEquals("", stored("user type"));
        assertEquals("", stored("password"));
        assertTrue(new DBHelper(home).getALLStudent().isEmpty());
    }
}
