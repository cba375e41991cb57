package fidel.com.myrakshak.Model;

import fidel.com.myrakshak.R;

/**
 * Model Class
 * School details
 */
public class School {

    private int id,schoolId;
    /**
     * Coordinates are kept as unparsed strings.
     */
    private String schoolName,lat,lng,schoolInfo;
    private int icon = R.drawable.map_icon_school;

    /**
     * Constructor to set School details
     *
     * @param id record id
     * @param schoolName school name
     * @param schoolId school id
     * @param lat school latitude
     * @param lng School longitude
     */
    public School(int id, String schoolName,int schoolId, String lat, String lng) {
        this.id = id;
        this.schoolId = schoolId;
        this.schoolName = schoolName;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Constructor to set School details
     *
     * @param sId School id
     * @param schoolName school name
     * @param schoolInfo School details
     */
    public School(int sId, String schoolName,String schoolInfo){
        this.schoolId = sId;
        this.schoolName = schoolName;
        this.schoolInfo = schoolInfo;
    }

    /**
     * Function to get School record id
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Function to get School id
     *
     * @return school id
     */
    public int getSchoolId(){
        return schoolId;
    }

    /**
     * Function to get School name
     *
     * @return school name
     */
    public String getSchoolName() {
        return schoolName;
    }

    /**
     * Function to get School latitude
     *
     * @return School latitude
     */
    public String getLatitude() {
        return lat;
    }

    /**
     * Function to get School Longitude
     *
     * @return School longitude
     */
    public String getLongitude() {
        return lng;
    }

    /**
     * Function to get School information
     *
     * @return school details
     */
    public String getSchoolInfo(){
        return schoolInfo;
    }
}
