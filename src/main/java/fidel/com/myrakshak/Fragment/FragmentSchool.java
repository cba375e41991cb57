/*
 * Loads the admin's schools into a checkable list and forwards the picked school ids to the bulk
 * SMS screen. init wires the widgets, callWebServiceForSchoolList posts database and token, and
 * gotResponse fills Notifications rows from the "AllSchool" array for AdapterSchool. onResume
 * resets the adapter's static selection count and its label. Tapping send wraps the school ids
 * from the static AdapterSchool.params into a {"school_id":[...]} object and starts SendBulkSms
 * with it and with schoolId.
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

import fidel.com.myrakshak.Adapter.AdapterSchool;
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

public class FragmentSchool extends Fragment implements CommunicationWorkerDelegate, View.OnClickListener {

    ProgressDialog progDialog;
    GeneralManager general;

    private ArrayList<Notifications> schoolList;
    public HashMap<String, String> requestParam;
    ArrayList<String[]> param;
    Notifications bulkSchool;
    String token;
    /**
     * Starts as "0", and gotResponse overwrites it with each school it reads.
     */
    String schoolId="0";
    TextView title;
    /**
     * Static, so it holds the count view of the most recently created instance of this fragment.
     */
    public static EditText edtCount;

    FloatingActionButton btnSend;
    JSONObject schoolObject, requestobject;
    ListView listBus;
    int count;
    Bundle bundle;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ImageView select;
    String schoolName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_layout, container, false);
        init(v);

        // Runs after init, because it needs the dialog, the connection helper and the parameter
        // list that init creates.
        callWebServiceForSchoolList();
        return v;
    }

    /**
     * Unlike the bus and route requests, this one sends no school_id, only database and token.
     */
    private void callWebServiceForSchoolList() {
        progDialog.setMessage(getResources().getString(R.string.please_wait));
        progDialog.setIndeterminate(true);
        progDialog.show();
        // Outside touches do not close the dialog; it closes in gotResponse or in the offline
        // branch.
        progDialog.setCanceledOnTouchOutside(false);
        String token = DBConstants.getInstance().getValue(getContext(), "token");
        Log.i("***", "***" + token);
        if (general.isInternetConnected()) {
            String database = DBConstants.getInstance().getValue(getContext(), "database");
            param.add(new String[]{"database", database});
            param.add(new String[]{"token", token});
            // Sent with the key "adminSchoolid", which is the key gotResponse matches.
            CommunicationWorker commWorker = new CommunicationWorker(ApiConstant.WS_ADMIN_SCHOOL_URL,
                    param, "adminSchoolid", this);

        } else {
            // No request goes out when offline, so the dialog is closed at once.
            progDialog.dismiss();
            Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();

        }
    }



    private void init(View v) {

        token = DBConstants.getInstance().getValue(getContext(), "token");
        schoolList = new ArrayList<>();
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
        // The manager set above is replaced by a default vertical LinearLayoutManager, which gives
        // the same layout.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        //for setting title
        title = (TextView) v.findViewById(R.id.title);
        // The title view is looked up but its text is left as set in the layout.
        select = (ImageView) v.findViewById(R.id.select);
        select.setImageResource(R.drawable.icon_bulk_school);

    }

    @Override
    public void onResume() {
        super.onResume();
        // countSchoolSelect is static on AdapterSchool, so it is reset here each time the screen
        // resumes. The label then shows the select_school text followed by 0.
        AdapterSchool.countSchoolSelect = 0;
        edtCount.setText(getString(R.string.select_school) + AdapterSchool.countSchoolSelect);
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {

        // Closed before any check, so it goes away for every key and status.
        progDialog.dismiss();
        if (key.equals("adminSchoolid")) {

            if (status.equals("Success")) {
                Log.i("***", "***schoolresponse" + response.toString());

                if (response instanceof JSONObject) {
                    // getJSONArray throws JSONException if "AllSchool" is missing, and gotResponse
                    // passes it to its caller.
                    JSONArray jsonArray = ((JSONObject) response).getJSONArray("AllSchool");
                    for (int i = 0;i<jsonArray.length();i++) {


                        JSONObject obj = jsonArray.getJSONObject(i);
                            // schoolId is the field, so after the loop it holds the last school's
                            // id; with schools 11 and 14 it ends as "14", and that value is sent
                            // as key_school_id. An empty array leaves it at "0".
                            schoolId = obj.getString("school_id");
                            schoolName = obj.getString("school_name");
                            bulkSchool = new Notifications();
                            // setSchool receives the id, and setSchoolName receives the name
                            // prefixed with "".
                            bulkSchool.setSchool(schoolId);
                            bulkSchool.setSchoolName("" + schoolName);
                            schoolList.add(bulkSchool);
                            // A new adapter is attached on every pass; after the loop it lists
                            // every school read so far.
                            mAdapter = new AdapterSchool(schoolList, this);
                            mRecyclerView.setAdapter(mAdapter);

                        Log.i("&&&", "&&&schhol" + schoolId);

                    }


                }
            } else {
                // Any status other than "Success" shows the no-connection message.
                Toast.makeText(getContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnSend:

                Intent intent = new Intent(getContext(), SendBulkSms.class);

                // AdapterSchool.params is static, so it holds whatever selection the adapter last
                // recorded.
                ArrayList<String[]> params = AdapterSchool.params;
                requestParam = new HashMap<>();
                JSONArray schoolArray;
                String[] keyValue;

                if (params != null) {
                    // A new object on each tap, so ids from an earlier send are not reused.
                    requestobject = new JSONObject();
                    try {
                        schoolArray = new JSONArray();
                        for (int i = 0; i < params.size(); i++) {
                            keyValue = params.get(i);
                            schoolObject = new JSONObject();
                            // Only index 1 of each pair is used; for example, values "11" and "14"
                            // give {"school_id":[{"school_id":"11"},{"school_id":"14"}]}.
                            schoolObject.put("school_id", "" + keyValue[1]);
                            schoolArray.put(schoolObject);
                        }
                        // Stored only after the loop ends, so if a put fails, the object is sent
                        // without a school_id key.
                        requestobject.put("school_id", schoolArray);
                    } catch (Exception e) {

                    }
                }
                Log.i("&&&", "&&&" + requestobject.toString());

                bundle.putSerializable("detail_school", requestobject.toString());
                // Sends the schoolId left by gotResponse, which is the id of the last school
                // listed, not one taken from the selection.
                bundle.putString("key_school_id", schoolId);
                intent.putExtras(bundle);
                startActivity(intent);


                break;

            default:
        }
    }

}
