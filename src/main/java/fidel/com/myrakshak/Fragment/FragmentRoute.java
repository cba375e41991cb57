/*
 * Lists routes in a checkable list and passes the picked route ids to the bulk SMS screen.
 * onCreateView runs init to wire the widgets, then callwebServiceForRouteList sends database,
 * token and school_id. gotResponse reads the "RouteList" array into Notifications rows, each
 * labelled "Route" plus its id, and shows them through AdapterRoute. onResume clears the adapter's
 * static selection counter and the count label. Tapping send builds a {"route_id":[...]} object
 * from the static AdapterRoute.params and starts SendBulkSms with it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Adapter.AdapterRoute;
import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.SendBulkSms;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRoute extends Fragment implements View.OnClickListener, CommunicationWorkerDelegate {
    ProgressDialog progDialog;
    GeneralManager general;
    private ArrayList<Notifications> routeList;
    public HashMap<String, String> requestParam;
    ArrayList<String[]> param;
    Notifications bulkRoute;
    String token;
    /**
     * Stays "0"; it goes out as school_id in the list request and as key_school_id on send.
     */
    String schoolId="0";
    TextView title;
    /**
     * Static, so it refers to the view of the most recently created instance of this fragment.
     */
    public static EditText edtCount;
    FloatingActionButton btnSend;
    JSONObject routeObject, requestobject;
    ListView listBus;
    int count;
    Bundle bundle;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ImageView select;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_layout, container, false);
        init(v);

        // Called after init, which creates the dialog, the manager and the parameter list this
        // call uses.
        callwebServiceForRouteList();
        return v;
    }

    private void init(View v) {

        token = DBConstants.getInstance().getValue(getContext(), "token");
        routeList = new ArrayList<>();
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
        // The manager set above is replaced by a default vertical LinearLayoutManager, which lays
        // the rows out the same way.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //for setting title
        title = (TextView) v.findViewById(R.id.title);
        // The title view is looked up here, but its text is left as set in the layout.
        select = (ImageView) v.findViewById(R.id.select);
        select.setImageResource(R.drawable.icon_bulk_route);

    }

    @Override
    public void onResume() {
        super.onResume();
        // countRouteSelect is static on AdapterRoute, so it is reset each time this screen comes
        // back to the front. The label then shows the select_route text followed by 0.
        AdapterRoute.countRouteSelect = 0;
        edtCount.setText(getString(R.string.select_route) + AdapterRoute.countRouteSelect);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnSend:

                Intent intent = new Intent(getContext(), SendBulkSms.class);

                // Each entry is a key/value pair, and only index 1, the value, is read. For
                // example, values "4" and "9" give
                // {"route_id":[{"route_id":"4"},{"route_id":"9"}]}.
                ArrayList<String[]> params = AdapterRoute.params;
                requestParam = new HashMap<>();
                JSONArray routeArray;
                String[] keyValue;

                if (params != null) {
                    // A new object is built on each tap, so routes from an earlier tap are not
                    // carried over.
                    requestobject = new JSONObject();
                    try {
                        routeArray = new JSONArray();
                        for (int i = 0; i < params.size(); i++) {
                            keyValue = params.get(i);

                            routeObject = new JSONObject();
                            routeObject.put("route_id", "" + keyValue[1]);
                            routeArray.put(routeObject);
                        }
                        // The array is stored only after the loop finishes, so if a put fails part
                        // way, requestobject is sent without a route_id key.
                        requestobject.put("route_id", routeArray);
                    } catch (Exception e) {

                    }
                }

                // The JSON is passed as a String through putSerializable; String implements
                // Serializable.
                bundle.putSerializable("detail_route", requestobject.toString());
                bundle.putString("key_school_id", schoolId);
                intent.putExtras(bundle);
                startActivity(intent);


                break;

            default:
        }
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        // Dismissed first, so the dialog closes for every key and status.
        progDialog.dismiss();

        // The request below uses the bus-list endpoint constant and the key "busList", so this
        // branch handles it; the rows come from the "RouteList" array.
        if (key.equals("busList")) {
            if (status.equals("Success")) {
                progDialog.dismiss();
                if (response instanceof JSONObject) {
                    Log.i("***", "***route_list" + response.toString());
                    // Throws JSONException if "RouteList" is absent, and gotResponse passes it to
                    // its caller.
                    JSONArray jsonArray = ((JSONObject) response).getJSONArray("RouteList");

                    for (int i = 0;i<jsonArray.length();i++) {

                            JSONObject obj = jsonArray.getJSONObject(i);
                            String routeId = obj.getString("route_id");
                            Log.i("&&&", "&&&routeId" + routeId);


                            bulkRoute = new Notifications();
                            // Only the label is set; for example, route_id "5" gives "Route5", and
                            // the row gets no separate id field.
                            bulkRoute.setRoute("Route" + routeId);

                            routeList.add(bulkRoute);
                            // The adapter is rebuilt and reattached on each pass; after the last
                            // pass it shows all the rows.
                            mAdapter = new AdapterRoute(routeList, this);
                            mRecyclerView.setAdapter(mAdapter);


                    }

                }
            } else {
                // Every status other than "Success" shows the same no-connection message.
                Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }
        }


    }

    private void callwebServiceForRouteList() {

        progDialog.setMessage(getResources().getString(R.string.please_wait));
        progDialog.setIndeterminate(true);
        progDialog.show();
        progDialog.setCanceledOnTouchOutside(false);

        // This local token shadows the field, but both read the same stored "token" value.
        String token = DBConstants.getInstance().getValue(getContext(), "token");

        if (general.isInternetConnected()) {
            String database = DBConstants.getInstance().getValue(getContext(), "database");
            // param is created empty in init, so each creation of the view sends exactly these
            // three pairs.
            param.add(new String[]{"database", database});
            param.add(new String[]{"token", token});
            param.add(new String[]{"school_id", schoolId});

            // The key "busList" is the one gotResponse checks, and the result reaches this
            // fragment as the delegate.
            CommunicationWorker commWorker = new CommunicationWorker(ApiConstant.WS_ADMIN_BUS_LIST,
                    param, "busList", this);

        } else {
            // When offline, no request is made, so the dialog opened above is closed here.
            progDialog.dismiss();
            Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();

        }
    }


}
