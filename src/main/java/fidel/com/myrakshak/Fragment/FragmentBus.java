/*
 * Shows the school's buses in a checkable list and hands the chosen buses and their routes to the
 * bulk SMS screen. When the view is created, init wires the widgets and the send button.
 * callwebServiceForBusList then posts database, token and school_id, and gotResponse turns the
 * "BusList" array into Notifications rows shown through AdapterBus. Tapping send reads the
 * selection held in the static AdapterBus.params, folds it into one JSON object through addRoute,
 * and starts SendBulkSms with that object as a string extra. The progress dialog opened before the
 * request closes in gotResponse, or at once when there is no connection.
 */
package fidel.com.myrakshak.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterBus;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.Route;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.SendBulkSms;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBus extends Fragment implements View.OnClickListener, CommunicationWorkerDelegate {

    ProgressDialog progDialog;
    GeneralManager general;
    private ArrayList<Notifications> busList;
    public HashMap<String, String> requestParam;
    ArrayList<String[]> param;
    Notifications bulkBus;
    String token;
    /**
     * Stays "0" in this class; it is sent as school_id in the list request and as key_school_id to
     * SendBulkSms.
     */
    String schoolId ="0";
    TextView title;
    FloatingActionButton btnSend;
    JSONObject busObj, routeObjcet;
    /**
     * Static, so the reference belongs to the most recently created instance of this fragment;
     * init assigns it but this class never writes to it.
     */
    public static EditText edtCount;
    ListView list, listBus;
    Bundle bundle;
    ArrayAdapter busAdapter;
    CheckBox check;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ImageView select;
    int count;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_layout, container, false);
        init(v);

        // Must run after init, because it uses progDialog, general and param, which init creates.
        callwebServiceForBusList();

        return v;
    }

    private void init(View v) {

        token = DBConstants.getInstance().getValue(getContext(), "token");
        busList = new ArrayList<>();
        btnSend = (FloatingActionButton) v.findViewById(R.id.btnSend);
        edtCount = (EditText) v.findViewById(R.id.edtCount);

        btnSend.setOnClickListener(this);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);


        bundle = new Bundle();
        param = new ArrayList<>();
        progDialog = new ProgressDialog(getContext());
        general = new GeneralManager(getActivity());

        // The manager set above is replaced by a default LinearLayoutManager, which is also
        // vertical and not reversed, so the list looks the same.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        select = (ImageView) v.findViewById(R.id.select);

        mRecyclerView.setLayoutManager(mLayoutManager);
        //for setting title
        title = (TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.bus_name));
        select.setImageResource(R.drawable.icon_bulk_bus);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSend:
                try {
                    // AdapterBus.params is static, so it holds whatever selection the adapter last
                    // recorded and is shared by every instance of the adapter.
                    ArrayList<Notifications> params = AdapterBus.params;
                    // One object gathers every ticked route; with nothing ticked it stays null.
                    busObj = params.isEmpty() ? null : new JSONObject();
                    for (Notifications bulk
                            : params) {

                        String busId = bulk.getBusId();

                        try {

                            // Each pass overwrites busId, so with buses 12 and 15 ticked the
                            // object ends with busId "15", while route_id gathers the routes of
                            // both buses.
                            busObj.put("busId", busId);
                            addRoute(bulk, busObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    Intent intent = new Intent(getContext(), SendBulkSms.class);
                    // With nothing selected busObj is null, and the swallowed exception means
                    // nothing opens.
                    bundle.putSerializable("detail_bus", busObj.toString());
                    // key_school_id is always "0" from this screen.
                    bundle.putString("key_school_id", schoolId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {

                }

                break;

            default:
        }
    }

    /**
     * Appends the routes to busObj's "route_id" array. For example, routes 3 and 7 on bus 12 give
     * {"busId":"12","route_id":[{"route_id":"3"},{"route_id":"7"}]}.
     */
    private void addRoute(Notifications bulk, JSONObject busObj) throws JSONException {
        ArrayList<Route> routeList = bulk.getRouteIds();
        JSONArray routeArray;
        // Reusing the existing array lets each later bus append its routes instead of replacing
        // the routes of the bus before it.
        routeArray = busObj.has("route_id") ? busObj.getJSONArray("route_id") : new JSONArray();
        for (int n = 0; n < routeList.size(); n++) {
            // Concatenating with "" gives a string whatever type getRouteId returns, so each id is
            // stored as a JSON string.
            String routeId = routeList.get(n).getRouteId() + "";
            Log.i("&&&", "&&&route Id in frge" + routeId);
            routeObjcet = new JSONObject();
            routeObjcet.put("route_id", "" + routeId);
            routeArray.put(routeObjcet);
        }
        // JSONObject.put replaces an existing key, so this stores the same array again, now
        // including the new entries.
        busObj.put("route_id", routeArray);
        Log.i("===", "&&&send obj" + busObj.toString());
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        // Dismissed before any check, so the dialog closes for every key and status.
        progDialog.dismiss();
        Log.i("&&&", "&&obj busList" + response.toString());

        // This key matches the one given to CommunicationWorker in callwebServiceForBusList.
        if (key.equals("busList")) {
            if (status.equals("Success")) {
                if (response instanceof JSONObject) {

                    Log.i("***", "***bus list" + response.toString());
                    // getJSONArray throws JSONException if "BusList" is missing, and gotResponse
                    // passes that exception to its caller.
                    JSONArray jsonArray = ((JSONObject) response).getJSONArray("BusList");
                    for (int i = 0;i<jsonArray.length();i++) {


                            JSONObject obj = jsonArray.getJSONObject(i);
                            String busId = obj.getString("bus_id");
                            String busName = obj.getString("bus_name");

                            Log.i("&&&", "&&&busId" + busId);
                            Log.i("&&&", "&&&bus_name" + busName);
                            bulkBus = new Notifications();
                            bulkBus.setBusName("" + busName);
                            bulkBus.setBusId(busId);
                            // busList is only appended to, so a second response would add its
                            // buses after those of the first.
                            busList.add(bulkBus);


                            // A new adapter is built and attached on every pass, so after the loop
                            // it holds all the rows. With an empty array no adapter is set and the
                            // list stays blank.
                            mAdapter = new AdapterBus(busList, this);
                            mRecyclerView.setAdapter(mAdapter);

                    }

                }
            } else {
                // Any status other than "Success" shows the no-connection message, whatever the
                // server returned.
                Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void callwebServiceForBusList() {
        progDialog.setMessage(getResources().getString(R.string.please_wait));
        progDialog.setIndeterminate(true);
        progDialog.show();
        // Touches outside the dialog do not close it, so it stays up until gotResponse runs or the
        // offline branch dismisses it.
        progDialog.setCanceledOnTouchOutside(false);

        // This local token shadows the field, but both come from the same stored "token" value.
        String token = DBConstants.getInstance().getValue(getContext(), "token");
        Log.i("***", "***" + token);
        if (general.isInternetConnected()) {
            String database = DBConstants.getInstance().getValue(getContext(), "database");
            // init creates param empty, so these three pairs make up the whole request.
            param.add(new String[]{"database", database});
            param.add(new String[]{"token", token});
            param.add(new String[]{"school_id", schoolId});

            // The worker is not kept in a field; the result comes back through gotResponse,
            // because this fragment is passed as the delegate with the key "busList".
            CommunicationWorker commWorker = new CommunicationWorker(ApiConstant.WS_ADMIN_BUS_LIST,
                    param, "busList", this);

        } else {
            // The dialog was shown above, so it is closed here when no request is sent.
            progDialog.dismiss();
            Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();

        }
    }


}
