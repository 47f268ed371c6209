// Stand-in for the school's web portal, which can't be had here: a small server that does the real
// work of every route the app calls, on the seed data of stubs/portal/seed.json (schools with their
// pair codes and face flag, the session, classes, students with their QR payloads). It keeps the
// face registrations and the attendance it records in memory, and serves the stored face photos by
// GET at /faces/<id>.jpg. Routes are POSTs of JSON to /?route=<route> (or /index.php?route=<route>),
// each answered {"ok": bool, "message": "...", "data": {...}}. Bound to 127.0.0.1 only.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {
    private static final String ROUTE_PREFIX = "api/attendance-app/";
    private static final List<String> ROUTES = List.of("pair", "capabilities", "mark", "face-registry", "face-mark",
            "face-registration-data", "save-face-registration", "clear-face-registration");

    private static final class StoredFace {
        final int id;
        final JSONObject student;
        final byte[] photo;
        final String embedding;

        StoredFace(int id, JSONObject student, byte[] photo, String embedding) {
            this.id = id;
            this.student = student;
            this.photo = photo;
            this.embedding = embedding;
        }
    }

    private final JSONObject seed;
    private final List<StoredFace> faces = new ArrayList<>();
    private final Set<String> attendance = new HashSet<>();
    private int nextFaceId = 1;
    private HttpServer server;

    public PortalServer(Path seedFile) throws IOException, JSONException {
        seed = new JSONObject(Files.readString(seedFile));
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(Path.of(System.getProperty("portal.seed", "stubs/portal/seed.json")));
        System.out.println("School portal stand-in at " + portal.start(Integer.getInteger("portal.port", 8080)));
        JSONArray schools = portal.seed.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.getJSONObject(i);
            System.out.println("  " + school.getString("name") + ": pair code " + school.getString("pair_code")
                    + ", face attendance " + (school.getBoolean("can_face_attendance") ? "on" : "off"));
        }
    }

    /** Starts serving on the port (0 takes a free one) and returns the portal URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.matches("/faces/\\d+\\.jpg")) {
            servePhoto(exchange, Integer.parseInt(path.replaceAll("\\D", "")));
            return;
        }
        String route = queryParameter(exchange.getRequestURI().getRawQuery(), "route");
        String name = route.startsWith(ROUTE_PREFIX) ? route.substring(ROUTE_PREFIX.length()) : "";
        if (!exchange.getRequestMethod().equals("POST") || !(path.equals("/") || path.equals("/index.php"))
                || !ROUTES.contains(name)) {
            send(exchange, 404, result(false, "Unknown route: " + route, null));
            return;
        }
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, answer(name, body, "http://" + exchange.getRequestHeaders().getFirst("Host")));
        } catch (JSONException e) {
            send(exchange, 400, result(false, "The request is not valid JSON.", null));
        }
    }

    private synchronized JSONObject answer(String route, JSONObject body, String baseUrl) throws JSONException {
        JSONObject school = school(body.optString("pair_code"));
        if (school == null) {
            return result(false, "Invalid school secret code.", null);
        }
        boolean faceRoute = route.startsWith("face-") || route.endsWith("-face-registration");
        if (faceRoute && !school.getBoolean("can_face_attendance")) {
            return result(false, "Face Attendance is disabled for this school.", null);
        }
        switch (route) {
            case "pair":
            case "capabilities":
                JSONObject info = new JSONObject()
                        .put("id", school.getInt("id"))
                        .put("name", school.getString("name"))
                        .put("can_face_attendance", school.getBoolean("can_face_attendance"));
                String message = route.equals("pair") ? "Device paired with " + school.getString("name") + "." : "OK";
                return result(true, message, new JSONObject().put("school", info));
            case "mark":
                JSONObject scanned = null;
                for (JSONObject student : students(school, 0)) {
                    if (student.getString("qr_payload").equals(body.optString("qr_payload"))) {
                        scanned = student;
                    }
                }
                return scanned == null ? result(false, "This QR code is not a student of this school.", null) : markPresent(scanned);
            case "face-mark":
                JSONObject matched = student(school, 0, body.optInt("student_id"));
                return matched == null ? result(false, "Student not found.", null) : markPresent(matched);
            case "face-registry":
                JSONArray registry = new JSONArray();
                for (StoredFace face : faces) {
                    if (student(school, 0, face.student.getInt("id")) != null && !face.embedding.isEmpty()) {
                        registry.put(new JSONObject()
                                .put("student_id", face.student.getInt("id"))
                                .put("student_name", face.student.getString("full_name"))
                                .put("class_name", classOf(school, face.student).getString("label"))
                                .put("roll_number", face.student.getString("roll_number"))
                                .put("face_image_url", baseUrl + "/faces/" + face.id + ".jpg")
                                .put("face_embedding", face.embedding));
                    }
                }
                return result(true, registry.length() + " registered faces.", new JSONObject().put("students", registry));
            case "face-registration-data":
                return registrationData(school, body.optInt("class_id"), baseUrl);
            default:
                JSONObject student = student(school, body.optInt("class_id"), body.optInt("student_id"));
                if (student == null) {
                    return result(false, "Student not found in this class.", null);
                }
                if (route.startsWith("clear")) {
                    int before = faces.size();
                    faces.removeIf(face -> face.student == student);
                    return result(true, "Cleared " + (before - faces.size()) + " registered faces of "
                            + student.getString("full_name") + ".", null);
                }
                byte[] photo = Base64.getDecoder().decode(body.optString("face_data"));
                if (photo.length == 0) {
                    return result(false, "The face photo is missing.", null);
                }
                faces.add(new StoredFace(nextFaceId++, student, photo, body.optString("face_embedding")));
                return result(true, "Face registered for " + student.getString("full_name") + ".", null);
        }
    }

    private JSONObject registrationData(JSONObject school, int classId, String baseUrl) throws JSONException {
        JSONArray classes = school.getJSONArray("classes");
        JSONArray options = new JSONArray();
        int selected = classes.getJSONObject(0).getInt("id");
        for (int i = 0; i < classes.length(); i++) {
            options.put(classes.getJSONObject(i));
            if (classes.getJSONObject(i).getInt("id") == classId) {
                selected = classId;
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject student : students(school, selected)) {
            int count = 0;
            String imageUrl = "";
            for (StoredFace face : faces) {
                if (face.student == student) {
                    count++;
                    imageUrl = baseUrl + "/faces/" + face.id + ".jpg";
                }
            }
            rows.put(new JSONObject()
                    .put("id", student.getInt("id"))
                    .put("full_name", student.getString("full_name"))
                    .put("father_name", student.getString("father_name"))
                    .put("roll_number", student.getString("roll_number"))
                    .put("sr_number", student.getString("sr_number"))
                    .put("face_registered", count > 0)
                    .put("face_registration_count", count)
                    .put("face_image_url", imageUrl));
        }
        return result(true, "OK", new JSONObject()
                .put("session", seed.getJSONObject("session"))
                .put("class_options", options)
                .put("selected_class_id", selected)
                .put("students", rows));
    }

    private JSONObject markPresent(JSONObject student) throws JSONException {
        String name = student.getString("full_name");
        if (!attendance.add(student.getInt("id") + "@" + LocalDate.now(ZoneId.of("Asia/Kolkata")))) {
            return result(false, "Attendance already marked today for " + name + ".", null);
        }
        return result(true, "Attendance marked for " + name + ".", null);
    }

    private JSONObject school(String pairCode) throws JSONException {
        JSONArray schools = seed.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).getString("pair_code").equals(pairCode)) {
                return schools.getJSONObject(i);
            }
        }
        return null;
    }

    /** The school's students, of one class unless classId is 0. */
    private static List<JSONObject> students(JSONObject school, int classId) throws JSONException {
        List<JSONObject> students = new ArrayList<>();
        JSONArray all = school.getJSONArray("students");
        for (int i = 0; i < all.length(); i++) {
            if (classId == 0 || all.getJSONObject(i).getInt("class_id") == classId) {
                students.add(all.getJSONObject(i));
            }
        }
        return students;
    }

    private static JSONObject student(JSONObject school, int classId, int studentId) throws JSONException {
        for (JSONObject student : students(school, classId)) {
            if (student.getInt("id") == studentId) {
                return student;
            }
        }
        return null;
    }

    private static JSONObject classOf(JSONObject school, JSONObject student) throws JSONException {
        JSONArray classes = school.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            if (classes.getJSONObject(i).getInt("id") == student.getInt("class_id")) {
                return classes.getJSONObject(i);
            }
        }
        return new JSONObject().put("label", "");
    }

    private static JSONObject result(boolean ok, String message, JSONObject data) {
        try {
            return new JSONObject().put("ok", ok).put("message", message).put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String queryParameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private synchronized void servePhoto(HttpExchange exchange, int id) throws IOException {
        for (StoredFace face : faces) {
            if (face.id == id) {
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, face.photo.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(face.photo);
                }
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
