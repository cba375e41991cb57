/*
 * Holds one bus position for a map marker: id, name, coordinates, GPS time, fuel, creation time
 * and school id, all as strings. Each value is passed through the constructor unchanged and
 * exposed read-only. No parsing happens here, so callers convert the coordinate strings
 * themselves.
 */
package fidel.com.myrakshak.Utility;

import java.util.Date;

public class MarkerBus {
    private String busId;
    private String busName;
    private String latitude;
    private String longitude;
    private String timeOfGPS;
    private String fuel;
    private String createdOn;
    private Date createdOnDate;
    private Date timeOfGPSDate;
    private String schoolId;

    /**
     * Argument order differs from field order, with schoolId last after createdOn; all eight
     * values are plain strings, and swapping two still compiles.
     */
    public MarkerBus(String busId, String busName, String latitude, String longitude, String timeOfGPS, String fuel, String createdOn, String schoolId) {
            this.busId = busId;
            this.busName = busName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeOfGPS = timeOfGPS;
            this.fuel = fuel;
            this.createdOn = createdOn;
            this.schoolId = schoolId;
        }

    public String getBusId() {
        return busId;
    }
    public String getSchoolId() {
        return schoolId;
    }

    public String getBusName() {
        return busName;
    }

    public String getBusLatitude() {
        return latitude;
    }

    public String getBusLongitude() {
        return longitude;
    }

    public String getBusTimeOfGps() {
        return timeOfGPS;
    }

    public String getBusFuel() {
        return fuel;
    }

    public String getBusGPSCreatedOn() {
        return createdOn;
    }

    public Date getBusGPSCreatedOnDate() {
        return createdOnDate;
    }

    public Date getBusTimeOfGpsDate() {
        return timeOfGPSDate;
    }
}
