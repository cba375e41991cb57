/*
 * Holds one route stop with its point id, name, type and numeric coordinates, fixed at
 * construction; the constructor takes latitude and longitude after the name and type.
 */
package fidel.com.myrakshak.Utility;

public class MarkerStop {
    private String pointId;
    private double latitude;
    private double longitude;
    private String stopName;
    private String stopType;

    public MarkerStop(String pointId, String stopName, String stopType, double latitude, double longitude) {
        this.pointId = pointId;
        this.stopName = stopName;
        this.stopType = stopType;
        this.latitude = latitude;
        this.longitude=longitude;
    }

    public String getPointId() {
        return pointId;
    }

    public String getStopName() {
        return stopName;
    }

    public String getStopType() {
        return stopType;
    }

    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }



}
