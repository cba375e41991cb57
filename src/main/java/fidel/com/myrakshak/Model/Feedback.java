package fidel.com.myrakshak.Model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Model Class
 * Feedback details
 */
public class Feedback {

    private String subject,message,date,dateObject;
    /**
     * Stays 0 unless the four-argument setFeedback is used.
     */
    private int sync = 0;

    /**
     * A subject's position in this array gives its code: index + 1. Reordering or inserting
     * entries changes the codes of existing subjects.
     */
    private static final String[] FEEDBACK_TYPE = {"Regarding change in phone number.","Regarding modification of Student information."
            ,"About SMS receiving issues.", "Regarding feedback about My Rakshak Portal."};


    /**
     * Function to get feedback subjects
     *
     * @return feedback subject(FEEDBACK_TYPE)
     */
    public String [] getFeedbackSubjects(){
        // Returns the shared static array itself, so a change made by a caller affects every user
        // of it.
        return FEEDBACK_TYPE;
    }

    /**
     * Function to get feedback code
     *
     * @param subject Subject of feedback
     * @return Subject code
     */
    public static int getFeedbackCode (String subject) {
        int code = 0;
        for (int i=0;i<FEEDBACK_TYPE.length;i++){
            if (FEEDBACK_TYPE[i].equals(subject)) {
                code = i + 1;
                break;
            }
        }
            return code;
    }

    /**
     * Function to get feedback text
     *
     * @param code code of feedback
     * @return text
     */
    public static String getFeedbackText (String code) {
        String feedback = null;
        try{
            int sub_code = Integer.parseInt(code);
            feedback = FEEDBACK_TYPE[sub_code-1];
        }catch (Exception e){
            e.printStackTrace();
        }
            return feedback;
    }


    /**
     * Function to set feedback details
     *
     * @param subject Subject of feedback
     * @param message Message of feedback
     * @param date Date of feedback sent
     */
    public void setFeedback(String subject,String message,String date){
        this.subject = subject;
        this.message = message;
        // dateObject keeps the raw input string; this.date holds the reformatted day-month-year
        // text.
        this.dateObject = date;
        // Two patterns are tried in turn. If neither parses, the current date is used, so
        // this.date is always set.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-3M-dd HH:mm:ss");
        try {
            Date d = simpleDateFormat.parse(date);
            // getMonth() is zero-based and getYear() counts from 1900, hence the +1 and +1900.
            // Fields are not zero-padded.
            this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
        } catch (ParseException e) {
            e.printStackTrace();
            try{
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = simpleDateFormat1.parse(date);
                this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
            }catch(ParseException pe){
                Date d = new Date();
                this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
            }
        }
    }

    /**
     * Function to set feedback details
     *
     * @param subject Subject of feedback
     * @param message Message of feedback
     * @param date Date of feedback sent
     * @param sync Sync flag value
     */
    public void setFeedback(String subject,String message,String date,int sync){
        // Same parsing as the three-argument version, without the stack trace on the first
        // failure. It also stores the sync flag.
        this.subject = subject;
        this.message = message;
        this.dateObject = date;
        Log.i("&&&","&&&date in feedback"+date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-3M-dd HH:mm:ss");
        try {
            Date d = simpleDateFormat.parse(date);
            this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
        } catch (ParseException e) {
            try{
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d = simpleDateFormat1.parse(date);
                this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
            }catch(ParseException pe){
                Date d = new Date();
                this.date = d.getDate()+"-"+(d.getMonth()+1)+"-"+(d.getYear()+1900);
            }
        }
        this.sync = sync;
    }

    /**
     * Function to get subject value
     *
     * @return subject
     */
    public String getSubject(){
        return subject;
    }

    /**
     * Function to get message value
     *
     * @return message
     */
    public String getMessage(){
        return message;
    }

    /**
     * Function to get feedback date
     *
     * @return date
     */
    public String getFeedbackDate(){
        return date;
    }

    /**
     * Function to get feedback date object
     *
     * @return dateObject
     */
    public String getFeedbackDateObject(){
        return dateObject;
    }

    /**
     * Function to get Feedback sync flag value
     *
     * @return flag
     */
    public int getFeedbackSync(){
        return sync;
    }
}
