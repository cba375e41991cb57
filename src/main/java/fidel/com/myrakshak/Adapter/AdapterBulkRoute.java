/*
 * Binds a list of Notifications to simple cards showing a label, a date and the message for each
 * entry, and logs those three values on every bind.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

public class AdapterBulkRoute extends RecyclerView.Adapter<AdapterBulkRoute.ViewHolder> {
    /**
     * Taken from the constructor without copying. It must not be null, since getItemCount reads
     * its size.
     */
    ArrayList<Notifications> bulkRoute;
    View v;
    Context c;

   /* *****************************************************
   * Class AdapterBulkRoute: BulkRoute Adapter
    * ****************************************************
 */

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView msg;
        public TextView route;
        public TextView school;
        CardView card;


        public ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.txtDelivery);
            msg = (TextView) v.findViewById(R.id.txtSms);
            // route is the TextView that receives each item's school name in onBindViewHolder.
            route = (TextView) v.findViewById(R.id.route);
            card = (CardView) v.findViewById(R.id.card);
        }
    }

    public AdapterBulkRoute(ArrayList<Notifications> notificationList, Context context) {
        this.c = context;
        bulkRoute = notificationList;

    }


    @Override
    public AdapterBulkRoute.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bulk_list_item_school_route, parent, false);
        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The route field is filled from getSchoolName, the same value logged as "route name"
        // below.
        holder.route.setText(bulkRoute.get(position).getSchoolName());
        holder.date.setText(bulkRoute.get(position).getDate());
        holder.msg.setText(bulkRoute.get(position).getMessage());
        // The log lines concatenate the values, so a null message, date or name prints as "null"
        // rather than failing.
        Log.i("*** ",""+"Message"+bulkRoute.get(position).getMessage());
        Log.i("***",""+"Date"+bulkRoute.get(position).getDate());
        Log.i("***",""+"route name"+bulkRoute.get(position).getSchoolName());
        //TODO Implement CardView Onclick Listener.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return bulkRoute.size();
    }
}
