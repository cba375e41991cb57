/*
 * Lets a parent edit a child's profile: it loads the child from the local database, fetches the
 * school's class and division lists, shows them in two spinners with the child's values selected,
 * and sends the edited class, division and phone numbers to the server. onCreate calls init, then
 * starts the class request, then calls setData. When the class reply comes back through
 * gotResponse, the class list is filled and getAllClassName builds the spinners and calls setData
 * again. On a successful save the edited values are written back to the local student row and the
 * screen closes.
 */
package fidel.com.myrakshak.Screen.ParentScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.Model.StudentClass;
import fidel.com.myrakshak.Model.StudentDivision;
import fidel.com.myrakshak.R;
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
 * Acts as the click handler for the save button and as the delegate that receives both server
 * replies; the key string passed to each request decides which branch of gotResponse handles it.
 */
public class ProfileEditScreen extends AppCompatActivity implements View.OnClickListener, CommunicationWorkerDelegate {
    TextView txtName, txtBusName,txtBusNameReturn, txtRoute,txtRouteReturn, txtStop,txtStopReturn;
    EditText edtContact, edtAlternateContact, edtEmail, edtClass,  edtDivi, edtBusName, edtRoute, edtStop;
    FloatingActionButton btnSave;
    GeneralManager general;
    String strSchoolId, strDatabase;
    ProgressDialog progressDialog;
    ArrayList<String[]> param;
    String strName, strBusName, strRoute;
    /**
     * Values read from the form by getEnteredData and reused by callWebService and callActivity,
     * so they must be filled before either runs.
     */
    String stdId = "", stdDiv="", stdClass = "", stdMainPhone = "", stdAlternatePhone = "";
    String strRouteName;
    String strStop;
    String stdMainEmail = "";
    String token = "", database = "";
    String emailPattern;
    String studentID,received;
    Bundle bundle;
    /**
     * Replaced in setData by the row loaded for studentID; later code reads the child's current
     * class and division from this object.
     */
    Student std = new Student();
    private ParentNavigationDrawerComponent drawer;
    private boolean isWeeklyMessage = false;

    DBHelper mydb = new DBHelper(this);

    Spinner spClass, spDiv;

private LinearLayout busReturnLayout,routeReturnLayout,stopReturnLayout;
    StudentClass studClass;

    /**
     * Filled only by the class_division reply; it is empty while setData first runs from onCreate,
     * so that first pass selects nothing in the spinners.
     */
    public ArrayList<StudentClass> listClass = new ArrayList<StudentClass>();
    ArrayList<StudentDivision> listDiv;
    Boolean flagDiv = false;

    /**
     * Index of the child's class in listClass, updated again whenever the user picks another
     * class.
     */
    private int positionClass = 0;
    private int positionDivision = 0;

