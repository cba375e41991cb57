// Stand-in for the school's backend server (PHP + JSON); the README names it.
package schoolbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The school backend of shared/BACKEND.md on 127.0.0.1, over stubs/backend/data.json. Every reply
 * is HTTP 200 with a JSON object (404 only for paths the app never calls). Times in the data are
 * times of day and are served dated today (or dated by the date a request asks for). What the app
 * writes (passwords, profiles, messages, feedback) is kept in memory until stop().
 */
public class SchoolBackend {

    private static final String PARENT = "/mobileapp/native/", ADMIN = "/mobileapp/native/admin/";
    private static final List<String> PARENT_PATHS = Arrays.asList("logout.php", "selectStudent.php", "profile.php",
            "school.php", "busTrace.php", "busAssign.php", "notification.php", "smshistory.php", "feedback.php");
    private static final List<String> ADMIN_PATHS = Arrays.asList("buslocation.php", "school.php", "bus_route.php",
            "busAssign.php", "bus_travelled_details.php", "staffpresent.php", "studentpresent.php",
            "bulknotification.php", "feedback.php");

    private final JSONObject data;
    private final String database;
    private HttpServer server;
    private int versionCode;
    private final SecureRandom random = new SecureRandom();
    /** token -> user object of data.users */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** parent phone -> NotificationData entries, oldest first */
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();
    /** GPS points added by moveBus: [time, lat, lng, speed, route_id, busId, date] */
    private final List<JSONArray> moved = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    /** date and time of the request being answered */
    private String day, now;

