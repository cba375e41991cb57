/*
 * Lets a parent change their login password, and offers the parent navigation drawer to reach
 * other screens. onCreate picks a layout with or without the drawer, depending on whether the
 * stored password still equals the stored phone number. The save button runs getEnteredData for
 * local checks and then callWebService, whose reply arrives in gotResponse. A confirmed change
 * clears the stored students, password and token and opens LoginScreen. Drawer picks either start
 * shared screens directly, or, for bus tracking and weekly messages, first choose a student,
 * through a picker dialog when more than one is stored.
 */
package fidel.com.myrakshak.Screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ParentScreen.BusTrackingActivity;
import fidel.com.myrakshak.Screen.ParentScreen.FeedbackListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.HelpScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileScreen1;
import fidel.com.myrakshak.Screen.ParentScreen.WeeklyMessagesScreen;
import fidel.com.myrakshak.Utility.GeneralManager;
import fidel.com.myrakshak.Utility.Logout;
import fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static fidel.com.myrakshak.Utility.ParentNavigationDrawerComponent.*;

public class ChangePasswod extends AppCompatActivity implements View.OnClickListener, CommunicationWorkerDelegate, ParentNavigationDrawerComponent.NavigationDrawerDelegate {
    Button btnSave;
    ProgressDialog progDailog;
    EditText edtPhoneNo;
    GeneralManager general;
    /**
     * getEnteredData fills strPhoneNo, strOldPassword, strNewPassword, token and database, and
     * callWebService reads them, so the two must run in that order.
     */
    String strOldPassword, strNewPassword, strConfirmPassword, strPhoneNo, phone, strPhone, strPassword, token, database;
    EditText edtOldPassword, edtNewPassword, edtConfirmPassword;
    private ParentNavigationDrawerComponent drawer;
    Toolbar toolbar;

