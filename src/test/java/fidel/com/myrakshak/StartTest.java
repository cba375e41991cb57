/*
 * Opens the app from the splash screen with nothing stored. The test checks the version label,
 * then waits until a device id has been registered, and only after that expects login to be
 * started. It then opens that login intent and checks that the phone, password and sign-in views
 * exist.
 */
package fidel.com.myrakshak;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTest {

    @Test
    public void splashRegistersThenOpensLogin() {
        SplashScreen splash = open(SplashScreen.class, new Intent());
        assertEquals("MyRakshak v1", ((TextView) splash.findViewById(R.id.versionCode)).getText().toString());
        // Login is checked only after registration stores a non-empty device_id.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !DBConstants.getInstance().getValue(RuntimeEnvironment.getApplication(), "device_id").isEmpty();
            }
        });
        Intent next = nextStarted(splash);
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        LoginScreen login = open(LoginScreen.class, next);
        assertNotNull(login.findViewById(R.id.edtMobileNo));
        assertNotNull(login.findViewById(R.id.edtPassword));
        assertNotNull(login.findViewById(R.id.btnSignIn));
    }
}