    private SchoolBackend(JSONObject data) throws JSONException {
        this.data = data;
        database = data.getString("database");
        versionCode = data.optInt("versionCode", 1);
        stamp();
        JSONArray n = data.getJSONArray("notifications");
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < n.length(); i++) all.add(n.getJSONObject(i));
        Collections.sort(all, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int d = b.optInt("days_ago") - a.optInt("days_ago");
                return d != 0 ? d : a.optString("time").compareTo(b.optString("time"));
            }
        });
        for (JSONObject o : all) {
            addMessage(o.getString("phone"), o.getString("message_body"),
                    shift(day, o.optInt("days_ago")) + " " + o.getString("time"), o.optString("from"));
        }
    }

    public static SchoolBackend start(int port) throws IOException {
        String path = System.getProperty("backend.data", "stubs/backend/data.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        SchoolBackend backend;
        try {
            backend = new SchoolBackend(new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Cannot read " + path + ": " + e.getMessage(), e);
        }
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Appends a GPS point for the bus, timed now, so the next poll finds the bus there. */
    public synchronized void moveBus(String busId, double latitude, double longitude) {
        JSONObject bus = find("buses", "bus_id", busId);
        if (bus == null) throw new IllegalArgumentException("No bus " + busId);
        stamp();
        try {
            JSONArray last = latest(busId);
            String route = last != null ? last.getString(4) : "0";
            moved.add(new JSONArray().put(now).put(latitude).put(longitude).put("20").put(route).put(busId).put(day));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The versionCode that version/file_version.php reports from now on (the app's own is 1). */
    public synchronized void setVersion(int versionCode) {
        this.versionCode = versionCode;
    }

    /** What parents sent to feedback.php, oldest first (every field as received). */
    public synchronized List<Map<String, String>> parentFeedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        SchoolBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("School backend stand-in: http://127.0.0.1:" + backend.port() + PARENT);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            form(exchange.getRequestURI().getRawQuery(), p);
            form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), p);
            JSONObject reply;
            synchronized (this) {
                stamp();
                reply = answer(exchange.getRequestURI().getPath(), p);
            }
            if (reply == null) {
                code = 404;
                reply = new JSONObject().put("error", "no such path");
            }
            body = reply.toString();
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"" + e.toString().replace("\\", "/").replace("\"", "'") + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Parses a=1&b=x+y into p; a repeated name keeps its last value. */
    private static void form(String text, Map<String, String> p) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        boolean admin = path.startsWith(ADMIN);
        String name;
        if (admin) name = path.substring(ADMIN.length());
        else if (path.startsWith(PARENT)) name = path.substring(PARENT.length());
        else return null;

        if (!admin && name.equals("version/file_version.php")) return version();
        if (!admin && name.equals("login.php")) return login(p);
        if (!(admin ? ADMIN_PATHS : PARENT_PATHS).contains(name)) return null;

        String type = p.get("type");
        String db = p.get("database");
        if (name.equals("school.php") && "class_division".equals(type)) {
            // The app (ProfileEditScreen) sends no token here: only the database is checked.
            if (db != null && !db.equals(database)) return authFalse();
            return classDivision(p.get("school_id"));
        }
        JSONObject user = tokens.get(p.get("token"));
        if (user == null || (db != null && !db.equals(database))) return authFalse();

        if (!admin) {
            switch (name) {
                case "logout.php": tokens.remove(p.get("token")); return obj("logout", "true");
                case "selectStudent.php": return studentList(p.containsKey("phone") ? p.get("phone") : user.getString("phone"));
                case "profile.php": return profile(user, p);
                case "school.php": return schoolData(p.containsKey("school_id") ? p.get("school_id") : user.getString("school_id"));
                case "busTrace.php": return busTrace(p);
                case "busAssign.php": return busAssignParent(p.get("bus_id"));
                case "notification.php": return notifications(user, p.get("student_id"));
                case "smshistory.php": return smsHistory(p.get("student_id"), p.get("date"));
                case "feedback.php": return parentFeedback(p);
                default: return null;
            }
        }
        String school = p.get("school_id");
        switch (name) {
            case "buslocation.php": return busLocation(p);
            case "school.php": return allSchools(school);
            case "bus_route.php": return p.containsKey("bus_id") ? routesOfBus(p.get("bus_id")) : busesAndRoutes(school);
            case "busAssign.php": return busAssignAdmin(school);
            case "bus_travelled_details.php": return travelled(p);
            case "staffpresent.php": return staffPresent(school);
            case "studentpresent.php": return studentPresent(school);
            case "bulknotification.php": return bulk(user, p);
            case "feedback.php": return reply(user, p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- parent endpoints

    private JSONObject version() throws JSONException {
        return new JSONObject().put("versionCode", versionCode).put("versionName", String.valueOf(versionCode))
                .put("downloadLink", "http://127.0.0.1:" + port() + "/download/MyRakshak.apk");
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        if (p.containsKey("clean_up_device_id") && !p.containsKey("phone")) return obj("clean_up", "true");
        JSONObject user = find("users", "phone", p.get("phone"));
        if (user == null || !user.getString("password").equals(p.get("password"))) return obj("login", "false");
        String token = token();
        tokens.put(token, user);
        JSONObject login = new JSONObject().put("permission", user.getString("permission"))
                .put("school_id", user.getString("school_id")).put("database", database);
        return new JSONObject().put("login", login).put("token", token);
    }

    private String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private JSONObject studentList(String phone) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : all("students")) {
            if (!s.getString("parent_phone").equals(phone)) continue;
            JSONObject pickupStop = stop(s.getString("pickup_stop_id")), dropStop = stop(s.getString("drop_stop_id"));
            JSONObject school = find("schools", "school_id", s.getString("school_id"));
            list.put(new JSONObject()
                    .put("student_id", s.getString("student_id"))
                    .put("student_name", s.getString("student_name"))
                    .put("student_class", s.getString("student_class"))
                    .put("student_division", s.getString("student_division"))
                    .put("main_phone", s.getString("main_phone"))
                    .put("alternate_phone", s.getString("alternate_phone"))
                    .put("alert_preferences", s.getString("alert_preferences"))
                    .put("stop_latitude_1", pickupStop == null ? "0" : str(pickupStop.getDouble("lat")))
                    .put("stop_longitude_1", pickupStop == null ? "0" : str(pickupStop.getDouble("lng")))
                    .put("SMSflag", school == null ? "0" : school.getString("SMSflag"))
                    .put("school_id", s.getString("school_id"))
                    .put("bus_id", s.getString("bus_id"))
                    .put("bus_name", busName(s.getString("bus_id")))
                    .put("bus_id_return", s.getString("bus_id_return"))
                    .put("bus_name_return", busName(s.getString("bus_id_return")))
                    .put("pickup_route_id", s.getString("pickup_route_id"))
                    .put("pickup_route_name", routeName(s.getString("pickup_route_id")))
                    .put("drop_route_id", s.getString("drop_route_id"))
                    .put("drop_route_name", routeName(s.getString("drop_route_id")))
                    .put("pickup_stop_id", s.getString("pickup_stop_id"))
                    .put("pickup_stop_name", pickupStop == null ? "" : pickupStop.getString("stop_name"))
                    .put("drop_stop_id", s.getString("drop_stop_id"))
                    .put("drop_stop_name", dropStop == null ? "" : dropStop.getString("stop_name")));
        }
        return new JSONObject().put("StudentList", list);
    }

    private JSONObject profile(JSONObject user, Map<String, String> p) throws JSONException {
        String type = p.get("type");
        if ("setPassword".equals(type)) {
            String username = p.get("username"), newPassword = p.get("newPassword");
            boolean ok = (username == null || username.equals(user.getString("phone")))
                    && user.getString("password").equals(p.get("oldPassword"))
                    && newPassword != null && !newPassword.isEmpty();
            if (ok) user.put("password", newPassword);
            return obj("setPassword", ok ? "true" : "false");
        }
        if ("setPofileData".equals(type)) {
            JSONObject s = find("students", "student_id", p.get("student_id"));
            boolean ok = s != null && (!user.getString("permission").equals("parent")
                    || s.getString("parent_phone").equals(user.getString("phone")));
            if (ok) {
                for (String key : new String[]{"student_class", "student_division", "main_phone", "alternate_phone"}) {
                    if (p.containsKey(key)) s.put(key, p.get(key));
                }
            }
            return obj("setProfile", ok ? "true" : "false");
        }
        return obj("error", "unknown type");
    }

    private JSONObject classDivision(String schoolId) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject school = find("schools", "school_id", schoolId);
        if (school != null) {
            JSONArray classes = school.getJSONArray("classes");
            for (int i = 0; i < classes.length(); i++) {
                JSONObject c = classes.getJSONObject(i);
                JSONArray divisions = new JSONArray();
                JSONArray d = c.getJSONArray("division");
                for (int j = 0; j < d.length(); j++) divisions.put(obj("division", d.getString(j)));
                out.put(new JSONObject().put("class", c.getString("class")).put("division", divisions));
            }
        }
        return new JSONObject().put("ClassDivisionData", out);
    }

    private JSONObject schoolData(String schoolId) throws JSONException {
        JSONObject school = find("schools", "school_id", schoolId);
        JSONObject out = new JSONObject();
        if (school != null) {
            out.put("school_id", school.getString("school_id")).put("school_name", school.getString("school_name"))
                    .put("school_latitude", school.getDouble("school_latitude"))
                    .put("school_longitude", school.getDouble("school_longitude"));
        }
        return new JSONObject().put("SchoolData", out);
    }

    private JSONObject busTrace(Map<String, String> p) throws JSONException {
        JSONObject student = find("students", "student_id", p.get("student_id"));
        if ("route".equals(p.get("type"))) {
            JSONObject route = find("routes", "route_id", p.get("route_id"));
            if (route == null && student != null) route = find("routes", "route_id", student.getString("pickup_route_id"));
            JSONArray stops = new JSONArray();
            if (route != null) {
                JSONArray s = route.getJSONArray("stops");
                for (int i = 0; i < s.length(); i++) {
                    stops.put(new JSONObject().put("stop_latitude", s.getJSONObject(i).getDouble("lat"))
                            .put("stop_longitude", s.getJSONObject(i).getDouble("lng")));
                }
            }
            return new JSONObject().put("ConfigRoute", stops).put("RouteName", route == null ? "" : route.getString("route_name"));
        }
        JSONArray gps = new JSONArray();
        String busId = student == null ? "0" : student.getString("bus_id");
        for (JSONArray point : points(busId, day)) {
            gps.put(new JSONObject().put("bus_id", busId).put("route_id", point.getString(4))
                    .put("stop_latitude", point.getDouble(1)).put("stop_longitude", point.getDouble(2))
                    .put("on_day_time", day + " " + point.getString(0)));
        }
        if (gps.length() == 0) {
            gps.put(new JSONObject().put("bus_id", "0").put("route_id", "0").put("stop_latitude", 0)
                    .put("stop_longitude", 0).put("on_day_time", ""));
        }
        return new JSONObject().put("GPSRoute", gps);
    }

    private JSONObject busAssignParent(String busId) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject s : staffOf(null, busId)) {
            String key = s.getString("type").equals("driver") ? "DriverSwipe" : "AttendeeSwipe";
            if (!out.has(key)) out.put(key, swipe(s));
        }
        return out;
    }

    private JSONObject notifications(JSONObject user, String studentId) throws JSONException {
        JSONObject student = find("students", "student_id", studentId);
        String phone = student != null ? student.getString("parent_phone") : user.getString("phone");
        JSONArray out = new JSONArray();
        List<JSONObject> list = inbox.get(phone);
        if (list != null) for (JSONObject m : list) out.put(new JSONObject(m.toString()));
        return new JSONObject().put("NotificationData", out);
    }

    private JSONObject smsHistory(String studentId, String date) throws JSONException {
        JSONObject s = find("students", "student_id", studentId);
        String asked = parseDay(date) ? date : day;
        List<JSONObject> sms = new ArrayList<>();
        for (JSONObject m : all("sms")) {
            int ago = m.optInt("days_ago");
            if (s != null && m.getString("student_id").equals(studentId) && ago >= 0 && ago < 7) sms.add(m);
        }
        Collections.sort(sms, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int d = b.optInt("days_ago") - a.optInt("days_ago");
                return d != 0 ? d : a.optString("time").compareTo(b.optString("time"));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject m : sms) {
            boolean drop = m.getString("route_type").equals("drop");
            String bus = s.getString(drop ? "bus_id_return" : "bus_id");
            out.put(new JSONObject().put("bus_name", busName(bus)).put("subject", m.getString("subject"))
                    .put("message_body", m.getString("message_body")).put("main_phone", s.getString("main_phone"))
                    .put("route_id", s.getString(drop ? "drop_route_id" : "pickup_route_id"))
                    .put("route_type", m.getString("route_type")).put("sent_status", m.getString("sent_status"))
                    .put("created_on", shift(asked, m.optInt("days_ago")) + " " + m.getString("time")));
        }
        return new JSONObject().put("WeeklyMessageData", out);
    }

    private JSONObject parentFeedback(Map<String, String> p) {
        Map<String, String> copy = new LinkedHashMap<>(p);
        copy.put("received_on", day + " " + now);
        feedback.add(copy);
        return obj("SendFeedBack", "true");
    }

    // ---------------------------------------------------------------- admin endpoints

    private JSONObject busLocation(Map<String, String> p) throws JSONException {
        String type = p.get("type"), busId = p.get("bus_id");
        if ("individualCurrent".equals(type)) {
            JSONArray last = latest(busId);
            JSONObject out = new JSONObject();
            if (last != null) {
                String time = day + " " + last.getString(0);
                out.put("bus_id", busId).put("stop_latitude", str(last.getDouble(1)))
                        .put("stop_longitude", str(last.getDouble(2))).put("on_day_time", time).put("created_on", time);
            }
            return new JSONObject().put("IndividualBusLocation", out);
        }
        if ("individualBusAll".equals(type)) {
            String date = parseDay(p.get("date")) ? p.get("date") : day;
            JSONObject bus = find("buses", "bus_id", busId);
            String school = bus == null ? "0" : bus.getString("school_id");
            JSONArray gps = new JSONArray(), config = new JSONArray();
            int n = 0;
            for (JSONArray point : points(busId, date)) {
                String time = date + " " + point.getString(0);
                gps.put(new JSONObject().put("gps_id", String.valueOf(++n)).put("school_id", school).put("bus_id", busId)
                        .put("route_id", point.getString(4)).put("stop_latitude", str(point.getDouble(1)))
                        .put("stop_longitude", str(point.getDouble(2))).put("on_day_time", time)
                        .put("speed", point.getString(3)).put("created_on", time));
            }
            for (JSONObject route : all("routes")) {
                if (!route.getString("bus_id").equals(busId)) continue;
                JSONArray stops = route.getJSONArray("stops");
                for (int i = 0; i < stops.length(); i++) {
                    JSONObject s = stops.getJSONObject(i);
                    config.put(new JSONObject().put("record_id", s.getString("stop_id")).put("route_id", route.getString("route_id"))
                            .put("school_id", school).put("sequence_no", String.valueOf(i + 1))
                            .put("created_on", date + " 00:00:00").put("stop_latitude", str(s.getDouble("lat")))
                            .put("stop_longitude", str(s.getDouble("lng"))));
                }
            }
            return new JSONObject().put("IndividualBusAllGPSLocation", gps).put("IndividualBusConfigLocation", config);
        }
        JSONArray out = new JSONArray();
        for (JSONObject bus : buses(p.get("school_id"))) {
            JSONArray last = latest(bus.getString("bus_id"));
            if (last == null) continue;
            String time = day + " " + last.getString(0);
            out.put(new JSONObject().put("bus_id", bus.getString("bus_id")).put("bus_name", bus.getString("bus_name"))
                    .put("fuel", bus.getString("fuel")).put("stop_latitude", str(last.getDouble(1)))
                    .put("stop_longitude", str(last.getDouble(2))).put("on_day_time", time).put("created_on", time)
                    .put("school_id", bus.getString("school_id")));
        }
        return new JSONObject().put("AllBusLocation", out);
    }

    private JSONObject allSchools(String schoolId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : all("schools")) {
            if (!inSchool(schoolId, s.getString("school_id"))) continue;
            out.put(new JSONObject().put("school_id", s.getString("school_id")).put("school_name", s.getString("school_name"))
                    .put("school_latitude", str(s.getDouble("school_latitude")))
                    .put("school_longitude", str(s.getDouble("school_longitude")))
                    .put("SMSflag", s.getString("SMSflag")).put("status", s.getString("status")));
        }
        return new JSONObject().put("AllSchool", out);
    }

    private JSONObject routesOfBus(String busId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : all("routes")) {
            if (r.getString("bus_id").equals(busId)) out.put(obj("route_id", r.getString("route_id")));
        }
        return new JSONObject().put("RouteListFromBusID", out);
    }

    private JSONObject busesAndRoutes(String schoolId) throws JSONException {
        JSONArray buses = new JSONArray(), routes = new JSONArray();
        for (JSONObject bus : buses(schoolId)) {
            buses.put(new JSONObject().put("bus_id", bus.getString("bus_id")).put("bus_name", bus.getString("bus_name")));
            for (JSONObject r : all("routes")) {
                if (r.getString("bus_id").equals(bus.getString("bus_id"))) routes.put(obj("route_id", r.getString("route_id")));
            }
        }
        return new JSONObject().put("BusList", buses).put("RouteList", routes);
    }

    private JSONObject busAssignAdmin(String schoolId) throws JSONException {
        JSONArray drivers = new JSONArray(), attendees = new JSONArray();
        for (JSONObject s : staffOf(schoolId, null)) {
            (s.getString("type").equals("driver") ? drivers : attendees).put(swipe(s));
        }
        return new JSONObject().put("DriverSwipe", drivers).put("AttendeeSwipe", attendees);
    }

    private JSONObject travelled(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        if (p.containsKey("bus_id")) {
            JSONObject bus = find("buses", "bus_id", p.get("bus_id"));
            if (bus != null) out.put(analysis(bus));
            return new JSONObject().put("DailyBusDetailsBusWise", out);
        }
        for (JSONObject bus : buses(p.get("school_id"))) out.put(analysis(bus));
        return new JSONObject().put("DailyBusDetailsSchoolWise", out);
    }

    /** The keys Model/BusAnalysis reads, in the order it reads them, then its other keys. */
    private JSONObject analysis(JSONObject bus) throws JSONException {
        JSONObject d = bus.getJSONObject("daily");
        String id = bus.getString("bus_id");
        JSONArray last = latest(id);
        String seen = day + " " + (last == null ? "00:00:00" : last.getString(0));
        return new JSONObject()
                .put("bus_id", Integer.parseInt(id))
                .put("active_time", d.getInt("active_time"))
                .put("idle_time", d.getInt("idle_time"))
                .put("bus_name", bus.getString("bus_name"))
                .put("on_day_time", seen)
                .put("date", day)
                .put("average_speed", d.getString("average_speed"))
                .put("maximum_speed", d.getString("maximum_speed"))
                .put("speed_limit_crossed_counter", d.getString("speed_limit_crossed_counter"))
                .put("emergency_break_counter", d.getString("emergency_break_counter"))
                .put("total_travelled_distance", d.getDouble("total_travelled_distance"))
                .put("total_fuel_consumed", d.getDouble("total_fuel_consumed"))
                .put("average_fuel_consumed", d.getDouble("average_fuel_consumed"))
                .put("id", id)
                .put("device_id", bus.optString("device_id"))
                .put("created_on", day + " 00:00:00")
                .put("updated_on", seen)
                .put("error", "")
                .put("stop_latitude", last == null ? "" : str(last.getDouble(1)))
                .put("stop_longitude", last == null ? "" : str(last.getDouble(2)));
    }

    private JSONObject staffPresent(String schoolId) throws JSONException {
        JSONArray present = new JSONArray(), count = new JSONArray();
        for (JSONObject bus : buses(schoolId)) {
            int n = 0;
            for (JSONObject s : staffOf(null, bus.getString("bus_id"))) {
                n++;
                present.put(new JSONObject().put("bus_id", s.getString("bus_id")).put("type", s.getString("type"))
                        .put("staff_name", s.getString("staff_name")).put("main_phone", s.getString("main_phone")));
            }
            count.put(new JSONObject().put("bus_id", Integer.parseInt(bus.getString("bus_id"))).put("staff_count", n));
        }
        return new JSONObject().put("AllStaffPresent", present).put("BusWiseStaffCount", count);
    }

    private JSONObject studentPresent(String schoolId) throws JSONException {
        int total = 0, present = 0;
        JSONArray perBus = new JSONArray();
        for (JSONObject bus : buses(schoolId)) {
            int busTotal = 0, busPresent = 0;
            for (JSONObject s : all("students")) {
                if (!s.getString("bus_id").equals(bus.getString("bus_id"))) continue;
                busTotal++;
                if (s.optBoolean("present")) busPresent++;
            }
            total += busTotal;
            present += busPresent;
            perBus.put(new JSONObject().put("bus_id", bus.getString("bus_id")).put("student_count", busPresent)
                    .put("student_total_count", busTotal));
        }
        return new JSONObject().put("AllStudentPresentCount", present).put("AllStudentCount", total)
                .put("BusWiseStudentCount", perBus);
    }

    /**
     * school_id is "0", a plain id or {"school_id":[{"school_id":"2"}]}; route_id (bus- and
     * route-wise) is {"route_id":[{"route_id":"3"}]}. Every parent of a matching child gets the
     * message in notification.php.
     */
    private JSONObject bulk(JSONObject user, Map<String, String> p) throws JSONException {
        Set<String> schools = ids(p.get("school_id"), "school_id");
        Set<String> routes = p.containsKey("route_id") ? ids(p.get("route_id"), "route_id") : null;
        Set<String> parents = new LinkedHashSet<>();
        for (JSONObject s : all("students")) {
            boolean school = schools.contains("0") || schools.isEmpty() && routes != null || schools.contains(s.getString("school_id"));
            boolean route = routes == null || routes.contains(s.getString("pickup_route_id")) || routes.contains(s.getString("drop_route_id"));
            if (school && route) parents.add(s.getString("parent_phone"));
        }
        String message = p.containsKey("message") ? p.get("message") : "";
        for (String phone : parents) addMessage(phone, message, day + " " + now, user.optString("name"));
        return obj("BulkNotification", parents.isEmpty() ? "false" : "true");
    }

    private static Set<String> ids(String value, String key) {
        Set<String> out = new LinkedHashSet<>();
        if (value == null) return out;
        value = value.trim();
        try {
            if (value.startsWith("{") || value.startsWith("[")) {
                JSONArray list = value.startsWith("{") ? new JSONObject(value).getJSONArray(key) : new JSONArray(value);
                for (int i = 0; i < list.length(); i++) {
                    Object o = list.get(i);
                    out.add(o instanceof JSONObject ? ((JSONObject) o).getString(key) : String.valueOf(o));
                }
                return out;
            }
        } catch (JSONException e) {
            return out;
        }
        for (String s : value.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** An admin's reply to a parent: the parent with that phone gets it in notification.php. */
    private JSONObject reply(JSONObject user, Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        boolean known = find("users", "phone", phone) != null || find("students", "parent_phone", phone) != null;
        if (known) addMessage(phone, p.containsKey("description") ? p.get("description") : "", day + " " + now, user.optString("name"));
        return obj("SendFeedBack", known ? "true" : "false");
    }

    // ---------------------------------------------------------------- helpers

    private void stamp() {
        Date date = new Date();
        day = new SimpleDateFormat("yyyy-MM-dd").format(date);
        now = new SimpleDateFormat("HH:mm:ss").format(date);
    }

    private static boolean parseDay(String date) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            new SimpleDateFormat("yyyy-MM-dd").parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The day daysBack days before date, both yyyy-MM-dd. */
    private static String shift(String date, int daysBack) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(date));
            c.add(Calendar.DAY_OF_MONTH, -daysBack);
            return f.format(c.getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    /** A message that notification.php lists for the parent from now on. */
    public synchronized void addMessage(String phone, String body, String createdOn, String from) {
        List<JSONObject> list = inbox.get(phone);
        if (list == null) inbox.put(phone, list = new ArrayList<>());
        try {
            list.add(new JSONObject().put("message_body", body).put("created_on", createdOn).put("from", from));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bus's GPS points of that date, oldest first: for today those up to now (at least the
     * first point of the day), for another day all of them.
     */
    private List<JSONArray> points(String busId, String date) throws JSONException {
        List<JSONArray> out = new ArrayList<>();
        JSONObject bus = find("buses", "bus_id", busId);
        if (bus == null) return out;
        boolean today = date.equals(day);
        JSONArray gps = bus.getJSONArray("gps");
        for (int i = 0; i < gps.length(); i++) {
            JSONArray point = gps.getJSONArray(i);
            if (!today || point.getString(0).compareTo(now) <= 0) out.add(point);
        }
        for (JSONArray point : moved) {
            if (point.getString(5).equals(busId) && point.getString(6).equals(date)) out.add(point);
        }
        if (out.isEmpty() && gps.length() > 0) out.add(gps.getJSONArray(0));
        Collections.sort(out, new Comparator<JSONArray>() {
            public int compare(JSONArray a, JSONArray b) {
                return a.optString(0).compareTo(b.optString(0));
            }
        });
        return out;
    }

    private JSONArray latest(String busId) throws JSONException {
        List<JSONArray> list = points(busId, day);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private List<JSONObject> all(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.getJSONArray(name);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String list, String key, String value) {
        if (value == null) return null;
        try {
            for (JSONObject o : all(list)) if (value.equals(o.optString(key))) return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private static boolean inSchool(String asked, String schoolId) {
        return asked == null || asked.isEmpty() || asked.equals("0") || asked.equals(schoolId);
    }

    private List<JSONObject> buses(String schoolId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : all("buses")) if (inSchool(schoolId, b.getString("school_id"))) out.add(b);
        return out;
    }

    /** Staff who swiped in today, of one bus or of a school's buses. */
    private List<JSONObject> staffOf(String schoolId, String busId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : all("staff")) {
            if (!s.optBoolean("present")) continue;
            JSONObject bus = find("buses", "bus_id", s.getString("bus_id"));
            if (bus == null) continue;
            if (busId != null ? busId.equals(s.getString("bus_id")) : inSchool(schoolId, bus.getString("school_id"))) out.add(s);
        }
        return out;
    }

    private JSONObject swipe(JSONObject s) throws JSONException {
        JSONObject bus = find("buses", "bus_id", s.getString("bus_id"));
        return new JSONObject().put("staff_id", s.getInt("staff_id")).put("bus_id", Integer.parseInt(s.getString("bus_id")))
                .put("school_id", Integer.parseInt(bus.getString("school_id"))).put("card_uid", s.getString("card_uid"))
                .put("staff_name", s.getString("staff_name")).put("main_phone", s.getString("main_phone"))
                .put("alternate_phone", s.getString("alternate_phone")).put("type", s.getString("type"))
                .put("triggerDateTime", day + " " + s.getString("swipe"));
    }

    private JSONObject stop(String stopId) throws JSONException {
        for (JSONObject r : all("routes")) {
            JSONArray stops = r.getJSONArray("stops");
            for (int i = 0; i < stops.length(); i++) {
                if (stops.getJSONObject(i).getString("stop_id").equals(stopId)) return stops.getJSONObject(i);
            }
        }
        return null;
    }

    private String busName(String busId) {
        JSONObject bus = find("buses", "bus_id", busId);
        return bus == null ? "" : bus.optString("bus_name");
    }

    private String routeName(String routeId) {
        JSONObject route = find("routes", "route_id", routeId);
        return route == null ? "" : route.optString("route_name");
    }

    private static String str(double d) {
        return String.valueOf(d);
    }

    private static JSONObject obj(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject authFalse() {
        return obj("authentication", "false");
    }
}
