package fidel.com.myrakshak.Model;

import fidel.com.myrakshak.R;

/**
 * Model Class
 * Bus data with Bus Id, Bus name,Bus_number and Bus relay id
 */
public class DailyBus {

    private int busId;
    private String busName, busNumber, relayId;
    private int icon = R.mipmap.drawer_bus;

    /**
     * Constructor to set bus id, bus name and bus number.
     *
     * @param busId Bus ID
     * @param busName Bus Name
     * @param busNumber Bus Number
     * @param relayId Bus relay ID
     */

    public DailyBus(int busId, String busName, String busNumber, String relayId) {
        this.busId = busId;
        this.busName = busName;
        this.busNumber = busNumber;
        // relayId is stored as given, with no parsing or null check.
        this.relayId =relayId;
    }

    /**
     * Function to return bus id
     *
     * @return busId
     */
    public int getBusId() {
        return busId;
    }

    /**
     * Function to return bus name
     *
     * @return busName
     */
    public String getBusName() {
        return busName;
    }


    /**
     * Function to return bus number
     *
     * @return busNumber
     */
    public String getBusNumber() {
        return busNumber;
    }

    public String getBusRelayId(){
        return relayId;
    }
}
