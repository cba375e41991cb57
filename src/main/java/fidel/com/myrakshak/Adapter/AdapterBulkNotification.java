/*
 * Binds bulk notifications to cards that show a sender line, a date, a shortened message and a
 * receiver, with an icon chosen by the item's status. Each status removes from cardItems the
 * receiver view or reply button it does not use, and the next bind adds them back, so a recycled
 * card starts from the full set. Parent messages keep a reply button that opens ReplyScreen with
 * the sender, message and date. Tapping any card opens AdminNotificationDetailsScreen with the
 * row's position and id. showAlertbox and deleteSMS give a confirm-then-delete path through
 * DBHelper.
 */
package fidel.com.myrakshak.Adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.AdminScreen.AdminNotificationDetailsScreen;
import fidel.com.myrakshak.Screen.AdminScreen.ReplyScreen;

import java.util.ArrayList;

import org.json.JSONException;

public class AdapterBulkNotification extends RecyclerView.Adapter<AdapterBulkNotification.ViewHolder> implements CommunicationWorkerDelegate {
    /**
     * Taken from the constructor without copying, so removals made by deleteSMS show in the
     * caller's list.
     */
    private ArrayList<Notifications> bulkSMSSchool;
    private View v;
    private Context c;
    private DBHelper mydb;
    private String strdeviceId;
    private String strMobileNo, strStudentId, strToken;
    /**
     * One bundle is shared by every reply click, and it is replaced each time onCreateViewHolder
     * runs.
     */
    private Bundle bundle;

   /* *****************************************************
   * Class AdapterBulkNotification: BulkNotification Adapter
    * ****************************************************
 */

    public AdapterBulkNotification(ArrayList<Notifications> notificationList, Context context) {
        this.c = context;
        this.bulkSMSSchool = notificationList;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView date;
        public TextView msg;
        public TextView sendTo;
        public TextView txtBusId;
        public ImageView listIcon;
        LinearLayout l1;
        Button btnReply;
        CardView card;
        public LinearLayout cardItems;

        public ViewHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.txtDate);
            msg = (TextView) v.findViewById(R.id.txtSms);
            sendTo = (TextView) v.findViewById(R.id.txtSendTo);
            card = (CardView) v.findViewById(R.id.card);
            txtBusId = (TextView) v.findViewById(R.id.txtBusId);
            listIcon = (ImageView) v.findViewById(R.id.listIcon);
            l1 = (LinearLayout) v.findViewById(R.id.l1);
            btnReply = (Button) v.findViewById(R.id.btnReply);
            cardItems = (LinearLayout) v.findViewById(R.id.cardItems);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bulk_deleivery_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // mydb is set only here, so deleteSMS needs a row to have been created first.
        mydb = new DBHelper(c);
        bundle = new Bundle();

        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Up to three parts are joined with " - ": the sender name, the sender and the school
        // name, each skipped when null or empty. For example, "Office", "" and "City School" give
        // "Office - City School". If all three are blank, the default sender string is used.
        String senderName = "";

        if (bulkSMSSchool.get(position).getSenderName() != null && !bulkSMSSchool.get(position).getSenderName().equals("")) {
            senderName += bulkSMSSchool.get(position).getSenderName();
            // MESSAGE FROM NAME
        }

        if (bulkSMSSchool.get(position).getSender() != null && !bulkSMSSchool.get(position).getSender().equals("")) {
            if (!senderName.equals("")) {
                senderName += " - ";
            }
            senderName += bulkSMSSchool.get(position).getSender();
        }

        if (bulkSMSSchool.get(position).getSchoolName() != null && !bulkSMSSchool.get(position).getSchoolName().equals("")) {
            if (!senderName.equals("")) {
                senderName += " - ";
            }
            senderName += bulkSMSSchool.get(position).getSchoolName();
        }

        if (senderName.equals("")) {
            senderName = c.getResources().getString(R.string.intent_service_default_sender);
        }

        // The message must not be null, since length is called on it.
        String message = bulkSMSSchool.get(position).getMessage();
        // Messages of 50 characters or more are cut to 47 characters plus "...", so the shown text
        // is at most 50 long. A 60-character message shows as its first 47 characters followed by
        // "...".
        if (message.length() >= 50) {
            message = String.format("%.47s", message);
            message += "...";
        }

        holder.sendTo.setText(senderName + "");
        holder.date.setText(bulkSMSSchool.get(position).getDate());
        holder.msg.setText(message);
        // The receiver goes into txtBusId, and the school and route statuses remove that view
        // below.
        holder.txtBusId.setText(bulkSMSSchool.get(position).getReceiver());

        // A recycled card gets back the controls an earlier row's status removed.
        if (holder.txtBusId.getParent() == null) holder.cardItems.addView(holder.txtBusId, 3);
        if (holder.btnReply.getParent() == null) holder.cardItems.addView(holder.btnReply);

        // getStatus must not be null. Each status removes the controls it does not use from
        // cardItems.
        String strStatus = bulkSMSSchool.get(position).getStatus();
        // The bus status keeps the receiver view and drops the reply button.
        if (strStatus.equals("send_to_bus_of_specific_route")) {
            //this part id for checking the status of received message .

            holder.listIcon.setImageResource(R.drawable.bus);
            holder.cardItems.removeView(holder.btnReply);
        } else if (strStatus.equals("send_to_school")) {

            // The school and route statuses drop both the receiver view and the reply button.
            holder.listIcon.setImageResource(R.drawable.icon_bulk_school);
            holder.cardItems.removeView(holder.txtBusId);
            holder.cardItems.removeView(holder.btnReply);
        } else if (strStatus.equals("send_to_route")) {
            holder.listIcon.setImageResource(R.drawable.icon_bulk_route);
            holder.cardItems.removeView(holder.btnReply);
            holder.cardItems.removeView(holder.txtBusId);
        } else if (strStatus.equals("send_to_parent")) {

            // The parent status is the one that keeps btnReply and sets its listener; the other
            // three named statuses remove the button.
            holder.listIcon.setImageResource(R.drawable.profile_pic);
            holder.cardItems.removeView(holder.txtBusId);

            holder.btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The extras go into the shared bundle, so each click overwrites the same
                    // three keys before ReplyScreen starts.
                    String phone = bulkSMSSchool.get(position).getSender();
                    bundle.putString("key_sender_phone", phone);//passing the phone number to reply screen.
                    bundle.putString("key_received_message", bulkSMSSchool.get(position).getMessage());
                    bundle.putString("key_date", bulkSMSSchool.get(position).getDate());
                    Intent i = new Intent(c, ReplyScreen.class);
                    i.putExtras(bundle);
                    c.startActivity(i);
                }
            });
        }

        // A new listener on each bind replaces the previous row's listener and captures this
        // bind's position.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(c, AdminNotificationDetailsScreen.class);
                // The row's id goes along, since this list may differ from the details screen's.
                intent.putExtra("notification_position", position);
                intent.putExtra("notification_id", bulkSMSSchool.get(position).getId());
                c.startActivity(intent);
            }
        });

        holder.card.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                for (int i = 0; i < bulkSMSSchool.size(); i++) {
                    new CheckBox(c);
                }
                return false;
            }
        });

    }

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
     * Matches the stored notification by its message and date, and changes the list and view only
     * when DBHelper reports success. notifyItemRangeChanged then rebinds the later rows, so their
     * captured positions shift down by one.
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
        Log.i("&&&", "&&&reply" + response.toString());
    }
}
