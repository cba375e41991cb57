/*
 * Lists schools by name. Tapping a card sets the static drill flag and opens
 * SchoolAdminDashboardScreen with the school id, name and getSchoolInfo value as extras. A null
 * list shows no rows.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.School;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.SubadminScreen.SchoolAdminDashboardScreen;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterSchools extends RecyclerView.Adapter<AdapterSchools.ViewHolder>{
    StringBuilder builder;
    private HashMap<String, String> requestParam;
    ArrayList<String[]> params;

    public static class ViewHolder extends RecyclerView.ViewHolder {


        ImageView schoolIcon;
        TextView schoolName;
        CardView card;


        public ViewHolder(View v) {
            super(v);

            schoolIcon  = (ImageView)v.findViewById(R.id.item_school_logo);
           schoolName = (TextView)v.findViewById(R.id.item_school_name);
            card = (CardView) v.findViewById(R.id.card);


        }


    }

    String submit;
    Notifications sendIds = new Notifications();
    Context context;
    /**
     * Set to true on any card tap; nothing in this class clears it.
     */
    public static boolean drill = false;

    ArrayList<School> schools;

    /**
     * c starts the dashboard screen, so it needs to be a context that can start an activity.
     */
    public AdapterSchools(ArrayList<School> schools, Context c) {
        context = c;
        this.schools = schools;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_school_list, parent, false);
        params = new ArrayList <String[]>();
        builder = new StringBuilder();

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
     if(schools != null){
         holder.schoolName.setText(schools.get(position).getSchoolName());
         holder.card.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 Bundle bundle = new Bundle();

                 // The ""+ turns each value into text, so a null value is sent as "null".
                 bundle.putString("school_id",""+schools.get(position).getSchoolId());
                 bundle.putString("key_school_name",""+schools.get(position).getSchoolName());
                 // The "bus_info" extra carries getSchoolInfo.
                 bundle.putString("bus_info",""+schools.get(position).getSchoolInfo());
                 Log.i("===","===school name in adpater"+schools.get(position).getSchoolName());
                 Log.i("===","===school id in adpater"+schools.get(position).getSchoolId());

                 Intent intent = new Intent(context , SchoolAdminDashboardScreen.class);
                 // Set before startActivity is called.
                 AdapterSchools.drill = true;
                 intent.putExtras(bundle);

                 context.startActivity(intent);



             }
         });
     }
    }



    @Override
    public int getItemCount() {

        // A null list counts as empty instead of throwing.
        return schools!=null?schools.size():0;
    }

}
