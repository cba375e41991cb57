/*
 * Parent screen that lists stored feedback and sends new feedback. sendFeedback checks the text
 * and the connection, builds a Feedback in the sending field and posts it through
 * CommunicationWorker. gotResponse stores that same object and refreshes the list only when the
 * server answers SendFeedBack true. The list rows and the long-press delete both index
 * mydb.getFeedbacks(), so showFeedbacks reruns after every insert or removal. onResume builds the
 * navigation drawer once, and ndcItemSelected routes drawer picks to other screens.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Feedback;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * Lists this parent's feedback and sends a new one (a subject from Feedback's list and a message)
 * to feedback.php, storing it once the server accepts it. A long press removes one from the list.
 */
public class FeedbackListScreen extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate, CommunicationWorkerDelegate {

    /**
     * Tag passed with each request and checked in gotResponse, so only replies to this screen's
     * feedback request are handled there.
     */
    private static final String KEY_SEND_FEEDBACK = "send feedback";

    private ParentNavigationDrawerComponent drawer;
    private GeneralManager general;
    private DBHelper mydb;
    private Spinner subject;
    private EditText message;
    private ListView list;
    /**
     * Feedback built for the request in flight. gotResponse inserts this object, so a second send
     * before the first reply replaces it and only the later one is stored.
     */
    private Feedback sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        general = new GeneralManager(this);
        mydb = new DBHelper(this);

