/*
 * Tests the change-password screen for a parent whose password still equals their phone number.
 * Sign-in sends that parent to this screen instead of home, and a successful change goes to the
 * login screen, after which the new password signs in. The other tests cover a save while the
 * backend is stopped, where the progress dialog must close and nothing start, and the local
 * checks, which show a toast or snackbar and start no activity.
 */
package fidel.com.myrakshak;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTest {

    /**
     * Types all three fields and presses save, so each call is one complete attempt.
     */
    private static void fill(ChangePasswod screen, String old, String fresh, String confirm) {
        type(screen, R.id.edtOldPassword, old);
        type(screen, R.id.edtNewPassword, fresh);
        type(screen, R.id.edtConfirmPassword, confirm);
        click(screen, R.id.btnChangePasswordSave);
    }

    @Test
    public void parentWithPhoneAsPasswordMustChangeIt() {
        Intent next = signIn("9876500002", "9876500002");
        assertEquals(ChangePasswod.class.getName(), next.getComponent().getClassName());
        ChangePasswod screen = open(ChangePasswod.class, next);
        // The screen reached from this first sign-in has no drawer layout, so it offers no
        // navigation away.
        assertNull(screen.findViewById(R.id.drawer_layout));
        fill(screen, "9876500002", "kabir456", "kabir456");
        assertEquals(LoginScreen.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(LoginScreen.class.getName(), splashOpens());   // the app started again before signing in
        assertEquals(Home.class.getName(), signIn("9876500002", "kabir456").getComponent().getClassName());
    }

    @Test
    public void failedSaveTakesTheSpinnerAway() throws Exception {
        ChangePasswod screen = open(ChangePasswod.class, signIn("9876500002", "9876500002"));
        // The port is kept so that a new backend can start at the same address once the test is
        // done.
        int port = backend.port();
        backend.stop();
        fill(screen, "9876500002", "kabir456", "kabir456");
        final Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        // The latest dialog is the ProgressDialog that save shows. Waiting for it to close shows
        // that the failed request still dismisses it.
        waitFor(() -> !spinner.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        backend = SchoolBackend.start(port);
    }

    @Test
    public void wrongEntriesShowTheirMessages() {
        ChangePasswod screen = open(ChangePasswod.class, signIn("9876500002", "9876500002"));
        // The checks fire in order: a wrong old password, then a confirmation that differs, then a
        // new password that is too short ("abc").
        fill(screen, "nope", "kabir456", "kabir456");
        assertEquals(screen.getString(R.string.error_enter_old_password), ShadowToast.getTextOfLatestToast());
        fill(screen, "9876500002", "kabir456", "kabir457");
        assertEquals(screen.getString(R.string.error_not_same_password), ShadowToast.getTextOfLatestToast());
        fill(screen, "9876500002", "abc", "abc");
        assertEquals(screen.getString(R.string.error_enter_password_length), ShadowToast.getTextOfLatestToast());
        // With no active network, the next attempt, otherwise valid, stops at the no-internet
        // snackbar and starts nothing.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill(screen, "9876500002", "kabir456", "kabir456");
        assertEquals(screen.getString(R.string.checkInternet), snackbarText(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
