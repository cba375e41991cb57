/*
 * Binds a list of Notifications to detail cards showing a sender line, a date, the message and,
 * when present, a school row. The sender line joins the sender name and the sender with " - ", and
 * falls back to a string resource when both are blank. showAlertbox opens a yes/no dialog whose
 * yes button calls deleteSMS. deleteSMS removes the matching entry through DBHelper and, on
 * success, from the list and the view. gotResponse, from CommunicationWorkerDelegate, logs the
 * response it receives.
 */
package fidel.com.myrakshak.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

import org.json.JSONException;

public class AdapterAdminNotificationDetail extends RecyclerView.Adapter<AdapterAdminNotificationDetail.ViewHolder> implements CommunicationWorkerDelegate {
    /**
     * Assigned from the constructor argument without copying, so removals made by deleteSMS show
     * in the caller's list too.
     */
    private ArrayList<Notifications> bulkSMSSchool;
    private View v;
    private Context c;
    private DBHelper mydb;
    private String strdeviceId;
    private String strMobileNo,strStudentId, strToken;
    private Bundle bundle;

    public AdapterAdminNotificationDetail(ArrayList<Notifications> notificationList, Context context) {
        this.c = context;
        this.bulkSMSSchool = notificationList;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView msg;
        public TextView from,school;
                public LinearLayout fromLayout,schoolLayout;

        CardView card;

        public ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.notification_date_time);
            msg = (TextView) v.findViewById(R.id.notification_message);
            from = (TextView) v.findViewById(R.id.notification_from);
            school = (TextView) v.findViewById(R.id.notification_school);
            card = (CardView) v.findViewById(R.id.card);
            fromLayout=(LinearLayout) v.findViewById(R.id.notification_from_layout);
            schoolLayout=(LinearLayout) v.findViewById(R.id.notification_school_layout);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification_detail, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // mydb and bundle are set only here, so deleteSMS needs at least one row to have been
        // created first.
        mydb = new DBHelper(c);
        bundle=new Bundle();
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

            // Example: name "Office" with sender "Admin" gives "Office - Admin", and sender
            // "Admin" alone gives "Admin". If both are null or empty, the default sender string is
            // used.
            String senderName = "";

            if (bulkSMSSchool.get(position).getSenderName() != null && !bulkSMSSchool.get(position).getSenderName().equals("")) {
                senderName += bulkSMSSchool.get(position).getSenderName();
            }

            if (bulkSMSSchool.get(position).getSender() != null && !bulkSMSSchool.get(position).getSender().equals("")) {
                // The separator is added only after a name, so the line never starts with " - ".
                if (!senderName.equals("")) {
                    senderName += " - ";
                }
                senderName += bulkSMSSchool.get(position).getSender();
            }

          if (senderName.equals("")) {
                senderName = c.getResources().getString(R.string.intent_service_default_sender);
            }

            String schoolStr = bulkSMSSchool.get(position).getSchoolName();
            holder.from.setText(schoolStr);
            // Both branches set the visibility, so a recycled card does not keep its previous
            // item's school row.
            if (schoolStr != null && !schoolStr.equals("")) {
                holder.school.setText(schoolStr);
                holder.schoolLayout.setVisibility(View.VISIBLE);
            } else {
                holder.schoolLayout.setVisibility(View.GONE);
            }

            holder.from.setText(senderName + "");
            holder.date.setText(bulkSMSSchool.get(position).getDate());
            holder.msg.setText(bulkSMSSchool.get(position).getMessage());

            // getStatus must not be null, since equals is called on it directly.
            String strStatus = bulkSMSSchool.get(position).getStatus();
            if (strStatus.equals("send_to_bus_of_specific_route")) {
            } else if (strStatus.equals("send_to_school")) {
            } else if (strStatus.equals("send_to_route")) {
            } else if (strStatus.equals("send_to_parent")) {

            }
        }


    /**
     * Builds a dialog with no title bar that stays open on outside touches. title is the question
     * shown, and position is the row deleted if yes is pressed.
     */
    public void showAlertbox(String title, final int position) {
        final Dialog dialog = new Dialog(c);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertbox_yes_no);
        dialog.setCanceledOnTouchOutside(false);

        TextView alertbox_title = (TextView) dialog.findViewById(R.id.alertbox_title);

        alertbox_title.setText(title);

        Button yes = (Button) dialog.findViewById(R.id.alertbox_yes);
        Button no = (Button) dialog.findViewById(R.id.alertbox_no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteSMS(position);
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Matches the stored notification by its message and date. The list and view change only when
     * DBHelper reports success. notifyItemRangeChanged then rebinds the rows from position onward,
     * so their listeners pick up the shifted positions.
     */
    private void deleteSMS(int position) {
        String date = bulkSMSSchool.get(position).getDate();
        String msg = bulkSMSSchool.get(position).getMessage();
        Notifications nMsg = new Notifications();
        nMsg.setMessage(msg);
        nMsg.setDate(date);
        if (mydb.deleteBulkNofication(nMsg, msg, date)) {
            bulkSMSSchool.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, bulkSMSSchool.size());
        }
    }


    @Override
    public int getItemCount() {
        // The list must not be null here, as size is read without a check.
        return bulkSMSSchool.size();
    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {
        // response must not be null, since toString is called on it.
        Log.i("&&&", "&&&reply"+response.toString());
    }
}
