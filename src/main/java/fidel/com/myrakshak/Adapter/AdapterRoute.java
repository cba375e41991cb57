/*
 * Each row's checkbox shows whether params holds an entry for that row's position. The click
 * handler adds or removes {position, id} pairs and then refreshes FragmentRoute.edtCount. The
 * constructor empties params but leaves countRouteSelect unchanged.
 */
package fidel.com.myrakshak.Adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fidel.com.myrakshak.Fragment.FragmentRoute;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checkbox list of routes. Ticks are stored in the static params as {position, route id}
 * pairs and counted in countRouteSelect, which is shown in FragmentRoute.edtCount.
 */
public class AdapterRoute extends RecyclerView.Adapter<AdapterRoute.ViewHolder>

{
    public HashMap<String, String> requestParam;
    FragmentRoute fragment;
    /**
     * Static, so ticks survive rebinding and can be read without an adapter reference; each new
     * adapter starts it empty.
     */
    public static ArrayList<String[]> params;
    public static int countRouteSelect = 0;

    String routeName;

    /**
     * Rows whose getRoute gives the display name, which starts with "Route".
     */
    ArrayList<Notifications> route;

    public AdapterRoute(ArrayList<Notifications> routeList, FragmentRoute fragment) {
        route = routeList;
        this.fragment = fragment;
        params = new ArrayList <String[]>();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bulk_list_item, parent, false);

        requestParam = new HashMap<String, String>();

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.txtRouteName.setText(route.get(position).getRoute());//setting route name
        holder.selectImage.setImageResource(R.drawable.icon_bulk_route);
        // A recycled row shows whether its own route is ticked.
        boolean ticked = false;
        // For example, an entry {"3","12"} makes row 3 show ticked.
        for (String[] entry : params) if (entry[0].equals("" + position)) ticked = true;
        // setChecked does not fire the click listener, so restoring the state adds nothing to
        // params.
        holder.checkRoute.setChecked(ticked);
        holder.checkRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        if (((CheckBox) v).isChecked()) {

              routeName = route.get(position).getRoute();
              // The id is what follows "Route", as FragmentRoute builds the name. A shorter
              // name throws StringIndexOutOfBoundsException.
              routeName = routeName.substring("Route".length());

              // For example, the name "Route 12" on row 5 stores {"5"," 12"}, keeping the leading
              // space, because only the five letters of "Route" are cut.
              params.add(new String[]{"" + position, routeName});
              countRouteSelect++;
        }else{
                            // The count is only lowered while above zero.
                            if (countRouteSelect > 0) {
                                countRouteSelect--;
                            }
                            String positionRoute = route.get(position).getRoute();
                            // The id is cut the same way as on tick, so the key equals the stored
                            // entry.
                            positionRoute = positionRoute.substring("Route".length());
                            String[] key = {""+position, positionRoute};

                            for (int i = 0; i < AdapterRoute.params.size(); i++){
                                String[] entry = AdapterRoute.params.get(i);
                                Log.i("***","***"+countRouteSelect);
                                // An entry matches only when both position and route id are
                                // equal.
                                if (key[0].equals(entry[0]) && key[1].equals(entry[1]))
                                    params.remove(i);
                            }
                        }
                Log.i("&&&","&&&count route"+countRouteSelect);

                // The label is the select_route string followed by the count.
                FragmentRoute.edtCount.setText(fragment.getString(R.string.select_route)+countRouteSelect);
    }
}); }

    @Override
    public int getItemCount() {
        return route.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtRouteName;
        CheckBox checkRoute;

        ImageView selectImage;

        public ViewHolder(View v) {
            super(v);
            txtRouteName = (TextView) v.findViewById(R.id.txt);
            // Uses the same item layout as the bus list; here the checkbox stays visible.
            checkRoute = (CheckBox) v.findViewById(R.id.check);
            selectImage = (ImageView) v.findViewById(R.id.listImage);
        }
    }
}
