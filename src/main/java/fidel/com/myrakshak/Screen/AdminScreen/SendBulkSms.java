/*
 * Composes a bulk notification on an admin screen and sends it to the buses, schools or routes
 * picked earlier, whose ids arrive as JSON strings in the launching intent. onCreate reads those
 * extras, sets the icon and count label for the selection, and for buses rebuilds a route_id array
 * into sendObj. onClick rejects an empty message and calls one of three request builders; each
 * shows the progress dialog, builds a name/value list and starts a CommunicationWorker tagged
 * "buswise", "schoolwise" or "routewise". gotResponse uses that tag to pick a branch, and on a
 * "true" BulkNotification it stores one outbox row per target in the local database and returns to
 * the dashboard.
 */
package fidel.com.myrakshak.Screen.AdminScreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterBus;
import fidel.com.myrakshak.Adapter.AdapterRoute;
import fidel.com.myrakshak.Adapter.AdapterSchool;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the click listener for the send button and the delegate that receives
 * server replies, so its fields carry state from onCreate through onClick to gotResponse.
 */
public class SendBulkSms extends AppCompatActivity implements View.OnClickListener, CommunicationWorkerDelegate {
    FloatingActionButton btnsend;
    ProgressDialog progressDialog;
    GeneralManager general;
    /**
     * busIds, schoolIDs and routeIds hold the raw JSON strings from the intent, and whichever is
     * non-null selects the send mode. strMsg is captured in onClick and read again in gotResponse
     * to fill the outbox rows.
     */
    String userType, strMsg, token, database, busIds, schoolIDs, routeIds, busId, schoolId, phone;
    EditText edtMsg, edtCount;
    ImageView select;
    int count;
    /**
     * param is rebuilt for every request; routeParam is only created in init.
     */
    ArrayList<String[]> routeParam, param;
    /**
     * Filled only on the bus path in onCreate and serialized by callWebServiceForBus.
     */
    JSONObject sendObj;
    Bundle bundle;
    /**
     * Created at field initialization with this activity as its context; it is used only by
     * gotResponse to insert outbox rows.
     */
    private DBHelper mydb = new DBHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bus_message);
        // init must run first because the branches below write to select and edtCount.
        init();
        try {
            /**
             * Get School-Id and the selected bus/school/route ids from the intent:
             */
            bundle = getIntent().getExtras();
            // schoolId is the sender's own school and is sent as school_id in every request.
            schoolId = bundle.getString("key_school_id");

            if (bundle != null) {
                // Each selection is read as a Serializable and cast to String; a non-String extra
                // throws here and is handled by the outer catch.
                busIds = (String) bundle.getSerializable("detail_bus");
                schoolIDs = (String) bundle.getSerializable("detail_school");
                routeIds = (String) bundle.getSerializable("detail_route");

                Log.i("&&&", "***Route IDs Through intent" + routeIds + "schoolid" + schoolId);
                Log.i("&&&", "**School ID through intent Through intent" + schoolIDs + "schoolid" + schoolId);
                Log.i("&&&", "***Bus IDs Through intent" + busIds + "schoolid" + schoolId);

            }

            // The three checks run bus, route, school, so if several extras are present the last
            // non-null one sets the icon and label, while onClick gives priority to bus, then
            // school, then route.
            if (busIds != null) {
                // The count comes from a static counter on the adapter, not from the JSON in the
                // intent.
                count = AdapterBus.countBusSelect;
                select.setImageResource(R.drawable.icon_bulk_bus);
                // The label is the resource text with the count appended, for example the
                // select_bus text followed by 3.
                edtCount.setText(getString(R.string.select_bus) + count);
                /**
                 * Get route-id from bus-ids:
                 */
                try {
                    // busIds is expected to be an object with a busId string and a route_id array
                    // of objects. For example
                    // {"busId":"7","route_id":[{"route_id":"12"},{"route_id":"15"}]} yields
                    // sendObj {"route_id":[{"route_id":"12"},{"route_id":"15"}]}.
                    JSONObject routeObj = new JSONObject(busIds);
                    busId = routeObj.getString("busId");
                    Log.i("&&&", "&&&busId" + busId);

                    JSONArray jsonArray = routeObj.getJSONArray("route_id");
                    // Only the route ids are copied into the new array; busId is logged but not
                    // sent.
                    JSONArray routeArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String routeId = jsonArray.getJSONObject(i).getString("route_id");
                        Log.i("&&&", "&&&routeId " + routeId);

                        JSONObject reqObj = new JSONObject();
                        reqObj.put("route_id", "" + routeId);
                        routeArray.put(reqObj);
                    }

                    sendObj = new JSONObject();
                    sendObj.put("route_id", routeArray);

                    Log.i("&&&", "&&&req " + sendObj.toString());

                } catch (JSONException e) {
                    // A malformed busIds stops building sendObj here; the error is printed and the
                    // screen still opens.
                    e.printStackTrace();
                }

            }
        } catch (Exception ex) {
            // Any other exception while reading the extras is printed and onCreate carries on with
            // the fields set so far.
            ex.printStackTrace();
        }

        // The route and school checks sit outside the try, so they still run if reading the bus
        // extra failed.
        if (routeIds != null) {
            count = AdapterRoute.countRouteSelect;
            select.setImageResource(R.drawable.icon_bulk_route);
            edtCount.setText(getString(R.string.select_route) + count);
        }

        if (schoolIDs != null) {
            count = AdapterSchool.countSchoolSelect;
            select.setImageResource(R.drawable.icon_bulk_school);
            edtCount.setText(getString(R.string.select_school) + count);

        }
    }

    private void init() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar colour is set in code before it becomes the support action bar, so the bar calls
        // below act on it.
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);


        btnsend = (FloatingActionButton) findViewById(R.id.btnSend);
        edtMsg = (EditText) findViewById(R.id.edtTypeMsg);
        edtCount = (EditText) findViewById(R.id.edtCount);
        select = (ImageView) findViewById(R.id.select);

        btnsend.setOnClickListener(this);
        // GeneralManager supplies the connectivity check used by all three request builders.
        general = new GeneralManager(this);
        // One dialog instance is reused for every request.
        progressDialog = new ProgressDialog(this);

        // phone and userType are read once here and used only to build the sender text of outbox
        // rows.
        phone = DBConstants.getInstance().getValue(this, "phone_no ");
        userType = DBConstants.getInstance().getValue(this, "user type");
        routeParam = new ArrayList<>();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the platform home id and the app's own home id close the screen; the item is still
        // passed on to the superclass.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                strMsg = edtMsg.getText().toString();
                // token and database are read fresh on each tap, so a value stored after the
                // screen opened is still used.
                token = DBConstants.getInstance().getValue(this, "token");
                database = DBConstants.getInstance().getValue(this, "database");

                // If none of the three selections is set, a tap on send does nothing.
                if (busIds != null) {

                    // An empty message shows a toast and sends nothing; the typed text stays in
                    // the field.
                    if (strMsg.equals("")) {
                        Toast.makeText(this, getString(R.string.error_message_not_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        callWebServiceForBus();
                    }

                } else if (schoolIDs != null) {

                    if (strMsg.equals("")) {
                        Toast.makeText(this, getString(R.string.error_message_not_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        callWebServiceForSchool();
                    }

                } else if (routeIds != null) {

                    if (strMsg.equals("")) {
                        Toast.makeText(this, getString(R.string.error_message_not_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        callWebServiceForRoute();
                    }

                }
                break;
        }
    }

    //Send to school:
    private void callWebServiceForSchool() {
        // The dialog is shown before the connectivity check; it is dismissed here when offline and
        // otherwise in gotResponse.
        createProgDialog();

        if (general.isInternetConnected()) {
            param = new ArrayList<>();
            String deviceId = DBConstants.getInstance().getValue(this, "device_id");
            // Pairs are sent in this order as name and value; deviceId, token and database come
            // from stored values.
            param.add(new String[]{"device_id", deviceId});
            param.add(new String[]{"school_id", schoolId});
            // Two pairs share the name school_id: the sender's school and the JSON string of
            // selected schools.
            param.add(new String[]{"school_id", schoolIDs});
            param.add(new String[]{"message", strMsg});
            param.add(new String[]{"token", token});
            param.add(new String[]{"database", database});

            // The worker is not kept; its "schoolwise" key comes back to gotResponse and selects
            // the branch there.
            new CommunicationWorker(ApiConstant.WS_BULK_NOTIFICATION,
                    param, "schoolwise", this);

        } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
        }
    }

    private void createProgDialog() {
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // The dialog is shown before touch-outside cancelling is turned off, and it is
        // indeterminate because no progress is reported.
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    //Send to bus-route:
    private void callWebServiceForBus() {
        createProgDialog();

        if (general.isInternetConnected()) {
            param = new ArrayList<>();
            String deviceId = DBConstants.getInstance().getValue(this, "device_id");
            param.add(new String[]{"device_id", deviceId});
            param.add(new String[]{"school_id", schoolId});
            // sendObj holds only the route ids built in onCreate, so the server receives routes
            // rather than bus ids.
            param.add(new String[]{"route_id", sendObj.toString()});    //pass json objects of route_id.
            param.add(new String[]{"message", strMsg});
            param.add(new String[]{"token", token});
            param.add(new String[]{"database", database});

            new CommunicationWorker(ApiConstant.WS_BULK_NOTIFICATION,
                    param, "buswise", this);

        } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
        }
    }

    //send to route:
    private void callWebServiceForRoute() {
        createProgDialog();

        if (general.isInternetConnected()) {
            param = new ArrayList<>();
            String deviceId = DBConstants.getInstance().getValue(this, "device_id");
            param.add(new String[]{"device_id", deviceId});
            param.add(new String[]{"school_id", schoolId});
            // The route JSON is forwarded exactly as received; gotResponse parses the same string
            // to write the outbox rows.
            param.add(new String[]{"route_id", routeIds});    //pass json objects of route_id.
            param.add(new String[]{"message", strMsg});
            param.add(new String[]{"token", token});
            param.add(new String[]{"database", database});

            new CommunicationWorker(ApiConstant.WS_BULK_NOTIFICATION,
                    param, "routewise", this);

        } else {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        Log.i("&&&", "&&&chool" + response.toString());
        // The dialog is dismissed before the key is checked, so it closes for every reply.
        progressDialog.dismiss();
        if (key.equals("buswise")) {
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {
                    // getString throws JSONException if the key is missing, and that exception
                    // leaves gotResponse through its throws clause.
                    String bulkNotification = ((JSONObject) response).getString("BulkNotification");
                    Log.i("&&&", "&&&&bulk route" + bulkNotification);

                    // Only the exact string "true" counts as sent; any other value shows the
                    // not_any_user toast.
                    if (bulkNotification.equals("true")) {
                        // busIds is parsed again instead of reusing sendObj, giving one outbox row
                        // per route id, not per bus.
                        JSONObject routeObj = new JSONObject(busIds);
                        JSONArray jsonArray = routeObj.getJSONArray("route_id");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            // The timestamp is formatted per row in the default locale's date-time
                            // style, so rows from one batch can differ slightly.
                            String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                            String routeId = jsonArray.getJSONObject(i).getString("route_id");
                            Log.i("&&&", "&&&routeID in outbox" + routeId);
                            /**
                             * Now setting message to model class & then
                             * inserting save outbox message into DB:
                             */

                            Notifications smsBulkMsgRoute = new Notifications();
                            smsBulkMsgRoute.setReceiverName("Sent To: " + "Route Id: " + routeId);
                            smsBulkMsgRoute.setMessage(strMsg);
                            smsBulkMsgRoute.setDate(currentTime);
                            smsBulkMsgRoute.setIsRead(1);   //always 1 if message is to send from outbox.
                            smsBulkMsgRoute.setSender(phone + " - " + userType);
                            smsBulkMsgRoute.setSenderName(phone + " - " + userType);
                            // The status text tells the three kinds of outbox rows apart: bus by
                            // route, school and route.
                            smsBulkMsgRoute.setStatus("send_to_bus_of_specific_route");

                            mydb.insertBulkSms(smsBulkMsgRoute);
                        }
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SendBulkSms.this, AdminDashboardScreen.class);
                        // With CLEAR_TOP, if the dashboard is already in the back stack the
                        // activities above it are removed instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // finish removes this screen so back from the dashboard does not return to
                        // a sent message.
                        finish();

                    } else {
                        // The user stays on this screen with the message still typed, so a retry
                        // is possible.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_any_user), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (key.equals("schoolwise")) {
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {
                    String bulkNotification = ((JSONObject) response).getString("BulkNotification");
                    Log.i("&&&", "&&&&bulk school" + bulkNotification);

                    if (bulkNotification.equals("true")) {
                        // schoolIDs must be an object with a school_id array of objects, each
                        // holding a school_id value.
                        JSONObject schoolObj = new JSONObject(schoolIDs);
                        JSONArray jsonArray = schoolObj.getJSONArray("school_id");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                            // This local schoolId hides the field of the same name, so the
                            // sender's school stored in the field is left unchanged.
                            String schoolId = jsonArray.getJSONObject(i).getString("school_id");

                            Notifications smsBulkMsgSchool = new Notifications();
                            smsBulkMsgSchool.setReceiverName("Sent To: " + "School Id: " + schoolId);
                            smsBulkMsgSchool.setMessage(strMsg);
                            smsBulkMsgSchool.setDate(currentTime);
                            smsBulkMsgSchool.setIsRead(1);   //always 1 if message is to send from outbox.
                            smsBulkMsgSchool.setSender(phone + " - " + userType);
                            smsBulkMsgSchool.setSenderName(phone + " - " + userType);
                            smsBulkMsgSchool.setStatus("send_to_school");

                            mydb.insertBulkSms(smsBulkMsgSchool);
                            Log.i("&&&", "&&&schoolID in outbox" + schoolId);
                            Log.i("&&&", "&&&current date" + currentTime);

                        }
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, AdminDashboardScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_any_user), Toast.LENGTH_SHORT).show();

                    }
                }
            } else {
                // A status other than Success is reported with the connectivity message.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }

        } else if (key.equals("routewise")) {
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {
                    String bulkNotification = ((JSONObject) response).getString("BulkNotification");
                    Log.i("&&&", "&&&&bulk route" + bulkNotification);

                    if (bulkNotification.equals("true")) {
                        // routeIds has the same route_id array shape as the one inside busIds.
                        JSONObject routeObj = new JSONObject(routeIds);
                        JSONArray jsonArray = routeObj.getJSONArray("route_id");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                            String routeId = jsonArray.getJSONObject(i).getString("route_id");
                            Log.i("&&&", "&&&routeID in outbox==" + routeId);

                            /**
                             * Now setting message to model class & then
                             * inserting save outbox message into DB:
                             */

                            Notifications smsBulkMsgRoute = new Notifications();
                            smsBulkMsgRoute.setReceiverName("Sent To: " + "Route ID: " + routeId);
                            smsBulkMsgRoute.setMessage(strMsg);
                            smsBulkMsgRoute.setDate(currentTime);
                            smsBulkMsgRoute.setIsRead(1);   //always 1 if message is to send from outbox.
                            // The status is set before the sender fields here, but the order of
                            // the setters does not change the stored row.
                            smsBulkMsgRoute.setStatus("send_to_route");
                            smsBulkMsgRoute.setSenderName(phone + " - " + userType);
                            smsBulkMsgRoute.setSender(phone + " - " + userType);
                            mydb.insertBulkSms(smsBulkMsgRoute);
                        }
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_send_successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(this, AdminDashboardScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_any_user), Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();

            }
        } else {
            // A reply whose key matches none of the three tags also shows the connectivity
            // message.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after the default back handling so the activity closes on back in every
        // case.
        finish();
    }
}
