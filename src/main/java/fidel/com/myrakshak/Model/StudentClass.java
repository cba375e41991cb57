package fidel.com.myrakshak.Model;

import java.util.ArrayList;

/**
 * Model Class
 * Student class details
 */
public class StudentClass {
    /**
     * Fields are public and can be set without the setters.
     */
    public String className;
    /**
     * Null until setDivisions is called; callers must check before iterating.
     */
    public ArrayList<StudentDivision> divisions;

    /**
     * Function to get class name
     *
     * @return className
     */
    public String getClassName() {
        return className;
    }

    /**
     * Function to set class name
     *
     * @param className class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Function to get class divisions
     *
     * @return divisions
     */
    public ArrayList<StudentDivision> getDivisions() {
        return divisions;
    }

    /**
     * Function to set class divisions
     *
     * @param divisions class divisions
     */
    public void setDivisions(ArrayList<StudentDivision> divisions) {
        this.divisions = divisions;
    }
}
