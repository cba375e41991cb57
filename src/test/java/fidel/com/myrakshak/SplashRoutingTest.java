package fidel.com.myrakshak;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SplashScreen;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;

import static org.junit.Assert.assertEquals;

public class SplashRoutingTest extends AppTest {

    private static String splashOpens() {
        return nextStarted(open(SplashScreen.class, new Intent())).getComponent().getClassName();
    }

    @Test
    public void storedLoginRoutesByUserType() {
        signIn("9876500001", "parent123");
        assertEquals(Home.class.getName(), splashOpens());
        signIn("9800000001", "admin123");
        assertEquals(AdminDashboardScreen.class.getName(), splashOpens());
        signIn("9800000003", "school123");
        assertEquals(SchoolAdminDashboardScreen.class.getName(), splashOpens());
        signIn("9876500002", "9876500002");
        assertEquals(ChangePasswod.class.getName(), splashOpens());
    }

    @Test
    public void lastOpenScreenIsReopened() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_help);
        Intent help = nextStarted(home);
        assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(HelpScreen.class, help).setup().pause();
        assertEquals(HelpScreen.class.getName(), splashOpens());
    }
}
