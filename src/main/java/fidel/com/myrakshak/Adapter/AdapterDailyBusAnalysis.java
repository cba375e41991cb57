/*
 * Lists daily buses by name. Tapping a card starts DailyBusAnalysisScreen with the bus id and name
 * in the extras "bus_id" and "bus_name". A null list shows no rows: getItemCount returns 0 and
 * onBindViewHolder sets nothing.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fidel.com.myrakshak.Model.DailyBus;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusAnalysisScreen;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterDailyBusAnalysis extends RecyclerView.Adapter<AdapterDailyBusAnalysis.ViewHolder>{
    StringBuilder builder;
    private HashMap<String, String> requestParam;
    ArrayList<String[]> params;

    public static class ViewHolder extends RecyclerView.ViewHolder {


        ImageView busIcon;
        TextView busName;
        CardView card;


        public ViewHolder(View v) {
            super(v);

            busIcon  = (ImageView)v.findViewById(R.id.imageView);
            busName = (TextView)v.findViewById(R.id.msg);
            card = (CardView) v.findViewById(R.id.card);


        }


    }

    String submit;
    Notifications sendIds = new Notifications();
    Context context;

    ArrayList<DailyBus> dailyBus;

    /**
     * c starts DailyBusAnalysisScreen, so it needs to be a context that can start an activity,
     * such as an Activity.
     */
    public AdapterDailyBusAnalysis(ArrayList<DailyBus> dailyBus, Context c) {
        context = c;
        this.dailyBus = dailyBus;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_bus_list, parent, false);
        params = new ArrayList <String[]>();
        builder = new StringBuilder();

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
     if(dailyBus != null){
         holder.busName.setText(dailyBus.get(position).getBusName());
         holder.card.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Bundle bundle = new Bundle();

                 // The ""+ turns each value into text, so a null id or name is sent as "null".
                 bundle.putString("bus_id",""+dailyBus.get(position).getBusId());
                 bundle.putString("bus_name",""+dailyBus.get(position).getBusName());
                 // The id and name are read when the card is tapped, not when the row is bound.
                 Intent intent = new Intent(context , DailyBusAnalysisScreen.class);
                 intent.putExtras(bundle);

                 context.startActivity(intent);
             }
         });
     }
    }



    @Override
    public int getItemCount() {

        // A null list counts as empty instead of throwing.
        return dailyBus!=null?dailyBus.size():0;
    }

}
