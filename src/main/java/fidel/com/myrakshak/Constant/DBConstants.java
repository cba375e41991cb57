/*
 * Saves and reads string values in one private SharedPreferences file through a single shared
 * instance; a missing entry reads as the empty string.
 */
package fidel.com.myrakshak.Constant;

import android.content.Context;
import android.content.SharedPreferences;

public class DBConstants {

    /**
     * Created eagerly at class load. The class keeps no state of its own, so this instance only
     * gives callers one access point.
     */
    private static DBConstants instance = new DBConstants();

    //shared preference content
    public static final String SP_DATABASE = "database";
    public static final String SP_ID = "sp_id";
    public static final String SP_SCHOOL_ID = "school_id";
    /**
     * The trailing space belongs to the key, so a value saved under it must be read back with it.
     */
    public static final String SP_PHONE = "phone_no ";
    public static final String SP_LAST_OPEN_ACTIVITY = "last_open_activity";
    public static final String SP_STUDENT_PROFILE = "student_profile";
    public static final String SP_TOKEN = "token";
    public static final String SP_USER_TYPE = "user type";
    public static final String SP_DEF_VAL = "";
    public static final String SP_PASSWORD = "password";
    public static final String SP_DEVICE_ID = "device_id";

    public static final String SENDER_ID = "YOUR_SENDER_ID";


    public static DBConstants getInstance(){
        return instance;
    }

    /**
     * The file is named by SP_ID, not SP_DATABASE. The mode is private, and commit writes
     * synchronously, blocking the caller until stored.
     */
    public void saveValue(Context activity, String id, String value) {
        SharedPreferences settings = activity.getSharedPreferences(SP_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(id, value);
        editor.commit();
    }

    /**
     * Returns an empty string rather than null when the id was never saved, so callers cannot tell
     * an unset value from an empty one.
     */
    public String getValue(Context activity, String id) {
        SharedPreferences settings = activity.getSharedPreferences(SP_ID, Context.MODE_PRIVATE);
        return settings.getString(id, "");
    }
}
