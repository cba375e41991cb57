/*
 * Exercises the login screen: field checks, a failed login, and routing by role after a successful
 * one. tried types both fields, presses sign-in and returns the snackbar text, so one screen can
 * be reused for several entries. Tests that start from a stored device_id skip the
 * first-registration path, while the empty value in the second test takes it. After a successful
 * sign-in, the stored user type, phone, school and students are checked.
 */
package fidel.com.myrakshak;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /** Signs in with these entries and returns the snackbar message shown. */
    private static String tried(LoginScreen login, String phone, String password) {
        type(login, R.id.edtMobileNo, phone);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnSignIn);
        return snackbarText(login);
    }

    @Test
    public void parentOfTwoSignsInAndHomeOpensOnce() {
        // A stored device id means login does not need to register the device first.
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "device_id", "test-device");
        final LoginScreen login = open(LoginScreen.class, new Intent());
        type(login, R.id.edtMobileNo, "9876500001");
        type(login, R.id.edtPassword, "parent123");
        click(login, R.id.btnSignIn);
        Intent next = nextStarted(login);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // Only one screen is started, so Home opens once and not twice.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("parent", stored("user type"));
        assertEquals("9876500001", stored("phone_no "));
        assertEquals("1", stored("school_id"));
        // The parent's two students end up in the local database.
        assertEquals(2, new DBHelper(login).getALLStudent().size());
    }

    @Test
    public void firstSignInRegistersTheDeviceAndGoesOn() {
        // An empty device id makes this sign-in register the device before it moves on.
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "device_id", "");
        LoginScreen login = open(LoginScreen.class, new Intent());
        type(login, R.id.edtMobileNo, "9876500001");
        type(login, R.id.edtPassword, "parent123");
        click(login, R.id.btnSignIn);
        assertEquals(Home.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "device_id", "test-device");
        LoginScreen login = open(LoginScreen.class, new Intent());
        // The checks run in this order: both empty gives the combined message, a five-digit phone
        // gives the phone message even with a password, and a valid phone with an empty password
        // gives the password message.
        assertEquals(login.getString(R.string.necessary_phone_password), tried(login, "", ""));
        assertEquals(login.getString(R.string.necessary_phone), tried(login, "98765", "parent123"));
        assertEquals(login.getString(R.string.necessary_password), tried(login, "9876500001", ""));
        assertEquals(login.getString(R.string.necessary_phone), tried(login, "", "parent123"));
        type(login, R.id.edtMobileNo, "9876500001");
        type(login, R.id.edtPassword, "wrong");
        click(login, R.id.btnSignIn);
        final String expected = login.getString(R.string.error_valid_detail);
        // A wrong password is rejected by the backend asynchronously, so the test waits for the
        // error toast, then checks that no token was stored and no screen was started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", stored("token"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void adminsAndSubadminOpenTheirDashboards() {
        // signIn returns the intent sign-in leads to. Admin and superadmin both reach the admin
        // dashboard, and the admin's school_id is "0".
        assertEquals(AdminDashboardScreen.class.getName(), signIn("9800000001", "admin123").getComponent().getClassName());
        assertEquals("0", stored("school_id"));
        assertEquals(AdminDashboardScreen.class.getName(), signIn("9800000002", "super123").getComponent().getClassName());
        assertEquals(SchoolAdminDashboardScreen.class.getName(), signIn("9800000003", "school123").getComponent().getClassName());
    }
}
