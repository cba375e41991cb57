/*
 * Mutable bean for one received parent message, with a getter and setter per field and no logic of
 * its own. isShown and isDeleted are kept as strings, not booleans. NotificationDetailsScreen
 * reads the text, date and sender through getMsg, getDate and getMSgFrom.
 */
package fidel.com.myrakshak.Model;

/**
 * A message received by a parent, as stored in the notification table.
 */
public class Notify {
    private int id;
    private String msgFrom;
    private String msgFromName;
    private String msg;
    private String msgType;
    private String date;
    private String contact;
    private String isShown;
    private String isDeleted;

    public Notify() {
    }

    /**
     * Sets only the id; every other field stays null until its setter runs.
     */
    public Notify(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The getter is spelled getMSgFrom while its setter is setMsgFrom, so callers must use both
     * names as written.
     */
    public String getMSgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMSgFromName() {
        return msgFromName;
    }

    public void setMsgFromName(String msgFromName) {
        this.msgFromName = msgFromName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getIsShown() {
        return isShown;
    }

    public void setIsShown(String isShown) {
        this.isShown = isShown;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }
}