    StudentClass studentClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_screen);

        // init must run first because it creates progressDialog, param, general and studentID,
        // which the request and setData use.
        init();
        callWebServiceForStudentClass();
        setData();
    }

    /**
     * Sends the class and division request for the stored school and database; the reply is
     * handled in gotResponse under the key "class_division ", trailing space included. param is
     * not cleared here, so it relies on init having just created an empty list.
     */
    private void callWebServiceForStudentClass() {
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        if (general.isInternetConnected()) {
            param.add(new String[]{"type", "class_division"});
            param.add(new String[]{"school_id",strSchoolId});
            param.add(new String[]{"database",strDatabase});

            new CommunicationWorker(ApiConstant.WS_SCHOOL_URL, param, "class_division ", this);
        } else {
            progressDialog.dismiss();
            general.showErrorSnicker(getResources().getString(R.string.checkInternet), findViewById(R.id.btnSave));
        }
    }

    /**
     * Selects the child's class in the class spinner and, inside that class, the child's division,
     * then fills the name, bus, route, stop and phone fields from the stored student. It runs
     * twice: once from onCreate with listClass still empty, and again from getAllClassName once
     * the classes have arrived.
     */
    private void setData() {

        ArrayList<String> spClassList = new ArrayList<String>();
        ArrayList<String> spDivList = new ArrayList<String>();
        std = mydb.getStudent(studentID);
        int i = 0;
        for (StudentClass studClass : listClass) {
            String className = studClass.getClassName();
            Log.i("&&&&", "&&&itereate" + className);
            spClassList.add(className);

            // Only the class whose name equals the child's stored class is scanned for divisions.
            if (studClass.getClassName().equals(std.getClassName())) {
                spClass.setSelection(i);
                int j = 0;
                // Becomes true once a non-empty division is seen. For divisions ["", "A"] with the
                // child in "A", "" leaves it false, "A" sets it true and matches, so the division
                // row is shown. For [""] with the child in "", the loop matches at once with the
                // flag still false, and the row's visibility is left unchanged.
                boolean flagTextDivisionNotBlank = false;
                ArrayList<StudentDivision> listDivisions = studClass.getDivisions();
                for (StudentDivision stdDiv : listDivisions) {
                    String classDiv = stdDiv.getDivision();
                    spDivList.add(classDiv);
                    if (classDiv.equals("") && !flagTextDivisionNotBlank) {

                    } else {
                        flagTextDivisionNotBlank = true;
                    }
                    // On a match the division list for class i is rebuilt and the loop stops, so
                    // divisions after the match are not checked for the blank test.
                    if (stdDiv.getDivision().equals(std.getDivision())) {
                        spDiv.setSelection(j);
                        setDivAdapter(i);
                        flagDiv = true;
                        break;

                    }
                    j++;

                }
                if (flagTextDivisionNotBlank) {
                    LinearLayout divisionLayout = findViewById(R.id.divisionLayout);
                    divisionLayout.setVisibility(View.VISIBLE);
                }

            }
            i++;

        }
        Log.i("&&&","&&&"+studentID);
        std.setStudentId(studentID);
        txtName.setText(std.getsName());
        txtBusName.setText(std.getBus_name());
        txtBusNameReturn.setText(std.getBus_nameReturn());
        edtContact.setText(std.getContact_no());
        edtAlternateContact.setText(std.getAlternateConatcNo());
        txtRoute.setText(std.getRouteName());
        txtRouteReturn.setText(std.getRouteReturnName());
        txtStop.setText(std.getStopName());
        txtStopReturn.setText(std.getStopNameReturn());
        // A separate drop bus, route or stop is shown only when the student reports it differs
        // from pickup. The pickup label then gets this prefix. The contains check keeps the second
        // setData pass from giving "Pickup Pickup Bus".
        String pickupString="Pickup ";
        if(!std.isDropBusDifferentThanPickupBus())
        {
            busReturnLayout.setVisibility(View.GONE);
        }
        else
        {
            TextView busLabel=findViewById(R.id.busLabel1);
            String label=busLabel.getText().toString();
            if(!label.contains(pickupString))
            {
                label=pickupString + label;
            }
            busLabel.setText(label);
        }
        if(!std.isDropRouteDifferentThanPickupRoute())
        {
            routeReturnLayout.setVisibility(View.GONE);
        }
        else
        {
            TextView routeLabel=findViewById(R.id.routeLabel1);
            String label=routeLabel.getText().toString();
            if(!label.contains(pickupString))
            {
                label=pickupString + label;
            }
            routeLabel.setText(label);

        }
        if(!std.isDropStopDifferentThanPickupStop())
        {
            stopReturnLayout.setVisibility(View.GONE);
        }
        else
        {
            TextView stopLabel=findViewById(R.id.stopLabel1);
            String label=stopLabel.getText().toString();
            if(!label.contains(pickupString))
            {
                label=pickupString + label;
            }
            stopLabel.setText(label);
        }



    }

    /**
     * Sets up the toolbar with a back arrow, binds the views, reads the school id and database
     * from stored values, creates the shared helpers and chooses which child to show.
     */
    private void init() {
        Toolbar toolbar =  findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        txtName = findViewById(R.id.txtName);
        txtBusName = findViewById(R.id.txtbusName);
        txtBusNameReturn=findViewById(R.id.txtbusNameReturn);
        txtRoute = findViewById(R.id.txtRoute);
        txtRouteReturn =findViewById(R.id.txtRouteReturn);
        txtStop = findViewById(R.id.txtStop);
        txtStopReturn=findViewById(R.id.txtStopReturn);
        spClass =findViewById(R.id.stdList);
        spDiv = findViewById(R.id.stdDiv);
        busReturnLayout=findViewById(R.id.ll_bus_return);
        routeReturnLayout=findViewById(R.id.ll_route_return);
        stopReturnLayout=findViewById(R.id.ll_stop_return);

        edtContact = findViewById(R.id.edtConatct);
        edtAlternateContact = findViewById(R.id.edtAlternateConatct);

        strSchoolId = DBConstants.getInstance().getValue(this, "school_id");
        strDatabase = DBConstants.getInstance().getValue(this, "database");

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        param = new ArrayList<>();
        general = new GeneralManager(this);
        progressDialog = new ProgressDialog(this);
        bundle = new Bundle();
        // With more than one child the caller passes the chosen child in the intent; otherwise the
        // stored student_profile value is used.
        if(LoginScreen.countChild>1){
            studentID = getIntent().getStringExtra("detail_receivable");
        }else{
            studentID = DBConstants.getInstance().getValue(this,"student_profile");
        }


    }

    /**
     * Save only reads the form and checks the connection; the stored token and database are read
     * just before the request so the latest stored values are sent.
     */
    @Override
    public void onClick(View v) {

        GeneralManager manager = new GeneralManager(this);
        switch (v.getId()) {

            case R.id.btnSave:
                Log.i("***", "***" +"in click");
                if (getEnteredData()) {

                    if (manager.isInternetConnected()) {
                        token = DBConstants.getInstance().getValue(this, "token");
                        database = DBConstants.getInstance().getValue(this, "database");

                        callWebService();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
                    }

                }
                break;
        }
    }

    /**
     * Both the platform home id and the app's own home id lead to onBackPressed, which closes the
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.home) {  //codes to implement the back arrow button
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the form into the fields and returns true only when every check passes, showing the
     * first failed check in a snackbar. Checks run in this order: class chosen, main phone
     * present, main phone at least 10 characters, alternate phone empty or exactly 10, then email.
     * For example, an alternate number of length 5 fails, and a main phone of length 12 passes
     * because only a minimum is enforced.
     */
    public boolean getEnteredData() {
        boolean isValid = false;
        emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
        stdId = std.getStudentId();
        strName = txtName.getText().toString();
        Log.i("***","***"+stdClass.toString());
        // An empty class spinner, such as when no classes arrived, gives an empty string, which
        // fails the first check.
        stdClass = spClass.getSelectedItem() == null ? "" : spClass.getSelectedItem().toString();

        // getSelectedItem is null when the division spinner has no adapter or items, and calling
        // toString on it throws; the catch turns that into an empty division.
        try {
            stdDiv = spDiv.getSelectedItem().toString();

        } catch (Exception e) {
            stdDiv = "";
        }
        strBusName = txtBusName.getText().toString();
        stdMainPhone = edtContact.getText().toString();
        stdAlternatePhone = edtAlternateContact.getText().toString();
        // The route id is taken from the stored student, not from the form, so it is sent back
        // unchanged.
        strRoute = std.getRoute();
        strRouteName = txtRoute.getText().toString();
        strStop = txtStop.getText().toString();

        int alternatePhoneLength = stdAlternatePhone.length();
        Log.i("***","***"+alternatePhoneLength);

        if (stdClass.equals("")) {
            general.showErrorSnicker(getResources().getString(R.string.error_class), (findViewById(R.id.btnSave)));
        } else if (stdMainPhone.equals("")) {
            general.showErrorSnicker(getResources().getString(R.string.error_phone), (findViewById(R.id.btnSave)));
        } else if (stdMainPhone.length() < 10) {
            general.showErrorSnicker(getResources().getString(R.string.error_phone_no_length), (findViewById(R.id.btnSave)));
        } else if (!(alternatePhoneLength== 0 || alternatePhoneLength == 10 )) {

            general.showErrorSnicker(getResources().getString(R.string.error_alternarte_phone_no_length), (findViewById(R.id.btnSave)));
        }
        else if (!(stdMainEmail.equals("")) && !stdMainEmail.matches(emailPattern)) {
            general.showErrorSnicker(getResources().getString(R.string.error_not_valid_email), (findViewById(R.id.btnSave)));
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Posts the edited profile for the current child; the reply arrives in gotResponse under
     * "edit_profile ". param is cleared first because it still holds the class request's entries.
     */
    private void callWebService() {
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);

        if (general.isInternetConnected()) {
            param.clear();
            param.add(new String[]{"student_id", stdId});
            param.add(new String[]{"student_division", stdDiv});
            param.add(new String[]{"student_class", stdClass});
            param.add(new String[]{"main_phone", stdMainPhone});
            param.add(new String[]{"alternate_phone", stdAlternatePhone});
            param.add(new String[]{"token", token});
            param.add(new String[]{"database", database});
            param.add(new String[]{"type", "setPofileData"});
            new CommunicationWorker(ApiConstant.WS_STUDENT_PROFILE_EDIT, param, "edit_profile ", this);
        } else {
            progressDialog.dismiss();
            Log.i("***","***"+"device_id_null");

            general.showErrorSnicker(getResources().getString(R.string.checkInternet), (findViewById(R.id.btnSave)));
        }
    }

    /**
     * Sends each reply to its branch by the exact key string given to the worker. A non-success
     * status or a reply that is not a JSON object shows the connection message.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.i("***","***"+response.toString());
        if (key.equals("edit_profile ")) {
            if (status.equals(RESPONSE_SUCCESS)) {
                if (response instanceof JSONObject) {
                    progressDialog.dismiss();
                    JSONObject obj = (JSONObject) response;
                    // A missing authentication field makes getString throw, and that case is
                    // logged as success. Only the literal "false" logs out and finishes.
                    try {
                        String authentication = obj.getString("authentication");
                        if(authentication.equals("false")){
                            Log.d("Authentication", "Authentication Failed");
                            new Logout(this);
                            finish();
                        }
                    }catch (Exception e){
                        Log.d("Authentication", "Authentication Successful");

                    }
                    // "true" in setProfile means the server accepted the edit; the local row is
                    // then updated and the screen closed. Any other value shows the
                    // invalid-details message.
                    String profileEdit = obj.getString("setProfile");
                    if (profileEdit.equals("true")) {
                        general.showErrorSnicker(getResources().getString(R.string.success_edit), (findViewById(R.id.btnSave)));
                        callActivity();

                    } else {
                        general.showErrorSnicker(getResources().getString(R.string.error_valid_detail), (findViewById(R.id.btnSave)));
                    }

                } else {
                    general.showErrorSnicker(getResources().getString(R.string.checkInternet), (findViewById(R.id.btnSave)));
                }
            } else {
                general.showErrorSnicker(getResources().getString(R.string.checkInternet), (findViewById(R.id.btnSave)));
            }
        }else if (key.equals("class_division ")) {
            Log.i("&&&&","&&&&"+response.toString());
            // The dialog is dismissed before the status is checked, so it closes on failure too.
            progressDialog.dismiss();
            if (status.equals(RESPONSE_SUCCESS)) {
                if (response instanceof JSONObject) {

                    // Builds one StudentClass per entry of ClassDivisionData, each with its own
                    // division list. Entries are appended to listClass, which is not cleared
                    // first.
                    JSONObject jsonObject = (JSONObject) response;
                    JSONArray arr = jsonObject.getJSONArray("ClassDivisionData");
                    for (int i = 0; i < arr.length(); i++) {
                        studClass = new StudentClass();
                        JSONObject classObj = arr.getJSONObject(i);
                        String className = classObj.getString("class");
                        Log.i("===", "&&&className" + className);
                        JSONArray divArr = classObj.getJSONArray("division");
                        studClass.setClassName(className);
                        listDiv = new ArrayList<StudentDivision>();
                        for (int j = 0; j < divArr.length(); j++) {
                            JSONObject divObj = divArr.getJSONObject(j);
                            String divsion = divObj.getString("division");
                            Log.i("===", "&&&divsion" + divsion);
                            StudentDivision studentDivision = new StudentDivision();
                            studentDivision.setDivision(divsion);

                            listDiv.add(studentDivision);
                        }
                        studClass.setDivisions(listDiv);
                        listClass.add(studClass);


                    }
                    // Building the spinners and running setData again only happens after the whole
                    // array parses; a JSON error stops the loop and leaves both spinners unbuilt.
                    getAllClassName();

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the values from getEnteredData into the student object, saves it through
     * DBHelper.updateStudentData, and closes the screen.
     */
    private void callActivity() {
        std.setStudentId(stdId);
        std.setsName(strName);
        std.setBusname(strBusName);
        std.setRoute(strRoute);
        std.setRouteName(strRouteName);
        std.setStopName(strStop);
        std.setClassName(stdClass);
        std.setDivision(stdDiv);
        std.setContact_no(stdMainPhone);
        std.setAlternateConatcNo(stdAlternatePhone);
        std.setEmailId(stdMainEmail);
        DBHelper mydb = new DBHelper(this);
        mydb.updateStudentData(std);
        finish();
    }
    /**
     * Opens live bus tracking or the weekly message history for the given student, passing its id
     * under KEY_STUDENT_ID. Any other menu item does nothing.
     */
    private void launchActivity(int selectedItem, String studentId) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY_STUDENT_ID",studentId);

        switch (selectedItem){
            case ITEM_LIVE_TRACKING:
                Intent intent3 = new Intent(this, BusTrackingActivity.class);
                intent3.putExtras(bundle);
                startActivity(intent3);
                break;
            case ITEM_SMS_HISTORY:
                Intent intent5 = new Intent(this, WeeklyMessagesScreen.class);
                intent5.putExtras(bundle);
                startActivity(intent5);
                break;
        }
    }

    /**
     * Lists the students by name in a single-choice dialog; tapping one passes that student's id
     * and the original menu item to launchActivity.
     */
    private void showDialog(final ArrayList<Student> students, final int selectedItem) {


        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);

        dialog.setTitle("Please select student to continue.");
        final ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);

        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }

        dialog.setAdapter(stdArrAdpt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);
                launchActivity(selectedItem, studentId);
            }
        });
        dialog.show();
    }

    /**
     * Stores this screen's class name each time it pauses, under last_open_activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        DBConstants.getInstance().saveValue(this, "last_open_activity", this.getClass().getName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    /**
     * Fills the class spinner from listClass and selects the child's class. If two classes share
     * that name, the later index wins. A listener then rebuilds the division spinner for each
     * chosen class. setData runs last so the fields and division layout use the loaded classes.
     */
    public void getAllClassName() {

        ArrayList<String> spClassList = new ArrayList<String>();
        int i=0;
        for (StudentClass studClass : listClass) {
            String className = studClass.getClassName();
            Log.i("&&&&", "&&&itereate" + className);
            spClassList.add(className);
            if (className.equals(std.getClassName())) {
                positionClass = i;
            }
            i++;
        }
        ArrayAdapter<String> spineerClass = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spClassList);
        spClass.setAdapter(spineerClass);

        spClass.setSelection(positionClass);
        spClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                positionClass = position;
                setDivAdapter(positionClass);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setData();
    }

    /**
     * Rebuilds the division spinner from the divisions of listClass entry i; i must be a valid
     * index, or get throws.
     */
    public void setDivAdapter(int i) {
        ArrayList<StudentDivision> listDivisions = listClass.get(i).getDivisions();

        ArrayList<String> spDivList = new ArrayList<String>();
        for (int j = 0; j < listDivisions.size(); j++) {
            String classDiv = listDivisions.get(j).getDivision();
            spDivList.add(classDiv);

        }
        ArrayAdapter<String> spinnerDivision = new ArrayAdapter<String>(ProfileEditScreen.this, android.R.layout.simple_spinner_item, spDivList);

        spDiv.setAdapter(spinnerDivision);
        // setData and the class spinner's first selection both come here: keep the child's division.
        spDiv.setSelection(Math.max(0, spDivList.indexOf(std.getDivision())));

    }
}
