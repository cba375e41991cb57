/*
 * Shows buses as cards, and tapping a card asks the server through CommunicationWorker for that
 * bus's routes. A successful reply opens a dialog that lists the routes with checkboxes. Ticking a
 * route appends a Notifications entry holding the bus id and one route id to the static params
 * list and raises countBusSelect. Unticking removes the matching entries and lowers the count, and
 * FragmentBus.edtCount shows the count after each change. The busId field links these steps: the
 * card click sets it, and the dialog and its tick handlers read it.
 */
package fidel.com.myrakshak.Adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Constant.ApiConstant;
import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Fragment.FragmentBus;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.Route;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterBus extends RecyclerView.Adapter<AdapterBus.ViewHolder>
        implements CommunicationWorkerDelegate
{
    /**
     * Entry built by the latest list click; a fresh Notifications replaces it on every click,
     * ticked or not.
     */
    Notifications bulk;

    StringBuilder builder;
    public HashMap<String, String> requestParam;
    FragmentBus fragment;
    /**
     * Ticked bus and route pairs, kept static so they can be read without an adapter reference;
     * the constructor replaces the list with an empty one, dropping earlier ticks.
     */
    public static ArrayList<Notifications> params;
    /**
     * Count of ticked routes; the constructor does not reset it, and unticking only lowers it
     * while it is above zero.
     */
    public static int countBusSelect = 0;
    /**
     * Id of the bus whose card was tapped last; the route dialog and its tick handlers read it to
     * tag and match entries.
     */
    String busId;

    /**
     * Last inflated row view, used as the anchor for the no-connection snackbar.
     */
    public View v;
    String token;
    ProgressDialog progressDialog;
    GeneralManager general;
    Notifications sendIds = new Notifications();
    ArrayList<Notifications> bus;
    ArrayList<Route> routeOptions;
    Route route;


    /**
     * The list is kept by reference, so item lookups on click read whatever the list holds at that
     * moment.
     */
    public AdapterBus(ArrayList<Notifications> busList, FragmentBus fragment) {
        this.fragment = fragment;
        bus = busList;
        params = new ArrayList <Notifications>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bulk_list_item, parent, false);
        // These helpers are rebuilt on every inflate, so the click handlers use the set created
        // last.
        builder = new StringBuilder();
        requestParam = new HashMap<String, String>();
        progressDialog = new ProgressDialog(fragment.getContext());
        general = new GeneralManager(fragment.getActivity());

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.busName.setText(bus.get(position).getBusName());
        holder.selectImage.setImageResource(R.drawable.bus);
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is fixed when the row is bound, so the id read here belongs to that
                // binding.
                busId  = bus.get(position).getBusId();

                Log.i("&&&","&&&busId position"+busId);

                callwebSericeForSpecificRoute(busId);


            }
        });
    }
    private void callwebSericeForSpecificRoute(String busId) {

        // The spinner is shown before the connectivity check; the offline branch dismisses it,
        // otherwise gotResponse does.
        progressDialog.setMessage(fragment.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        token = DBConstants.getInstance().getValue(fragment.getContext(),"token");
        Log.i("&&&","&&&busID &token"+busId+token);


        if (general.isInternetConnected()) {
            ArrayList<String[]> param = new ArrayList<>();
            param.add(new String[]{"token", token});
            param.add(new String[]{"bus_id",busId});
            // The reply reaches gotResponse on this adapter, which is passed as the delegate.
            new CommunicationWorker(ApiConstant.WS_ADMIN_BUS_LIST, param,
                    "route_list_by_bus_id", AdapterBus.this);
        } else {
            progressDialog.dismiss();
            Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.checkInternet), Toast.LENGTH_SHORT).show();
            // Offline, the user gets both a toast and a snackbar anchored on the last inflated
            // row.
            general.showErrorSnicker(fragment.getResources().getString(R.string.checkInternet),v);
        }
    }


    @Override
    public int getItemCount() {
        return bus.size();
    }


    /**
     * check and checkBus look up the same R.id.check view, which is hidden because routes are
     * ticked in the dialog instead.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView busName;
        CheckBox checkBus;
        ImageView selectImage;
        CardView card;
        CheckBox check;

        public ViewHolder(View v) {
            super(v);
            busName = (TextView) v.findViewById(R.id.txt);
            checkBus = (CheckBox) v.findViewById(R.id.check);
            selectImage = (ImageView) v.findViewById(R.id.listImage);
            card = (CardView) v.findViewById(R.id.cardView);
            check = (CheckBox) v.findViewById(R.id.check);
            check.setVisibility(View.GONE);

        }
    }

    /**
     * The spinner is dismissed whatever the status; only "Success" with a JSONObject goes on. For
     * example, [{"route_id":"4"},{"route_id":"9"}] gives routes {"4","9"} and dialog rows "Route
     * 4" and "Route 9". An empty array opens a dialog with no rows, and a missing key makes
     * getJSONArray throw JSONException.
     */
    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException{



        progressDialog.dismiss();
        if (status.equals("Success")) {
            if (response instanceof JSONObject) {

                JSONArray jsonArray = ((JSONObject) response).getJSONArray("RouteListFromBusID");
                String[] routes = new String[jsonArray.length()];
                for(int i = 0; i < jsonArray.length(); i++) {

                    JSONObject obj = jsonArray.getJSONObject(i);

                    String route_id = obj.getString("route_id");
                    Log.i("&&&", "&&&routeID" + route_id);
                    routes[i] = obj.getString("route_id");

                }

                showDialog(routes);



            }
        }
    }

    /**
     * Touches outside the dialog and the back key do not cancel it, so only OK or close shut it.
     * Ticks are stored as they are clicked, so neither button has more to save.
     */
    private void showDialog(final String[] routes) {

        final Dialog dialog = new Dialog(fragment.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_box_route);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);

        Button yes = (Button)dialog.findViewById(R.id.btnOk);
        ImageView close = (ImageView)dialog.findViewById(R.id.alertClose);



        alertbox_title.setText(fragment.getString(R.string.select_route_list));
        ListView listView = (ListView) dialog.findViewById(R.id.list);

        ArrayList<String> routeList = new ArrayList<>();
        for(String route : routes){
            routeList.add("Route "+route);
        }


        ArrayAdapter adapter = new ArrayAdapter<String>(fragment.getContext(),
                android.R.layout.simple_list_item_multiple_choice, routeList);
        listView.setAdapter(adapter);
        // Multiple-choice mode is what lets setItemChecked mark rows and lets each row's
        // CheckedTextView report its state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Routes of this bus ticked earlier show ticked again, so they can be unticked.
        for (int i = 0; i < routes.length; i++)
            for (Notifications ticked : params)
                if (busId.equals(ticked.getBusId()) && routes[i].equals(ticked.getRouteIds().get(0).getRouteId() + ""))
                    listView.setItemChecked(i, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                ListView  lv = (ListView)parent;

                TextView tv = (TextView)view;

                String checkRoute = tv.getText().toString();

                bulk = new Notifications();

                // ListView updates the row's check state before calling this listener, so
                // isChecked reports the state after the click.
                CheckedTextView item = (CheckedTextView) view;
                if(item.isChecked())
                {
                    Log.i("&&&","&&&checkRoute whent tick"+checkRoute);
                    Log.i("&&&","&&busID in dialog"+busId);
                    bulk.setBusId(busId);

                    route = new Route();
                    // The text id is parsed to an int; a non-numeric id throws
                    // NumberFormatException.
                    route.setRouteId(Integer.parseInt(routes[position]));
                    routeOptions = new ArrayList<>();
                    routeOptions.add(route);
                    bulk.setRouteIds(routeOptions);

                    // Each tick appends one entry holding one route, so a bus with three ticked
                    // routes has three entries.
                    params.add(bulk);



                        countBusSelect++;

                }else{
                    if (countBusSelect > 0) {
                        countBusSelect--;
                    }

                    Log.i("&&&","&&&item uncheck");
                    // Drops the entry that the tick of this bus and route added.
                    for(int j=params.size()-1;j>=0;j--){
                        Log.i("***","***"+countBusSelect);
                        // The stored id is an int, so it is turned back into text to compare with
                        // the server's value.
                        String route = params.get(j).getRouteIds().get(0).getRouteId()+"";
                        String selectedRoute = routes[position];
                        if (route.equals(routes[position]) && busId.equals(params.get(j).getBusId()))
                        {
                            Log.i("===","***route"+route);
                            Log.i("===","***selected route"+selectedRoute);
                            // Walking from the end means remove(j) shifts only entries that were
                            // already checked.
                            params.remove(j);
                        }
                    }




                }



                // The label is the select_bus string followed by the count, for example the string
                // followed by 3 after three ticks.
                FragmentBus.edtCount.setText(fragment.getString(R.string.select_bus)+""+countBusSelect);

            }
        });
        // The OK button only closes the dialog.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("&&&","&&&click");
               dialog.dismiss();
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

}
