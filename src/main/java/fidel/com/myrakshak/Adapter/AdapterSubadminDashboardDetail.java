/*
 * Lists buses for a dashboard, each row with an icon, the bus name and one figure chosen by
 * intentType: students present, total students, or bus active time in minutes formatted as a
 * clock. The adapter also holds two header TextViews passed in by the caller and sets their
 * captions to match that figure each time a row is bound. An unknown intentType leaves the detail
 * text and headers untouched, and a null list shows no rows.
 */
package fidel.com.myrakshak.Adapter;

import android.content.Context;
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

import java.util.ArrayList;

public class AdapterSubadminDashboardDetail extends RecyclerView.Adapter<AdapterSubadminDashboardDetail.ViewHolder> {

    private Context context;
    private ArrayList<BusAnalysis> dashboardDetail;
    /**
     * Fixed for the adapter's life; picks both the header captions and which BusAnalysis value
     * fills each row's detail text.
     */
    private String intentType;
    private TextView busText;
    private TextView detailsText;
    private DBHelper mydb;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView card;
        ImageView busIcon;
        TextView busNameText;
        TextView busDetailText;

        public ViewHolder(View v) {
            super(v);
            busIcon = (ImageView) v.findViewById(R.id.item_admin_dashboard_bus_icon);
            busNameText = (TextView) v.findViewById(R.id.item_admin_dashboard_bus_name);
            busDetailText = (TextView) v.findViewById(R.id.item_admin_dashboard_bus_details);
            card = (CardView) v.findViewById(R.id.template_dashboard_detail_card);
        }
    } //view holder class ends here

    public AdapterSubadminDashboardDetail(ArrayList<BusAnalysis> dashboardDetail, String intentType, TextView busText, TextView detailsText, Context context) {
        this.context = context;
        this.dashboardDetail = dashboardDetail;
        this.intentType = intentType;
        this.busText = busText;
        this.detailsText = detailsText;
    }

    @Override
    public AdapterSubadminDashboardDetail.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_admin_dashboard_details, parent, false);
        // creating ViewHolder
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Matches getItemCount, which reports no rows for a null list.
        if (dashboardDetail != null) {
            holder.busIcon.setImageResource(dashboardDetail.get(position).getBusIcon());
            holder.busNameText.setText(dashboardDetail.get(position).getBusName());

            // A null intentType makes the string switch throw a NullPointerException, which the
            // catch only logs, so the row keeps its icon and name but its detail text is not set.
            try {
                switch (intentType) {
                    case "student_present":
                        // The header captions are rewritten on every bind with the same values;
                        // only the row's detail text differs per position.
                        studentPresent();
                        holder.busDetailText.setText("" + dashboardDetail.get(position).getStudentPresent());
                        break;
                    case "student_total_count":
                        totalStudent();
                        holder.busDetailText.setText("" + dashboardDetail.get(position).getTotalStudent());
                        break;
                    case "bus_working_time":
                        busWorkingTime();
                        // getBusActiveTime is read as a minute count, so 135 is shown as 02:15.
                        holder.busDetailText.setText("" + minutesToTime(dashboardDetail.get(position).getBusActiveTime()));
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void busWorkingTime() {
        busText.setText("Bus Name");
        detailsText.setText("Working Time");
    }

    private void studentPresent() {
        busText.setText("Bus Name");
        detailsText.setText("Student Present");
    }

    private void totalStudent() {
        busText.setText("Bus Name");
        detailsText.setText("Total Student");
    }

    //Method to get total number of buses
    @Override
    public int getItemCount() {
        return dashboardDetail != null ? dashboardDetail.size() : 0;
    }

    /**
     * Splits a minute count into days, hours and minutes, each padded to two digits, and adds a
     * day part only when at least one whole day is present. For 1500: days = 1500/24/60 = 1, hours
     * = 1500/60 % 24 = 1, minutes = 0, giving 01:01:00; for 135 the result is 02:15.
     */
    private String minutesToTime(int dMinutes) {
        int days = dMinutes / 24 / 60;
        int hours = dMinutes / 60 % 24;
        int minutes = dMinutes % 60;

        String sDays = (days < 10 ? "0" : "") + days;
        String sHours = (hours < 10 ? "0" : "") + hours;
        String sMinutes = (minutes < 10 ? "0" : "") + minutes;

        String time = (days > 0 ? sDays + ":" : "") + sHours + ":" + sMinutes;
        return time;
    }

}
