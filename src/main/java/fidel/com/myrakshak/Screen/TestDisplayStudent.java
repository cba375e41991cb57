/*
 * Sends a fixed registration key and message as two name/value parameters through
 * CommunicationWorker when the activity is created, passing this activity as the delegate for the
 * reply. gotResponse does nothing with the result, and the shown code never reads the DBHelper,
 * student list or display list fields.
 */
package fidel.com.myrakshak.Screen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import fidel.com.myrakshak.Communication.CommunicationWorker;
import fidel.com.myrakshak.Communication.CommunicationWorkerDelegate;
import fidel.com.myrakshak.Database.DBHelper;
import fidel.com.myrakshak.Model.Student;
import fidel.com.myrakshak.R;

import java.util.ArrayList;

import org.json.JSONException;

public class TestDisplayStudent extends AppCompatActivity implements CommunicationWorkerDelegate{

    private DBHelper mydb = new DBHelper(this);
    private ArrayList<Student> stdList;

    private ArrayList<String> displayList;
    String url = "http://192.168.2.144/message.php";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_display_student);

        // Each entry is a two-element array holding the parameter name first, then its value.
        ArrayList<String[]> param = new ArrayList<String[]>();
        param.add(new String[]{"reg_key", "YOUR_GCM_REGISTRATION_ID"});
        param.add(new String[]{"msg", "Delete test1 "});
        new CommunicationWorker(url,param, null,TestDisplayStudent.this);
        Log.i("***","***hello");

    }

    @Override
    public void gotResponse(Object response, String status, String key) throws JSONException {

    }
}
