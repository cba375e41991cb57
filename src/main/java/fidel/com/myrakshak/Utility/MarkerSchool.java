/*
 * Holds a school's id, name, coordinates, status and SMS flag as strings for a map marker, all set
 * once by the constructor and read through getters.
 */
package fidel.com.myrakshak.Utility;

import java.util.Date;

public class MarkerSchool {
    private Date createdOnDate;
    private Date timeOfGPSDate;
    private String schoolId;
    private String schoolName;
    private String schoolLatitude;
    private String schoolLongitude;
    private String status;
    private String SMSflag;

    /**
     * Coordinates arrive as strings, unlike in MarkerStop and MarkerRouteConfig, and the status
     * and SMS flag are stored as given without any check.
     */
    public MarkerSchool(String schoolId, String schoolName, String schoolLatitude, String schoolLongitude, String status, String SMSflag) {
        this.schoolId = schoolId;
        this.schoolName = schoolName;
        this.schoolLatitude = schoolLatitude;
        this.schoolLongitude = schoolLongitude;
        this.status=status;
        this.SMSflag=SMSflag;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolLatitude() {
        return schoolLatitude;
    }

    public String getSchoolLongitude() {
        return schoolLongitude;
    }
    public String getSchoolStatus() {
            return status;
        }
    public String getSchoolSMSFlag() {
                return SMSflag;
            }

}
