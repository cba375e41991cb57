package fidel.com.myrakshak;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Screen.SplashScreen;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens in Robolectric against the backend stand-in, which starts afresh for
 * every test on one port; ApiConstant's host setting points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int port;
    protected SchoolBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = SchoolBackend.start(port);
        if (port == 0) {
            port = backend.port();
            System.setProperty("myrakshak.host", "http://127.0.0.1:" + port);
        }
        LoginScreen.countChild = 0;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The stand-in's data, to change and serve with restartBackend. */
    protected static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in afresh on its port, serving that data. */
    protected void restartBackend(JSONObject data) throws Exception {
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        int port = backend.port();
        backend.stop();
        System.setProperty("backend.data", file.toString());
        try {
            backend = SchoolBackend.start(port);
        } finally {
            System.clearProperty("backend.data");
        }
    }

    /** Lets the main looper run, while replies arrive, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the screen to start its next screen and returns that intent. */
    protected static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Lets a Snackbar come up (and an earlier one go) and returns the text shown, "" when none. */
    protected static String snackbarText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    /** A value the app stored in its preferences. */
    protected static String stored(String key) {
        return DBConstants.getInstance().getValue(org.robolectric.RuntimeEnvironment.getApplication(), key);
    }

    /** Signs in through the login screen, as a user does, and returns the screen it opens. */
    protected static Intent signIn(String phone, String password) {
        DBConstants.getInstance().saveValue(org.robolectric.RuntimeEnvironment.getApplication(), "device_id", "test-device");
        LoginScreen login = open(LoginScreen.class, new Intent());
        type(login, R.id.edtMobileNo, phone);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnSignIn);
        return nextStarted(login);
    }

    /** Starts the app afresh and returns the screen that the splash screen opens. */
    protected static String splashOpens() {
        return nextStarted(open(SplashScreen.class, new Intent())).getComponent().getClassName();
    }

    /** The text of a screen's TextView. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a TextView within a view, such as a list's row. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view of a list's row, after laying the list out. */
    protected static View row(RecyclerView list, int position) {
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
