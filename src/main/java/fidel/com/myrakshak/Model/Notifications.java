/*
 * Mutable bean with a no-argument constructor, a constructor that parses an id string, and a
 * getter and setter per field, and no other logic. The same class carries message fields (sender,
 * receiver, text, read flag) and target fields (busId, route, school, routeIds), so a given object
 * may leave many of them null or zero.
 */
package fidel.com.myrakshak.Model;

import java.util.ArrayList;

/**
 * A bulk message row (school_wise_bulk) or a bus, school or route that a bulk message can go to. A top-level message has parentId 0; a reply holds the id of its message.
 */
public class Notifications {
    /**
     * Numeric row id. The String constructor fills it through Integer.parseInt, so "12" gives 12,
     * and a non-numeric string throws NumberFormatException instead of building the object.
     */
    private int id;
    private int parentId;
    private String sender;
    private String senderName;
    private String schoolName;
    private String receiver;
    private String receiverName;
    private String status;
    private String date;
    private String message;
    private String messageType;
    /**
     * Kept as a String, unlike the int id and parentId, so nothing here parses it or compares it
     * as a number.
     */
    private String parentFeedbackId;
    /**
     * Read flag stored as an int. AdminDashboardTest inserts one row with 0 and one with 1 and
     * expects the dashboard's unread figure to become 1.
     */
    private int isRead;
    /**
     * Bus id kept as a String, while the row id is an int.
     */
    private String busId;
    private String busName;
    private String route;
    private String school;
    /**
     * Stays null until setRouteIds is called.
     */
    private ArrayList<Route> routeIds;

    public Notifications() {
    }

    public Notifications(String id) {
        this.id = Integer.parseInt(id);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getParentFeedbackId() {
        return parentFeedbackId;
    }

    public void setParentFeedbackId(String parentFeedbackId) {
        this.parentFeedbackId = parentFeedbackId;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getBusId() {
        return busId;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public String getBusName() {
        return busName;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes this object
     * too.
     */
    public ArrayList<Route> getRouteIds() {
        return routeIds;
    }

    public void setRouteIds(ArrayList<Route> routeIds) {
        this.routeIds = routeIds;
    }
}
