/*
 * Logs the user out as soon as it is constructed. When online, it shows a blocking progress dialog
 * and sends the stored device_id and token to the logout endpoint; otherwise it only shows the
 * no-internet toast. gotResponse handles the reply. On Success it removes student rows and blanks
 * the password, token, user type and last open activity values, then restarts at LoginScreen in a
 * fresh task.
 */
package fidel.com.myrakshak.Utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.LoginScreen;

import java.util.ArrayList;

import org.json.JSONException;

public class Logout implements CommunicationWorkerDelegate{
    /**
     * Kept static and cast to Activity throughout, so callers must pass an Activity; each new
     * Logout overwrites it for all instances.
     */
    private static Context context;
    private static String REQUEST_TOKEN = "token";
    private static String REQUEST_DEVICE_ID = "device_id";
    private static String REQUEST_URL = ApiConstant.WS_LOGOUT;

    private ProgressDialog dialog;
    public Logout(Context activityContext){
        this.context = activityContext;
        LoginScreen.countChild = 0;
        if(new GeneralManager((Activity)context).isInternetConnected()) {
            dialog = new ProgressDialog(activityContext);
            dialog.setMessage("Please wait ...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
            final DBConstants dbConstants=new DBConstants();
            String token=dbConstants.getValue((Activity)context,REQUEST_TOKEN);
            String deviceID=dbConstants.getValue((Activity)context,REQUEST_DEVICE_ID);
            ArrayList<String[]> params=new ArrayList<>();
            // The preference keys double as the request parameter names, device_id and token.
            params.add(new String[]{REQUEST_DEVICE_ID,deviceID});
            params.add(new String[]{REQUEST_TOKEN,token});
        //Execute logout request
            new CommunicationWorker(REQUEST_URL,params,null,this);
        }else {
            showErrorMessage();
        }
    }
    private void showErrorMessage(){
        Toast.makeText((Activity)context,((Activity)context).getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
    }
    private void startLogin(){
        Intent i = new Intent(context, LoginScreen.class);
        // NEW_TASK with CLEAR_TASK starts LoginScreen as the root of a new task, dropping the back
        // stack so that Back cannot return to the signed-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
        ((Activity)context).finish();
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        if(status.equals("Success")){
            DBConstants dbConstants=new DBConstants();
            DBHelper mydb = new DBHelper((Activity) context);
            mydb.removeStudents();
                // device_id is left in place, so GCMIntentService still matches and posts pushes
                // for this device. The blank user type stops it from building a content intent or
                // storing those pushes.
                dbConstants.saveValue((Activity) context, "password", "");
                dbConstants.saveValue((Activity) context, "token", "");
                dbConstants.saveValue((Activity) context, "user type", "");
                dbConstants.saveValue((Activity) context, "last_open_activity", "");
                if(dialog!=null)
                    dialog.dismiss();
                startLogin();
        }else{
            // Any status other than exactly Success keeps the stored session and leaves the user
            // on the current screen with the error toast.
            if(dialog!=null)
                dialog.dismiss();
            showErrorMessage();
        }
    }
}
