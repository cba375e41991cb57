/*
 * Decides, on each resume, which screen to open at launch. showSplash first looks up a stored
 * activity class name and jumps straight to it. Otherwise a background thread waits five seconds,
 * then reads the stored device id, token, phone number, password and user type from DBConstants
 * and picks the password-change, parent, admin or subadmin screen, falling back to login. onResume
 * also starts GCM registration when no device id is stored, and that registration saves the id
 * under the same "device_id" key the routing reads. init must run in onCreate before onResume,
 * because both paths use the GeneralManager it creates.
 */
package fidel.com.myrakshak.Screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AdminDashboardScreen;
import fidel.com.myrakshak.Screen.ParentScreen.Home;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.io.IOException;

public class SplashScreen extends AppCompatActivity {
    String deviceId, token, strMobileNo, strPassword, strUserType;
    GeneralManager general;
    DBConstants dbConstants;
    String regId;
    GoogleCloudMessaging gcm;
    AsyncTask<Void, Void, Void> mRegisteredTask;
    Context context;
    private TextView versionCodeText;
    ProgressDialog progDailog;
    String lastActivity;

    /**
     * The DBConstants singleton is fetched at construction so the field is ready before onCreate;
     * showSplash and the registration task reach it both through this field and through
     * getInstance.
     */
    public SplashScreen() {
        dbConstants = DBConstants.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        init();

    }

    /**
     * A non-empty stored name that resolves through Class.forName wins over every stored
     * credential; an empty name or a ClassNotFoundException leaves activityClass null, and the
     * timed routing runs instead.
     */
    private void showSplash() {
        lastActivity = DBConstants.getInstance().getValue(getApplicationContext(), "last_open_activity");
        Class<?> activityClass = null;
        if (!lastActivity.equals(""))
            try {
                activityClass = Class.forName(lastActivity);
            } catch (ClassNotFoundException e1) {
                // unknown class name: fall through to the timed splash
            }
        if (activityClass != null) {
            startActivity(new Intent(this, activityClass));
            finish();
        } else {

            Thread timer = new Thread() {
                public void run() {
                    try {
                        sleep(5000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // The reads happen in finally, so an interrupted sleep still routes, only
                        // earlier. Because the values are read after the wait, a device id saved
                        // by the registration task during those five seconds is seen here.
                        deviceId = dbConstants.getValue(getApplicationContext(), "device_id");
                        token = dbConstants.getValue(getApplicationContext(), "token");
                        strMobileNo = DBConstants.getInstance().getValue(getApplicationContext(), "phone_no ");
                        strPassword = DBConstants.getInstance().getValue(getApplicationContext(), "password");
                        strUserType = DBConstants.getInstance().getValue(getApplicationContext(), "user type");

                        // Checked first: a stored password equal to a non-empty phone number sends
                        // the user to change it, whatever the user type. For example, phone
                        // "9876543210" with password "9876543210" opens ChangePasswod.
                        if (strPassword.equals(strMobileNo) && !strMobileNo.equals("")) {
                            Intent i = new Intent(SplashScreen.this,
                                    ChangePasswod.class);
                            startActivity(i);
                            finish();

                        } else if (!deviceId.equals("") && !token.equals("") && strUserType.equals("parent")) {

                            Intent i = new Intent(SplashScreen.this,
                                    Home.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        } else if ((!deviceId.equals("") && !token.equals("") && strUserType.equals("admin")) || strUserType.equals("superadmin")) {
                            Intent i = new Intent(SplashScreen.this, AdminDashboardScreen.class);
                            startActivity(i);
                            finish();
                        } else if (!deviceId.equals("") && !token.equals("") && strUserType.equals("subadmin")) {
                            Intent i = new Intent(SplashScreen.this,
                                    SchoolAdminDashboardScreen.class);
                            startActivity(i);
                            finish();
                        } else

                        {
                            // With no connection nothing is started and this activity stays open;
                            // genrateDeviceId is called here only when connected, so the
                            // no-network dialog is never raised from this thread.
                            if (general.isInternetConnected()) {
                                genrateDeviceId();
                                Intent i = new Intent(SplashScreen.this,
                                        LoginScreen.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            };
            timer.start();
        }
    }

    private void init() {
        general = new GeneralManager(this);

        context = this;
        versionCodeText = (TextView) findViewById(R.id.versionCode);


        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version code is shown only when positive; for version code 12 the label reads
        // "MyRakshak v12".
        int appVerCode = pInfo.versionCode;
        if (appVerCode > 0) {
            versionCodeText.setText("MyRakshak v" + appVerCode);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // showSplash runs on every resume, so returning to this activity restarts the routing and
        // the five-second timer.
        showSplash();
        deviceId = dbConstants.getValue(getApplicationContext(), "device_id");
        // Registration is requested only when no device id is stored yet; GcmRegistrationAsyncTask
        // checks the same key again before registering.
        if (deviceId.equals("")) {
            genrateDeviceId();
        }

    }

    /**
     * When offline, the user gets a dialog whose retry button calls back into this method, so the
     * check repeats until the device is connected or the dialog is closed.
     */
    private void genrateDeviceId() {
        if (general.isInternetConnected()) {
            Log.i("***", "***after net");
            new GcmRegistrationAsyncTask().execute();
        } else {
            showNoNetworAlertBox();
        }
    }

    private void showNoNetworAlertBox() {

        final Dialog dialog = new Dialog(SplashScreen.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_ok);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);
        alertbox_title.setText(getResources().getString(R.string.checkInternet));
        Button ok = (Button) dialog.findViewById(R.id.alertbox_yes);
        ImageView close = (ImageView) dialog.findViewById(R.id.alertClose);

        ok.setText(getString(R.string.button_retry));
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
                // Closing only dismisses the dialog; no registration is attempted until the next
                // resume.
                dialog.dismiss();

            }
        });
        dialog.show();

    }


    class GcmRegistrationAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {


            // Re-reads the stored id on the worker thread so that a registration finished since
            // the caller's check is not repeated.
            regId = DBConstants.getInstance().getValue(SplashScreen.this, "device_id");

            if (regId.equals("")) {
                gcm = GoogleCloudMessaging.getInstance(SplashScreen.this);

                try {
                    regId = gcm.register("YOUR_GCM_SENDER_ID");
                    Log.e("***", "***" + regId);
                    // Only a successful register call reaches this save; an IOException leaves
                    // "device_id" empty, so the next resume tries again.
                    DBConstants.getInstance().saveValue(SplashScreen.this, "device_id", regId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clears the shared task field once the background work is done.
            mRegisteredTask = null;
            super.onPostExecute(aVoid);
        }
    }

}
