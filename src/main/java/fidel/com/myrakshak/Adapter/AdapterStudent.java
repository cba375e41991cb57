/*
 * Shows one row per student, with the student's name and a radio button, and opens ProfileScreen1
 * for the student whose button is tapped. The tap handler picks where the student comes from by
 * the static ListScreen.flag: when it is set, the student is looked up by id through DBHelper;
 * otherwise a new Student is built from the tapped list item's fields. Either way callActivity
 * puts only the student id into the intent, under the key detail_receivable. The DBHelper is
 * created in onCreateViewHolder, so it exists before any row can be tapped.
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
import android.widget.RadioButton;
import android.widget.TextView;

import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;
import fidel.com.myrakshak.Screen.ParentScreen.ListScreen;
import fidel.com.myrakshak.Screen.ParentScreen.ProfileScreen1;
import fidel.com.myrakshak.Utility.GeneralManager;

import java.util.ArrayList;

public class AdapterStudent extends RecyclerView.Adapter<AdapterStudent.ViewHolder> {

    Context context;
    /**
     * Backing list, kept by reference from the constructor; its size is the row count, and rows
     * are read from it by index both on bind and again on tap.
     */
    ArrayList<Student> std;
    View v;
    private DBHelper mydb;
    Bundle bundle;
    /**
     * Scratch values shared by every row; each tap on the non-database path overwrites them with
     * the tapped student's fields, so they hold the last tapped student.
     */
    String studentId, strName, strClass, strDivi, strContact, strAlternateContact, strEmail, strLatitude, strLonitude, strBusName, strRoute, strRouteName, strStop;

    GeneralManager general;

    public AdapterStudent(ArrayList<Student> stdList, Context c) {
        std = stdList;
        context = c;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public TextView sTextName;
        public RadioButton selectStd;

        public ViewHolder(View v) {
            super(v);
            sTextName = (TextView) v.findViewById(R.id.textName);
            card = (CardView) v.findViewById(R.id.stdCard);
            selectStd = (RadioButton) v.findViewById(R.id.selectStd);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student_list, parent, false);

        // creating ViewHolder
        ViewHolder vh = new ViewHolder(v);
        // Replaced by a new DBHelper each time a holder is created; the tap handler's database
        // lookup uses whichever instance is current when the tap happens.
        mydb = new DBHelper(context);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.sTextName.setText(std.get(position).getsName());

        // The listener keeps the position given at bind time, so a tap reads whatever student sits
        // at that index of std when the tap happens.
        holder.selectStd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ListScreen.flag) {
                    String id = std.get(position).getStudentId();
                    // Only a student found in the database opens the profile; if getStudent
                    // returns null the tap does nothing else and the button stays checked.
                    Student student = mydb.getStudent(id);
                    if (student != null) {
                        // Unchecking before leaving lets the row be tapped again on return, since
                        // a checked RadioButton does not uncheck itself on a second tap.
                        holder.selectStd.setChecked(false);
                        callActivity(student);
                    }
                } else {
                    Log.i("***", "***from net");
                    bundle = new Bundle();
                    studentId = std.get(position).getStudentId();

                    strName = std.get(position).getsName();
                    strClass = std.get(position).getClassName();
                    strDivi = std.get(position).getDivision();
                    strContact = std.get(position).getContact_no();
                    strAlternateContact = std.get(position).getAlternateConatcNo();
                    strEmail = std.get(position).getEmailId();
                    strLatitude = std.get(position).getLatitude();
                    strLonitude = std.get(position).getLongitude();
                    strBusName = std.get(position).getBus_name();
                    strRoute = std.get(position).getRoute();
                    strRouteName = std.get(position).getRouteName();
                    strStop = std.get(position).getStopName();


                    holder.selectStd.setChecked(false);
                    // This local std shadows the adapter's list field for the rest of the handler;
                    // the new Student carries every field read above.
                    final Student std = new Student();
                    std.setStudentId(studentId);
                    std.setsName(strName);
                    std.setClassName(strClass);
                    std.setDivision(strDivi);
                    std.setContact_no(strContact);
                    std.setAlternateConatcNo(strAlternateContact);
                    std.setEmailId(strEmail);
                    std.setLatitude(strLatitude);
                    std.setLongitude(strLonitude);
                    std.setBusname(strBusName);
                    std.setRoute(strRoute);
                    std.setRouteName(strRouteName);
                    std.setStopName(strStop);

                    callActivity(std);
                }
            }
        });
    }

    /**
     * Starts ProfileScreen1 from the adapter's context, passing only the student's id; the screen
     * receives no other field of the Student.
     */
    private void callActivity(Student std) {
        Bundle bundle = new Bundle();
        Intent i = new Intent(context, ProfileScreen1.class);
        bundle.putString("detail_receivable", std.getStudentId());
        i.putExtras(bundle);
        context.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return std.size();
    }

}
