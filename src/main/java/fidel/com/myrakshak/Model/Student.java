package fidel.com.myrakshak.Model;

/**
 * Model Class
 * Student details
 */
public class Student {

    private static final String KEY_SNAME = "sName", KEY_DIVISION = "division", KEY_BUS_NAME = "busName",
            KEY_CONTACT_NO = "contact_no", KEY_ALTERNATE_CONTACT_NO = "alternateConatcNo",
            KEY_ROUTE = "route", KEY_EMAIL_ID = "emailId",KEY_LATITUDE = "latitude",
            KEY_LONGITUDE = "lonitude", KEY_STUEDNT_ID = "studentId", KEY_ALERT_PREFES ="alert_preferences",
            KEY_CLASS = "className", KEY_STOP_NAME = "stopName";

    /**
     * Every field defaults to "" so the comparison methods below can call equals without a null
     * check. Setting any of them to null breaks that.
     */
    private String sName = "",division = "",busName = "", busNameReturn = "", contactNo = "", alternateConatcNo = "",
            emailId = "", alternateEmailId = "", stopName = "", stopNameReturn = "", landMark = "", route = "", routeName = "",
            routeReturnName = "", className = "", studentId = "", alertPrefs = "2", latitude = "", longitude = "";

    String smsFlag = "", schoolName = "", stopId = "", stopIdReturn = "", busId = "", busIdReturn = "", routeIdReturn="";

    /**
     * Set only by the one-argument constructor; null otherwise, and there is no getter.
     */
    String dbId;

    /**
     * Leaves dbId null; all other fields keep their defaults.
     */
    public Student() {
    }

    /**
     * Constructor to set DB id
     *
     * @param dbID DB ID
     */
    public Student(String dbID) {
        dbId = dbID;
    }

    /**
     * Function to get student name
     *
     * @return sName
     */
    public String getsName() {
        return sName;
    }

    /**
     * Function to set student name
     *
     * @param sName Student Name
     */
    public void setsName(String sName) {
        this.sName = sName;
    }


    /**
     * Function to get Division
     *
     * @return division
     */
    public String getDivision() {
        return division;
    }

    /**
     * Function to set Division
     *
     * @param  division Student Division
     */
    public void setDivision(String division) {
        this.division = division;
    }

    /**
     * Function to get Pickup Bus Name
     *
     * @return busName
     */
    public String getBus_name() {
        return busName;
    }

    /**
     * Function to set Pickup Bus name
     *
     * @param busName Pickup Bus Name
     */
    public void setBusname(String busName) {
        this.busName = busName;
    }


    /**
     * Function to get Drop Bus name
     *
     * @return busNameReturn
     */
    public String getBus_nameReturn() {
        return busNameReturn;
    }

    /**
     * Function to set Drop Bus Name
     *
     * @param busNameReturn Drop Bus name
     */
    public void setBusnameReturn(String busNameReturn) {
        this.busNameReturn = busNameReturn;
    }

    /**
     * Function to get Student Contact number
     *
     * @return contactNo
     */
    public String getContact_no() {
        return contactNo;
    }

    /**
     * Function to set Student Contact number
     *
     * @param contactNo contact number
     */
    public void setContact_no(String contactNo) {
        this.contactNo = contactNo;
    }

    /**
     * Function to get alternate contact number
     *
     * @return alternateConatcNo
     */
    public String getAlternateConatcNo() {
        return alternateConatcNo;
    }

    /**
     * Function to set alternate contact number
     *
     * @param alternateConatcNo alternate contact number
     */
    public void setAlternateConatcNo(String alternateConatcNo) {
        this.alternateConatcNo = alternateConatcNo;
    }

    /**
     * Function to get email id
     *
     * @return emailId
     */
    public String getEmailId() {
        return emailId;
    }

    /**
     * Function to set email id
     *
     * @param emailId Email ID
     */
    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /**
     * Function to get pickup stop name
     *
     * @return stopName
     */
    public String getStopName() {
        return stopName;
    }

    /**
     * Function to set pickup stop name
     *
     * @param stopName Pickup Stop name
     */
    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    /**
     * Function to get drop stop name
     *
     * @return stopNameReturn
     */
    public String getStopNameReturn() {
        return stopNameReturn;
    }

    /**
     * Function to set drop stop name
     *
     * @param stopNameReturn Drop Stop Name
     */
    public void setStopNameReturn(String stopNameReturn) {
        this.stopNameReturn = stopNameReturn;
    }

    /**
     * Function to get pickup route id
     *
     * @return route
     */
    public String getRoute() {
        return route;
    }

    /**
     * Function to set pickup route id
     *
     * @param route Pickup Route id
     */
    public void setRoute(String route) {
        this.route = route;
    }

