/*
 * Holds one staff record (staff, bus and school ids, card uid, name, two phone numbers, type and
 * trigger time), filled by a single setValues call and read back through getters.
 */
package fidel.com.myrakshak.Utility;

public class StaffInformation {
    private String triggerDateTime = "";
    private String type = "";
    private String alternatePhone = "";
    private String mainPhone = "";
    private String staffName  = "";
    private String cardUid = "";
    private int schoolId = 0;
    private int busId = 0;
    private int staffId = 0;

    /**
     * The parameters come in a different order from the field declarations: staffId, card uid,
     * name, main phone, alternate phone, type, trigger time, then busId and schoolId. Until this
     * is called, the strings read as empty and the ids as 0.
     */
    public void setValues(int staffIdParameter,String cardUidParameter,String staffNameParameter,String mainPhoneParameter,String alternatePhoneParameter,String typeParameter,String triggerDateTimeParameter,int busIdParameter,int schoolIdParameter){
        staffId = staffIdParameter;
        busId = busIdParameter;
        schoolId = schoolIdParameter;
        cardUid = cardUidParameter;
        staffName = staffNameParameter;
        mainPhone = mainPhoneParameter;
        alternatePhone = alternatePhoneParameter;
        type = typeParameter;
        triggerDateTime = triggerDateTimeParameter;
    }

    public int getStaffId(){
        return  staffId;
    }
    public int getBusId(){
        return  busId;
    }
    public int getSchoolId(){
        return  schoolId;
    }
    public String getCardUid(){
        return  cardUid;
    }
    public String getStaffName(){
        return staffName;
    }
    public String getMainPhone(){
        return mainPhone;
    }
    public String getAlternatePhone(){
        return alternatePhone;
    }
    public String getType(){
        return type;
    }
    public String getTriggerDateTime(){
        return triggerDateTime;
    }
}
