/*
 * Keeps the app's local data in one SQLite database with seven tables: parent notifications,
 * students, feedback, threaded school messages, routes, route stop coordinates and schools. Every
 * table is built in createTables from the column-name constants, and onUpgrade drops and rebuilds
 * them all, so a schema version change clears every stored row. Each public method opens the
 * database through the SQLiteOpenHelper getters, runs one statement or query, and copies cursor
 * rows to or from model objects field by field. The feedback methods scope their rows to a phone
 * number read through DBConstants with the stored context. The two message-count methods share the
 * static count field.
 */
package fidel.com.myrakshak.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fidel.com.myrakshak.Constant.DBConstants;
import fidel.com.myrakshak.Model.Feedback;
import fidel.com.myrakshak.Model.Notifications;
import fidel.com.myrakshak.Model.Notify;
import fidel.com.myrakshak.Model.Route;
import fidel.com.myrakshak.Model.RouteConfig;
import fidel.com.myrakshak.Model.Student;

import java.util.ArrayList;

/**
 * The framework calls onCreate when the database file is first created and onUpgrade when the
 * version given to super is higher than the stored one; every other method here opens the database
 * on demand through getReadableDatabase or getWritableDatabase.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Written only by countALLBulkMsg and countUnReadMessages, which both reset it to zero before
     * tallying. Being static, it is one value for every DBHelper instance, and after a count it
     * holds that method's raw loop tally, which is one more than the value the method returned.
     */
    public static int count = 0;
    /**
     * The file name SQLiteOpenHelper opens; a different name would open a separate, empty database
     * file and leave the rows in this one unread.
     */
    public static final String DATABASE_NAME = "rakshak.db";
    //====================================message ======================================
    public static final String NOTIFICATION_TABLE_NAME = "notification";
    /**
     * These strings are the literal column names in the stored schema. Because createTables uses
     * IF NOT EXISTS, editing a value changes the schema only for a freshly created database or
     * after onUpgrade rebuilds the tables; an existing table keeps its old column names and
     * queries that use the new name would fail.
     */
    public static final String NOTIFICATION_COLUMN_ID = "id";
    public static final String NOTIFICATION_COLUMN_MESSAGE = "message";
    /**
     * Stored as text, like the deleted flag below, so the values written through insertMsg are
     * kept exactly as the Notify getters return them.
     */
    public static final String NOTIFICATION_COLUMN_SHOWN = "shown";
    public static final String NOTIFICATION_COLUMN_MESSAGE_TYPE = "message_type";
    public static final String NOTIFICATION_COLUMN_PHONE = "phone";
    /**
     * getNotifications keeps only rows whose value is the text '0', and deleteNofitfy sets it to
     * '1', so a row leaves that list only through this flag and is still returned by
     * getAllNotifications.
     */
    public static final String NOTIFICATION_COLUMN_DELETED = "deleted";
    /**
     * Declared datetime but compared as text by the ORDER BY clauses and by the BETWEEN range in
     * getWeeklyNotifications, so values must be written in a form that sorts by time, such as
     * SQLite's 'YYYY-MM-DD HH:MM:SS', for newest-first lists and the weekly window to come out
     * right.
     */
    public static final String NOTIFICATION_COLUMN_DATE = "date";
    public static final String NOTIFICATION_MESSAGE_FROM = "message_from";
    public static final String NOTIFICATION_MESSAGE_FROM_NAME = "message_from_name";
    //============================================ student ===============================
    public static final String STUDENT_TABLE_NAME = "student";
    public static final String STUDENT_COLUMN_ID = "id";
    /**
     * Primary key of the school_wise_bulk table, even though it sits among the student columns;
     * parent_id values in that table refer to it, and updateReadMessage and
     * getMessageAndChildMessages select rows by it.
     */
    public static final String SENDER_COLUMN_ID = "school_bulk_id";
    public static final String STUDENT_ID = "student_id";
    public static final String STUDENT_SCHOOL_ID = "school_id";
    public static final String STUDENT_NAME = "student_name";
    public static final String STUDENT_BUS_NAME = "bus_name";
    public static final String STUDENT_BUS_NAME_RETURN = "bus_name_return";
    public static final String STUDENT_BUS_ID = "bus_id";
    public static final String STUDENT_BUS_ID_RETURN = "bus_id_return";
    public static final String STUDENT_ROOT_ID = "root_id";
    public static final String STUDENT_ROOT_ID_RETURN = "root_id_return";
    public static final String STUDENT_ROUTE_NAME = "route_name";
    public static final String STUDENT_ROUTE_NAME_RETURN = "route_name_return";
    public static final String STUDENT_STOP_ID = "stop_id";
    public static final String STUDENT_STOP_ID_RETURN = "stop_id_return";
    public static final String STUDENT_STOP_NAME = "stop_name";
    public static final String STUDENT_STOP_NAME_RETURN = "stop_name_return";
    public static final String STUEDNT_CLASS = "class_name";
    public static final String STUEDNT_DIVISION = "division";
    public static final String STUEDNT_CONTACT_ID = "conatc_id";
    public static final String STUDENT_ALTERNATE_CONTACT = "altenate_contact";
    public static final String STUEDNT_ALERT_PREFES = "alert_preferences";
    public static final String STUEDNT_SMS_FLAG = "sms";
    public static final String STUEDNT_LATITUDE = "latitude";
    public static final String STUEDNT_LONGITUDE = "longitude";
    /**
     * The feedback table's primary key is declared with STUDENT_COLUMN_ID, so it is also named id.
     */
    public static final String FEEDBACK_TABLE_NAME = "feedback";
    public static final String ROUTES_TABLE_NAME = "routes";
    public static final String ROUTES_COLUMN_ID = "id";
    public static final String ROUTES_COLUMN_NAME = "name";
    public static final String ROUTES_COLUMN_ROUTE = "route_id";
    public static final String ROUTES_COLUMN_BUS = "bus_id";
    public static final String ROUTES_COLUMN_SCHOOL = "school_id";
    /**
     * The count and dirty columns are copied between the routes table and Route without this class
     * reading any meaning into them.
     */
    public static final String ROUTES_COLUMN_COUNT = "count";
    public static final String ROUTES_COLUMN_DIRTY = "dirty";
    /**
     * Each routes_config row stores one latitude/longitude pair as text and is linked to a route
     * through route_id, the route's own identifier, not the routes table's autoincrement id.
     */
    public static final String ROUTE_CONFIG_TABLE_NAME = "routes_config";
    public static final String ROUTE_CONFIG_COLUMN_ID = "id";
    public static final String ROUTE_CONFIG_COLUMN_ROUTE = "route_id";
    public static final String ROUTE_CONFIG_COLUMN_LAT = "stop_latitude";
    public static final String ROUTE_CONFIG_COLUMN_LNG = "stop_longitude";
    public static final String SCHOOL_TABLE_NAME = "schools";
    public static final String SCHOOL_COLUMN_ID = "id";
    public static final String SCHOOL_COLUMN_NAME = "name";
    public static final String SCHOOL_COLUMN_SCHOOL = "school_id";
    public static final String SCHOOL_COLUMN_LAT = "school_latitude";
    public static final String SCHOOL_COLUMN_LNG = "school_longitude";
    public static final String FEEDBACK_COLUMN_SUBJECT = "subject";
    public static final String FEEDBACK_COLUMN_MESSAGE = "message";
    public static final String FEEDBACK_COLUMN_PHONE = "phone";
    public static final String FEEDBACK_COLUMN_DATE = "date";
    public static final String FEEDBACK_COLUMN_DELETED = "deleted";
    /**
     * insertFeedback does not put this column, so rows it writes hold NULL here until something
     * else sets it.
     */
    public static final String FEEDBACK_COLUMN_SYNC = "sync";
    /**
     * Rows in this table are threaded through parent_id: 0 marks a top-level message, and any
     * other value is the school_bulk_id of the message a row answers, which is how
     * getMessageAndChildMessages builds a thread.
     */
    public static final String BULK_SENDER_TABLE_NAME = "school_wise_bulk";
    public static final String SENDER_COLUMN_MSG_RECEIVER = "receiver";
    public static final String SENDER_COLUMN_MSG_RECEIVER_NAME = "receiver_name";
    public static final String SENDER_COLUMN_MESSAGE = "message_to_school";
    public static final String SENDER_COLUMN_MESSAGE_TYPE = "message_type";
    public static final String SENDER_COLUMN_DATE = "school_bulk_sender_date";
    public static final String SENDER_COLUMN_MSG_SENDER = "sender";
    public static final String SENDER_COLUMN_MSG_SENDER_NAME = "sender_name";
    public static final String SENDER_COLUMN_PARENT_ID = "parent_id";
    public static final String SENDER_COLUMN_PARENT_FEEDBACK_ID = "parent_feedback_id";
    public static final String SENDER_COLUMN_MSG_SCHOOL_NAME = "school_name";
    /**
     * getALLSubadminMsg and countALLBulkMsg select rows whose status is "send_to_parent"; other
     * values are stored but not picked out by any query here.
     */
    public static final String SENDER_COLUMN_STATUS = "status";
    /**
     * 0 marks an unread message: countUnReadMessages counts rows with 0 and updateReadMessage sets
     * a row to 1.
     */
    public static final String SENDER_COLUMN_IS_READ = "is_read";
    /**
     * Used only to look up the phone number through DBConstants in the feedback methods.
     */
    private Context context;

    public DBHelper(Context context) {
        // Schema version 1; raising this number makes the framework call onUpgrade on the next
        // open, which drops and recreates every table and so discards all stored rows.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Here the framework passes the database it is creating, so createTables takes the
        // non-null path; getALLStudent calls this with null, which sends createTables to
        // getWritableDatabase instead.
        createTables(db);
    }

    /**
     * Public so that callers holding no database can pass null; with IF NOT EXISTS on every
     * statement it can be run again on an existing database without touching tables or rows
     * already there.
     */
    public void createTables(SQLiteDatabase db) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        // Each table is created inside its own try so that an exception on one statement is
        // printed and the remaining tables are still created.
        try {

            db.execSQL("create table IF NOT EXISTS " + NOTIFICATION_TABLE_NAME +
                    " (" + NOTIFICATION_COLUMN_ID + " integer primary key autoincrement, " +
                    NOTIFICATION_MESSAGE_FROM_NAME + " text, " + NOTIFICATION_MESSAGE_FROM + " text, " +
                    NOTIFICATION_COLUMN_MESSAGE + " text, " + NOTIFICATION_COLUMN_MESSAGE_TYPE + " text, " +
                    NOTIFICATION_COLUMN_PHONE + " text, " + NOTIFICATION_COLUMN_SHOWN + " text, " +
                    NOTIFICATION_COLUMN_DELETED + " text, " + NOTIFICATION_COLUMN_DATE + " datetime);");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            // Every student column, ids and coordinates included, is declared text, so the Student
            // getters' values are stored and read back as strings.
            db.execSQL("create table IF NOT EXISTS " + STUDENT_TABLE_NAME +
                    " (" + STUDENT_COLUMN_ID + " integer primary key autoincrement, " +
                    STUDENT_ID + " text, " + STUDENT_SCHOOL_ID + " text, " +
                    STUDENT_NAME + " text, " + STUDENT_BUS_NAME + " text, " +
                    STUDENT_BUS_NAME_RETURN + " text, " + STUDENT_BUS_ID + " text, " +
                    STUDENT_BUS_ID_RETURN + " text, " + STUDENT_ROOT_ID + " text, " +
                    STUDENT_ROOT_ID_RETURN + " text, " + STUDENT_ROUTE_NAME + " text, " +
                    STUDENT_ROUTE_NAME_RETURN + " text, " + STUDENT_STOP_ID + " text, " +
                    STUDENT_STOP_ID_RETURN + " text, " + STUDENT_STOP_NAME + " text, " +
                    STUDENT_STOP_NAME_RETURN + " text, " + STUEDNT_CLASS + " text, " +
                    STUEDNT_DIVISION + " text, " + STUEDNT_CONTACT_ID + " text, " +
                    STUDENT_ALTERNATE_CONTACT + " text, " + STUEDNT_ALERT_PREFES + " text, " +
                    STUEDNT_SMS_FLAG + " text, " + STUEDNT_LATITUDE + " text, " +
                    STUEDNT_LONGITUDE + " text" + ");");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {

            db.execSQL("create table IF NOT EXISTS " + FEEDBACK_TABLE_NAME +
                    " (" + STUDENT_COLUMN_ID + " integer primary key autoincrement, " +
                    FEEDBACK_COLUMN_SUBJECT + " text, " + FEEDBACK_COLUMN_MESSAGE + " text, " +
                    FEEDBACK_COLUMN_DATE + " datetime, " + FEEDBACK_COLUMN_PHONE + " text, " +
                    FEEDBACK_COLUMN_SYNC + " integer, " + FEEDBACK_COLUMN_DELETED + " text" +
                    ");");

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            // school_bulk_id is the autoincrement key; parent_id and is_read are integers so the
            // queries can compare them with the numbers 0 and 1.
            db.execSQL("create table IF NOT EXISTS " + BULK_SENDER_TABLE_NAME +
                    " (" + SENDER_COLUMN_ID + " integer primary key autoincrement, " +
                    SENDER_COLUMN_PARENT_ID + " integer, " + SENDER_COLUMN_PARENT_FEEDBACK_ID +
                    " text, " + SENDER_COLUMN_MSG_SENDER + " text, " + SENDER_COLUMN_MSG_SENDER_NAME + " text, " +
                    SENDER_COLUMN_MSG_SCHOOL_NAME + " text, " + SENDER_COLUMN_MSG_RECEIVER + " text, " +
                    SENDER_COLUMN_MSG_RECEIVER_NAME + " text, " + SENDER_COLUMN_DATE + " datetime, " +
                    SENDER_COLUMN_STATUS + " text, " + SENDER_COLUMN_MESSAGE_TYPE + " text, " +
                    SENDER_COLUMN_MESSAGE + " text, " + SENDER_COLUMN_IS_READ + " integer " +
                    ") ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // route_id is a separate integer from the autoincrement id; getRoute, updateRoute and
            // deleteRoute all select by route_id.
            db.execSQL("create table IF NOT EXISTS " + ROUTES_TABLE_NAME +
                    " (" + ROUTES_COLUMN_ID + " integer primary key autoincrement, " +
                    ROUTES_COLUMN_NAME + " text, " + ROUTES_COLUMN_ROUTE +
                    " integer, " + ROUTES_COLUMN_BUS + " integer, " +
                    ROUTES_COLUMN_SCHOOL + " integer, " + ROUTES_COLUMN_COUNT + " integer, " +
                    ROUTES_COLUMN_DIRTY + " integer " +
                    ") ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            db.execSQL("create table IF NOT EXISTS " + ROUTE_CONFIG_TABLE_NAME +
                    " (" + ROUTE_CONFIG_COLUMN_ID + " integer primary key autoincrement, " +
                    ROUTE_CONFIG_COLUMN_ROUTE + " integer, " + ROUTE_CONFIG_COLUMN_LAT + " text, " +
                    ROUTE_CONFIG_COLUMN_LNG + " text " + ") ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            db.execSQL("create table IF NOT EXISTS " + SCHOOL_TABLE_NAME +
                    " (" + SCHOOL_COLUMN_ID + " integer primary key autoincrement, " +
                    SCHOOL_COLUMN_NAME + " text, " + SCHOOL_COLUMN_SCHOOL +
                    " integer, " + SCHOOL_COLUMN_LAT + " text, " +
                    SCHOOL_COLUMN_LNG + " text " + ") ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Drops the same seven tables createTables builds, each inside its own try with a log line, so
     * one failed drop does not stop the rest; every row in the database is lost.
     */
    private void dropTables(SQLiteDatabase db) {
        try {

            db.execSQL("drop table IF EXISTS " + NOTIFICATION_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table notifications.");
            ex.printStackTrace();
        }

        try {
            db.execSQL("drop table IF EXISTS " + STUDENT_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table student.");
            ex.printStackTrace();
        }

        try {

            db.execSQL("drop table IF EXISTS " + FEEDBACK_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table feedback.");
            ex.printStackTrace();
        }

        try {
            db.execSQL("drop table IF EXISTS " + BULK_SENDER_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping bulk.");
            ex.printStackTrace();
        }

        try {
            db.execSQL("drop table IF EXISTS " + ROUTES_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table route.");
            ex.printStackTrace();
        }

        try {
            db.execSQL("drop table IF EXISTS " + ROUTE_CONFIG_TABLE_NAME + " ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table route config.");
            ex.printStackTrace();
        }

        try {
            db.execSQL("drop table IF EXISTS " + SCHOOL_TABLE_NAME + "  ");
        } catch (Exception ex) {
            Log.e("***", "Error Dropping table school.");
            ex.printStackTrace();
        }

    }

    /**
     * Ignores oldVersion and newVersion: any upgrade drops every table and recreates it empty, so
     * all local data must be fetched again afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("***", "Dropping tables.");
        dropTables(db);
        Log.e("***", "Creating tables.");
        createTables(db);
    }

    /**
     * Writes one message row from a Notifications object. A null argument writes nothing, and the
     * return value is true either way, because the row id from db.insert is not checked.
     */
    public boolean insertBulkSms(Notifications bulkSchool) {

        if (bulkSchool != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            // A parent id of 0 files the row as a top-level message; a non-zero value attaches it
            // as a reply to the row with that school_bulk_id.
            contentValues.put(SENDER_COLUMN_PARENT_ID, bulkSchool.getParentId());
            contentValues.put(SENDER_COLUMN_MSG_SENDER, bulkSchool.getSender());
            contentValues.put(SENDER_COLUMN_MSG_SENDER_NAME, bulkSchool.getSenderName());
            contentValues.put(SENDER_COLUMN_MSG_SCHOOL_NAME, bulkSchool.getSchoolName());
            contentValues.put(SENDER_COLUMN_MSG_RECEIVER, bulkSchool.getReceiver());
            contentValues.put(SENDER_COLUMN_MSG_RECEIVER_NAME, bulkSchool.getReceiverName());
            contentValues.put(SENDER_COLUMN_DATE, bulkSchool.getDate());
            contentValues.put(SENDER_COLUMN_MESSAGE, bulkSchool.getMessage());
            contentValues.put(SENDER_COLUMN_MESSAGE_TYPE, bulkSchool.getMessageType());
            contentValues.put(SENDER_COLUMN_PARENT_FEEDBACK_ID, bulkSchool.getParentFeedbackId());
            contentValues.put(SENDER_COLUMN_STATUS, bulkSchool.getStatus());
            contentValues.put(SENDER_COLUMN_IS_READ, bulkSchool.getIsRead());

            db.insert(BULK_SENDER_TABLE_NAME, null, contentValues);

        }
        return true;
    }

    /**
     * Returns top-level messages only (parent_id 0), newest first by date, with every column
     * copied into a Notifications object; replies are left to getMessageAndChildMessages.
     */
    public ArrayList<Notifications> getALLBulkMsg() {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + BULK_SENDER_TABLE_NAME + " where parent_id = 0 order by " + SENDER_COLUMN_DATE + " desc ", null);
        // moveToFirst positions the cursor on the first row; on an empty result isAfterLast is
        // already true, so the loop is skipped and an empty list comes back.
        res.moveToFirst();

        ArrayList<Notifications> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            // The object is constructed with the key read as a string and then given the same key
            // as an int through setId.
            Notifications smsBulkMsgSender = new Notifications(res.getString(res.getColumnIndex(SENDER_COLUMN_ID)));
            smsBulkMsgSender.setId(res.getInt(res.getColumnIndex(SENDER_COLUMN_ID)));

            smsBulkMsgSender.setParentId(res.getInt(res.getColumnIndex(SENDER_COLUMN_PARENT_ID)));

            smsBulkMsgSender.setSender(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER)));
            smsBulkMsgSender.setSenderName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER_NAME)));
            smsBulkMsgSender.setSchoolName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SCHOOL_NAME)));

            smsBulkMsgSender.setReceiver(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER)));
            smsBulkMsgSender.setReceiverName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER_NAME)));

            smsBulkMsgSender.setStatus(res.getString(res.getColumnIndex(SENDER_COLUMN_STATUS)));

            smsBulkMsgSender.setDate(res.getString(res.getColumnIndex(SENDER_COLUMN_DATE)));

            smsBulkMsgSender.setMessageType(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE_TYPE)));
            smsBulkMsgSender.setParentFeedbackId(res.getString(res.getColumnIndex(SENDER_COLUMN_PARENT_FEEDBACK_ID)));
            smsBulkMsgSender.setMessage(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE)));

            smsBulkMsgSender.setIsRead(res.getInt(res.getColumnIndex(SENDER_COLUMN_IS_READ)));
            array_list.add(smsBulkMsgSender);
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Builds one thread: the top-level message with the given id first, then its direct replies
     * oldest first. For example, with a root row 5 and replies 9 dated 10:05 and 12 dated 10:00,
     * the list is 5, 12, 9.
     */
    public ArrayList<Notifications> getMessageAndChildMessages(int notificationId) {

        SQLiteDatabase db = this.getReadableDatabase();
        // school_bulk_id is the primary key, so this matches at most one row, and only when that
        // row is top-level; if the id belongs to a reply, no root is added and the list holds only
        // that reply's own children.
        Cursor res = db.rawQuery("select * from " + BULK_SENDER_TABLE_NAME +
                " where parent_id = 0 and school_bulk_id =  " + notificationId, null);
        res.moveToFirst();

        ArrayList<Notifications> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            Notifications smsBulkMsgSender = new Notifications(res.getString(res.getColumnIndex(SENDER_COLUMN_ID)));
            smsBulkMsgSender.setId(res.getInt(res.getColumnIndex(SENDER_COLUMN_ID)));

            smsBulkMsgSender.setParentId(res.getInt(res.getColumnIndex(SENDER_COLUMN_PARENT_ID)));

            smsBulkMsgSender.setSender(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER)));
            smsBulkMsgSender.setSenderName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER_NAME)));
            smsBulkMsgSender.setSchoolName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SCHOOL_NAME)));

            smsBulkMsgSender.setReceiver(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER)));
            smsBulkMsgSender.setReceiverName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER_NAME)));

            smsBulkMsgSender.setStatus(res.getString(res.getColumnIndex(SENDER_COLUMN_STATUS)));

            smsBulkMsgSender.setDate(res.getString(res.getColumnIndex(SENDER_COLUMN_DATE)));

            smsBulkMsgSender.setMessageType(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE_TYPE)));
            smsBulkMsgSender.setParentFeedbackId(res.getString(res.getColumnIndex(SENDER_COLUMN_PARENT_FEEDBACK_ID)));
            smsBulkMsgSender.setMessage(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE)));

            smsBulkMsgSender.setIsRead(res.getInt(res.getColumnIndex(SENDER_COLUMN_IS_READ)));
            array_list.add(smsBulkMsgSender);
            res.moveToNext();
        }

        // Only rows whose parent_id is exactly the given id are read, so a reply to a reply is not
        // part of the list; the cursor variable is reused for this second query.
        res = db.rawQuery("select * from " + BULK_SENDER_TABLE_NAME + " where parent_id = " + notificationId + " order by " + SENDER_COLUMN_DATE + " asc ", null);
        res.moveToFirst();

        while (!res.isAfterLast()) {
            Notifications smsBulkMsgSender = new Notifications(res.getString(res.getColumnIndex(SENDER_COLUMN_ID)));
            smsBulkMsgSender.setId(res.getInt(res.getColumnIndex(SENDER_COLUMN_ID)));

            smsBulkMsgSender.setParentId(res.getInt(res.getColumnIndex(SENDER_COLUMN_PARENT_ID)));

            smsBulkMsgSender.setSender(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER)));
            smsBulkMsgSender.setSenderName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER_NAME)));
            smsBulkMsgSender.setSchoolName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SCHOOL_NAME)));

            smsBulkMsgSender.setReceiver(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER)));
            smsBulkMsgSender.setReceiverName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER_NAME)));

            smsBulkMsgSender.setStatus(res.getString(res.getColumnIndex(SENDER_COLUMN_STATUS)));

            smsBulkMsgSender.setDate(res.getString(res.getColumnIndex(SENDER_COLUMN_DATE)));

            smsBulkMsgSender.setMessageType(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE_TYPE)));
            smsBulkMsgSender.setParentFeedbackId(res.getString(res.getColumnIndex(SENDER_COLUMN_PARENT_FEEDBACK_ID)));
            smsBulkMsgSender.setMessage(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE)));

            smsBulkMsgSender.setIsRead(res.getInt(res.getColumnIndex(SENDER_COLUMN_IS_READ)));
            array_list.add(smsBulkMsgSender);
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Runs the same query as getALLBulkMsg and then keeps only rows whose status is
     * "send_to_parent", filtering in Java rather than in SQL. For example, three top-level rows
     * with statuses "send_to_parent", "sent" and "send_to_parent" give a list of two, still newest
     * first.
     */
    public ArrayList<Notifications> getALLSubadminMsg() {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + BULK_SENDER_TABLE_NAME + " where parent_id = 0 order by " + SENDER_COLUMN_DATE + " desc ", null);
        res.moveToFirst();

        ArrayList<Notifications> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            Notifications smsBulkMsgSender = new Notifications(res.getString(res.getColumnIndex(SENDER_COLUMN_ID)));
            smsBulkMsgSender.setId(res.getInt(res.getColumnIndex(SENDER_COLUMN_ID)));

            smsBulkMsgSender.setParentId(res.getInt(res.getColumnIndex(SENDER_COLUMN_PARENT_ID)));

            smsBulkMsgSender.setSender(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER)));
            smsBulkMsgSender.setSenderName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SENDER_NAME)));
            smsBulkMsgSender.setSchoolName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_SCHOOL_NAME)));

            smsBulkMsgSender.setReceiver(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER)));
            smsBulkMsgSender.setReceiverName(res.getString(res.getColumnIndex(SENDER_COLUMN_MSG_RECEIVER_NAME)));

            smsBulkMsgSender.setStatus(res.getString(res.getColumnIndex(SENDER_COLUMN_STATUS)));

            smsBulkMsgSender.setDate(res.getString(res.getColumnIndex(SENDER_COLUMN_DATE)));

            smsBulkMsgSender.setMessageType(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE_TYPE)));
            smsBulkMsgSender.setParentFeedbackId(res.getString(res.getColumnIndex(SENDER_COLUMN_PARENT_FEEDBACK_ID)));
            smsBulkMsgSender.setMessage(res.getString(res.getColumnIndex(SENDER_COLUMN_MESSAGE)));

            smsBulkMsgSender.setIsRead(res.getInt(res.getColumnIndex(SENDER_COLUMN_IS_READ)));
            if (smsBulkMsgSender.getStatus().equals("send_to_parent")) {
                array_list.add(smsBulkMsgSender);
            }
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Counts every row with status "send_to_parent", replies included, by stepping through the
     * cursor and tallying into the static count field.
     */
    public int countALLBulkMsg() {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + BULK_SENDER_TABLE_NAME + "  where " + SENDER_COLUMN_STATUS + " = \"send_to_parent\" ", null);

        count = 0;
        // There is no moveToFirst, so the loop begins at the cursor's starting position before the
        // first row. With 3 matching rows it runs at positions -1, 0, 1 and 2, leaving count at 4;
        // with no rows the cursor reports isAfterLast at once and count stays 0.
        while (!res.isAfterLast()) {
            Log.i("&&&", "&&&in db" + count);
            count++;
            res.moveToNext();
        }
        // Subtracting one turns the tally into the row count: 4 becomes 3 in the example above,
        // while an empty result returns -1.
        return count - 1;
    }

    /**
     * Counts rows whose is_read is 0 using the same loop as countALLBulkMsg, so 3 unread rows
     * return 3 and none returns -1.
     */
    public int countUnReadMessages() {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + BULK_SENDER_TABLE_NAME + "  where " + SENDER_COLUMN_IS_READ + " = 0 ", null);

        count = 0;
        while (!res.isAfterLast()) {
            Log.i("&&&", "&&&in db" + count);
            count++;
            res.moveToNext();
        }
        return count - 1;
    }

    /**
     * Marks one message as read by its primary key; an id that matches no row changes nothing, and
     * true is returned in both cases.
     */
    public boolean updateReadMessage(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // id is an int, so the concatenation produces a plain numeric literal.
        String query = "UPDATE school_wise_bulk SET is_read = 1 WHERE school_bulk_id = " + id + "; ";
        db.execSQL(query);
        return true;
    }

    /**
     * Deletes school_wise_bulk rows whose message text and date both equal the arguments. It
     * returns true whenever the statement runs, even if no row matched, and false only when
     * execSQL throws.
     */
    public boolean removeNotificationByDetails(String message, String date) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "DELETE FROM " + BULK_SENDER_TABLE_NAME + " WHERE " + SENDER_COLUMN_MESSAGE +
                    " = ?  AND " + SENDER_COLUMN_DATE + " = ? ; ";
            // Both values are bound as parameters; String.valueOf turns a null argument into the
            // text "null", which then matches only rows storing that literal text.
            db.execSQL(query, new Object[]{String.valueOf(message), String.valueOf(date)});
            return true;
        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
        }
        return false;
    }

    /**
     * Deletes every row of school_wise_bulk, replies included, and returns false whatever the
     * outcome.
     */
    public boolean removeNotification() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "delete from " + BULK_SENDER_TABLE_NAME + " ;";
        db.execSQL(query);
        return false;
    }

    /**
     * Inserts a new row with no check for an existing student_id; checkExistId can be used first
     * to avoid a second row for the same student. A null argument writes nothing and still returns
     * true.
     */
    public boolean insertStudentData(Student std) {

        if (std != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put(STUDENT_ID, std.getStudentId());
            // The school_id column is filled from getSchoolName and read back through
            // setSchoolName, so the round trip keeps whatever value that getter returns.
            contentValues.put(STUDENT_SCHOOL_ID, std.getSchoolName());
            contentValues.put(STUDENT_NAME, std.getsName());
            contentValues.put(STUDENT_BUS_NAME, std.getBus_name());
            contentValues.put(STUDENT_BUS_NAME_RETURN, std.getBus_nameReturn());
            contentValues.put(STUDENT_BUS_ID, std.getBusId());
            contentValues.put(STUDENT_BUS_ID_RETURN, std.getBusIdReturn());
            // root_id is filled from getRoute and read back through setRoute, mirroring the
            // pairing above.
            contentValues.put(STUDENT_ROOT_ID, std.getRoute());
            contentValues.put(STUDENT_ROOT_ID_RETURN, std.getRouteIdReturn());
            contentValues.put(STUDENT_ROUTE_NAME, std.getRouteName());
            contentValues.put(STUDENT_ROUTE_NAME_RETURN, std.getRouteReturnName());
            contentValues.put(STUDENT_STOP_ID, std.getStopId());
            contentValues.put(STUDENT_STOP_ID_RETURN, std.getStopIdReturn());
            contentValues.put(STUDENT_STOP_NAME, std.getStopName());
            contentValues.put(STUDENT_STOP_NAME_RETURN, std.getStopNameReturn());
            contentValues.put(STUEDNT_CLASS, std.getClassName());
            contentValues.put(STUEDNT_DIVISION, std.getDivision());
            contentValues.put(STUEDNT_CONTACT_ID, std.getContact_no());
            contentValues.put(STUDENT_ALTERNATE_CONTACT, std.getAlternateConatcNo());
            contentValues.put(STUEDNT_ALERT_PREFES, std.getAlertPrefs());
            contentValues.put(STUEDNT_SMS_FLAG, std.getSmsFlag());
            contentValues.put(STUEDNT_LATITUDE, std.getLatitude());
            contentValues.put(STUEDNT_LONGITUDE, std.getLongitude());
            db.insert(STUDENT_TABLE_NAME, null, contentValues);

        }
        return true;
    }

    /**
     * Reads the whole student table and fills a Student for each row until one's student_id equals
     * the argument, returning that first match; null comes back when no row matches or the table
     * is empty.
     */
    public Student getStudent(String studentId) {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + STUDENT_TABLE_NAME, null);
        res.moveToFirst();
        Student student;

        while (!res.isAfterLast()) {
            student = new Student(res.getString(res.getColumnIndex(STUDENT_COLUMN_ID)));

            student.setStudentId(res.getString(res.getColumnIndex(STUDENT_ID)));
            student.setSchoolName(res.getString(res.getColumnIndex(STUDENT_SCHOOL_ID)));
            student.setsName(res.getString(res.getColumnIndex(STUDENT_NAME)));
            student.setBusname(res.getString(res.getColumnIndex(STUDENT_BUS_NAME)));
            student.setBusnameReturn(res.getString(res.getColumnIndex(STUDENT_BUS_NAME_RETURN)));
            student.setBusId(res.getString(res.getColumnIndex(STUDENT_BUS_ID)));
            student.setBusIdReturn(res.getString(res.getColumnIndex(STUDENT_BUS_ID_RETURN)));
            student.setRoute(res.getString(res.getColumnIndex(STUDENT_ROOT_ID)));
            student.setRouteIdReturn(res.getString(res.getColumnIndex(STUDENT_ROOT_ID_RETURN)));
            student.setRouteName(res.getString(res.getColumnIndex(STUDENT_ROUTE_NAME)));
            student.setRouteReturnName(res.getString(res.getColumnIndex(STUDENT_ROUTE_NAME_RETURN)));
            student.setStopId(res.getString(res.getColumnIndex(STUDENT_STOP_ID)));
            student.setStopIdReturn(res.getString(res.getColumnIndex(STUDENT_STOP_ID_RETURN)));
            student.setStopName(res.getString(res.getColumnIndex(STUDENT_STOP_NAME)));
            student.setStopNameReturn(res.getString(res.getColumnIndex(STUDENT_STOP_NAME_RETURN)));
            student.setClassName(res.getString(res.getColumnIndex(STUEDNT_CLASS)));
            student.setDivision(res.getString(res.getColumnIndex(STUEDNT_DIVISION)));
            student.setContact_no(res.getString(res.getColumnIndex(STUEDNT_CONTACT_ID)));
            student.setAlternateConatcNo(res.getString(res.getColumnIndex(STUDENT_ALTERNATE_CONTACT)));
            student.setAlertPrefs(res.getString(res.getColumnIndex(STUEDNT_ALERT_PREFES)));
            student.setSMSFlag(res.getString(res.getColumnIndex(STUEDNT_SMS_FLAG)));
            student.setLatitude(res.getString(res.getColumnIndex(STUEDNT_LATITUDE)));
            student.setLongitude(res.getString(res.getColumnIndex(STUEDNT_LONGITUDE)));
            // String.equals is false for a null argument, so a null studentId never matches and
            // the method returns null.
            if (student.getStudentId().equals(studentId)) {
                return student;
            }
            res.moveToNext();
        }
        return null;
    }

    /**
     * Same full scan as getStudent but reads only student_id, returning true at the first row
     * whose id equals the argument and false otherwise.
     */
    public boolean checkExistId(String StudentId) {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + STUDENT_TABLE_NAME, null);
        res.moveToFirst();

        while (!res.isAfterLast()) {
            Student std = new Student(res.getString(res.getColumnIndex(STUDENT_COLUMN_ID)));
            std.setStudentId(res.getString(res.getColumnIndex(STUDENT_ID)));
            if (std.getStudentId().equals(StudentId)) {
                return true;
            }
            res.moveToNext();
        }

        return false;
    }

    /**
     * Overwrites every column of the rows whose student_id equals the object's own id, so that id
     * is both the match key and a written value. If no row has that id nothing changes; if several
     * do, all are overwritten; true is returned in every case.
     */
    public boolean updateStudentData(Student std) {

        if (std != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            String id = std.getStudentId();

            ContentValues contentValues = new ContentValues();

            contentValues.put(STUDENT_ID, std.getStudentId());
            contentValues.put(STUDENT_SCHOOL_ID, std.getSchoolName());
            contentValues.put(STUDENT_NAME, std.getsName());
            contentValues.put(STUDENT_BUS_NAME, std.getBus_name());
            contentValues.put(STUDENT_BUS_NAME_RETURN, std.getBus_nameReturn());
            contentValues.put(STUDENT_BUS_ID, std.getBusId());
            contentValues.put(STUDENT_BUS_ID_RETURN, std.getBusIdReturn());
            contentValues.put(STUDENT_ROOT_ID, std.getRoute());
            contentValues.put(STUDENT_ROOT_ID_RETURN, std.getRouteIdReturn());
            contentValues.put(STUDENT_ROUTE_NAME, std.getRouteName());
            contentValues.put(STUDENT_ROUTE_NAME_RETURN, std.getRouteReturnName());
            contentValues.put(STUDENT_STOP_ID, std.getStopId());
            contentValues.put(STUDENT_STOP_ID_RETURN, std.getStopIdReturn());
            contentValues.put(STUDENT_STOP_NAME, std.getStopName());
            contentValues.put(STUDENT_STOP_NAME_RETURN, std.getStopNameReturn());
            contentValues.put(STUEDNT_CLASS, std.getClassName());
            contentValues.put(STUEDNT_DIVISION, std.getDivision());
            contentValues.put(STUEDNT_CONTACT_ID, std.getContact_no());
            contentValues.put(STUDENT_ALTERNATE_CONTACT, std.getAlternateConatcNo());
            contentValues.put(STUEDNT_ALERT_PREFES, std.getAlertPrefs());
            contentValues.put(STUEDNT_SMS_FLAG, std.getSmsFlag());
            contentValues.put(STUEDNT_LATITUDE, std.getLatitude());
            contentValues.put(STUEDNT_LONGITUDE, std.getLongitude());
            db.update(STUDENT_TABLE_NAME, contentValues, STUDENT_ID + "=?", new String[]{id});
        }
        return true;
    }

    /**
     * Returns every student row as a Student, in the order the table returns them.
     */
    public ArrayList<Student> getALLStudent() {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + STUDENT_TABLE_NAME, null);
        res.moveToFirst();

        ArrayList<Student> array_list = new ArrayList<>();
        try {
            while (!res.isAfterLast()) {
                Student std = new Student(res.getString(res.getColumnIndex(STUDENT_COLUMN_ID)));

                std.setStudentId(res.getString(res.getColumnIndex(STUDENT_ID)));
                std.setSchoolName(res.getString(res.getColumnIndex(STUDENT_SCHOOL_ID)));
                std.setsName(res.getString(res.getColumnIndex(STUDENT_NAME)));
                std.setBusname(res.getString(res.getColumnIndex(STUDENT_BUS_NAME)));
                std.setBusnameReturn(res.getString(res.getColumnIndex(STUDENT_BUS_NAME_RETURN)));
                std.setBusId(res.getString(res.getColumnIndex(STUDENT_BUS_ID)));
                std.setBusIdReturn(res.getString(res.getColumnIndex(STUDENT_BUS_ID_RETURN)));
                std.setRoute(res.getString(res.getColumnIndex(STUDENT_ROOT_ID)));
                std.setRouteIdReturn(res.getString(res.getColumnIndex(STUDENT_ROOT_ID_RETURN)));
                std.setRouteName(res.getString(res.getColumnIndex(STUDENT_ROUTE_NAME)));
                std.setRouteReturnName(res.getString(res.getColumnIndex(STUDENT_ROUTE_NAME_RETURN)));
                std.setStopId(res.getString(res.getColumnIndex(STUDENT_STOP_ID)));
                std.setStopIdReturn(res.getString(res.getColumnIndex(STUDENT_STOP_ID_RETURN)));
                std.setStopName(res.getString(res.getColumnIndex(STUDENT_STOP_NAME)));
                std.setStopNameReturn(res.getString(res.getColumnIndex(STUDENT_STOP_NAME_RETURN)));
                std.setClassName(res.getString(res.getColumnIndex(STUEDNT_CLASS)));
                std.setDivision(res.getString(res.getColumnIndex(STUEDNT_DIVISION)));
                std.setContact_no(res.getString(res.getColumnIndex(STUEDNT_CONTACT_ID)));
                std.setAlternateConatcNo(res.getString(res.getColumnIndex(STUDENT_ALTERNATE_CONTACT)));
                std.setAlertPrefs(res.getString(res.getColumnIndex(STUEDNT_ALERT_PREFES)));
                std.setSMSFlag(res.getString(res.getColumnIndex(STUEDNT_SMS_FLAG)));
                std.setLatitude(res.getString(res.getColumnIndex(STUEDNT_LATITUDE)));
                std.setLongitude(res.getString(res.getColumnIndex(STUEDNT_LONGITUDE)));
                array_list.add(std);
                res.moveToNext();
            }
        } catch (Exception e) {
            // Any exception while reading rows drops all seven tables, notifications, feedback and
            // routes included, and not only the student table.
            dropTables(db);
            // Passing null makes createTables fetch the writable database itself before recreating
            // the empty tables.
            onCreate(null);
            // The repeat call reads the freshly created, empty student table, so after a recovery
            // the result is an empty list.
            array_list = getALLStudent();
        }

        return array_list;
    }

    public boolean removeStudents() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "delete from " + STUDENT_TABLE_NAME + " ;";
        db.execSQL(query);
        return false;
    }

    /**
     * Writes one row to the notification table; the shown and deleted flags are stored as the
     * Notify getters give them, so a row appears in getNotifications only if getIsDeleted returned
     * "0". A null argument writes nothing and still returns true.
     */
    public boolean insertMsg(Notify note) {

        if (note != null) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put(NOTIFICATION_MESSAGE_FROM, note.getMSgFrom());
            contentValues.put(NOTIFICATION_MESSAGE_FROM_NAME, note.getMSgFromName());
            contentValues.put(NOTIFICATION_COLUMN_MESSAGE, note.getMsg());
            contentValues.put(NOTIFICATION_COLUMN_MESSAGE_TYPE, note.getMsgType());

            contentValues.put(NOTIFICATION_COLUMN_DATE, note.getDate());
            contentValues.put(NOTIFICATION_COLUMN_PHONE, note.getContact());
            contentValues.put(NOTIFICATION_COLUMN_SHOWN, note.getIsShown());
            contentValues.put(NOTIFICATION_COLUMN_DELETED, note.getIsDeleted());

            db.insert(NOTIFICATION_TABLE_NAME, null, contentValues);

        }
        return true;
    }

    /**
     * SQL keeps rows whose deleted flag is '0', newest first, and the loop then keeps only rows
     * whose phone equals the argument, so one table holds notifications for several numbers.
     */
    public ArrayList<Notify> getNotifications(String phone) {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + NOTIFICATION_TABLE_NAME + " WHERE deleted = '0' order by date desc ", null);
        res.moveToFirst();

        ArrayList<Notify> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            Notify not = new Notify(res.getInt(res.getColumnIndex(NOTIFICATION_COLUMN_ID)));
            not.setMsgFrom(res.getString(res.getColumnIndex(NOTIFICATION_MESSAGE_FROM)));
            not.setMsgFromName(res.getString(res.getColumnIndex(NOTIFICATION_MESSAGE_FROM_NAME)));
            not.setMsg(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_MESSAGE)));
            not.setMsgType(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_MESSAGE_TYPE)));
            not.setDate(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_DATE)));
            not.setContact(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_PHONE)));
            not.setIsDeleted(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_DELETED)));
            not.setIsShown(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_SHOWN)));
            if (not.getContact().equals(phone)) {
                array_list.add(not);
            }
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Same mapping and phone filter as getNotifications but without the deleted condition, so rows
     * marked deleted by deleteNofitfy are included.
     */
    public ArrayList<Notify> getAllNotifications(String phone) {

        Cursor res = this.getReadableDatabase().rawQuery("select * from " + NOTIFICATION_TABLE_NAME + " order by date desc ", null);
        res.moveToFirst();

        ArrayList<Notify> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            Notify not = new Notify(res.getInt(res.getColumnIndex(NOTIFICATION_COLUMN_ID)));
            not.setMsgFrom(res.getString(res.getColumnIndex(NOTIFICATION_MESSAGE_FROM)));
            not.setMsgFromName(res.getString(res.getColumnIndex(NOTIFICATION_MESSAGE_FROM_NAME)));
            not.setMsg(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_MESSAGE)));
            not.setMsgType(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_MESSAGE_TYPE)));
            not.setDate(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_DATE)));
            not.setContact(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_PHONE)));
            not.setIsDeleted(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_DELETED)));
            not.setIsShown(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_SHOWN)));
            if (not.getContact().equals(phone)) {
                array_list.add(not);
            }
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Marks matching notifications as deleted instead of removing them; rows are chosen by message
     * text and date alone. A null note returns false without running the update, and an exception
     * from execSQL also returns false.
     */
    public boolean deleteNofitfy(Notify note, String msg, String date) {

        if (note != null) {
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                // Every row sharing that message and date is flagged, so two notifications with
                // identical text and timestamp are hidden together.
                String query = "UPDATE " + NOTIFICATION_TABLE_NAME + " SET " + NOTIFICATION_COLUMN_DELETED + " = '1' WHERE " +
                        NOTIFICATION_COLUMN_MESSAGE + " = ?  AND " +
                        NOTIFICATION_COLUMN_DATE + " = ? ; ";
                db.execSQL(query, new Object[]{String.valueOf(msg), String.valueOf(date)});
                return true;
            } catch (Exception e) {
                Log.e("Error: ", "No table or records found.");
            }
        }
        return false;
    }

    /**
     * Removes school_wise_bulk rows whose message and date match, the same statement as
     * removeNotificationByDetails, but returns false without deleting when note is null.
     */
    public boolean deleteBulkNofication(Notifications note, String msg, String date) {

        if (note != null) {
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                String query = "DELETE FROM " + BULK_SENDER_TABLE_NAME + " WHERE " + SENDER_COLUMN_MESSAGE +
                        " = ?  AND " + SENDER_COLUMN_DATE + " = ? ; ";
                db.execSQL(query, new Object[]{String.valueOf(msg), String.valueOf(date)});
                return true;
            } catch (Exception e) {
                Log.e("Error: ", "No table or records found.");
            }
        }
        return false;
    }

    /**
     * Returns feedback rows for the current phone that are not marked deleted, newest first; an
     * exception anywhere, including a missing table, is logged and leaves whatever rows were
     * already added in the list.
     */
    public ArrayList<Feedback> getFeedbacks() {
        ArrayList<Feedback> array_list = new ArrayList<>();
        // The same key string is used by isFeedbackPresent, insertFeedback and removeFeedback;
        // they must stay identical, or rows written under one phone value would not be found by
        // the others.
        String phone = (new DBConstants()).getValue(context, "phone_no ");
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Keeps rows whose deleted flag is "0", as insertFeedback writes, and drops the ones
            // removeFeedback has set to "1".
            String query = "SELECT * FROM " + FEEDBACK_TABLE_NAME +
                    " WHERE " + FEEDBACK_COLUMN_DELETED + " = \"0\" " +
                    " AND " + FEEDBACK_COLUMN_PHONE + " = ? " +
                    " ORDER BY " + FEEDBACK_COLUMN_DATE + " DESC ";
            Log.d("&&& query ", "" + query);
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(phone)});
            res.moveToFirst();
            while (!res.isAfterLast()) {
                Feedback feedback = new Feedback();
                String subject = res.getString(res.getColumnIndex(FEEDBACK_COLUMN_SUBJECT));
                String message = res.getString(res.getColumnIndex(FEEDBACK_COLUMN_MESSAGE));
                String date = res.getString(res.getColumnIndex(FEEDBACK_COLUMN_DATE));
                String deleted = res.getString(res.getColumnIndex(FEEDBACK_COLUMN_DELETED));
                Log.d("*** subject", "" + subject);
                Log.d("*** message", "" + message);
                Log.d("*** date", "" + date);
                Log.d("*** deleted", "" + deleted);
                // The sync value is read as an int and passed to setFeedback together with
                // subject, message and date; the deleted value is only logged.
                int sync = res.getInt(res.getColumnIndex(FEEDBACK_COLUMN_SYNC));
                feedback.setFeedback(subject, message, date, sync);
                array_list.add(feedback);
                res.moveToNext();
            }

        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
        }
        return array_list;
    }


    /**
     * Looks for a row with the same subject, message and date under the current phone. The query
     * has no deleted condition, so a feedback that removeFeedback marked deleted still counts as
     * present; an exception returns false.
     */
    public boolean isFeedbackPresent(Feedback feedback) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String phone = (new DBConstants()).getValue(context, "phone_no ");
            String query = "SELECT * FROM " + FEEDBACK_TABLE_NAME +
                    " WHERE " + FEEDBACK_COLUMN_SUBJECT + " = ? AND " +
                    FEEDBACK_COLUMN_PHONE + " = ? " +
                    " AND " + FEEDBACK_COLUMN_MESSAGE + " = ? AND " +
                    FEEDBACK_COLUMN_DATE + " = ?";
            Log.d("&&& is position ", "" + query);
            Cursor res = db.rawQuery(query, new String[]{String.valueOf(feedback.getSubject()), String.valueOf(phone),
                    String.valueOf(feedback.getMessage()), String.valueOf(feedback.getFeedbackDateObject())});
            // Only whether any row exists matters; the row contents are not read.
            if (res.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
        }
        return false;
    }

    /**
     * Inserts a feedback only when isFeedbackPresent finds no row with the same subject, message,
     * date and phone, so storing the same feedback twice keeps a single row. A feedback marked
     * deleted therefore cannot be re-added while its row remains. True is returned whether or not
     * a row was written.
     */
    public boolean insertFeedback(Feedback feedback) {
        String phone = (new DBConstants()).getValue(context, "phone_no ");
        if (feedback != null && !isFeedbackPresent(feedback)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(FEEDBACK_COLUMN_SUBJECT, feedback.getSubject());
            contentValues.put(FEEDBACK_COLUMN_MESSAGE, feedback.getMessage());
            contentValues.put(FEEDBACK_COLUMN_DATE, feedback.getFeedbackDateObject());
            contentValues.put(FEEDBACK_COLUMN_PHONE, phone);
            // New rows start with deleted "0" so getFeedbacks returns them.
            contentValues.put(FEEDBACK_COLUMN_DELETED, "0");

            db.insert(FEEDBACK_TABLE_NAME, null, contentValues);
            Log.d("&&& insert ", "" + feedback.getSubject());
            Log.d("&&& insert ", "" + feedback.getMessage());
            Log.d("&&& insert ", "" + feedback.getFeedbackDateObject());
            Log.d("&&& insert ", "0");
        }
        return true;
    }

    /**
     * Soft-deletes by setting deleted to "1" on rows matching message, subject, phone and date;
     * the row stays in the table for isFeedbackPresent. It returns true whenever the statement
     * runs, even if no row matched, and false only on an exception.
     */
    public boolean removeFeedback(Feedback feedback) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String phone = (new DBConstants()).getValue(context, "phone_no ");
            String query = "UPDATE " + FEEDBACK_TABLE_NAME + " " +
                    " SET " + FEEDBACK_COLUMN_DELETED + " = \"1\" " +
                    " WHERE " + FEEDBACK_COLUMN_MESSAGE + " = ? " +
                    " AND " + FEEDBACK_COLUMN_SUBJECT + " = ? " +
                    " AND " + FEEDBACK_COLUMN_PHONE + " = ? " +
                    " AND " + FEEDBACK_COLUMN_DATE + " = ?; ";
            Log.d("&&& query", "" + query);
            db.execSQL(query, new Object[]{String.valueOf(feedback.getMessage()), String.valueOf(feedback.getSubject()),
                    String.valueOf(phone), String.valueOf(feedback.getFeedbackDateObject())});
            Log.d("*** ", " DELETED true");
            return true;
        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
            Log.d("*** ", " DELETED false");
            return false;
        }
    }

    /**
     * Deletes all feedback rows for every phone, deleted or not; true when the statement runs,
     * false if it throws.
     */
    public boolean removeFeedbacks() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "DELETE FROM " + FEEDBACK_TABLE_NAME + "; ";
            db.execSQL(query);
            return true;
        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
        }
        return false;
    }

    /**
     * Empties the notification table for every phone; returns true when the statement runs and
     * false if it throws.
     */
    public boolean removeParentNotifications() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "DELETE FROM " + NOTIFICATION_TABLE_NAME + "; ";
            db.execSQL(query);
            return true;
        } catch (Exception e) {
            Log.e("Error: ", "No table or records found.");
        }
        return false;
    }

    /**
     * Returns notifications whose date falls between eight days ago and now, newest first, with
     * only id, message and date filled in. Neither the phone number nor the deleted flag is
     * checked, so every stored row in that window is included.
     */
    public ArrayList<Notify> getWeeklyNotifications() {

        SQLiteDatabase db = this.getReadableDatabase();
        // datetime('now', '-8 days') is in UTC while datetime('now', 'localtime') is local time,
        // and both bounds are text compared with the stored date, so the window's ends shift by
        // the device's UTC offset.
        String query = "SELECT * FROM " + NOTIFICATION_TABLE_NAME + " WHERE date BETWEEN datetime('now', '-8 days') AND datetime('now', 'localtime') " +
                " ORDER BY date DESC ";
        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();

        ArrayList<Notify> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            Notify not = new Notify(res.getInt(res.getColumnIndex(NOTIFICATION_COLUMN_ID)));
            not.setMsg(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_MESSAGE)));
            not.setDate(res.getString(res.getColumnIndex(NOTIFICATION_COLUMN_DATE)));
            array_list.add(not);
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Returns every routes row as a Route built through its seven-argument constructor; an empty
     * table gives an empty list.
     */
    public ArrayList<Route> getRoutes() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ROUTES_TABLE_NAME;
        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();

        ArrayList<Route> array_list = new ArrayList<>();

        while (!res.isAfterLast()) {
            int id = res.getInt(res.getColumnIndex(ROUTES_COLUMN_ID));
            String name = res.getString(res.getColumnIndex(ROUTES_COLUMN_NAME));
            int routeId = res.getInt(res.getColumnIndex(ROUTES_COLUMN_ROUTE));
            int busId = res.getInt(res.getColumnIndex(ROUTES_COLUMN_BUS));
            int schoolId = res.getInt(res.getColumnIndex(ROUTES_COLUMN_SCHOOL));
            int count = res.getInt(res.getColumnIndex(ROUTES_COLUMN_COUNT));
            int dirty = res.getInt(res.getColumnIndex(ROUTES_COLUMN_DIRTY));
            Route route = new Route(id, name, routeId, busId, schoolId, count, dirty);
            array_list.add(route);
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Returns the first route whose route_id equals the argument, or null when none does. A row
     * whose reading throws is skipped and the next one is tried.
     */
    public Route getRoute(int routeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ROUTES_TABLE_NAME + " WHERE " + ROUTES_COLUMN_ROUTE + " = " + routeId;
        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();

        Route route = null;
        // The loop ends either by returning the first row read without error or by running past
        // the last row, in which case route is still null.
        while (!res.isAfterLast()) {
            try {
                int id = res.getInt(res.getColumnIndex(ROUTES_COLUMN_ID));
                String name = res.getString(res.getColumnIndex(ROUTES_COLUMN_NAME));
                int routeIdValue = res.getInt(res.getColumnIndex(ROUTES_COLUMN_ROUTE));
                int busId = res.getInt(res.getColumnIndex(ROUTES_COLUMN_BUS));
                int schoolId = res.getInt(res.getColumnIndex(ROUTES_COLUMN_SCHOOL));
                int count = res.getInt(res.getColumnIndex(ROUTES_COLUMN_COUNT));
                int dirty = res.getInt(res.getColumnIndex(ROUTES_COLUMN_DIRTY));
                route = new Route(id, name, routeIdValue, busId, schoolId, count, dirty);
                return route;
            } catch (Exception e) {
                res.moveToNext();
            }
        }
        return route;
    }

    /**
     * Inserts a route row and returns true; a null route inserts nothing and returns false. No
     * check is made for an existing route_id, so calling this twice stores two rows that getRoute
     * and updateRoute both match.
     */
    public boolean addRoute(Route route) {
        boolean result = false;
        if (route != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ROUTES_COLUMN_NAME, route.getRouteName());
            contentValues.put(ROUTES_COLUMN_ROUTE, route.getRouteId());
            contentValues.put(ROUTES_COLUMN_BUS, route.getBusId());
            contentValues.put(ROUTES_COLUMN_SCHOOL, route.getSchoolId());
            contentValues.put(ROUTES_COLUMN_COUNT, route.getCount());
            contentValues.put(ROUTES_COLUMN_DIRTY, route.getDirty());
            db.insert(ROUTES_TABLE_NAME, null, contentValues);
            result = true;
        }
        return result;
    }

    /**
     * Overwrites all rows whose route_id equals the route's id; true is returned for any non-null
     * route, even when no row matched and nothing changed.
     */
    public boolean updateRoute(Route route) {
        boolean result = false;
        if (route != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(ROUTES_COLUMN_NAME, route.getRouteName());
            contentValues.put(ROUTES_COLUMN_ROUTE, route.getRouteId());
            contentValues.put(ROUTES_COLUMN_BUS, route.getBusId());
            contentValues.put(ROUTES_COLUMN_SCHOOL, route.getSchoolId());
            contentValues.put(ROUTES_COLUMN_COUNT, route.getCount());
            contentValues.put(ROUTES_COLUMN_DIRTY, route.getDirty());
            // The where clause is built by concatenating the route id instead of passing selection
            // arguments, so it is inserted into the SQL as written.
            db.update(ROUTES_TABLE_NAME, contentValues, ROUTES_COLUMN_ROUTE + " = " + route.getRouteId(), null);
            result = true;
        }
        return result;
    }

    /**
     * Deletes every routes row with the route's route_id; its stop coordinates in routes_config
     * are not touched, removeRouteConfigs does that.
     */
    public boolean deleteRoute(Route route) {
        if (route != null) {
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                String query = "DELETE FROM " + ROUTES_TABLE_NAME + " WHERE " + ROUTES_COLUMN_ROUTE + " = " + route.getRouteId() + " ; ";
                db.execSQL(query);
                return true;
            } catch (Exception e) {
                Log.e("Error: ", "No table or records found.");
            }
        }
        return false;
    }

    /**
     * Returns every stop coordinate row whose route_id matches the given route, in table order.
     */
    public ArrayList<RouteConfig> getRouteConfigs(Route route) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ROUTE_CONFIG_TABLE_NAME + " WHERE " + ROUTE_CONFIG_COLUMN_ROUTE + " IN (\"" + route.getRouteId() + "\")";
        Cursor res = db.rawQuery(query, null);
        res.moveToFirst();

        // The list is created only when the first row is read, so a route with no stored
        // coordinates returns null rather than an empty list, and callers must check for null.
        ArrayList<RouteConfig> array_list = null;

        while (!res.isAfterLast()) {
            if (array_list == null) {
                array_list = new ArrayList<>();
            }
            int id = res.getInt(res.getColumnIndex(ROUTE_CONFIG_COLUMN_ID));
            int routeId = res.getInt(res.getColumnIndex(ROUTE_CONFIG_COLUMN_ROUTE));
            String lat = res.getString(res.getColumnIndex(ROUTE_CONFIG_COLUMN_LAT));
            String lng = res.getString(res.getColumnIndex(ROUTE_CONFIG_COLUMN_LNG));
            RouteConfig routeConfig = new RouteConfig(id, routeId, lat, lng);
            array_list.add(routeConfig);
            res.moveToNext();
        }
        return array_list;
    }

    /**
     * Inserts one routes_config row per element; result becomes true once any row has been
     * inserted, so a null or empty list returns false. For example, a list of 3 configs adds 3
     * rows and returns true.
     */
    public boolean addRouteConfigs(ArrayList<RouteConfig> routeConfigs) {
        boolean result = false;
        if (routeConfigs != null) {
            // The database handle is fetched again for each element, and no transaction wraps the
            // inserts, so each row is written on its own.
            for (RouteConfig config : routeConfigs) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(ROUTE_CONFIG_COLUMN_ROUTE, config.getRouteId());
                contentValues.put(ROUTE_CONFIG_COLUMN_LAT, config.getLatitude());
                contentValues.put(ROUTE_CONFIG_COLUMN_LNG, config.getLongitude());
                db.insert(ROUTE_CONFIG_TABLE_NAME, null, contentValues);
                result = true;
            }
        }
        return result;
    }

    /**
     * For each config, deletes every routes_config row with that config's route_id, not just the
     * one matching row. With two configs both on route 7, the first pass removes all route 7 rows
     * and the second deletes nothing but still leaves result true.
     */
    public boolean removeRouteConfigs(ArrayList<RouteConfig> routeConfigs) {
        boolean result = false;
        if (routeConfigs != null) {
            for (RouteConfig config : routeConfigs) {
                try {
                    SQLiteDatabase db = this.getReadableDatabase();
                    // The route id is concatenated into the statement as written, the same way
                    // deleteRoute builds its query.
                    String query = "DELETE FROM " + ROUTE_CONFIG_TABLE_NAME + " WHERE " + ROUTE_CONFIG_COLUMN_ROUTE + " = " + config.getRouteId() + " ; ";
                    db.execSQL(query);
                    result = true;
                } catch (Exception e) {
                    Log.e("Error: ", "No table or records found.");
                }
            }
        }
        return result;
    }
}
