/*
 * Stand-in for the RO purifier's local HTTP API, which the app reaches over the device's own
 * Wi-Fi access point (http://<dhcp server address>/...). It keeps the device state in memory:
 * activation, the home Wi-Fi it was given, the owner, and the sensor readings.
 *
 * Endpoints (params are read from the query and from a form body alike):
 *   GET  /getDeviceState            -> {"udid","activated","wifiState","requestState"}
 *   GET  /getRoState?t=<time>       -> {"data": {<metric name>: <reading>, ...}}
 *   POST /activate   n, p, u, a     -> joins Wi-Fi n with password p; on success activated = true
 *   POST /reset                     -> activated = false, Wi-Fi and owner forgotten
 *   POST /updateWifi n, p           -> joins Wi-Fi n with password p
 * wifiState: 0 joined the home Wi-Fi, 2 network not found, 3 no home Wi-Fi set, 4 wrong password.
 * requestState: 0 no request yet, 10 the last activate/updateWifi request succeeded, 11 it failed.
 * With a backend given (reportTo), it reports an activation, a new home Wi-Fi or a reset to the
 * backend stand-in as the real purifier reports to the cloud once it is on the home Wi-Fi.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DeviceStandIn {
    public static final int WIFI_JOINED = 0, WIFI_NOT_FOUND = 2, WIFI_NOT_SET = 3, WIFI_WRONG_PASSWORD = 4;
    public static final int REQUEST_NONE = 0, REQUEST_DONE = 10, REQUEST_FAILED = 11;

    private final HttpServer server;
    private final String udid;
    /** Sensor readings by metric name, as /getRoState reports them; tests may change them. */
    private final Map<String, Object> readings = new ConcurrentHashMap<>();
    /** Home networks in range, SSID to password; when empty any credentials join. */
    private final Map<String, String> networks = new ConcurrentHashMap<>();
    private boolean activated;
    private int wifiState = WIFI_NOT_SET, requestState = REQUEST_NONE;
    private String ssid, password, owner, clock;
    private String backend;

    private DeviceStandIn(HttpServer server, String udid) {
        this.server = server;
        this.udid = udid;
        readings.put("tds_out", 42);
        readings.put("litres", 1520);
        readings.put("hours", 730);
        readings.put("flow_string", 0);
        readings.put("water_level", 1);
        readings.put("pump_power", 0);
        readings.put("lps", 0);
        readings.put("temp_tds", 253);
        readings.put("temp_probe", 248);
        readings.put("litres_c", 310);
        readings.put("flow_string_c", 0);
    }

    public static DeviceStandIn start(int port, String udid) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DeviceStandIn device = new DeviceStandIn(server, udid);
        server.createContext("/", device::handle);
        server.start();
        return device;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reports activations, Wi-Fi changes and resets to the backend stand-in on this port. */
    public DeviceStandIn reportTo(int backendPort) {
        backend = "http://127.0.0.1:" + backendPort + "/app/things/";
        return this;
    }

    public Map<String, Object> readings() {
        return readings;
    }

    public Map<String, String> networks() {
        return networks;
    }

    public synchronized boolean activated() {
        return activated;
    }

    /** Home Wi-Fi SSID, password and owner last given, and the time last sent with /getRoState. */
    public synchronized String[] settings() {
        return new String[] {ssid, password, owner, clock};
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        JSONObject answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/getRoState":
                if (params.containsKey("t")) clock = params.get("t");
                Map<String, Object> data = new HashMap<>();
                data.put("data", new JSONObject(readings));
                answer = new JSONObject(data);
                break;
            case "/activate":
                owner = params.get("u");
                join(params.get("n"), params.get("p"));
                activated = wifiState == WIFI_JOINED;
                reportWifi();
                answer = state();
                break;
            case "/updateWifi":
                join(params.get("n"), params.get("p"));
                reportWifi();
                answer = state();
                break;
            case "/reset":
                activated = false;
                ssid = password = owner = null;
                wifiState = WIFI_NOT_SET;
                requestState = REQUEST_NONE;
                report("deviceReset", "udid=" + enc(udid));
                answer = state();
                break;
            case "/getDeviceState":
                answer = state();
                break;
            default:
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
        }
        send(exchange, 200, answer.toString());
    }

    private void join(String newSsid, String newPassword) {
        if (!networks.isEmpty() && !networks.containsKey(newSsid)) {
            wifiState = WIFI_NOT_FOUND;
        } else if (!networks.isEmpty() && !networks.get(newSsid).equals(newPassword)) {
            wifiState = WIFI_WRONG_PASSWORD;
        } else {
            wifiState = WIFI_JOINED;
            ssid = newSsid;
            password = newPassword;
        }
        requestState = wifiState == WIFI_JOINED ? REQUEST_DONE : REQUEST_FAILED;
    }

    private JSONObject state() {
        Map<String, Object> state = new HashMap<>();
        state.put("udid", udid);
        state.put("activated", activated);
        state.put("wifiState", wifiState);
        state.put("requestState", requestState);
        return new JSONObject(state);
    }

    /** An activated device that has joined its home Wi-Fi reports its owner and that Wi-Fi. */
    private void reportWifi() throws IOException {
        if (activated && wifiState == WIFI_JOINED) report("deviceActivated", "udid=" + enc(udid) + "&u=" + enc(owner)
                + "&n=" + enc(ssid) + "&p=" + enc(password));
    }

    private void report(String path, String form) throws IOException {
        if (backend == null) return;
        HttpURLConnection connection = (HttpURLConnection) new URL(backend + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        connection.getResponseCode();
        connection.disconnect();
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String udid = args.length > 1 ? args[1] : "A4CF12B7E9D3";
        int backendPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        DeviceStandIn device = start(port, udid).reportTo(backendPort);
        System.out.println("RO device stand-in " + udid + " listening on http://127.0.0.1:" + device.port());
    }
}
