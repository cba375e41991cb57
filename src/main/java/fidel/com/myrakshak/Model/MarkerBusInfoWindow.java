package fidel.com.myrakshak.Model;

import fidel.com.myrakshak.Utility.StaffInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Model Class
 * Information of Bus Marker and details of the bus
 */
public class MarkerBusInfoWindow {

    /**
     * routeName and routeType start as "" because their getters call equals on them. Passing null
     * through the setters makes those getters throw.
     */
    String busName="",error="",lastRecordedTime="",routeType="",routeName="",driver,driverPhone,attendant,attendantPhone;
    /**
     * driverPhone and attendantPhone stay null until setStaffInfo receives non-null info.
     */
    boolean isError;

    /**
     * Constructor to set bus details
     */
    public MarkerBusInfoWindow(){
        // Constructing the object clears any staff text and resets the old-record flag.
        clearStaffInfo();
        isError = false;
    }

    /**
     * Function to clear Driver and Attendance information
     */
    public void clearStaffInfo(){
        attendant = "";
        driver = "";
    }
    /**
     * Function to get Driver name
     */
    public String getDriver(){
        return driver;
    }
    /**
     * Function to get Driver phone number
     *
     * @return driverPhone
     */
    public String getDriverPhone(){
        return driverPhone;
    }
    /**
     * Function to get Attendee name
     */
    public String getAttendant(){
        return attendant;
    }
    /**
     * Function to get Attendee phone number
     *
     * @return attendantPhone
     */
    public String getAttendantPhone(){
        return attendantPhone;
    }

    /**
     * Function to set Bus route name
     *
     * @param routeName Route name
     */
    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Function to set Driver and Attendant information
     *
     * @param driverInfo Driver details
     * @param attendeeInfo Attendee details
     */
    public void setStaffInfo(StaffInformation driverInfo,StaffInformation attendeeInfo){
        // A null argument leaves that person's previous values unchanged.
        if(driverInfo!=null) {
            driverPhone = driverInfo.getMainPhone();
            driver = driverInfo.getStaffName();
            // The phone is appended only when non-empty, e.g. a name plus a phone gives "name
            // (phone)".
            if (!driverPhone.equals("")) {
                driver += " (" + driverPhone + ")";
            }
        }
        if(attendeeInfo!=null){
            attendantPhone =  attendeeInfo.getMainPhone();
            attendant =  attendeeInfo.getStaffName();
            if(!attendantPhone.equals("")){
                attendant += " ("+attendantPhone+")";
            }
        }
    }

    /**
     * Function to set bus details
     *
     * @param bName Bus Name
     * @param routeName Bus Route name
     * @param timings Morning/Afternoon route
     * @param lastRecordedTime Last Bus position recorded time
     */
    public void setValues(String bName, String routeName, String timings, String lastRecordedTime) {
        busName = bName;
        this.routeName = routeName;
        routeType = timings;
        this.lastRecordedTime = lastRecordedTime;

        // On a parse failure isError keeps its previous value. The raw fields above are still
        // stored.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date lastDate = simpleDateFormat.parse(lastRecordedTime);

            //Date and Time calendar object
            Calendar lastDateCalendar = Calendar.getInstance();
            // Only the date fields are copied. The time of day stays at the current time, so a
            // record from earlier today is never before today's midnight.
            lastDateCalendar.set(Calendar.DAY_OF_MONTH, lastDate.getDate());
            lastDateCalendar.set(Calendar.MONTH, lastDate.getMonth());
            lastDateCalendar.set(Calendar.YEAR, lastDate.getYear() + 1900);

            Calendar todaysDateCalendar = Calendar.getInstance();
            // Midnight at the start of today. Milliseconds are not cleared, which is harmless here
            // because only earlier dates fall below it.
            todaysDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todaysDateCalendar.set(Calendar.MINUTE, 0);
            todaysDateCalendar.set(Calendar.SECOND, 0);

            //Time in milliseconds of both objects
            long lastDateTimeInMillies = lastDateCalendar.getTimeInMillis();
            long todaysDateTimeInMillies = todaysDateCalendar.getTimeInMillis();

            // True only when the record's date is before today. A future date is not flagged.
            if(todaysDateTimeInMillies > lastDateTimeInMillies){
                isError = true;
            }else{
                isError = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Function to get Bus name
     *
     * @return bus name
     */
    public String getBusName() {
        return busName;
    }

    /**
     * Function to get Bus route name
     *
     * @return rotue name
     */
    public String getRouteName(){
        // A non-empty name gets a leading " Route " prefix, e.g. "12" becomes " Route 12". An
        // empty name is returned as "".
        return !routeName.equals("") ?" "+"Route "+routeName:routeName;
    }

    /**
     * Function to get Route type (Morning/Afternoon)
     *
     * @return route type
     */
    public String getRouteType(){
        // Adds a leading space when non-empty, so the value can be appended directly to other
        // text.
        return !routeType.equals("") ?" "+ routeType:routeType;
    }

    /**
     * Function to last recorded Bus position
     *
     * @return last recorded time
     */
    public String getLastRecordedTime() {
        return lastRecordedTime;
    }

    /**
     * Function to get Error if not of todays date
     * @return Error string
     */
    public String getError(){
        // The note text is returned only when isError is set; otherwise it is "".
        if(isError){
            error = "Note: This bus position\nis not of today's.";
        }else{
            error = "";
        }
        return error;
    }

    /**
     * Function to verify of record today's or old
     *
     * @return boolean
     */
    public boolean isError(){
        return isError;
    }
}
