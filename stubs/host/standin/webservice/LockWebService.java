// Replacement for the locks' web service, which can't be had here: a small working server on the
// JDK's HTTP server, on loopback, answering the paths the library's tasks call. Its users, sites,
// logos and plans come from a data file (stubs/data/service.json unless another is given). It
// makes verification codes and "mails" them by printing them, checks them when a device
// registers, keeps the devices of each user, queues the user's site notifications for a device
// when it registers and removes them once delivered, signs the user's other devices out then (a
// notification whose data is {"clean_db": true}), and stores the opening reports it receives.
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LockWebService {
    public static final String DEFAULT_DATA_FILE = "stubs/data/service.json";

    private final JSONObject data;
    private final String expectedAuth;
    private final Map<String, JSONObject> sites = new LinkedHashMap<>();
    private final Map<String, JSONArray> userSites = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> deviceUsers = new LinkedHashMap<>();
    private final Map<String, String> deviceVersions = new HashMap<>();
    private final Map<String, JSONArray> queues = new HashMap<>();
    private final Map<String, Date> lastActivity = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
    private HttpServer server;

    public LockWebService() throws IOException, JSONException {
        this(Paths.get(DEFAULT_DATA_FILE));
    }

    public LockWebService(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONObject api = data.getJSONObject("api");
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString(
                (api.getString("login") + ":" + api.getString("password")).getBytes(StandardCharsets.UTF_8));
        JSONArray siteList = data.getJSONArray("sites");
        for (int i = 0; i < siteList.length(); i++)
            sites.put(siteList.getJSONObject(i).getString("site_id"), siteList.getJSONObject(i));
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            userSites.put(users.getJSONObject(i).getString("email"), users.getJSONObject(i).getJSONArray("sites"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Listens on a free loopback port. */
    public synchronized LockWebService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the library's setting takes, ending with "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last code made for this email, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    /** The opening reports received, in order. */
    public synchronized List<JSONObject> openingReports() {
        return new ArrayList<>(reports);
    }

    /** The devices registered for this email. */
    public synchronized List<String> devicesOf(String email) {
        List<String> devices = new ArrayList<>();
        for (Map.Entry<String, String> e : deviceUsers.entrySet())
            if (e.getValue().equals(email))
                devices.add(e.getKey());
        return devices;
    }

    /** The "data" of a site's notification, as a push message or the notification queue carries it. */
    public JSONObject siteNotification(String siteId) throws JSONException {
        JSONObject site = new JSONObject(sites.get(siteId).toString());
        site.put("type", "0");
        site.put("timestamp", System.currentTimeMillis());
        return site;
    }

    /** The stand-in locks of the data file. */
    public JSONArray locks() throws JSONException {
        return data.getJSONArray("locks");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(1),
                        query(exchange.getRequestURI().getQuery()), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (JSONException | ClassCastException e) {
            reply = error(400, "Malformed request body");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String body, String auth) throws JSONException {
        if (!expectedAuth.equals(auth))
            return error(401, "Unauthorized");
        if (path.equals("LOCKS/ws/user"))
            return method.equals("POST") ? requestCode(query, object(body)) : error(405, "Method not allowed");
        if (path.equals("LOCKS/ws/device"))
            return method.equals("POST") ? registerDevice(object(body)) : error(405, "Method not allowed");
        if (path.equals("LOCKS/ws/device/delete"))
            return method.equals("POST") ? deleteDevice(object(body)) : error(405, "Method not allowed");
        if (path.equals("LOCKS/ws/device/appVersionUpdate"))
            return method.equals("PUT") ? updateAppVersion(object(body)) : error(405, "Method not allowed");
        if (path.equals("LOCKS/ws/device/lastActivityDate/"))
            return method.equals("PUT") ? setLastActivity(object(body)) : error(405, "Method not allowed");
        if (path.startsWith("LOCKS/ws/user/lastActivity/"))
            return method.equals("GET") ? getLastActivity(path.substring("LOCKS/ws/user/lastActivity/".length())) : error(405, "Method not allowed");
        if (path.startsWith("LOCKS/ws/site/logo/"))
            return method.equals("GET") ? logo(path.substring("LOCKS/ws/site/logo/".length())) : error(405, "Method not allowed");
        if (path.startsWith("notification/"))
            return method.equals("DELETE") ? notifications(path.substring("notification/".length())) : error(405, "Method not allowed");
        if (path.startsWith("plan/"))
            return method.equals("GET") ? plan(path.substring("plan/".length())) : error(405, "Method not allowed");
        if (path.equals("openings"))
            return method.equals("POST") ? openings("true".equals(query.get("multiple")), body) : error(405, "Method not allowed");
        return error(404, "Unknown path: " + path);
    }

    private Reply requestCode(Map<String, String> query, JSONObject request) throws JSONException {
        if (!query.containsKey("app_id"))
            return error(400, "app_id missing");
        String email = request.optString("email", null);
        if (email == null)
            return error(400, "email missing");
        if (!userSites.containsKey(email))
            return error(404, "Unknown user");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(email, code);
        System.out.println("[web service] mail to " + email + " (" + request.optString("languaje") + "): your verification code is " + code);
        return ok();
    }

    private Reply registerDevice(JSONObject request) throws JSONException {
        String deviceId = request.optString("deviceId", null);
        JSONObject user = request.optJSONObject("fkUser");
        if (deviceId == null || user == null || !user.has("email"))
            return error(400, "deviceId or fkUser missing");
        String email = user.getString("email");
        if (!userSites.containsKey(email))
            return error(404, "Unknown user");
        if (codes.get(email) == null || !codes.get(email).equals(user.optString("confirmationCode")))
            return error(403, "Wrong verification code");
        // The user's other devices are signed out: each is queued a notification to clear its data.
        for (String other : devicesOf(email))
            if (!other.equals(deviceId))
                queues.computeIfAbsent(other, k -> new JSONArray()).put(new JSONObject().put("Payload",
                        new JSONObject().put("data", new JSONObject().put("clean_db", true)).toString()));
        deviceUsers.put(deviceId, email);
        if (request.has("appVersion"))
            deviceVersions.put(deviceId, request.getString("appVersion"));
        lastActivity.put(email, new Date());
        JSONArray queue = queues.containsKey(deviceId) ? queues.get(deviceId) : new JSONArray();
        JSONArray held = userSites.get(email);
        for (int i = 0; i < held.length(); i++)
            queue.put(new JSONObject().put("Payload", new JSONObject().put("data", siteNotification(held.getString(i))).toString()));
        queues.put(deviceId, queue);
        return ok();
    }

    private Reply deleteDevice(JSONObject request) {
        String deviceId = request.optString("deviceId", null);
        if (deviceId == null)
            return error(400, "deviceId missing");
        if (deviceUsers.remove(deviceId) == null)
            return error(404, "Unknown device");
        queues.remove(deviceId);
        deviceVersions.remove(deviceId);
        return ok();
    }

    private Reply updateAppVersion(JSONObject request) throws JSONException {
        String deviceId = request.optString("deviceId", null);
        if (deviceId == null || !request.has("appVersion"))
            return error(400, "deviceId or appVersion missing");
        if (!deviceUsers.containsKey(deviceId))
            return error(404, "Unknown device");
        deviceVersions.put(deviceId, request.getString("appVersion"));
        return ok();
    }

    private Reply setLastActivity(JSONObject request) {
        String deviceId = request.optString("deviceId", null);
        JSONObject user = request.optJSONObject("fkUser");
        if (deviceId == null || user == null)
            return error(400, "deviceId or fkUser missing");
        if (!deviceUsers.containsKey(deviceId))
            return error(404, "Unknown device");
        if (!deviceUsers.get(deviceId).equals(user.optString("email")))
            return error(403, "Device not registered for this user");
        lastActivity.put(deviceUsers.get(deviceId), new Date());
        return ok();
    }

    private Reply getLastActivity(String email) throws JSONException {
        if (!userSites.containsKey(email))
            return error(404, "Unknown user");
        Date date = lastActivity.get(email);
        return ok().with("lastActivity", date == null ? JSONObject.NULL : dateFormat.format(date));
    }

    private Reply logo(String siteId) throws JSONException {
        JSONObject logos = data.optJSONObject("logos");
        if (logos == null || !logos.has(siteId))
            return error(404, "No logo for site " + siteId);
        return ok().with("img", logos.getString(siteId));
    }

    private Reply notifications(String deviceId) {
        if (!deviceUsers.containsKey(deviceId))
            return error(404, "Unknown device");
        JSONArray queue = queues.containsKey(deviceId) ? queues.remove(deviceId) : new JSONArray();
        return new Reply(200, queue.toString());
    }

    private Reply plan(String planId) throws JSONException {
        JSONObject plans = data.optJSONObject("plans");
        if (plans == null || !plans.has(planId))
            return error(404, "Unknown plan " + planId);
        return ok().with("Plan", plans.getString(planId));
    }

    private Reply openings(boolean multiple, String body) throws JSONException {
        Object value = new JSONTokener(body).nextValue();
        JSONArray received = multiple ? (JSONArray) value : new JSONArray().put((JSONObject) value);
        for (int i = 0; i < received.length(); i++) {
            JSONObject report = received.getJSONObject(i);
            if (!report.has("Timestamp") || !report.has("OpeningsData"))
                return error(400, "Timestamp or OpeningsData missing");
            if (!sites.containsKey(report.optString("SiteID")))
                return error(404, "Unknown site " + report.optString("SiteID"));
        }
        for (int i = 0; i < received.length(); i++)
            reports.add(received.getJSONObject(i));
        return new Reply(201, new JSONObject().put("result", "RESULT_OK").toString());
    }

    private static JSONObject object(String body) throws JSONException {
        return (JSONObject) new JSONTokener(body).nextValue();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        return params;
    }

    private static Reply ok() {
        return new Reply(200, "{\"result\":\"RESULT_OK\"}");
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("result", "RESULT_ERROR").put("message", message).toString());
        } catch (JSONException e) {
            return new Reply(status, "{\"result\":\"RESULT_ERROR\"}");
        }
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        Reply with(String key, Object value) throws JSONException {
            return new Reply(status, new JSONObject(body).put(key, value).toString());
        }
    }
}
