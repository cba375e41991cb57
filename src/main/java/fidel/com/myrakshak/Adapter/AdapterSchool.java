/*
 * Checkbox list of schools for bulk selection. Each row shows getSchoolName and is ticked when
 * params holds an entry for its position. A tick stores a {position, getSchool()} pair and raises
 * countSchoolSelect, an untick removes matching pairs and lowers it, and FragmentSchool.edtCount
 * shows the count after each click. The constructor empties params but leaves the count unchanged.
 */
package fidel.com.myrakshak.Adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fidel.com.myrakshak.Fragment.FragmentSchool;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterSchool extends RecyclerView.Adapter<AdapterSchool.ViewHolder>

{
    public HashMap<String, String> requestParam;

    FragmentSchool fragment;
    /**
     * Ticked {position, school value} pairs, static so they can be read without an adapter
     * reference; each new adapter starts it empty.
     */
    public static ArrayList<String[]> params;
    /**
     * Count of ticked schools; it is only lowered while above zero and is not reset by the
     * constructor.
     */
    public static int countSchoolSelect = 0;

    ArrayList<Notifications> school;

    public AdapterSchool(ArrayList<Notifications> schoolList, FragmentSchool fragment) {
        this.fragment = fragment;
        school = schoolList;
        params = new ArrayList <String[]>();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bulk_list_item, parent, false);

        requestParam = new HashMap<String, String>();

        ViewHolder vh = new ViewHolder(v);
        return vh;

    }


    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        holder.txtSchoolName.setText(school.get(position).getSchoolName());//setting name of school
        holder.selectImage.setImageResource(R.drawable.icon_bulk_school);
        // A recycled row shows whether its own school is ticked.
        boolean ticked = false;
        // For example, an entry {"2", …} makes row 2 show ticked; only the position is compared.
        for (String[] entry : params) if (entry[0].equals(position + "")) ticked = true;
        // setChecked does not fire the click listener, so restoring the state adds nothing to
        // params.
        holder.checkSchool.setChecked(ticked);
        holder.checkSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((CheckBox) v).isChecked()) {
                    // Stores getSchool(), not the name shown on the row.
                    params.add(new String[]{position+"", school.get(position).getSchool()});
                    Log.i("&&&","***in get"+school.get(position).getSchool());


                    countSchoolSelect++;
                }else{
                    if (countSchoolSelect > 0) {
                        countSchoolSelect--;
                    }
                    // The key uses the same getSchool value as the tick, so it equals the stored
                    // pair.
                    String[] key =  {position+"", school.get(position).getSchool()};
                    for (int i = 0; i < AdapterSchool.params.size(); i++){
                        String[] entry = AdapterSchool.params.get(i);
                        Log.i("***","***"+countSchoolSelect);
                        // A pair matches only when both position and school value are equal.
                        if (key[0].equals(entry[0]) && key[1].equals(entry[1]))
                            params.remove(i);
                    }
                }

                // The label is the select_school string followed by the count.
                FragmentSchool.edtCount.setText(fragment.getString(R.string.select_school)+countSchoolSelect);
            }
        });
    }



    @Override
    public int getItemCount() {
        return school.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtSchoolName;
        CheckBox checkSchool;

        ImageView selectImage;

        public ViewHolder(View v) {
            super(v);
            txtSchoolName = (TextView) v.findViewById(R.id.txt);
            checkSchool = (CheckBox) v.findViewById(R.id.check);
            selectImage = (ImageView) v.findViewById(R.id.listImage);
        }
    }
}
