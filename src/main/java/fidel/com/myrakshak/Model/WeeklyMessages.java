/*
 * Holds one weekly message record: it keeps the constructor arguments as given and derives display
 * date and time strings from the creation timestamp, and the getters only return stored fields.
 */
package fidel.com.myrakshak.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WeeklyMessages {
    String subject;
    String message;
    String phone;
    String email;
    String smsStatus;
    String route;
    String routeType;
    String busName;
    String createdOn;
    String date;
    String time;
    String contactId;

    public WeeklyMessages(String strSubject, String strMsg, String strPhone, String busName, String routeId, String strRouteType, String smsStatus, String cratedon) {
        this.subject = strSubject;
        this.message = strMsg;

        this.phone = strPhone;
        this.busName = busName;
        this.route = routeId;
        this.routeType = strRouteType;
        this.smsStatus = smsStatus;
        this.createdOn = cratedon;

        // The creation timestamp must match this pattern. getMonth is zero-based, so one is added,
        // and getYear counts from 1900, so 1900 is added. No part is zero-padded, so nine seconds
        // prints as 9, not 09.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(cratedon);
            this.date = date.getDate() + "-" + (date.getMonth() + 1) + "-" + (date.getYear() + 1900);
            this.time = date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();
        } catch (ParseException e) {
            // An unparsable timestamp falls back to the current device time for date and time,
            // while createdOn still keeps the raw string.
            e.printStackTrace();
            Date date = new Date();
            this.date = date.getDate() + "-" + (date.getMonth() + 1) + "-" + (date.getYear() + 1900);
            this.time = date.getHours() + ":" + date.getMinutes() + ":" + date.getSeconds();
        }
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getPhone() {
        return phone;
    }

    public String getBus() {
        return busName;
    }

    public String getRoute() {
        return route;
    }

    public String getRouteType() {
        return routeType;
    }

    /**
     * The constructor never sets email, so this returns null.
     */
    public String getEmail() {
        return email;
    }

    public String getSmsStatus() {
        return smsStatus;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

}
