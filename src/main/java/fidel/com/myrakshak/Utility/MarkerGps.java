/*
 * Holds one GPS fix of a bus, tying it to a school, bus and route. Its coordinates, time of fix,
 * speed and creation time are kept as strings exactly as passed in. Values are fixed at
 * construction, and the getters simply return them.
 */
package fidel.com.myrakshak.Utility;

import java.util.Date;

public class MarkerGps {
    private String gpsId;
    private String schoolId;
    private String busId;
    private String latitude;
    private String longitude;
    private String timeOfGPS;
    private String speed;
    private String routeId;
    private String createdOn;
    private Date createdOnDate;
    private Date timeOfGPSDate;

    /**
     * Nine string arguments in a fixed order: gps, school, bus, latitude, longitude, time, speed,
     * route, createdOn. Swapping two compiles silently, so match this order at every call site.
     */
    public MarkerGps(String gpsId, String schoolId, String busId, String latitude, String longitude, String timeOfGPS, String speed, String routeId, String createdOn) {
        this.gpsId = gpsId;
        this.schoolId = schoolId;
        this.busId = busId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeOfGPS = timeOfGPS;
        this.speed=speed;
        this.routeId=routeId;
        this.createdOn = createdOn;
    }

    public String getGpsId() {
        return gpsId;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getBusId() {
        return busId;
    }

    public String getGpsLatitude() {
        return latitude;
    }

    public String getGpsLongitude() {
        return longitude;
    }

    public String getTimeOfGps() {
        return timeOfGPS;
    }
    public String getGpsSpeed() {
        return speed;
    }
    public String getGpsRouteId() {
        return routeId;
    }

    public String getGpsCreatedOn() {
        return createdOn;
    }

    public Date getGpsCreatedOnDate() {
        return createdOnDate;
    }

    public Date getGpsDate(){
        return timeOfGPSDate;
    }

}
