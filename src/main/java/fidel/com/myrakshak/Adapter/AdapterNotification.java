/*
 * Lists notifications with their sender, date and a message cut to at most 50 characters. Tapping
 * a card opens NotificationDetailsScreen, passing only the row position in "notification_position"
 * and not the message itself. Any exception while binding a row is caught and ignored.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ParentScreen.NotificationDetailsScreen;

import java.util.ArrayList;

public class AdapterNotification extends RecyclerView.Adapter<AdapterNotification.ViewHolder>{



    /**
     * Opened on the adapter's context each time a row is inflated.
     */
    private DBHelper mydb;


    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView msg;
        TextView date;
        TextView txtMsgFrom;

        CardView card;


        public ViewHolder(View v) {
            super(v);

            date = (TextView)v.findViewById(R.id.date);
            msg = (TextView)v.findViewById(R.id.msg);
            card = (CardView) v.findViewById(R.id.card);
            txtMsgFrom =  (TextView)v.findViewById(R.id.txtMsgFrom);


        }
    }




    /**
     * Used to open the detail screen, so it needs to be a context that can start an activity.
     */
    private Context context;
    private ArrayList<Notify> notificationList;

    public AdapterNotification(ArrayList<Notify> notification, Context c) {
        //for all notifications
        context = c;
        notificationList = notification;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_list, parent, false);


        ViewHolder vh = new ViewHolder(v);
        mydb = new DBHelper(context);

        return vh;

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Any exception, such as a NullPointerException from a null message at length(), is caught
        // here, leaving the row's views as they were before this bind.
        try {

            String message = notificationList.get(position).getMsg();

            // A message of 50 or more characters is cut to its first 47 by the %.47s precision,
            // and "..." is appended, giving 50 characters. For example, a 60-character message
            // shows 47 characters plus "...". A message of exactly 50 characters is also cut.
            if(message.length() >= 50)
            {
                 message = String.format("%.47s", message);
                 message=message+"...";
            }




            holder.txtMsgFrom.setText(notificationList.get(position).getMSgFrom());
            holder.date.setText(notificationList.get(position).getDate());
            holder.msg.setText(message);

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NotificationDetailsScreen.class);
                    // Only the index is sent, fixed at bind time.
                    intent.putExtra("notification_position", position);

                    context.startActivity(intent);
                }
            });
        }

        catch (Exception e){

        }
    }


    @Override
    public int getItemCount() {

        // A null list makes this throw.
        return notificationList.size();
    }

}
