/*
 * Checks where the splash screen sends a user who already has a login stored. splashOpens gives
 * the class name the splash routes to. It depends on the stored user type, on a screen left open,
 * and on whether that screen was left by logging out.
 */
package fidel.com.myrakshak;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;

import static org.junit.Assert.assertEquals;

public class SplashRoutingTest extends AppTest {

    @Test
    public void storedLoginRoutesByUserType() {
        signIn("9876500001", "parent123");
        assertEquals(Home.class.getName(), splashOpens());
        signIn("9800000001", "admin123");
        assertEquals(AdminDashboardScreen.class.getName(), splashOpens());
        signIn("9800000003", "school123");
        assertEquals(SchoolAdminDashboardScreen.class.getName(), splashOpens());
        // A parent whose password equals the phone number is sent to ChangePasswod instead of
        // Home.
        signIn("9876500002", "9876500002");
        assertEquals(ChangePasswod.class.getName(), splashOpens());
    }

    @Test
    public void lastOpenScreenIsReopened() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_help);
        Intent help = nextStarted(home);
        assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
        // Pausing HelpScreen is what makes the splash reopen it.
        Robolectric.buildActivity(HelpScreen.class, help).setup().pause();
        assertEquals(HelpScreen.class.getName(), splashOpens());
    }

    @Test
    public void screenLeftByLogoutIsNotReopened() {
        ActivityController<SchoolAdminDashboardScreen> dashboard =
                Robolectric.buildActivity(SchoolAdminDashboardScreen.class, signIn("9800000003", "school123")).setup();
        ListView drawer = (ListView) dashboard.get().findViewById(R.id.left_drawer);
        // Drawer position 6 is logout, which starts the login screen; the dashboard is paused only
        // after that.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        Intent login = nextStarted(dashboard.get());
        dashboard.pause();
        open(LoginScreen.class, login);
        // The dashboard left by logging out is not restored; login is.
        assertEquals(LoginScreen.class.getName(), splashOpens());
    }
}
