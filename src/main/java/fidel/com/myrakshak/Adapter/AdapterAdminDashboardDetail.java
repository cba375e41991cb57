/*
 * Fills a bus list for an admin dashboard, one card per BusAnalysis entry with an icon, a bus name
 * and a detail value. The intentType given at construction decides which value goes in the detail
 * column. Each bind also rewrites the two header TextViews supplied by the caller, so their labels
 * match that value. Times pass through minutesToTime and distances are cut to two decimals before
 * display. Tapping a card opens DailyBusAnalysisScreen with that bus's id and name.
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

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.BusAnalysis;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.DailyBusAnalysisScreen;

import java.util.ArrayList;

public class AdapterAdminDashboardDetail extends RecyclerView.Adapter<AdapterAdminDashboardDetail.ViewHolder> {
    private ArrayList<BusAnalysis> dashboardDetail;
    /**
     * Selects the detail column for every row. It must not be null, because onBindViewHolder
     * switches on it.
     */
    private String intentType;
    /**
     * Header labels that live outside the list; the adapter only writes text into them.
     */
    private TextView busText, detailsText;
    private Context context;
    private DBHelper mydb;




    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView busIcon;
        TextView busNameText, busDetailText;
        CardView card;

        public ViewHolder(View v) {
            super(v);
            busIcon = (ImageView) v.findViewById(R.id.item_admin_dashboard_bus_icon);
            busNameText = (TextView) v.findViewById(R.id.item_admin_dashboard_bus_name);
            busDetailText = (TextView) v.findViewById(R.id.item_admin_dashboard_bus_details);
            card=(CardView) v.findViewById(R.id.template_dashboard_detail_card);
         }
    }


    public AdapterAdminDashboardDetail(ArrayList<BusAnalysis> dashboardDetail, String intentType, TextView busText, TextView detailsText, Context context) {
        this.context = context;
        this.dashboardDetail = dashboardDetail;
        this.intentType = intentType;
        this.busText = busText;
        this.detailsText = detailsText;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_dashboard_details, parent, false);
        ViewHolder vh = new ViewHolder(v);
        mydb = new DBHelper(context);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A null list binds nothing here.
        if (dashboardDetail != null) {
            holder.busIcon.setImageResource(dashboardDetail.get(position).getBusIcon());
            holder.busNameText.setText(dashboardDetail.get(position).getBusName());

            // Each case first sets the header labels, then fills busDetailText. A value that
            // matches no case leaves both the labels and the detail text as they were, so a
            // recycled card keeps what its last row showed.
            switch (intentType) {
                case "total_bus_worked":
                    totalBusWorked();
                    holder.busDetailText.setText(dashboardDetail.get(position).getBusLastSeenTime());
                    break;
                case "total_distance_travelled":
                    totalDistanceTravelled();
                    // Concatenating with "" turns the distance into its string form so it can be
                    // cut by characters.
                    String travelled=dashboardDetail.get(position).getTravelledDistance()+"";
                    String travelledDistance="0";
                    try{
                         // Keeps at most two digits after the point. For "12.3456" the point is at
                         // index 2, so the end is min(7, 5) = 5, giving "12.34". For "12.3" the
                         // end is min(4, 5) = 4, so the string stays whole.
                         travelledDistance = travelled.substring(0, Math.min(travelled.length(), travelled.indexOf(".")+3));
                    }catch (Exception e){
                        /* keeps the "0" default */
                    }

                    holder.busDetailText.setText(travelledDistance+" km");
                    break;
                case "fuel_consumed":
                    fuelConsumed();
                    holder.busDetailText.setText(dashboardDetail.get(position).getFuelConsumed()+"");
                    break;
                case "fuel_refilled":
                    fuelRefilled();
                    holder.busDetailText.setText(dashboardDetail.get(position).getFuelConsumed()+"");
                    break;
                case "bus_working_time":
                    busWorkingTime();
                    // Active and idle times are whole minutes, formatted by minutesToTime.
                    holder.busDetailText.setText(minutesToTime(dashboardDetail.get(position).getBusActiveTime())+"");
                    break;
                case "bus_idle_time":
                    busIdleTime();
                    holder.busDetailText.setText(minutesToTime(dashboardDetail.get(position).getBusIdleTime())+"");
                    break;
                case "staff_present":
                    staffPresent();
                    holder.busDetailText.setText(dashboardDetail.get(position).getStaffPresent()+"");
                    break;
                case "student_present":
                    studentPresent();
                    holder.busDetailText.setText(dashboardDetail.get(position).getStudentPresent()+"");
                    break;
            }

            // A new listener is set on every bind, replacing the one left from the card's earlier
            // row, and it captures this bind's position.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle=new Bundle();
                    // Both values travel as strings, since the concatenation with "" converts
                    // them.
                    bundle.putString("bus_id", dashboardDetail.get(position).getBusId()+"");
                    bundle.putString("bus_name", dashboardDetail.get(position).getBusName()+"");

                    Intent intent=new Intent(context,DailyBusAnalysisScreen.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Splits a minute count into days, hours and minutes, pads each to two digits and shows the
     * day part only when it is non-zero. For 1505: 1505/24/60 = 1 day, (1505/60)%24 = 25%24 = 1
     * hour and 1505%60 = 5 minutes, giving "01:01:05". For 75 the result is "01:15".
     */
    private String minutesToTime(int dMinutes){

        int days = (dMinutes / 24/ 60);
        int hours = (dMinutes / 60) % 24;
        int minutes = dMinutes  % 60;
        String sDays =  ""+(( days< 10) ? "0" : "") +days;
        String sHours =   ""+(( hours< 10) ? "0" : "") +hours;
        String sMinutes =  ""+(( minutes< 10) ? "0" : "") +minutes;

        String time =""+ (days>0? sDays + ":" : "") + sHours + ":" + sMinutes;
        return time;


    }

    /**
     * Each of these header setters writes "Bus Name" to busText and its own mode's column title to
     * detailsText.
     */
    private void totalBusWorked() {
        busText.setText("Bus Name");
        detailsText.setText("Last Updated Time");
    }

    private void totalDistanceTravelled() {
        busText.setText("Bus Name");
        detailsText.setText("Distance");
    }

    private void fuelConsumed() {
        busText.setText("Bus Name");
        detailsText.setText("Fuel Consumed");
    }

    private void fuelRefilled() {
        busText.setText("Bus Name");
        detailsText.setText("Fuel Refilled");
    }

    private void busWorkingTime() {
        busText.setText("Bus Name");
        detailsText.setText("Working Time");
    }

    private void busIdleTime() {
        busText.setText("Bus Name");
        detailsText.setText("Idle Time");
    }

    private void notificationsAndAlert() {
        busText.setText("Bus Name");
        detailsText.setText("Total Notifications");
    }

    private void staffPresent() {
        busText.setText("Bus Name");
        detailsText.setText("Staff Present");
    }

    private void studentPresent() {
        busText.setText("Bus Name");
        detailsText.setText("Student Present");
    }





    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView asks for no rows.
        return dashboardDetail != null ? dashboardDetail.size() : 0;
    }
}
