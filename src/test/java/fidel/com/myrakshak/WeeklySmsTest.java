/*
 * Robolectric tests of the parent's weekly SMS history screen, built on the inherited AppTest
 * helpers and its shared backend field. Each test signs in as the same parent and reaches
 * WeeklyMessagesScreen in one of two ways: by choosing a child in the dialog on Home, or by
 * reopening the app through SplashScreen. It then polls until the list holds the expected number
 * of rows before it reads row 0. One test replaces the backend with a local HTTP server on the
 * same port and restores the backend afterwards.
 */
package fidel.com.myrakshak;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.WeeklyMessagesScreen;
import fidel.com.myrakshak.Screen.SplashScreen;
import schoolbackend.SchoolBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeeklySmsTest extends AppTest {

    /**
     * Taps the weekly-message button on Home and picks the child at this index in the dialog that
     * appears. It then opens the activity Home starts, using Home's intent, so the screen receives
     * the extras Home chose.
     */
    private static WeeklyMessagesScreen chosenFromHome(Home home, int child) {
        click(home, R.id.parents_home_button_weekly_mesage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(child);
        Intent intent = nextStarted(home);
        return open(WeeklyMessagesScreen.class, intent);
    }

    /** Waits for the list and returns the text of its first row's message. */
    private static String newest(WeeklyMessagesScreen screen, final int count) {
        final RecyclerView list = screen.findViewById(R.id.weekly_message_list_view);
        // Polls until an adapter is attached and holds exactly count rows; reading row 0 any
        // earlier could find no row or only part of the list.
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
        // The first entry of the dialog puts student id 101 into the intent.
        assertEquals("101", aarav.getIntent().getStringExtra("KEY_STUDENT_ID"));
        assertEquals("Aarav boarded bus MH12-AB-1001 at Karve Nagar today.", newest(aarav, 4));

        // For the second child the test expects an alert instead of rows, and it polls for the
        // title because the alert may not appear at once.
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
        // Marks WeeklyMessagesScreen as the last opened activity. The test then expects
        // SplashScreen to start that screen, and the screen to show the same first row as child
        // index 0 without a choice made on Home.
        DBConstants.getInstance().saveValue(RuntimeEnvironment.getApplication(), "last_open_activity", WeeklyMessagesScreen.class.getName());
        SplashScreen splash = open(SplashScreen.class, new Intent());
        WeeklyMessagesScreen screen = open(WeeklyMessagesScreen.class, nextStarted(splash));
        assertEquals("Aarav boarded bus MH12-AB-1001 at Karve Nagar today.", newest(screen, 4));
    }

    @Test
    public void historyIsAskedWithAGetAndANoonMessageShowsTwelve() throws Exception {
        Home home = open(Home.class, signIn("9876500001", "parent123"));
        click(home, R.id.parents_home_button_weekly_mesage);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = nextStarted(home);
        // In the backend's place, a server that notes how smshistory.php is asked and answers with
        // one message sent at 12:20 today
        final List<String> methods = new ArrayList<>();
        final byte[] reply = ("{\"WeeklyMessageData\":[{\"bus_name\":\"MH12-AB-1001\",\"subject\":\"Drop\","
                + "\"message_body\":\"Aarav got off the bus.\",\"main_phone\":\"9876500001\",\"route_id\":\"12\","
                + "\"route_type\":\"drop\",\"sent_status\":\"1\",\"created_on\":\""
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:20:00\"}]}").getBytes(StandardCharsets.UTF_8);
        // The port is read before stop() because port() asks the running server. The new server
        // binds the same address and port, which only works once the old one has stopped.
        int port = backend.port();
        backend.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/smshistory.php")) {
                synchronized (methods) {
                    // Records the HTTP method and whether the query names student 101. The list is
                    // synchronized because the handler runs on the server's threads while the test
                    // thread reads it.
                    methods.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery().contains("student_id=101"));
                }
            }
            // Every path gets the same 200 reply, so any other call the screen makes also receives
            // the one-message payload.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream os = exchange.getResponseBody();
            os.write(reply);
            os.close();
        });
        server.start();
        try {
            WeeklyMessagesScreen screen = open(WeeklyMessagesScreen.class, intent);
            assertEquals("Aarav got off the bus.", newest(screen, 1));
            RecyclerView list = screen.findViewById(R.id.weekly_message_list_view);
            // created_on ends in 12:20:00; the assertion expects the hour to stay 12 rather than
            // become 0, and the seconds to show as a single 0.
            assertEquals("12:20:0", ((TextView) row(list, 0).findViewById(R.id.weekly_message_time)).getText().toString());
            synchronized (methods) {
                // Expects exactly one smshistory.php request, sent as a GET with student_id=101 in
                // its query.
                assertEquals("[GET true]", methods.toString());
            }
        } finally {
            server.stop(0);
            // Restarts the shared backend on the same port so that later tests find it where the
            // app expects it.
            backend = SchoolBackend.start(port);
        }
    }
}
