/*
 * Holds one point of a configured route: its record, route and school ids, its sequence number
 * within the route, a creation time and its coordinates. Unlike the bus and GPS markers, latitude
 * and longitude are doubles, so callers parse them before constructing.
 */
package fidel.com.myrakshak.Utility;

import java.util.Date;

public class MarkerRouteConfig {

    private String recordId;
    private String routeId;
    private String schoolId;
    private String sequenceNo;
    private double latitude;
    private double longitude;
    private String createdOn;
    private Date createdOnDate;

    /**
     * The coordinates come last, after createdOn, and sequenceNo stays a string, so comparing two
     * sequence numbers is textual unless the caller parses them.
     */
    public MarkerRouteConfig(String recordId, String routeId, String schoolId, String sequenceNo, String createdOn, double latitude, double longitude) {
        this.recordId = recordId;
        this.routeId = routeId;
        this.schoolId = schoolId;
        this.sequenceNo = sequenceNo;
        this.createdOn = createdOn;
        this.latitude = latitude;
        this.longitude=longitude;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSequenceNo() {
        return sequenceNo;
    }

    public String getCreatedOn() {
        return createdOn;

    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }



}