    /**
     * Function to get pickup route name
     *
     * @return rotueName
     */
    public String getRouteName() {
        return routeName;
    }

    /**
     * Function to set pickup route name
     *
     * @param routeName Pickup Route name
     */
    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Function to get drop route name
     *
     * @return routeReturnName
     */
    public String getRouteReturnName() {
        return routeReturnName;
    }

    /**
     * Function to set drop route name
     *
     * @param routeReturnName Drop Route name
     */
    public void setRouteReturnName(String routeReturnName) {
        this.routeReturnName = routeReturnName;
    }

    /**
     * Function to get class name
     *
     * @return className
     */
    public String getClassName() {
        return className;
    }

    /**
     * Function to set class name
     *
     * @param className class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Function to get student id
     *
     * @return studentId
     */
    public String getStudentId() {
        return studentId;
    }

    /**
     * Function to set student id
     *
     * @param studentId student id
     */
    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    /**
     * Function to get student alert preferences
     *
     * @return alertPrefs
     */
    public String getAlertPrefs() {
        return alertPrefs;
    }

    /**
     * Function to set student alert preferences
     *
     * @param alertPrefs alert preference
     */
    public void setAlertPrefs(String alertPrefs) {
        this.alertPrefs = alertPrefs;
    }


    /**
     * Function to get Student Home latitude
     *
     * @return latitude
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * Function to set Student Home latitude
     *
     * @param latitude Student home latitude
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }


    /**
     * Function to get Student Home Longitude
     *
     * @return longitude
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * Function to set Student Home Longitude
     *
     * @param longitude Student home Longitude
     */
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Function to get School name
     *
     * @return schoolName
     */
    public String getSchoolName() {
        return schoolName;
    }

    /**
     * Function to set School name
     *
     * @param schoolName school name
     */
    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * Function to get SMS flag value
     *
     * @return smsFlag
     */
    public String getSmsFlag() {
        return smsFlag;
    }

    /**
     * Function to set SMS flag value
     *
     * @param smsFlag SMS Flag value
     */
    public void setSMSFlag(String smsFlag) {
        this.smsFlag = smsFlag;
    }

    /**
     * Function to get Drop route id
     *
     * @return routeIdReturn
     */
    public String getRouteIdReturn() {
        return routeIdReturn;
    }

    /**
     * Function to set Drop route id
     *
     * @param routeIdReturn Drop Route id
     */
    public void setRouteIdReturn(String routeIdReturn) {
        this.routeIdReturn = routeIdReturn;
    }

    /**
     * Function to get Pickup stop id
     *
     * @return stopId
     */
    public String getStopId() {
        return stopId;
    }

    /**
     * Function to set Pickup stop id
     *
     * @param stopId Pickup stop id
     */
    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    /**
     * Function to get Drop stop id
     *
     * @return stopIdReturn
     */
    public String getStopIdReturn() {
        return stopIdReturn;
    }

    /**
     * Function to set Drop stop id
     *
     * @param stopIdReturn Drop stop id
     */
    public void setStopIdReturn(String stopIdReturn) {
        this.stopIdReturn = stopIdReturn;
    }

    /**
     * Function to get Pickup bus id
     *
     * @return busId
     */
    public String getBusId() {
        return busId;
    }

    /**
     * Function to set Pickup bus id
     *
     * @param busId Pickup bus id
     */
    public void setBusId(String busId) {
        this.busId = busId;
    }

    /**
     * Function to get Drop Bus id
     *
     * @return busIdReturn
     */
    public String getBusIdReturn() {
        return busIdReturn;
    }

    /**
     * Function to set Drop Bus id
     *
     * @param busIdReturn Drop Bus id
     */
    public void setBusIdReturn(String busIdReturn) {
        this.busIdReturn = busIdReturn;
    }

    /**
     * Function to check if Drop bus is different than pick up bus
     *
     * @return boolean
     */
    public boolean isDropBusDifferentThanPickupBus() {
        return !busId.equals(busIdReturn) && !busIdReturn.equals("0") && !busIdReturn.equals("") ? true : false;
    }

    /**
     * Function to check if Drop Route is different than pickup Route
     *
     * @return boolean
     */
    public boolean isDropRouteDifferentThanPickupRoute() {
        return !route.equals(routeIdReturn) && !routeIdReturn.equals("0") && !routeIdReturn.equals("") ? true : false;
    }

    /**
     * Function to check if Drop Stop is different than pickup Stop
     *
     * @return boolean
     */
    public boolean isDropStopDifferentThanPickupStop() {
        return !stopId.equals(stopIdReturn) && !stopIdReturn.equals("0") && !stopIdReturn.equals("") ? true : false;
    }
}
