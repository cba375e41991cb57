/*
 * Shows the SMS history for one student. onCreate builds the toolbar and list, then requests the
 * weekly messages from the web service. gotResponse turns the returned JSON array into
 * WeeklyMessages rows for AdapterWeeklyMessages, or shows an alert when the array is empty. The
 * student id comes from the KEY_STUDENT_ID extra or, when there are no extras, from the first
 * student stored in DBHelper. onResume builds the parent navigation drawer, and choosing a
 * per-student item either launches directly or first shows a student picker when several students
 * are stored. init must run before callWebService, because callWebService uses progDailog and
 * general, which init assigns.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterWeeklyMessages;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.Model.WeeklyMessages;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ChangePasswod;
import fidel.com.myrakshak.Screen.LoginScreen;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

/**
 * Acts as both the drawer delegate and the CommunicationWorker delegate, so drawer taps arrive in
 * ndcItemSelected and the network reply arrives in gotResponse on this same instance.
 */
public class WeeklyMessagesScreen extends AppCompatActivity implements ParentNavigationDrawerComponent.NavigationDrawerDelegate,CommunicationWorkerDelegate{
    private ParentNavigationDrawerComponent drawer;
    private ProgressDialog progDailog;
    private GeneralManager general;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DBConstants dbConstants = DBConstants.getInstance();
    private ArrayList<String[]> param;
    private AlertDialog.Builder noMessageDialog;
    private DialogInterface myDialog;
    ArrayList<Notify> notificationList=new ArrayList<Notify>();
    private ArrayList<Notify> arrayList;
    private DBHelper mydb = new DBHelper(this);
    /**
     * Set to true in createNavigationDrawer when any stored student has alert prefs "1"; nothing
     * in this class sets it back to false, so once true it stays true for this activity.
     */
    private boolean isWeeklyMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_messages);
        init();
        callWebService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        createNavigationDrawer();
    }




    private void callWebService(){
        // The dialog stays up until gotResponse dismisses it, or until the offline branch below
        // dismisses it straight away.
        progDailog.setMessage(getResources().getString(R.string.please_wait));
        progDailog.setIndeterminate(true);
        progDailog.show();
        progDailog.setCanceledOnTouchOutside(false);
        boolean internetConnected = general.isInternetConnected();
        // A launch without extras (SplashScreen reopening this screen) takes the first stored
        // student, as BusTrackingActivity does. launchActivity always adds KEY_STUDENT_ID.
        Bundle b=getIntent().getExtras();
        String student_id=b != null ? b.getString("KEY_STUDENT_ID") : mydb.getALLStudent().get(0).getStudentId();
        String token = dbConstants.getValue(this,"token");
        String database = dbConstants.getValue(this,"database");
        if(internetConnected) {
            // The query string is token, database, student_id and today's date in year-month-day
            // form (device default time zone), appended in that order to WS_WEEKLY_SMS.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.util.Date date = new java.util.Date();
            String parameters = "?token=" + token;
            parameters += "&database=" + database;
            parameters += "&student_id=" + student_id;
            parameters += "&date=" + sdf.format(date);
            // The reply comes back through gotResponse on this activity, which is where the
            // progress dialog is dismissed on the online path.
            new CommunicationWorker(ApiConstant.WS_WEEKLY_SMS + parameters, null, null, this);
        }else {
            progDailog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Installs the toolbar as the action bar with the menu icon as its navigation icon, and
     * prepares the RecyclerView with a linear layout; no adapter is attached until
     * showWeeklyMessages runs.
     */
    private void init(){
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        progDailog = new ProgressDialog(this);
        general=new GeneralManager(this);
        param=new ArrayList<String[]>();
        dbConstants=DBConstants.getInstance();
        mRecyclerView = findViewById(R.id.weekly_message_list_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }
/**
 * Replaces the adapter on every call, so the list shows exactly the ArrayList passed in at that
 * moment.
 */
private void showWeeklyMessages(ArrayList<WeeklyMessages> weeklyMessages){
    mAdapter= new AdapterWeeklyMessages(weeklyMessages,this);
    mRecyclerView.setAdapter(mAdapter);
}
    /**
     * Runs on every resume, but the drawer is constructed only on the first pass, so menu options
     * computed on later resumes are not applied once drawer is set. The SMS history entry is
     * offered only when isWeeklyMessage is true.
     */
    private void createNavigationDrawer(){

        DBHelper db = new DBHelper(this);
        ArrayList<Student> studentList = db.getALLStudent();
        for (Student std: studentList) {
            String alertPrefs = std.getAlertPrefs();
            Log.d("*** alert prefs","alert prefs: "+alertPrefs);
            // The loop stops at the first student whose prefs equal "1"; if no student matches,
            // the flag keeps its previous value.
            if(alertPrefs.equals("1")){
                isWeeklyMessage = true;
                break;
            }
        }
        int menuOptions[];
        if(isWeeklyMessage) {
            menuOptions = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_SMS_HISTORY, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }else{
            menuOptions = new int[]{ITEM_HOME, ITEM_LIST_SCREEN, ITEM_LIVE_TRACKING, ITEM_NOTIFICATION, ITEM_FEEDBACK, ITEM_HELP, ITEM_CHANGEPASSWORD, ITEM_LOGOUT};
        }
        if (drawer == null) {
            // ITEM_SMS_HISTORY is the same id that launchActivity maps to this screen.
            drawer = new ParentNavigationDrawerComponent(ITEM_SMS_HISTORY,menuOptions,findViewById(R.id.mainWeek), this,this);
        }

    }

    @Override
    public void ndcDrawerOpen() {

    }

    @Override
    public void ndcDrawerClose() {
        drawer.closeDrawer();
    }

    @Override
    public void ndcItemSelected(int selectedItem)
    {
        // Stays false only for ITEM_LIVE_TRACKING and ITEM_SMS_HISTORY, which need a student id
        // and go through the picker below.
        boolean commonScreenForAllStudents = false;

        // Don't display dialog box for Home and My Children and Notification and FeedBack and Help and Change password menu.

        switch (selectedItem){

            // FLAG_ACTIVITY_CLEAR_TOP brings up an existing Home in the back stack and clears the
            // activities above it.
            case ITEM_HOME: Intent intent = null;
                commonScreenForAllStudents = true;
                intent =  new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case ITEM_LIST_SCREEN:
                // LoginScreen.countChild decides between the children list and a single profile.
                // When countChild is at most 1, the flag stays false, so the student block below
                // also runs, and launchActivity ignores ITEM_LIST_SCREEN in its default branch.
                if(LoginScreen.countChild > 1) {
                    commonScreenForAllStudents = true;
                    intent = new Intent(this, ListScreen.class);
                }else{
                    intent = new Intent(this, ProfileScreen1.class);
                }
                startActivity(intent);
                break;

            case ITEM_NOTIFICATION: commonScreenForAllStudents = true;
                intent =  new Intent(this, NotificationScreen.class);
                startActivity(intent);
                break;

            case ITEM_FEEDBACK: commonScreenForAllStudents = true;
                intent =  new Intent(this, FeedbackListScreen.class);
                startActivity(intent);
                break;

            case ITEM_HELP: commonScreenForAllStudents = true;
                intent =  new Intent(this, HelpScreen.class);
                startActivity(intent);
                break;

            case ITEM_CHANGEPASSWORD: commonScreenForAllStudents = true;
                intent =  new Intent(this, ChangePasswod.class);
                startActivity(intent);
                break;

            // ITEM_SETTINGS opens the same ChangePasswod screen as ITEM_CHANGEPASSWORD.
            case ITEM_SETTINGS: commonScreenForAllStudents = true;
                intent =  new Intent(this, ChangePasswod.class);
                startActivity(intent);
                break;

            case ITEM_LOGOUT: commonScreenForAllStudents = true;
                new Logout(this);
                break;

            default:
                break;

        }

        // If child is only one then jump to respected screen directly.
        // If child is two or more than show dialog so user can select one.

        if(!commonScreenForAllStudents) {

            // Expects at least one stored student. With exactly one, it launches straight away for
            // studentList.get(0); with an empty list, get(0) throws IndexOutOfBoundsException.
            DBHelper db = new DBHelper(this);
            ArrayList<Student> studentList = db.getALLStudent();

            int countStudents = studentList.size();

            if (countStudents > 1) {

                showDialog(studentList, selectedItem);

            } else {

                Student std = studentList.get(0);
                String student_id = std.getStudentId();

                launchActivity(selectedItem, student_id);
            }
        }
    }

    /**
     * Wraps the id in a bundle under KEY_STUDENT_ID, the key that callWebService reads. Only
     * ITEM_LIVE_TRACKING and ITEM_SMS_HISTORY start anything; any other id falls to default and
     * does nothing. ITEM_SMS_HISTORY starts a fresh WeeklyMessagesScreen for the chosen student on
     * top of this one.
     */
    private void launchActivity(int selectedItem, String student_id){

        Intent intent = null;
        Bundle bundle=new Bundle();
        bundle.putString("KEY_STUDENT_ID",student_id);


        switch (selectedItem) {

            case ITEM_LIVE_TRACKING: intent =  new Intent(this, BusTrackingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case ITEM_SMS_HISTORY: intent =  new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    // Here we are showing dialog if user has two or more than two childs so user can select child, according his choice screen change.
    private void showDialog(final ArrayList<Student> students, final int selectedItem){

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");

        // Names are added in the order of students, so the index passed to onClick maps straight
        // back to students.get(which); for example, with two students, tapping the second row
        // gives which = 1.
        final ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for (Student std: students) {
            stdArrAdpt.add(std.getsName());
        }

        // The checked index passed here is students.size(), one past the last row.
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface clickedDialog, int which) {

                Log.d("Selected", "Item " + which);
                Student std = students.get(which);
                String student_id = std.getStudentId();
                Log.d("Selected", "Student " + student_id);
                launchActivity(selectedItem, student_id);

                // myDialog is set only after a row is tapped, so onPause can dismiss the picker
                // only once a choice has been made.
                myDialog = clickedDialog;
            }
        });

        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DBConstants dbConstant = DBConstants.getInstance();
        // Stores this class name under "last_open_activity" each time the screen leaves the
        // foreground.
        dbConstant.saveValue(this, "last_open_activity", this.getClass().getName());

        if(myDialog != null){
            myDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.d("*** RESPONCE", "" + response.toString());
        progDailog.dismiss();


        // Any status other than RESPONSE_SUCCESS only logs the response and dismisses the dialog.
        if(status.equals(RESPONSE_SUCCESS)){
            ArrayList<WeeklyMessages> weeklyMessages = new ArrayList<>();
            JSONObject obj = new JSONObject("" + response);



            try{
                // A reply with no "authentication" field makes getString throw, and the catch
                // treats that as successful authentication; only the literal string "false" leads
                // to logout.
                String authentication = obj.getString("authentication");

                if(authentication.equals("false")){
                    Log.d("Authentication","Authentication Failed");
                    new Logout(this);
                    this.finish();
                }



            }catch (Exception e){
                Log.d("Authentication","Authentication Successful");
            }
            JSONArray weeklyMessagesData = obj.getJSONArray("WeeklyMessageData");
            int messagesCount = weeklyMessagesData.length();
            if(messagesCount > 0){

                // Walks the array from the last entry to the first, so the server's last message
                // appears at the top; with three entries the list order is 2, 1, 0.
                for(int count = messagesCount - 1; count >= 0; count--){

                    JSONObject data = weeklyMessagesData.getJSONObject(count);

                    String busName = data.getString("bus_name");
                    String subject = data.getString("subject");
                    String messageBody = data.getString("message_body");
                    String phone = data.getString("main_phone");
                    String route = data.getString("route_id");
                    String routeType = data.getString("route_type");
                    String smsStatus = data.getString("sent_status");
                    String createdOn = data.getString("created_on");

                    WeeklyMessages weeklyMessage = new WeeklyMessages(subject, messageBody, phone, busName, route, routeType,smsStatus, createdOn);
                    weeklyMessages.add(weeklyMessage);

                    // Inside the loop, the adapter is rebuilt after each row with the list built
                    // so far; the final pass holds all messagesCount rows.
                    showWeeklyMessages(weeklyMessages);
                }

            }else{

                // The builder is kept in a field and reused on later empty replies; the title,
                // message and button are set again each time before show.
                if(noMessageDialog == null) {
                    noMessageDialog = new AlertDialog.Builder(this);
                }
                noMessageDialog.setTitle("SMS History Alert!!!");
                noMessageDialog.setMessage("Dear Parents,\nThere are no SMS records found in last week. Please tell Your child to swipe card regularly.\n"+"--"+"\n"+"SchoolBus Team");
                noMessageDialog.setPositiveButton("OK, I Understood", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                noMessageDialog.show();
            }


        }
    }
}
