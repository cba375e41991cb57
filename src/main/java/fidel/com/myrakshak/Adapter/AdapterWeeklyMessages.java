/*
 * Displays weekly messages one per row, filling date, time, message text and bus name straight
 * from the WeeklyMessages item at the bound position.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.WeeklyMessages;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

public class AdapterWeeklyMessages extends RecyclerView.Adapter<AdapterWeeklyMessages.ViewHolder> {

    private Context context;
    /**
     * Kept by reference from the constructor and read on every bind; it must be non-null, as
     * getItemCount calls size() on it without a check.
     */
    private ArrayList<WeeklyMessages> weeklyNotificationList;
    private DBHelper mydb;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date,time,message, bus;
        public ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.weekly_message_date);
            time = (TextView) v.findViewById(R.id.weekly_message_time);
            message = (TextView) v.findViewById(R.id.weekly_message_data);
            bus = (TextView) v.findViewById(R.id.weekly_message_bus);
        }
    }

    public AdapterWeeklyMessages(ArrayList<WeeklyMessages> weeklyNotificationList, Context context) {
        this.context = context;
        this.weeklyNotificationList = weeklyNotificationList;
    }

    @Override
    public AdapterWeeklyMessages.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weekly_message_plain, parent, false);
        // creating ViewHolder
        ViewHolder vh = new ViewHolder(v);
        // Each created holder replaces the stored DBHelper with a new one; binding does not read
        // it.
        mydb = new DBHelper(context);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows have no click handling; all four fields of a recycled holder are overwritten here,
        // so no text from a previous item remains.
        holder.date.setText(weeklyNotificationList.get(position).getDate());
        holder.time.setText(weeklyNotificationList.get(position).getTime());
        holder.message.setText(weeklyNotificationList.get(position).getMessage());
        holder.bus.setText(weeklyNotificationList.get(position).getBus());
    }

    @Override
    public int getItemCount() {
        return weeklyNotificationList.size();
    }

}
