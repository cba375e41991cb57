package fidel.com.myrakshak.Model;

/**
 * Model Class
 * Student division details
 */
public class StudentDivision {


    /**
     * Public and null until set; the setter adds no checks.
     */
    public String division;

    /**
     * Function to get class division
     *
     * @return division
     */
    public String getDivision() {
        return division;
    }

    /**
     * Function to set class division name
     *
     * @param division division name
     */
    public void setDivision(String division) {
        this.division = division;
    }


}
