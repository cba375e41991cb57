package fidel.com.myrakshak.Model;

/**
 * Model class
 * For Route Stops details
 */
public class RouteConfig {

    private int id,routeId;
    private double lat,lng;

    /**
     * Throws NumberFormatException for non-numeric text and NullPointerException for null. No
     * object is created in that case.
     */
    public RouteConfig(int id,int routeId,String lat,String lng){
        this.id = id;
        this.routeId = routeId;
        this.lat = Double.parseDouble(lat);
        this.lng = Double.parseDouble(lng);
    }
    public RouteConfig(int id,int routeId,double lat,double lng){
        this.id = id;
        this.routeId = routeId;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Function to get Route Stop id
     *
     * @return id
     */
    public int getId() {
        return id;
    }
    /**
     * Function to get Route id
     *
     * @return routeId
     */
    public int getRouteId() {
        return routeId;
    }
    /**
     * Function to get Route Stop latitude
     *
     * @return latitude
     */
    public double getLatitude() {
        return lat;
    }
    /**
     * Function to get Route Stop longitude
     *
     * @return longitude
     */
    public double getLongitude() {
        return lng;
    }
    /**
     * Function to set Route id
     *
     * @param id Route id
     */
    public void setRouteId(int id){
        routeId = id;
    }
    /**
     * Function to set Route Stop latitude
     *
     * @param lat Route Stop latitude
     */
    public void setLatitude(double lat){
        this.lat = lat;
    }
    /**
     * Function to set Route Stop latitude
     *
     * @param lat Route Stop latitude
     */
    public void setLatitude(String lat){
        this.lat = Double.parseDouble(lat);
    }
    /**
     * Function to set Route Stop longitude
     *
     * @param lng Route Stop longitude
     */
    public void setLongitude(double lng){
        this.lng = lng;
    }
    /**
     * Function to set Route Stop longitude
     *
     * @param lng Route Stop longitude
     */
    public void setLongitude(String lng){
        this.lng = Double.parseDouble(lng);
    }

}
