/*
 * Shows a help page for parent users: a heading rendered from an HTML string resource with inline
 * school and bus icons, and a tappable line that opens an online help page in the browser. On
 * resume it reads every stored student to decide whether the navigation drawer shows the weekly
 * messages item, and the activity acts as that drawer's delegate. Drawer choices that apply to all
 * students start their screen at once. The per-student choices, live tracking and weekly messages,
 * first get a student id, either from the only student or from a single-choice picker dialog, and
 * then go through launchActivity.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

public class HelpScreen extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate {

    /**
     * Created on the first resume and reused on later ones.
     */
    private ParentNavigationDrawerComponent drawer;
    /**
     * Set to true once any student's alert prefs equal "1" and never set back to false in this
     * class, so it stays true for the activity's lifetime.
     */
    private boolean isWeeklyMessage = false;
    /**
     * Holds the picker dialog after a student has been chosen, so onPause can dismiss it. It stays
     * null until the first pick.
     */
    private DialogInterface myDialog;


    TextView help,onlineHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        init();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Because createNavigationDrawer checks for null, only the first resume actually builds
        // the drawer. Later resumes just re-read the students.
        createNavigationDrawer();
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        // Home/up is turned off, so the toolbar's navigation icon shows the menu image instead of
        // a back arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        help=(TextView)findViewById(R.id.test1);
        onlineHelp=(TextView)findViewById(R.id.txtOnlineHelp);

        // ImageGetter turns the heading's img tags into drawables. Passing null as the tag handler
        // leaves unknown tags to Html's default handling.
        help.setText(Html.fromHtml(getString(R.string.heading), new ImageGetter(), null));
        onlineHelp.setText(Html.fromHtml(getString(R.string.help_online_text)));


        onlineHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://helpdesk.example/support/";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

    }

    private void createNavigationDrawer() {
        DBHelper dbHelper = new DBHelper(this);
        ArrayList<Student> studentArrayList = dbHelper.getALLStudent();

        // The loop stops at the first match. For example, with three students whose prefs are "0",
        // "1" and "0", the flag becomes true on the second student.
        for (Student student : studentArrayList) {
            String alertPrefs = student.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPrefs);
            if (alertPrefs.equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }

        // Drawer item ids; ITEM_SMS_HISTORY (weekly messages) is only shown when a student has it
        // enabled
        int[] componentIDs;
        if (isWeeklyMessage) {
            componentIDs = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        } else {
            componentIDs = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }

        // The drawer is built only on the first onResume, so the id list is fixed from that first
        // pass. ITEM_HELP is the id this switch handles by opening HelpScreen.
        if (drawer == null)
            drawer = new ParentNavigationDrawerComponent(ITEM_HELP, componentIDs, findViewById(R.id.mainHelp), this, this);
    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {

    }


    @Override
    public void ndcItemSelected(int componentID) {

        // This stays false only for ids that no case below handles, such as ITEM_LIVE_TRACKING and
        // ITEM_SMS_HISTORY. Those ids then go down the per-student path after the switch.
        boolean commonScreenForAllStudents = false;
        switch (componentID) {
            case ITEM_HOME: {
                commonScreenForAllStudents = true;
                Intent intent = new Intent(this, Home.class);
                // CLEAR_TOP means that if Home is already in the back stack, the activities above
                // it are finished and Home comes back to the front, rather than a second Home
                // being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
            case ITEM_LIST_SCREEN: {
                Intent intent;
                // With more than one child, the static count from LoginScreen sends the user to
                // the list screen. With one or none, the user goes straight to the profile screen.
                if (LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    intent = new Intent(this, ListScreen.class);
                } else {
                    intent = new Intent(this, ProfileScreen1.class);
                }

                startActivity(intent);
            }
            break;
            case ITEM_NOTIFICATION: {
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, NotificationScreen.class));
            }
            break;
            case ITEM_FEEDBACK: {
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, FeedbackListScreen.class));
            }
            break;
            case ITEM_HELP: {
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, HelpScreen.class));
            }
            break;

            case ITEM_CHANGEPASSWORD: {
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, ChangePasswod.class));
            }
            break;
            case ITEM_SETTINGS: {
                commonScreenForAllStudents = true;
                startActivity(new Intent(this, ChangePasswod.class));
            }
            break;
            case ITEM_LOGOUT: {
                commonScreenForAllStudents = true;
                // Creating Logout with this activity carries out the logout. The new instance is
                // not kept.
                new Logout(this);
            }
            break;
        }

        if (!commonScreenForAllStudents) {
            DBHelper dbHelper = new DBHelper(this);
            final ArrayList<Student> students = dbHelper.getALLStudent();
            int countStudents = students.size();

            // For example, with two students the picker opens and the screen is launched later,
            // from its click listener. With exactly one student, that student's id is used at
            // once.
            if (countStudents > 1) {
                showDialog(students, componentID);
            } else {
                // This needs at least one stored student, because get(0) is called on the list as
                // it is.
                Student student = students.get(0);
                String studentId = student.getStudentId();
                launchActivity(componentID, studentId);
            }
        }
    }


    private void launchActivity(int componentID, String studentId) {
        // The target screens receive the chosen student's id in their extras under
        // "KEY_STUDENT_ID".
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID", studentId);

        // Only these two ids start a screen. Any other id reaching this method does nothing.
        switch (componentID) {
            case ITEM_LIVE_TRACKING: {
                Intent i = new Intent(this, BusTrackingActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            }
            break;
            case ITEM_SMS_HISTORY: {
                Intent i = new Intent(this, WeeklyMessagesScreen.class);
                i.putExtras(bundle);
                startActivity(i);
            }
            break;
        }
    }


    private void showDialog(final ArrayList<Student> students, final int componentID) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");
        // Rows are added in the same order as students, so the index "which" in the click listener
        // maps straight to students.get(which).
        ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<>(
                this,
                android.R.layout.select_dialog_singlechoice);

        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }
        // The checked index is students.size(), one past the last row, so it matches none of the
        // listed students. A tap launches the screen right away without closing the dialog. The
        // new activity then pauses this one, and onPause dismisses the dialog through myDialog.
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);

                launchActivity(componentID, studentId);

                myDialog = dialog;
            }
        });
        dialog.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        DBConstants dbConstant = DBConstants.getInstance();
        // Stores this class's fully qualified name under "last_open_activity" through the
        // DBConstants singleton, and does so each time the activity pauses.
        dbConstant.saveValue(this, "last_open_activity", getClass().getName());

        // The picker is closed here so it does not stay showing over this activity when the user
        // comes back from the launched screen.
        if (myDialog != null) {
            myDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Maps an img src of "school" or "bus" to its map icon. Any other source returns null before a
     * drawable is loaded.
     */
    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable;
            int iconId;

            if (source.equals("school")) {
                iconId = R.drawable.map_icon_school;
            } else if (source.equals("bus")) {
                iconId = R.drawable.map_icon_bus;
            } else {
                return null;
            }

            drawable = getResources().getDrawable(iconId);
            // Html needs bounds set on the drawable to size the inline image. Using the intrinsic
            // width and height shows each icon at its native resource size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
