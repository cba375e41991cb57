/*
 * Holds one bus's daily analysis read from a JSON object in the constructor, plus staff and
 * student counts and names that callers set later through setters. isBusWorked parses the stored
 * on-day timestamp and reports whether it falls on the device's current calendar day. The
 * remaining methods only read or set fields, and apart from travelled distance, values are kept as
 * the JSON gave them.
 */
package fidel.com.myrakshak.Model;

import android.util.Log;

import fidel.com.myrakshak.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Model Class
 * Bus Analysis data
 */
public class BusAnalysis {

    /**
     * Key names looked up in the JSON object, and each must match the response field name exactly
     * for the read to succeed.
     */
    private static final String RESPONSE_ID = "id", RESPONSE_DEVICE_ID ="device_id", RESPONSE_BUS_ID = "bus_id", RESPONSE_IDLE_TIME = "idle_time",
            RESPONSE_ACTIVE_TIME = "active_time", RESPONSE_BUS_NAME = "bus_name", RESPONSE_DATE = "date", RESPONSE_CREATED_ON = "created_on",
            RESPONSE_UPDATED_ON = "updated_on", RESPONSE_ON_DAY_TIME = "on_day_time", RESPONSE_TOTAL_TRAVELLED_DISTANCE = "total_travelled_distance",
            RESPONSE_TOTAL_FUEL_CONSUMED = "total_fuel_consumed", RESPONSE_AVERAGE_FUEL_CONSUMED = "average_fuel_consumed",
            RESPONSE_AVERAGE_SPEED = "average_speed", RESPONSE_MAXIMUM_SPEED = "maximum_speed", RESPONSE_SPEED_LIMIT_CROSSED = "speed_limit_crossed_counter",
            RESPONSE_EMERGENCY_BREAK = "emergency_break_counter", RESPONSE_ERROR = "error", RESPONSE_STOP_LATITUDE = "stop_latitude",
            RESPONSE_STOP_LONGITUDE = "stop_longitude";
    /**
     * studentPresent, staffPresent and totalStudent never come from the JSON, so they stay 0 until
     * their setters run.
     */
    private int busId, activeTime, idleTime, studentPresent, staffPresent, totalStudent;
    /**
     * driver and attendant start as "" so their getters never return null, while the other strings
     * stay null if the constructor fails before reaching them.
     */
    private String busName, date, onDayTime, averageSpeed, maximumSpeed, speedLimit, emergencyBreak,driver="",attendant="";
    private int busIcon;
    private double travelledDistance, totalFuelConsumed, averageFuelConsumed;


    /**
     * Constructor to set bus values .
     *
     * @param busAnalysis JSON Object of bus values
     */
    public BusAnalysis(JSONObject busAnalysis) {
        // All reads share one try block, so a missing or mistyped key stops parsing there: fields
        // read earlier keep their values, later ones keep their defaults, and the object is still
        // built.
        try {
            // Set before any JSON read, so the icon is present even when parsing fails at the
            // first key.
            busIcon = R.drawable.map_icon_bus;
            busId = busAnalysis.getInt(RESPONSE_BUS_ID);
            activeTime = busAnalysis.getInt(RESPONSE_ACTIVE_TIME);
            idleTime = busAnalysis.getInt(RESPONSE_IDLE_TIME);
            busName = busAnalysis.getString(RESPONSE_BUS_NAME);
            onDayTime = busAnalysis.getString(RESPONSE_ON_DAY_TIME);
            date = busAnalysis.getString(RESPONSE_DATE);
            averageSpeed = busAnalysis.getString(RESPONSE_AVERAGE_SPEED);
            maximumSpeed = busAnalysis.getString(RESPONSE_MAXIMUM_SPEED);
            speedLimit = busAnalysis.getString(RESPONSE_SPEED_LIMIT_CROSSED);
            emergencyBreak = busAnalysis.getString(RESPONSE_EMERGENCY_BREAK);
            // Divides the received value by 1000, e.g. 12500 becomes 12.5.
            travelledDistance = busAnalysis.getDouble(RESPONSE_TOTAL_TRAVELLED_DISTANCE) / 1000; // KMs
            totalFuelConsumed = busAnalysis.getDouble(RESPONSE_TOTAL_FUEL_CONSUMED);
            averageFuelConsumed = busAnalysis.getDouble(RESPONSE_AVERAGE_FUEL_CONSUMED);
        } catch (Exception e) {
            Log.e("*** Error", e + "");
        }
    }