    private Toast toast;
    private DialogInterface myDialog;
    /**
     * createNavigationDrawer sets this once any stored student has alert prefs of "1", and it
     * decides whether the weekly messages item appears.
     */
    private boolean isWeeklyMessage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passwod);
        init();
        // This preference key has a trailing space, and getEnteredData reads it with the same key.
        strPhone = DBConstants.getInstance().getValue(ChangePasswod.this, "phone_no ");
        strPassword = DBConstants.getInstance().getValue(ChangePasswod.this, "password");
        // If the stored password still equals the phone number, the drawer-free layout with an up
        // arrow is used; any other password gets the menu icon and the drawer.
        if (!strPhone.equals(strPassword)) {
            toolbar.setNavigationIcon(R.drawable.menu_expand);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            createNavigationDrawer();
        } else {
            // Replacing the content view drops the views that the first init bound, so init runs
            // again to rebind the toolbar, fields and save button to this layout.
            setContentView(R.layout.activity_change_passwod_without_drawer);
            init();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void createNavigationDrawer() {
        // Check if any student has weekly messages enabled

        DBHelper dbHelper = new DBHelper(this);
        ArrayList<Student> students = dbHelper.getALLStudent();
        // The scan stops at the first student whose alert prefs equal "1"; if none match,
        // isWeeklyMessage stays false.
        Iterator i = students.iterator();
        while (i.hasNext()) {
            Student s = (Student) i.next();
            String alertPrefs = s.getAlertPrefs();
            Log.d("*** alert prefs", "alert prefs: " + alertPrefs);
            if (alertPrefs.equals("1")) {
                isWeeklyMessage = true;
                break;
            }
        }

        // Navigation Drawer Start
        int[] items;
        // The two lists differ only in ITEM_SMS_HISTORY, so the weekly messages entry shows only
        // when some student opted in.
        if (isWeeklyMessage) {
            items = new int[]{
                    ITEM_HOME,
                    ITEM_LIST_SCREEN,
                    ITEM_LIVE_TRACKING,
                    ITEM_NOTIFICATION,
                    ITEM_SMS_HISTORY,
                    ITEM_FEEDBACK,
                    ITEM_HELP,
                    ITEM_CHANGEPASSWORD,
                    ITEM_LOGOUT
            };
        } else {
            items = new int[]{
                    ITEM_HOME,
                    ITEM_LIST_SCREEN,
                    ITEM_LIVE_TRACKING,
                    ITEM_NOTIFICATION,
                    ITEM_FEEDBACK,
                    ITEM_HELP,
                    ITEM_CHANGEPASSWORD,
                    ITEM_LOGOUT
            };
        }

        // The drawer is built once, marks ITEM_CHANGEPASSWORD as the current item, attaches to the
        // main1 view, and uses this activity as both context and delegate.
        if (drawer == null) {
            drawer = new ParentNavigationDrawerComponent(ITEM_CHANGEPASSWORD, items, findViewById(R.id.main1), this, this);
        }
    }

    private void callWebService() {
        // The progress dialog is shown before the connectivity check, so the offline branch below
        // has to dismiss it or it would stay on screen.
        progDailog.setMessage(getResources().getString(R.string.please_wait));

        progDailog.setIndeterminate(true);
        progDailog.show();

        progDailog.setCanceledOnTouchOutside(false);

        // Request parameters are name and value pairs, including the old and new passwords plus
        // the stored token and database values.
        ArrayList<String[]> param = new ArrayList<>();
        param.add(new String[]{"username", strPhoneNo});
        param.add(new String[]{"type", "setPassword"});
        param.add(new String[]{"oldPassword", strOldPassword});
        param.add(new String[]{"newPassword", strNewPassword});
        param.add(new String[]{"token", token});
        param.add(new String[]{"database", database});

        if (general.isInternetConnected()) {
            // The key "change password" must match the key that gotResponse checks, or the reply
            // is ignored and the dialog is never dismissed.
            new CommunicationWorker(ApiConstant.WS_CHANGE_Password, param, "change password", ChangePasswod.this);
        } else {
            progDailog.dismiss();
            general.showErrorSnicker(getResources().getString(R.string.checkInternet), findViewById(R.id.btnChangePasswordSave));
        }
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        progDailog = new ProgressDialog(this);
        general = new GeneralManager(ChangePasswod.this);

        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard on the old password field as the screen opens.
        imm.showSoftInput(edtOldPassword, InputMethodManager.SHOW_IMPLICIT);

        btnSave = (Button) findViewById(R.id.btnChangePasswordSave);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChangePasswordSave:
                if (getEnteredData()) {
                    callWebService();
                }
                break;
        }
    }

    /**
     * Checks run in order, and the first failing rule shows a toast and returns false: old
     * password matches the stored one, both new fields are non-empty, new equals confirm, new
     * differs from the phone number, then length. For example, a correct old password with new and
     * confirm both "123" passes the first four checks, fails the length check, and returns false.
     */
    public boolean getEnteredData() {
        token = DBConstants.getInstance().getValue(ChangePasswod.this, "token");
        database = DBConstants.getInstance().getValue(ChangePasswod.this, "database");
        phone = DBConstants.getInstance().getValue(ChangePasswod.this, "phone_no ");
        String password = DBConstants.getInstance().getValue(ChangePasswod.this, "password");
        strNewPassword = edtNewPassword.getText().toString();
        strOldPassword = edtOldPassword.getText().toString();
        strConfirmPassword = edtConfirmPassword.getText().toString();

        strPhoneNo = DBConstants.getInstance().getValue(ChangePasswod.this, "phone_no ");
        Log.i("&&&", "&&&" + strPhoneNo);
        // The old password is checked locally against the stored value, so a wrong one never
        // reaches the server.
        if (!password.equals(strOldPassword)) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.error_enter_old_password), Toast.LENGTH_LONG);
            toast.show();
        } else if (strNewPassword.equals("") || strConfirmPassword.equals("")) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.error_enter_password), Toast.LENGTH_LONG);
            toast.show();
        } else if (!strNewPassword.equals(strConfirmPassword)) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.error_not_same_password), Toast.LENGTH_LONG);
            toast.show();
        } else if (strPhoneNo.equals(strNewPassword)) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.error_password_not_phone_no), Toast.LENGTH_LONG);
            toast.show();
        } else if (strNewPassword.length() < 4 && strConfirmPassword.length() < 4) {
            toast = Toast.makeText(getApplicationContext(), getString(R.string.error_enter_password_length), Toast.LENGTH_LONG);
            toast.show();
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void gotResponse(Object strData, final String strStatus, String strKey) throws JSONException {
        Log.i("***", "***in pwd" + strData.toString());
        if (strKey.equals("change password")) {
            progDailog.dismiss();
            if (strStatus.equals("Success")) {
                if (strData instanceof JSONObject) {

                    JSONObject jsonData = (JSONObject) strData;
                    // getString throws JSONException when the key is missing, and that exception
                    // leaves through this method's throws clause.
                    String setPassword = jsonData.getString("setPassword");
                    if (setPassword.equals("true")) {

                        final Toast myToast = Toast.makeText(this, R.string.success_password, Toast.LENGTH_LONG);
                        // Shows the toast again every second for ten seconds, and onFinish cancels
                        // it. This keeps the success message visible after the activity has
                        // finished.
                        CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {
                            public void onTick(long millisUntilFinished) {

                                myToast.show();
                            }

                            public void onFinish() {

                                myToast.cancel();
                            }

                        };
                        myToast.show();

                        countDownTimer.start(); // Keeps the toast showing for 10 secs.


                        // Clearing the stored students, password and token forces a fresh login
                        // with the new password. The activity finishes before LoginScreen starts,
                        // so back does not return here.
                        new DBHelper(this).removeStudents();
                        DBConstants.getInstance().saveValue(this, "password", "");
                        DBConstants.getInstance().saveValue(this, "token", "");
                        Intent intent = new Intent(ChangePasswod.this, LoginScreen.class);
                        finish();
                        startActivity(intent);
                    } else {
                        // A setPassword value other than "true" asks for a different password, and
                        // stored data is kept.
                        general.showErrorSnicker(getResources().getString(R.string.error_enter_differnt_password), findViewById(R.id.btnChangePasswordSave));
                    }
                }
            }

        }
    }

    @Override
    public void ndcDrawerOpen() {
        // Hides the keyboard for each of the three fields, so it does not cover the opening
        // drawer.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtOldPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtNewPassword.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtConfirmPassword.getWindowToken(), 0);
    }

    @Override
    public void ndcDrawerClose() {
        drawer.closeDrawer();
    }

    @Override
    public void ndcItemSelected(int selectedItem) {
        // This flag stays false only for SMS history, live tracking and any unlisted item, and
        // those go to the per-student launch below.
        boolean commonScreenForAllStudents = false;
        Intent intent = null;

        switch (selectedItem) {
            case ITEM_HOME:
                commonScreenForAllStudents = true;
                intent = new Intent(this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case ITEM_LOGOUT:
                commonScreenForAllStudents = true;
                new Logout(this);
                break;
            case ITEM_CHANGEPASSWORD:
                commonScreenForAllStudents = true;
                intent = new Intent(ChangePasswod.this, ChangePasswod.class);
                startActivity(intent);
                break;
            case ITEM_SETTINGS:
                commonScreenForAllStudents = true;
                intent = new Intent(ChangePasswod.this, ChangePasswod.class);
                startActivity(intent);
                break;
            case ITEM_LIST_SCREEN: // profile
                commonScreenForAllStudents = true;
                // LoginScreen.countChild above 1 opens the child list; otherwise the single
                // profile screen opens directly.
                if (LoginScreen.countChild > 1) {
                    intent = new Intent(this, ListScreen.class);
                } else {
                    intent = new Intent(this, ProfileScreen1.class);
                }
                startActivity(intent);
                break;
            case ITEM_HELP:
                commonScreenForAllStudents = true;
                intent = new Intent(this, HelpScreen.class);
                startActivity(intent);
                break;
            case ITEM_FEEDBACK:
                commonScreenForAllStudents = true;
                intent = new Intent(this, FeedbackListScreen.class);
                startActivity(intent);
                break;
            case ITEM_NOTIFICATION:
                commonScreenForAllStudents = true;
                intent = new Intent(this, NotificationScreen.class);
                startActivity(intent);
                break;
            case ITEM_SMS_HISTORY: // weekly messages
            case ITEM_LIVE_TRACKING: // bus tracking
                break;
        }

        if (!commonScreenForAllStudents) {
            // Launching single student specific screens
            DBHelper dbHelper = new DBHelper(this);
            ArrayList<Student> students = dbHelper.getALLStudent();
            int countStudents = students.size();

            // More than one stored student opens the picker; otherwise the first student's id is
            // used directly.
            if (countStudents > 1) {
                showDialog(students, selectedItem);
            } else {
                Student std = students.get(0);
                String studentId = std.getStudentId();
                launchActivity(selectedItem, studentId);
            }
        }
    }

    /**
     * Only SMS history and live tracking start a screen here, each passing the student id under
     * "KEY_STUDENT_ID"; any other item does nothing.
     */
    private void launchActivity(int selectedItem, String studentId) {
        Bundle b = new Bundle();
        b.putString("KEY_STUDENT_ID", studentId);

        switch (selectedItem) {
            case ITEM_SMS_HISTORY: // weekly messages
                Intent intent = new Intent(this, WeeklyMessagesScreen.class);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case ITEM_LIVE_TRACKING: // bus tracking
                Intent in = new Intent(this, BusTrackingActivity.class);
                in.putExtras(b);
                startActivity(in);
                break;
        }
    }

    private void showDialog(final ArrayList<Student> students, final int selectedItem) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setTitle("Please select student to continue.");

        ArrayAdapter<String> stdArrAdpt = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        for (Student std : students) {
            stdArrAdpt.add(std.getsName());
        }

        // A tap launches the screen at once, with no confirm button, and keeps the dialog in
        // myDialog so that onPause can dismiss it.
        dialog.setSingleChoiceItems(stdArrAdpt, students.size(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                Log.d("Selected", "Item " + which);
                String studentId = students.get(which).getStudentId();
                Log.d("Selected", "Student " + studentId);
                launchActivity(selectedItem, studentId);
                myDialog = dialogInterface;
            }
        });

        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // myDialog is set only after a student has been picked, so only a dialog that received a
        // pick is dismissed here.
        if (myDialog != null) {
            myDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called explicitly after the default back handling closes this screen.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's own home id act as back, which covers the up
        // arrow of the drawer-free layout.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