        subject = (Spinner) findViewById(R.id.feedback_subject);
        // The selected subject text is later turned into a code for the request.
        ArrayAdapter<String> subjects = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new Feedback().getFeedbackSubjects());
        subjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subject.setAdapter(subjects);
        message = (EditText) findViewById(R.id.feedback_message);
        list = (ListView) findViewById(R.id.feedback_list);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row position to the same index of a new getFeedbacks() call. This lines
                // up because showFeedbacks built the rows from that list in order, and the list is
                // rebuilt right after so later positions stay aligned.
                mydb.removeFeedback(mydb.getFeedbacks().get(position));
                showFeedbacks();
                return true;
            }
        });
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        showFeedbacks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is created only on the first resume and later resumes keep it, so a change in
        // student alert preferences shows only once the activity is recreated.
        if (drawer == null) {
            // If any student's alert preference is "1", the drawer gets nine items including
            // ITEM_SMS_HISTORY; otherwise it gets the same list without it, eight items.
            int[] items = hasWeeklyMessages()
                    ? new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT}
                    : new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
            drawer = new ParentNavigationDrawerComponent(ITEM_FEEDBACK, items, findViewById(R.id.mainFeedback), this, this);
        }
    }

    private boolean hasWeeklyMessages() {
        for (Student student : mydb.getALLStudent()) {
            if (student.getAlertPrefs().equals("1")) return true;
        }
        return false;
    }

    private void showFeedbacks() {
        ArrayList<String> rows = new ArrayList<>();
        for (Feedback feedback : mydb.getFeedbacks()) {
            // Each row is three lines: subject, message, then the stored feedback date.
            rows.add(feedback.getSubject() + "\n" + feedback.getMessage() + "\n" + feedback.getFeedbackDate());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void sendFeedback() {
        String text = message.getText().toString().trim();
        // Whitespace-only text trims to empty and is refused before the connection is checked.
        if (text.equals("")) {
            general.showErrorSnicker(getString(R.string.error_message_not_empty), findViewById(R.id.feedback_send));
        } else if (!general.isInternetConnected()) {
            general.showErrorSnicker(getString(R.string.checkInternet), findViewById(R.id.feedback_send));
        } else {
            sending = new Feedback();
            String subjectText = subject.getSelectedItem().toString();
            // The date is the device's local time at sending, in the yyyy-MM-dd HH:mm:ss pattern.
            // It is kept locally with the feedback and is not one of the request parameters.
            sending.setFeedback(subjectText, text, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            DBConstants dbConstants = DBConstants.getInstance();
            ArrayList<String[]> param = new ArrayList<>();
            param.add(new String[]{"token", dbConstants.getValue(this, "token")});
            param.add(new String[]{"database", dbConstants.getValue(this, "database")});
            param.add(new String[]{"phone", dbConstants.getValue(this, "phone_no ")});
            // The server gets the numeric code of the chosen subject, while the stored Feedback
            // keeps the subject text shown in the list.
            param.add(new String[]{"subject", String.valueOf(Feedback.getFeedbackCode(subjectText))});
            param.add(new String[]{"description", text});
            new CommunicationWorker(ApiConstant.WS_FEEDBACK, param, KEY_SEND_FEEDBACK, this);
        }
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        if (key.equals(KEY_SEND_FEEDBACK) && status.equals(RESPONSE_SUCCESS)) {
            JSONObject json = (JSONObject) response;
            // An authentication value of "false" logs out before the send result is looked at.
            if (json.optString("authentication").equals("false")) {
                new Logout(this);
            } else if (json.optString("SendFeedBack").equals("true")) {
                mydb.insertFeedback(sending);
                message.setText("");
                showFeedbacks();
                general.showErrorSnicker(getString(R.string.msg_send_successfully), findViewById(R.id.feedback_send));
            }
        } else if (key.equals(KEY_SEND_FEEDBACK)) {
            // Any non-success status for this request is reported with the connection timeout
            // text.
            general.showErrorSnicker(getString(R.string.connection_timeout), findViewById(R.id.feedback_send));
        }
    }

    @Override
    public void ndcItemSelected(final int item) {
        // Stays null for logout, for the student-based items and for ITEM_FEEDBACK, which has no
        // case, so choosing the current screen starts nothing.
        Class<?> screen = null;
        switch (item) {
            case ITEM_HOME: screen = Home.class; break;
            // More than one child opens the list screen; one or none opens the single profile
            // screen.
            case ITEM_LIST_SCREEN: screen = LoginScreen.countChild > 1 ? ListScreen.class : ProfileScreen1.class; break;
            case ITEM_NOTIFICATION: screen = NotificationScreen.class; break;
            case ITEM_HELP: screen = HelpScreen.class; break;
            case ITEM_CHANGEPASSWORD: screen = ChangePasswod.class; break;
            case ITEM_LOGOUT: new Logout(this); break;
            case ITEM_LIVE_TRACKING:
            case ITEM_SMS_HISTORY: {
                final ArrayList<Student> students = mydb.getALLStudent();
                // Two or more students get a chooser dialog, a single student is opened directly,
                // and none does nothing.
                if (students.size() > 1) {
                    String[] names = new String[students.size()];
                    for (int i = 0; i < names.length; i++) names[i] = students.get(i).getsName();
                    new AlertDialog.Builder(this).setTitle("Please select student to continue.")
                            .setItems(names, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openForStudent(item, students.get(which).getStudentId());
                                }
                            }).show();
                } else if (students.size() == 1) {
                    openForStudent(item, students.get(0).getStudentId());
                }
                break;
            }
        }
        if (screen != null) startActivity(new Intent(this, screen));
    }

    private void openForStudent(int item, String studentId) {
        // ITEM_LIVE_TRACKING opens bus tracking; the only other calling item, ITEM_SMS_HISTORY,
        // opens weekly messages.
        Intent intent = new Intent(this, item == ITEM_LIVE_TRACKING ? BusTrackingActivity.class : WeeklyMessagesScreen.class);
        intent.putExtra("KEY_STUDENT_ID", studentId);
        startActivity(intent);
    }

    @Override
    public void ndcDrawerClose() {
    }

    @Override
    public void ndcDrawerOpen() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records this class name under last_open_activity on every pause.
        DBConstants.getInstance().saveValue(this, "last_open_activity", getClass().getName());
    }
}
