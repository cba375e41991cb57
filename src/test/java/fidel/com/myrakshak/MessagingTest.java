package fidel.com.myrakshak;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Utility.GCMIntentService;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the messaging tests: finding rows, a parent's push, a parent's notifications. */
public abstract class MessagingTest extends AppTest {

    /** The view showing exactly this text, or null. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for a row showing the text and returns its view with the given id (the row or in it). */
    static View row(final View root, final String text, int id) {
        waitFor(() -> withText(root, text) != null);
        View view = withText(root, text);
        while (view.getId() != id && view.findViewById(id) == null) view = (View) view.getParent();
        return view.findViewById(id);
    }

    /** A message reaches this install as a push, handled as Android hands it on (no name: a bus). */
    static void push(String message, String date, String phone, String name) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("Notice", message);
        push.putExtra("msg_type", "feedback");
        push.putExtra("dt", date);
        push.putExtra("sender_id", phone);
        push.putExtra("sender_name", name);
        push.putExtra("school_name", "Green Valley School");
        push.putExtra("parent_feedback_id", "7");
        push.putExtra("receiver_device_id", stored("device_id"));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent().destroy();
    }

    /** Signs in as the parent and returns what notification.php holds for them. */
    static String inboxOf(String phone, String password) {
        signIn(phone, password);
        final Object[] reply = new Object[1];
        ArrayList<String[]> params = new ArrayList<>();
        params.add(new String[]{"token", stored("token")});
        params.add(new String[]{"database", stored("database")});
        new CommunicationWorker(ApiConstant.WS_NOTIFICATION, params, "inbox", new CommunicationWorkerDelegate() {
            public void gotResponse(Object response, String status, String key) {
                reply[0] = response;
            }
        });
        waitFor(() -> reply[0] != null);
        return reply[0].toString();
    }
}