    /**
     * Function to verify if the bus record is of today's
     *
     * @return boolean
     */
    public boolean isBusWorked() {
        boolean isBusWorked = true;
        // A new formatter is made on each call, and only the date part of the result feeds the
        // comparison below.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try {
            // If the constructor failed before setting onDayTime it is null, parse throws, and the
            // catch makes the method return false.
            Date date = simpleDateFormat.parse(onDayTime);
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTime(date);
            // Compared in the device's current time zone, so a record stamped late yesterday
            // evening yields false even if it is only minutes old.
            Calendar today = Calendar.getInstance();

            // Verify if the record is of today's
            if (today.get(Calendar.ERA) == calendarDate.get(Calendar.ERA)
                    && today.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
                    && today.get(Calendar.MONTH) == calendarDate.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) == calendarDate.get(Calendar.DAY_OF_MONTH)
                    && today.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                isBusWorked = true;
            } else {
                isBusWorked = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("*** Error", e + "");
            // Any parse failure counts as not worked rather than letting the exception reach the
            // caller.
            isBusWorked = false;
        }
        return isBusWorked;
    }

    /**
     * Function to get Bus ID
     *
     * @return busId
     */
    public int getBusId() {
        return busId;
    }

    /**
     * Functon to get Bus Icon
     *
     * @return busIcon
     */
    public int getBusIcon() {
        return busIcon;
    }

    /**
     * Function to get Bus name
     *
     * @return busName
     */
    public String getBusName() {
        return busName;
    }

    // Functions to get and set Count of Driver and Attendance
    public int getStaffPresent() {
        return staffPresent;
    }

    public String getDriver() {
        return driver;
    }

    public String getAttendant() {
        return attendant;
    }

    public int getStudentPresent() {
        return studentPresent;
    }

    public int getTotalStudent() {
        return totalStudent;
    }

    /**
     * Counts and names here are supplied by callers after construction and are not checked against
     * the JSON values.
     */
    public void setStaffPresent(int staffPresent){
        this.staffPresent = staffPresent;
    }
    public void setStudentPresent(int studentPresent){
        this.studentPresent = studentPresent;
    }
    public void setTotalStudent(int totalStudent){
        this.totalStudent = totalStudent;
    }
    public void setDriver(String driver){
        this.driver = driver;
    }
    public void setAttendant(String attendant){
        this.attendant = attendant;
    }

    /**
     * Function to get last recorded time of bus
     *
     * @return onDayTime
     */
    public String getBusLastSeenTime() {
        // Returned as the raw string received, not reformatted.
        return onDayTime;
    }

    /**
     * Function to get Fuel consumed
     *
     * @return totalFuelConsumed
     */
    public double getFuelConsumed() {
        return totalFuelConsumed;
    }

    /**
     * Function to get Total travelled distance
     *
     * @return travelledDistance
     */
    public double getTravelledDistance() {
        // Already divided by 1000 in the constructor, so no further conversion is needed.
        return travelledDistance;
    }

    /**
     * Function to get Bus idle time
     *
     * @return idleTime
     */
    public int getBusIdleTime() {
        // Returned as received, with no unit conversion, unlike the travelled distance.
        return idleTime;
    }

    /**
     * Function to get Bus Active time
     *
     * @return activeTime
     */
    public int getBusActiveTime() {
        return activeTime;
    }
}
