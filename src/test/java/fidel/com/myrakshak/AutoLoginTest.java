/*
 * Checks AutoLogin against a Home screen reached by a real sign-in. The delegate records each
 * status it is given. A run with the stored credentials must report success and leave a new token
 * in preferences. Once the stored password is overwritten, the next run must report failed.
 */
package fidel.com.myrakshak;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Utility.AutoLogin;
import fidel.com.myrakshak.Utility.AutoLoginDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AutoLoginTest extends AppTest {

    /**
     * Filled by the delegate passed to AutoLogin and cleared at the start of each autoLogin call,
     * so the first entry always belongs to the current run.
     */
    private final List<String> reports = new ArrayList<>();

    private String autoLogin(Home home) {
        reports.clear();
        new AutoLogin(home, new AutoLoginDelegate() {
            public void onResponseReceived(Object response, String status, String method) {
                reports.add(status);
            }
        });
        // AutoLogin answers only after the backend replies, so waitFor keeps idling the main
        // looper until the delegate has reported at least once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !reports.isEmpty();
            }
        });
        return reports.get(0);
    }

    @Test
    public void storedLoginSignsInAgain() {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        String token = DBConstants.getInstance().getValue(home, "token");
        assertEquals("success", autoLogin(home));
        // A token that differs from the one saved at sign-in shows a fresh sign-in took place, not
        // a reuse of the stored token.
        assertNotEquals(token, DBConstants.getInstance().getValue(home, "token"));
        // Only the password is overwritten, so the next run sends the same phone with a bad
        // password and must come back failed.
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "password", "wrong");
        assertEquals("failed", autoLogin(home));
    }
}
