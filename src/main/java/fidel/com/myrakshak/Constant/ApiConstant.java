/*
 * Holds the endpoint URLs the app calls and the string keys that tag requests. All values are
 * fixed once the class initializes.
 */
package fidel.com.myrakshak.Constant;

/**
 * Endpoint URLs and request keys. Every endpoint is built on HOST, which the system property
 * "myrakshak.host" may set; parent endpoints hang from PARENT_HOST and admin ones from ADMIN_HOST.
 */
public class ApiConstant {


    /**
     * Read once at class initialization, so the property must be set before this class is first
     * touched. Later changes to it have no effect.
     */
    public static final String HOST = System.getProperty("myrakshak.host", "https://tracker.example");

    public static final String PARENT_HOST = HOST + "/mobileapp/native/";
    /**
     * Admin endpoints sit one level below the parent path, so each admin path is the parent path
     * followed by admin/.
     */
    public static final String ADMIN_HOST = PARENT_HOST + "admin/";

    public static final String WS_ADMIN_BUS_TRAVELLED_DETAILS = ADMIN_HOST + "bus_travelled_details.php";
    /**
     * Unlike the other endpoints, this one is a fixed address and does not follow the host
     * property.
     */
    public static final String PARENT_ONLINE_HELP="https://tracker.example/help/support/";
    public static final String WS_ADMIN_ALL_BUSES = ADMIN_HOST + "buslocation.php";
    /**
     * WS_ADMIN_ALL_SCHOOLS and WS_ADMIN_SCHOOL_URL resolve to the same endpoint, as do
     * WS_CHANGE_Password and WS_STUDENT_PROFILE_EDIT.
     */
    public static final String WS_ADMIN_ALL_SCHOOLS = ADMIN_HOST + "school.php";
    public static final String WS_ADMIN_BUS_LIST = ADMIN_HOST + "bus_route.php";
    public static final String WS_ADMIN_BUS_ASSIGN = ADMIN_HOST + "busAssign.php";
    public static final String WS_ADMIN_STAFF_PRESENT = ADMIN_HOST + "staffpresent.php";
    public static final String WS_ADMIN_STUDENT_PRESENT = ADMIN_HOST + "studentpresent.php";
    public static final String WS_BULK_NOTIFICATION = ADMIN_HOST + "bulknotification.php";
    public static final String WS_ADMIN_SCHOOL_URL = ADMIN_HOST + "school.php";


    public static final String WS_LOGIN = PARENT_HOST + "login.php";
    public static final String WS_BUS_TRACE_URL = PARENT_HOST + "busTrace.php";
    public static final String WS_SCHOOL_URL = PARENT_HOST + "school.php";
    public static final String WS_STUDENT_LIST = PARENT_HOST + "selectStudent.php";
    public static final String WS_BUS_ASSIGN = PARENT_HOST + "busAssign.php";
    public static final String WS_LOGOUT = PARENT_HOST + "logout.php";

    public static final String WS_NOTIFICATION = PARENT_HOST + "notification.php";
    public static final String WS_FEEDBACK = PARENT_HOST + "feedback.php";

    public static final String WS_WEEKLY_SMS = PARENT_HOST + "smshistory.php";

    public static final String WS_CHANGE_Password = PARENT_HOST + "profile.php";
    public static final String WS_STUDENT_PROFILE_EDIT = PARENT_HOST + "profile.php";


    /**
     * Parent replies go to the admin feedback endpoint, not to the parent one at WS_FEEDBACK.
     */
    public static final String WS_PARENT_REPLY = ADMIN_HOST + "feedback.php";


    public static final String WS_UPDATE = PARENT_HOST + "version/file_version.php";

    /*
        ......................KEY FOR PARAMETER START HERE.........................
     */
    public static final String KEY_UPDATE = "update app";

    /**
     * The trailing spaces in KEY_PROFILE_EDIT and KEY_GET_CLASS belong to the values, so the same
     * key written without them is a different string.
     */
    public static final String KEY_LOGIN_SCREEN = "login screen";

    public static final String KEY_PROFILE_EDIT = "edit_profile ";
    public static final String KEY_CHANGE_PASSWORD = "change password";

    public static final String KEY_STUDENT_LIST = "list student";
    public static final String KEY_ROUTE_LIST_BY_BUS_ID = "route_list_by_bus_id";

    public static final String KEY_ADMIN_SCHOOL_URL = "adminSchoolid";
    public static final String KEY_ADMIN_BUS_LIST = "busList";
    public static final String KEY_GET_CLASS = "class_division ";

    public static final String KEY_BULK_NOTIFICATION_ROUTE = "routewise";
    public static final String KEY_BULK_NOTIFICATION_SCHOOL = "schoolwise";
    public static final String KEY_BULK_NOTIFICATION_BUS = "buswise";


    /*
        ......................KEY FOR PARAMETER END HERE.........................
     */
}
