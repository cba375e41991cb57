package fidel.com.myrakshak.Model;

/**
 * Model class
 * For Route details
 */
public class Route {

    /**
     * dirty is a sync flag; isDirty treats any positive value as not yet synced.
     */
    private int id, routeId, busId, schoolId, count, dirty;
    private String routeName;

    /**
     * Leaves all ids at 0 and routeName null.
     */
    public Route(){

    }

    /**
     * Constructor for assigning Route values
     *
     * @param id Route id
     * @param routeName Route name
     * @param routeId Route id
     * @param busId Bus id
     * @param schoolId School Id
     * @param count Stops count
     * @param dirty Sync flag
     */
    public Route(int id, String routeName, int routeId, int busId, int schoolId, int count, int dirty) {
        this.id = id;
        this.routeName = routeName;
        this.routeId = routeId;
        this.busId = busId;
        this.schoolId = schoolId;
        this.count = count;
        this.dirty = dirty;
    }

    /**
     * Constructor for assigning Route values
     *
     * @param routeName Route name
     * @param routeId Route id
     * @param busId Bus id
     * @param schoolId School Id
     * @param count Stops count
     * @param dirty Sync flag
     */
    public Route(String routeName, int routeId, int busId, int schoolId, int count, int dirty) {
        this.routeName = routeName;
        this.routeId = routeId;
        this.busId = busId;
        this.schoolId = schoolId;
        this.count = count;
        this.dirty = dirty;
    }

    /**
     * Function to get Route id
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Function to get Route name
     *
     * @return routeName
     */
    public String getRouteName() {
        return routeName;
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
     * Function to get Bus id
     *
     * @return busId
     */
    public int getBusId() {
        return busId;
    }

    /**
     * Function to get School Id
     *
     * @return schoolId
     */
    public int getSchoolId() {
        return schoolId;
    }

    /**
     * Function to get Stops count
     *
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * Function to Sync flag
     *
     * @return dirty
     */
    public int getDirty() {
        return dirty;
    }

    /**
     * Function to set Route name
     *
     * @param routeName Route name value
     */
    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Function to set Route id
     *
     * @param routeId Route id value
     */
    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    /**
     * Function to set Bus id
     *
     * @param busId Bus id value
     */
    public void setBusId(int busId) {
        this.busId = busId;
    }

    /**
     * Function to School id
     *
     * @param schoolId school id value
     */
    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    /**
     * Function to set Total stops count
     *
     * @param count Stops count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Function to set Sync flag value
     *
     * @param dirty Sync flag value
     */
    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    /**
     * Function to verify Route details are synced or not
     *
     * @return boolean
     */
    public boolean isDirty() {
        // Any positive value counts as dirty, not just 1.
        return dirty > 0;
    }
}
