/*
 * Stand-in for the maker's backend (https://backend.example/app/... and
 * https://device-service.example/app/...): users, OTPs (printed instead of sent by SMS), sessions,
 * addresses, the device registry (read from stubs/devices.json) and ownership, device state
 * messages, filter baselines, invoices, service requests and notifications, all kept in memory.
 * Two device-facing paths, /app/things/deviceActivated and /app/things/deviceReset, take what a
 * real purifier reports to the cloud after /activate or /reset over its access point.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    /** Where the app's URL rewriting sends invoice images back to this server. */
    static final String INVOICE_BASE = "https://backend.example/app/things/invoice/";

    static class User {
        String phone, name, email, password, fcmId;
        JSONArray addresses = new JSONArray();
    }

    static class Device {
        JSONObject reg;
        String owner, activationTs = "", invoiceUrl = "", serviceOtp;
        JSONObject internetInfo = new JSONObject(), state;
        long stateTs;
        List<JSONObject> notifs = new ArrayList<>();
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> signupOtps = new HashMap<>(), resetOtps = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> invoices = new HashMap<>();
    private JSONObject serviceCentres;
    private int nextId = 1;

    private BackendStandIn(int port, Path devicesJson) throws IOException, JSONException {
        JSONObject registry = new JSONObject(new String(Files.readAllBytes(devicesJson), StandardCharsets.UTF_8));
        serviceCentres = registry.getJSONObject("service_centres");
        JSONArray list = registry.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            Device d = new Device();
            d.reg = list.getJSONObject(i);
            d.state = d.reg.optJSONObject("state");
            d.stateTs = d.reg.optLong("state_ts");
            devices.put(d.reg.getString("udid"), d);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStandIn start(int port, Path devicesJson) {
        try {
            return new BackendStandIn(port, devicesJson);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend stand-in cannot start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last OTP "sent by SMS" to this phone (signup, password reset or service), or null. */
    public synchronized String lastOtp(String phone) {
        return lastOtps.get(phone);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/devices.json");
        BackendStandIn standIn = start(port, file);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + standIn.port() + " (devices: " + file + ")");
    }

    /** One answer: HTTP status, content type and body. */
    private static class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String message) {
        return new Reply(code, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object data) throws JSONException {
        JSONObject o = new JSONObject().put("status", 0);
        return json(data == null ? o : o.put("data", data));
    }

    private static Reply fail(String error) throws JSONException {
        return json(new JSONObject().put("status", 1).put("error", error));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = readAll(ex);
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            JSONObject jsonBody = null;
            if (body.trim().startsWith("{")) {
                jsonBody = new JSONObject(body);
            } else {
                parseForm(body, p);
            }
            synchronized (this) {
                User user = users.get(sessions.get(ex.getRequestHeaders().getFirst("X-GALVOZA-SESSION")));
                reply = route(ex.getRequestURI().getPath(), p, jsonBody, user);
            }
        } catch (JSONException | RuntimeException e) {
            reply = text(400, "Bad request: " + e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Map<String, String> p, JSONObject jsonBody, User user) throws JSONException {
        switch (path) {
            case "/app/user/v1/requestSignupOtp": return requestSignupOtp(p.get("phone"));
            case "/app/user/v1/registerUser": return registerUser(p);
            case "/app/user/login": return login(p);
            case "/app/user/v1/forgotPass": return forgotPass(p.get("phone"));
            case "/app/user/v1/resetPass": return resetPass(p);
            case "/app/things/v1/getServiceInfo": return serviceInfo(p.get("udid"));
            case "/app/things/deviceActivated": return deviceActivated(p);
            case "/app/things/deviceReset":
                return devices.containsKey(p.get("udid")) ? release(devices.get(p.get("udid"))) : text(404, "Device not registered");
            default: break;
        }
        if (path.startsWith("/app/things/invoice/")) {
            byte[] image = invoices.get(path);
            return image == null ? text(404, "No such invoice") : new Reply(200, "image/jpeg", image);
        }
        if (user == null) {
            // These three listeners read a status field, the others branch on the HTTP status.
            boolean statusShaped = path.endsWith("/getDeviceInfo") || path.endsWith("/getDeviceNotifs")
                    || path.endsWith("/raiseServiceAlert");
            return statusShaped ? fail("Invalid session, please log in again") : text(401, "Invalid session, please log in again");
        }
        if (path.equals("/app/user/addAddress")) {
            return addAddress(user, p);
        }
        String udid = jsonBody != null ? jsonBody.optString("udid", null) : p.get("udid");
        Device d = udid == null ? null : devices.get(udid);
        switch (path) {
            case "/app/things/v2/getDeviceInfo":
                return d == null ? fail("Device not registered") : ok(deviceInfo(d));
            case "/app/things/v1/getDeviceNotifs":
                return d == null || !user.phone.equals(d.owner) ? fail("Not the owner of this device")
                        : ok(new JSONObject().put("notifications", new JSONArray(d.notifs)));
            case "/app/things/v1/raiseServiceAlert":
                return d == null ? fail("Device not registered") : raiseServiceAlert(user, d, p);
            case "/app/things/syncStates":
                // DeviceDataSync posts one form param per device: udid = state JSON with "timestamp".
                return syncStates(p);
            default: break;
        }
        if (d == null) {
            return text(404, "Device not registered");
        }
        switch (path) {
            case "/app/things/verifyScan": return verifyScan(user, d);
            case "/app/things/getDeviceState": return deviceState(user, d);
            case "/app/things/delinkDevice": return delink(user, d);
            case "/app/things/resetMetrics": return resetMetrics(d, jsonBody);
            case "/app/things/uploadInvoice": return uploadInvoice(user, d, p);
            case "/app/things/verifyService": return verifyService(d, p.get("otp"));
            default: return text(404, "Unknown path " + path);
        }
    }

    // ----- users -----

    private String issueOtp(Map<String, String> otps, String phone) {
        String otp = String.format("%06d", random.nextInt(1000000));
        if (otps != null) otps.put(phone, otp);
        lastOtps.put(phone, otp);
        System.out.println("OTP for " + phone + ": " + otp);
        return otp;
    }

    private String newSession(User user) {
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(session, user.phone);
        return session;
    }

    private Reply requestSignupOtp(String phone) throws JSONException {
        if (phone == null || !phone.matches("[0-9]{10}")) return fail("Invalid phone number");
        if (users.containsKey(phone)) return fail("Phone number already registered");
        issueOtp(signupOtps, phone);
        return ok(null);
    }

    private Reply registerUser(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        if (users.containsKey(phone)) return fail("Phone number already registered");
        if (phone == null || !signupOtps.containsKey(phone) || !signupOtps.get(phone).equals(p.get("otp"))) {
            return fail("Invalid OTP");
        }
        signupOtps.remove(phone);
        User user = new User();
        user.phone = phone;
        user.name = p.get("name");
        user.email = p.get("email");
        user.password = p.get("password");
        user.fcmId = p.get("fcm_id");
        users.put(phone, user);
        return ok(new JSONObject().put("name", user.name).put("email", user.email).put("phone", phone)
                .put("session_id", newSession(user)));
    }

    private Reply login(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("phone"));
        if (user == null || !user.password.equals(p.get("password"))) {
            return text(400, "Invalid phone number or password");
        }
        user.fcmId = p.get("fcm_id");
        JSONArray owned = new JSONArray();
        for (Device d : devices.values()) {
            if (user.phone.equals(d.owner)) owned.put(deviceJson(d, true));
        }
        return json(new JSONObject().put("session", newSession(user)).put("name", user.name)
                .put("email", user.email).put("phone", user.phone).put("addresses", user.addresses)
                .put("devices", owned));
    }

    private Reply forgotPass(String phone) throws JSONException {
        if (phone == null || !users.containsKey(phone)) return fail("Phone number not registered");
        issueOtp(resetOtps, phone);
        return ok(null);
    }

    private Reply resetPass(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        if (phone == null || !resetOtps.containsKey(phone) || !resetOtps.get(phone).equals(p.get("otp"))) {
            return fail("Invalid OTP");
        }
        resetOtps.remove(phone);
        users.get(phone).password = p.get("password");
        return ok(null);
    }

    private Reply addAddress(User user, Map<String, String> p) throws JSONException {
        String id = String.valueOf(nextId++);
        JSONObject address = new JSONObject().put("id", id);
        for (String key : new String[]{"house_number", "area", "city", "state", "pincode"}) {
            if (p.get(key) == null || p.get(key).isEmpty()) return text(400, "Missing " + key);
            address.put(key, p.get(key));
        }
        user.addresses.put(address);
        return json(new JSONObject().put("status", 0).put("id", id));
    }

    // ----- devices -----

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private void notify(Device d, String title, String body) throws JSONException {
        d.notifs.add(0, new JSONObject().put("title", title).put("body", body).put("ts", now()));
    }

    private void claim(Device d, String phone) throws JSONException {
        d.owner = phone;
        d.activationTs = now();
        d.notifs.clear();
    }

    /** The device fields as verifyScan and login answer them (activation time under both names they read). */
    private JSONObject deviceJson(Device d, boolean withInternetInfo) throws JSONException {
        JSONObject o = deviceInfo(d).put("udid", d.reg.getString("udid"))
                .put("invoice_url", d.invoiceUrl).put("amc_start_date", d.reg.getString("amc_start_date"))
                .put("amc_days", d.reg.getInt("amc_days"))
                .put("activation_ts", d.activationTs).put("timestamp", d.activationTs);
        return withInternetInfo ? o.put("internet_info", d.internetInfo) : o;
    }

    private JSONObject deviceInfo(Device d) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"manufacturer", "model", "ssid", "password", "firmware", "fstack", "fproto", "metrics"}) {
            o.put(key, d.reg.get(key));
        }
        return o;
    }

    private Reply verifyScan(User user, Device d) throws JSONException {
        boolean wifi = d.reg.getString("fstack").equalsIgnoreCase("wifi");
        // gsm and qr devices have no activation step: a free one belongs to whoever scans it.
        if (d.owner == null && !wifi) claim(d, user.phone);
        boolean mine = user.phone.equals(d.owner);
        return json(deviceJson(d, mine).put("quick_view", d.owner != null && !mine));
    }

    /** What the device reports once activated over its access point (the app's /activate params n, p, u). */
    private Reply deviceActivated(Map<String, String> p) throws JSONException {
        Device d = devices.get(p.get("udid"));
        String phone = p.get("u");
        if (d == null) return text(404, "Device not registered");
        if (!users.containsKey(phone)) return text(400, "Unknown user " + phone);
        if (d.owner != null && !d.owner.equals(phone)) return text(409, "Device owned by another user");
        if (d.owner == null) claim(d, phone);
        d.internetInfo = new JSONObject().put("ssid", p.getOrDefault("n", "")).put("password", p.getOrDefault("p", ""));
        return ok(null);
    }

    private Reply deviceState(User user, Device d) throws JSONException {
        if (!user.phone.equals(d.owner)) return text(403, "Not the owner of this device");
        JSONObject o = new JSONObject().put("metrics", d.reg.getJSONArray("metrics"))
                .put("amc_start_date", d.reg.getString("amc_start_date")).put("amc_days", d.reg.getInt("amc_days"))
                .put("warranty_start_ts", d.activationTs)
                .put("message", d.state == null ? new JSONObject() : d.state)
                .put("message_ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(d.stateTs)));
        return json(o);
    }

    private Reply delink(User user, Device d) throws JSONException {
        return user.phone.equals(d.owner) ? release(d) : text(400, "You do not own this device");
    }

    /** Ends ownership: by delinkDevice, or by the device itself after a reset over its access point. */
    private Reply release(Device d) throws JSONException {
        d.owner = null;
        d.activationTs = "";
        d.invoiceUrl = "";
        d.internetInfo = new JSONObject();
        d.notifs.clear();
        return ok(null);
    }

    /** A state older than the one kept for its device is dropped. */
    private Reply syncStates(Map<String, String> states) throws JSONException {
        for (Map.Entry<String, String> entry : states.entrySet()) {
            Device d = devices.get(entry.getKey());
            JSONObject message = new JSONObject(entry.getValue());
            long ts = message.optLong("timestamp");
            message.remove("timestamp");
            if (d != null && ts >= d.stateTs) {
                d.state = message;
                d.stateTs = ts;
            }
        }
        return ok(null);
    }

    private Reply resetMetrics(Device d, JSONObject body) throws JSONException {
        JSONObject filterMap = body == null ? new JSONObject() : body.optJSONObject("filter_map");
        JSONArray metrics = d.reg.getJSONArray("metrics");
        List<String> labels = new ArrayList<>();
        for (int i = 0; filterMap != null && i < metrics.length(); i++) {
            JSONObject metric = metrics.getJSONObject(i);
            if (filterMap.has(metric.getString("name"))) {
                metric.put("baseline", filterMap.getInt(metric.getString("name")));
                labels.add(metric.getString("label"));
            }
        }
        if (!labels.isEmpty()) notify(d, "Filters replaced", String.join(", ", labels) + " reset by service");
        return ok(new JSONObject().put("metrics", metrics));
    }

    private Reply uploadInvoice(User user, Device d, Map<String, String> p) throws JSONException {
        if (!user.phone.equals(d.owner)) return text(400, "You do not own this device");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(p.getOrDefault("imgdata", ""));
        } catch (IllegalArgumentException e) {
            return text(400, "Invoice image is not base64");
        }
        if (image.length == 0) return text(400, "Invoice image missing");
        String name = d.reg.getString("udid") + "-" + nextId++ + ".jpg";
        invoices.put("/app/things/invoice/" + name, image);
        d.invoiceUrl = INVOICE_BASE + name;
        notify(d, "Invoice uploaded", "Your purchase invoice is saved");
        return json(new JSONObject().put("status", 0).put("invoice_url", d.invoiceUrl));
    }

    // ----- service -----

    private Reply raiseServiceAlert(User user, Device d, Map<String, String> p) throws JSONException {
        String reason = p.get("reason");
        if (reason == null || reason.trim().isEmpty()) return fail("Please choose the nature of the complaint");
        d.serviceOtp = issueOtp(null, user.phone);
        String comments = p.getOrDefault("comments", "");
        notify(d, "Service request booked", reason + (comments.isEmpty() ? "" : ": " + comments)
                + ". Share the service OTP sent to " + user.phone + " with the technician.");
        return ok(new JSONObject().put("request_id", String.valueOf(nextId++)));
    }

    private Reply verifyService(Device d, String otp) throws JSONException {
        if (d.serviceOtp == null) return text(400, "No open service request for this device");
        if (!d.serviceOtp.equals(otp)) return text(400, "Invalid service password");
        d.serviceOtp = null;
        notify(d, "Service visit verified", "The technician has started servicing your purifier");
        return ok(null);
    }

    private Reply serviceInfo(String udid) throws JSONException {
        Device d = udid == null ? null : devices.get(udid);
        if (d == null) return fail("Device not registered");
        JSONObject centre = serviceCentres.optJSONObject(d.reg.getString("manufacturer"));
        return centre == null ? fail("No service centre for this device") : ok(centre);
    }

    // ----- plumbing -----

    private static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            try {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
