/*
 * Logs in again with the phone number, password and device id saved locally, showing a progress
 * dialog while the request runs. The constructor sends the request at once with this object as the
 * delegate. gotResponse saves the returned token and user type and sets the login flag. It then
 * hands the outcome to the caller's AutoLoginDelegate as one of three status strings.
 */
package fidel.com.myrakshak.Utility;

import android.app.ProgressDialog;
import android.content.Context;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLogin implements CommunicationWorkerDelegate{
    //server URL
    private static String REQUEST_LOGIN = ApiConstant.WS_LOGIN;
    //Request attributes
    private static String REQUEST_PHONE = "phone";
    private static String REQUEST_PASSWORD = "password";
    private static String REQUEST_DEVICE_ID = "device_id";
    //Response attributes
    private static String RESPONSE_LOGIN = "login";
    private static String RESPONSE_PERMISSION = "permission";
    private static String RESPONSE_TOKEN = "token";

    public static String RESPONSE_LOGIN_SUCCESS = "success";
    public static String RESPONSE_LOGIN_FAILED = "failed";
    public static String RESPONSE_CONNECTION_ERROR = "connection_error";

    Context context;
    private ProgressDialog progDailog;

    private String phone;
    private String password;
    private String deviceID;
    private AutoLoginDelegate delegate;
    private boolean isLogin=false;

    public AutoLogin(Context context, AutoLoginDelegate delegate){
        this.context = context;
        this.delegate = delegate;
        progDailog = new ProgressDialog(context);
        progDailog.setMessage(context.getString(R.string.please_wait));
        progDailog.setIndeterminate(true);
        // A failure to show the dialog is ignored, and the request is still sent.
        try {
            progDailog. show();
        }catch (Exception e){}

        //retriving data from local storage
        phone = DBConstants.getInstance().getValue(context, "phone_no ");
        password = DBConstants.getInstance().getValue(context, "password");
        deviceID = DBConstants.getInstance().getValue(context, "device_id");
        //request sending
        ArrayList<String[]> param = new ArrayList<>();
        param.add(new String[]{REQUEST_PHONE, phone});
        param.add(new String[]{REQUEST_PASSWORD, password});
        param.add(new String[]{REQUEST_DEVICE_ID, deviceID});
        // No method tag is passed with this request.
        new CommunicationWorker(REQUEST_LOGIN, param, null, this);
    }

    public boolean isLogin(){
        // True only after a response was parsed and saved; false until then.
        return isLogin;
    }
    @Override
    public void gotResponse(Object response, String response_status, String method) throws JSONException {
        // status starts as failed; a "Success" transport with a body that is not a JSONObject, or
        // with missing keys, leaves it failed, while any other transport status becomes
        // connection_error.
        String status = RESPONSE_LOGIN_FAILED;
        if (response_status.equals(AutoLoginDelegate.RESPONSE_SUCCESS)) {
            if (response instanceof JSONObject){
                JSONObject resObj = (JSONObject)response;
                try {
                    // "permission" comes from the nested "login" object and "token" from the top
                    // level; if either is missing, the throw happens before any value is saved and
                    // the status stays failed.
                    JSONObject jsonObject = resObj.getJSONObject(RESPONSE_LOGIN);
                    String userType = jsonObject.getString(RESPONSE_PERMISSION);
                    String token = resObj.getString(RESPONSE_TOKEN);

                    DBConstants.getInstance().saveValue(context, "token", token);
                    DBConstants.getInstance().saveValue(context, "phone_no ", phone);
                    DBConstants.getInstance().saveValue(context, "password", password);
                    DBConstants.getInstance().saveValue(context, "user type", userType);
                    isLogin = true;
                    status = RESPONSE_LOGIN_SUCCESS;
                }catch (Exception e){
                    isLogin = false;
                }
            }
        }else {
            status = RESPONSE_CONNECTION_ERROR;
        }
        // delegate response
        progDailog.dismiss();
        delegate.onResponseReceived(response, status, method);
    }
}
