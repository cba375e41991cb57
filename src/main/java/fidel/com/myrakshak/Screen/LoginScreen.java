/*
 * Signs a user in with a phone number (or email-shaped text) and a password, then opens a screen
 * chosen by the permission the login service returns. login() checks the fields and shows a
 * progress dialog, callWebService() sends phone, password and the stored device_id through
 * CommunicationWorker, and gotResponse() handles every reply by its key, "login screen" or "list
 * student". For a parent a second request fetches the student list, which is written to the local
 * database before Home or ChangePasswod opens. When no device_id is stored yet,
 * GcmRegistrationAsyncTask registers with Google Cloud Messaging, saves the id and retries the
 * login.
 */
package fidel.com.myrakshak.Screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginScreen extends AppCompatActivity implements CommunicationWorkerDelegate, View.OnClickListener {

    private Button btnsignIn;
    private EditText edtMobileNo, edtPassword;
    private Toast toast;
    private String strMobileNo, strPassword;
    /**
     * Shared singleton used as a per-Context key-value store; token, school_id, database,
     * device_id and the other login values are written and read back through it.
     */
    private DBConstants dbConstants = DBConstants.getInstance();
    private ProgressDialog progDailog;
    private String token, deviceId;
    /**
     * Reused name/value request parameters; cleared before each request so the login and
     * student-list calls never send each other's fields.
     */
    ArrayList<String[]> param;
    private Bundle bundle;
    public boolean CHANGE_PASSWORD_FLAG = false;
    String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
    private String password;
    private String regId;
    private AsyncTask<Void, Void, Void> mRegisteredTask;
    private GoogleCloudMessaging gcm;
    private DBHelper mydb;
    /**
     * Static count of students stored from the last non-empty list response; reset to 0 at the
     * first element, so after three students it is 3.
     */
    public static int countChild = 0;
    /**
     * Ends up holding the id of the last student in the list; that id is saved as
     * "student_profile" before Home opens.
     */
    String studentId;
    GeneralManager general;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        init();
    }

    private void init() {
        //Initialise Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        param = new ArrayList<String[]>();
        bundle = new Bundle();

        //--object for utility funcation--//
        general = new GeneralManager(this);

        //--edittextbox and button objects--//
        edtMobileNo = (EditText) findViewById(R.id.edtMobileNo);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        btnsignIn = (Button) findViewById(R.id.btnSignIn);

        // Enter on a hardware keyboard or the Done action on the password field signs in just like
        // the button; returning true consumes the event.
        edtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                    return true;
                }
                return false;
            }
        });

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edtMobileNo, InputMethodManager.SHOW_IMPLICIT);

        //---set on click listener to signin button---//
        btnsignIn.setOnClickListener(this);

        mydb = new DBHelper(this);
        // Clears the stored "last_open_activity" each time this screen is set up.
        dbConstants.saveValue(this, "last_open_activity", "");
    }

    /**
     * Sends the login request only when the network is up and a device id is known; the reply
     * arrives in gotResponse under the key "login screen".
     */
    private void callWebService() {
        //----if internet connection is Avliable----//
        if (general.isInternetConnected() && (!deviceId.equals(""))) {
            param.clear();
            param.add(new String[]{"phone", strMobileNo});
            param.add(new String[]{"password", strPassword});
            param.add(new String[]{"device_id", deviceId});
            //----creating new CommunicationWorker instance
            new CommunicationWorker(ApiConstant.WS_LOGIN, param, "login screen", LoginScreen.this);
        } else {
            //------If Internent connection is not Avilable ---//
            progDailog.dismiss();
            toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT);
            toast.show();
            // With no device id stored, GCM registration starts; its onPostExecute calls this
            // method again once an id is obtained.
            if (deviceId.equals("")) {
                genrateDeviceId();
            }
        }


    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        JSONObject obj;
        Log.i("***", "***" + key);
        if (key.equals("login screen")) {
            progDailog.dismiss();
            if (status.equals("Success")) {
                //----------If response is json file---------//
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        // Throws when "login" is not an object, for example when the service
                        // answers "login": false; that case falls to the catch block below.
                        JSONObject loginObject = jsonObject.getJSONObject("login");
                        if (loginObject != null) {
                            String userType = loginObject.getString("permission");
                            final String schoolId = loginObject.getString("school_id");
                            String database = loginObject.getString("database");
                            // The token sits at the top level of the reply, not inside the "login"
                            // object.
                            String token = jsonObject.getString("token");
                            DBConstants.getInstance().saveValue(this, "token", token);
                            DBConstants.getInstance().saveValue(this, "phone_no ", strMobileNo);
                            DBConstants.getInstance().saveValue(this, "password", strPassword);
                            DBConstants.getInstance().saveValue(this, "user type", userType);
                            DBConstants.getInstance().saveValue(this, "school_id", schoolId);
                            DBConstants.getInstance().saveValue(this, "database", database);

                            // Parents need a second request; the progress dialog was already
                            // dismissed above, so callListWebService opens a new one.
                            if (userType.equals("parent")) {
                                callListWebService();
                            } else {
                                // admin and superadmin go to AdminDashboardScreen, subadmin to
                                // SchoolAdminDashboardScreen; any other permission value leaves
                                // the user on this screen with no message.
                                if (userType.equals("admin") || userType.equals("superadmin")) {
                                    Intent intent = new Intent(LoginScreen.this, AdminDashboardScreen.class);
                                    // CLEAR_TOP plus finish() keeps this login screen off the back
                                    // stack once a dashboard is open.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else if (userType.equals("subadmin")) {
                                    Intent intent = new Intent(LoginScreen.this, SchoolAdminDashboardScreen.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Reads "login" again as a string; Android's org.json turns a boolean
                        // false into "false", which shows the invalid-details toast. If "login" is
                        // missing, the JSONException leaves gotResponse through its throws clause.
                        String login = jsonObject.getString("login");
                        if (login.equals("false")) {
                            toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_valid_detail), Toast.LENGTH_SHORT);
                            toast.show();

                        }
                        progDailog.dismiss();
                    }
                }
            } else {
                progDailog.dismiss();
                general.showErrorSnicker("Login Failed Due to Technical Error Occurred in Received Data.", findViewById(R.id.btnSignIn));
            }
        } else if (key.equals("list student")) {
            Log.i("***", "***response list in login Screen" + response.toString());
            if (status.equals("Success")) {
                progDailog.dismiss();
                //----------If response is json file---------//
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    // Each element carries one student's profile plus separate pickup and drop
                    // bus, route and stop ids and names, all read as strings.
                    JSONArray jsonArray = jsonObject.getJSONArray("StudentList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj = jsonArray.getJSONObject(i);
                        studentId = obj.getString("student_id");
                        String studentName = obj.getString("student_name");
                        String studentClass = obj.getString("student_class");
                        String studentDivision = obj.getString("student_division");
                        String contact = obj.getString("main_phone");
                        String alterNateContactNo = obj.getString("alternate_phone");
                        String alertPrefs = obj.getString("alert_preferences");
                        String latitude = obj.getString("stop_latitude_1");
                        String longitude = obj.getString("stop_longitude_1");
                        String smsFlag = obj.getString("SMSflag");
                        String schoolId = obj.getString("school_id");
                        String busId = obj.getString("bus_id");
                        String busName = obj.getString("bus_name");
                        String busIdReturn = obj.getString("bus_id_return");
                        String busNameReturn = obj.getString("bus_name_return");
                        String route = obj.getString("pickup_route_id");
                        String routeName = obj.getString("pickup_route_name");
                        String routeIdReturn = obj.getString("drop_route_id");
                        String routeReturnName = obj.getString("drop_route_name");
                        String stopId = obj.getString("pickup_stop_id");
                        String stopIdReturn = obj.getString("drop_stop_id");
                        String stopName = obj.getString("pickup_stop_name");
                        String stopNameReturn = obj.getString("drop_stop_name");
                        Student std = new Student();
                        std.setStudentId(studentId);
                        std.setsName(studentName);
                        std.setClassName(studentClass);
                        std.setDivision(studentDivision);
                        std.setContact_no(contact);
                        std.setAlternateConatcNo(alterNateContactNo);
                        std.setAlertPrefs(alertPrefs);
                        std.setLatitude(latitude);
                        std.setLongitude(longitude);
                        std.setSMSFlag(smsFlag);
                        std.setSchoolName(schoolId);
                        std.setBusId(busId);
                        std.setBusIdReturn(busIdReturn);
                        std.setBusname(busName);
                        std.setBusnameReturn(busNameReturn);
                        std.setRoute(route);
                        std.setRouteName(routeName);
                        std.setRouteIdReturn(routeIdReturn);
                        std.setRouteReturnName(routeReturnName);
                        std.setStopId(stopId);
                        std.setStopIdReturn(stopIdReturn);
                        std.setStopName(stopName);
                        std.setStopNameReturn(stopNameReturn);
                        // On the first element the counter is reset and all stored students are
                        // removed, so the table ends up holding only this response; a failed
                        // removal is ignored and inserting still goes on. An empty array removes
                        // nothing, leaves countChild unchanged and keeps studentId's earlier
                        // value.
                        if (i == 0) {
                            countChild = 0;
                            try {
                                mydb.removeStudents();
                            } catch (Exception ex) {

                            }
                        }
                        countChild = countChild + 1;
                        Log.i("===", "===in Login" + countChild);
                        // After the removal a new id is inserted; the update path covers an id
                        // repeated within the list or rows left when removal failed.
                        if (!mydb.checkExistId(studentId)) {
                            Log.i("***", "***here in insert");
                            mydb.insertStudentData(std);
                        } else {
                            Log.i("***", "***here in update");
                            mydb.updateStudentData(std);
                        }
                    }
                    // A password equal to the phone number, e.g. both "9876543210", sends the
                    // parent to ChangePasswod instead of Home, and student_profile is not saved on
                    // that path.
                    if (strMobileNo.equals(strPassword)) {
                        Intent intent = new Intent(LoginScreen.this, ChangePasswod.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(LoginScreen.this, Home.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dbConstants.saveValue(this, "student_profile", studentId);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    general.showErrorSnicker(getResources().getString(R.string.checkInternet), findViewById(R.id.btnSignIn));
                }
            } else {
                general.showErrorSnicker(getResources().getString(R.string.checkInternet), findViewById(R.id.btnSignIn));
                progDailog.dismiss();
            }
        }
    }


    //function to call list webservice
    private void callListWebService() {
        // A new dialog is created because the one from login() was dismissed when the login reply
        // arrived.
        progDailog = new ProgressDialog(LoginScreen.this);
        progDailog.setMessage(getResources().getString(R.string.please_wait));
        progDailog.setIndeterminate(true);
        progDailog.show();
        progDailog.setCanceledOnTouchOutside(false);
        Log.i("***", "***" + strMobileNo);
        // Token and database are read back from the values gotResponse has just saved from the
        // login reply.
        String token = DBConstants.getInstance().getValue(this, "token");
        String database = DBConstants.getInstance().getValue(this, "database");
        //----if internet connection is Avliable----//
        if (general.isInternetConnected()) {
            param.clear();
            param.add(new String[]{"token", token});
            param.add(new String[]{"phone", strMobileNo});
            param.add(new String[]{"database", database});
            //----creating new CommunicationWorker instance
            new CommunicationWorker(ApiConstant.WS_STUDENT_LIST, param, "list student", LoginScreen.this);
        } else {
            //------If Internent connection is not Avilable ---//
            progDailog.dismiss();
            toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //----onclick event of signin button---//
            case R.id.btnSignIn:
                login();
                break;
        }

    }

    private void login() {
        strMobileNo = edtMobileNo.getText().toString();
        strPassword = edtPassword.getText().toString();
        //---checking edittextboxes have enter any data---//
        deviceId = DBConstants.getInstance().getValue(this, "device_id");
        Log.i("&&&", "&&&--" + deviceId);
        // The password is saved before validation, so even a rejected attempt overwrites the
        // stored value.
        dbConstants.saveValue(this, "password", strPassword);
        if (strMobileNo.equals("") && strPassword.equals("")) {
            general.showErrorSnicker(getResources().getString(R.string.necessary_phone_password), findViewById(R.id.btnSignIn));
        } else if (strMobileNo.equals("")) {
            general.showErrorSnicker(getResources().getString(R.string.necessary_phone), findViewById(R.id.btnSignIn));
        } else if (strMobileNo.length() < 10 && !strMobileNo.matches(emailPattern)) {
            general.showErrorSnicker(getResources().getString(R.string.necessary_phone), findViewById(R.id.btnSignIn));
        } else if (strPassword.equals("")) {
            general.showErrorSnicker(getResources().getString(R.string.necessary_password), findViewById(R.id.btnSignIn));
        } else {
            //---calling webservice---//
            progDailog = new ProgressDialog(LoginScreen.this);
            progDailog.setMessage(getResources().getString(R.string.please_wait));
            progDailog.setIndeterminate(true);
            progDailog.show();
            progDailog.setCanceledOnTouchOutside(false);
            deviceId = dbConstants.getValue(getApplicationContext(), "device_id");
            callWebService();
        }


    }

    @Override
    public void onBackPressed() {
        if (toast != null) {
            toast.cancel();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Registration needs the network; without it a dialog offers Retry, which calls this method
     * again.
     */
    private void genrateDeviceId() {
        if (general.isInternetConnected()) {
            Log.i("***", "***after net");
            new GcmRegistrationAsyncTask().execute();
        } else {
            showNoNetworAlertBox();
        }
    }

    /*---show no Network AlertBox---*/
    private void showNoNetworAlertBox() {
        // Not cancelable by touch or back, so only Retry or the close icon dismiss it; closing it
        // ends the retry loop with no device id.
        final Dialog dialog = new Dialog(LoginScreen.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_ok);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);
        alertbox_title.setText(getResources().getString(R.string.checkInternet));
        Button ok = (Button) dialog.findViewById(R.id.alertbox_yes);
        ImageView close = (ImageView) dialog.findViewById(R.id.alertClose);
        ok.setText(getResources().getString(R.string.button_retry));
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                genrateDeviceId();

            }
        });

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Gets the device id off the main thread, because GCM registration makes a blocking network
     * call.
     */
    class GcmRegistrationAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            regId = dbConstants.getValue(LoginScreen.this, "device_id");

            // Registers only when no id is stored yet; an IOException leaves regId empty, so
            // onPostExecute sends no login.
            if (regId.equals("")) {
                gcm = GoogleCloudMessaging.getInstance(LoginScreen.this);
                try {
                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    Log.e("***", "***" + regId);
                    DBConstants.getInstance().saveValue(LoginScreen.this, "device_id", regId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; copies the new id into deviceId and, if it is non-empty,
            // repeats the login request with the phone and password already read by login().
            mRegisteredTask = null;
            deviceId = regId;
            if (!deviceId.equals("")) {
                callWebService();
            }
            super.onPostExecute(aVoid);
        }
    }

}
