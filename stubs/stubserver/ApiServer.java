/*
 * Stand-in: the replacement for the app's API server (ConfigHelper.serverUrl), in-memory, for runs
 * and tests. It answers the servlets the app calls (serverUrl + servletName, form-encoded POST) from
 * a data file of app info and users (stubs/stubserver/data.json), and keeps device tokens,
 * verification codes, call events, points and the pushes it would send in memory. Pushes are not
 * delivered: the host or test takes them with takePushes(deviceToken) and hands them to the
 * messaging service. Every user starts with 0 points; only a test's own givePoints call adds any.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiServer {

    private static final String NULL_DATA = envelope("nullData", null);
    /** PushFaceDetectInfo's faceDetectPushType → the silentAction code the app reads. */
    private static final Map<String, String> FACE_CODES = Map.of(
            "faceDetectInfo", "fdi", "faceDetectSyncRequest", "fdsrqs", "faceDetectSyncResponse", "fdsrps",
            "faceDetectControlResponse", "fdcr", "faceDetectControl", "fdc");

    private final HttpServer server;
    private final JSONObject appInfo;
    private final JSONObject call;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> events = new HashMap<>();
    private final Map<String, Integer> records = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String videoMode;
    private long lastPushTimestamp;

    private ApiServer(String dataFilePath) throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(Path.of(dataFilePath), StandardCharsets.UTF_8));
        appInfo = data.getJSONObject("appInfo");
        call = data.has("call") ? data.getJSONObject("call") : new JSONObject();
        videoMode = call.optString("videoMode", "n");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("userUid"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Reads the data file and starts serving on 127.0.0.1 at a free port. */
    public static ApiServer start(String dataFilePath) {
        try {
            ApiServer apiServer = new ApiServer(dataFilePath);
            apiServer.server.start();
            return apiServer;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot start ApiServer from " + dataFilePath, e);
        }
    }

    /** The value for ConfigHelper.serverUrl, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Returns and clears the pushes kept for a device token, each a map of push data keys. */
    public synchronized List<Map<String, String>> takePushes(String deviceToken) {
        List<Map<String, String>> taken = pushes.remove(deviceToken);
        return taken != null ? taken : new ArrayList<>();
    }

    public synchronized void givePoints(String userUid, int points) {
        this.points.put(userUid, pointsOf(userUid) + points);
        record("givePoints " + userUid + " " + points);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Changes one app info value for this run, e.g. setAppInfo("isForceUpdate", "1"). */
    public synchronized void setAppInfo(String key, String value) {
        try {
            appInfo.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** videoMode given to new video call events: "n" normal or "sf" show face. */
    public synchronized void setVideoMode(String videoMode) {
        this.videoMode = videoMode;
    }

    public synchronized String deviceTokenOf(String userUid) {
        return tokens.get(userUid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String servlet = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> p = parseForm(exchange.getRequestURI().getRawQuery());
            p.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String answer;
            int status = 200;
            synchronized (this) {
                record(servlet + " " + new TreeMap<>(p));
                try {
                    answer = answer(servlet, p);
                    if (answer == null) {
                        status = 404;
                        answer = "";
                        record(servlet + " unknown servlet");
                    }
                } catch (JSONException | RuntimeException e) {
                    status = 500;
                    answer = envelope("fail", null);
                    record(servlet + " error " + e);
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The answer text for a servlet, or null for an unknown servlet. */
    private String answer(String servlet, Map<String, String> p) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject u = users.get(p.get("userUid"));
        JSONObject e = events.get(p.get("callEventUid"));
        switch (servlet) {
            case "GetAppInfo":
                return ok(appInfo);
            case "GetUserItem":
                if (u == null) return NULL_DATA;
                return u.optBoolean("isFake") ? envelope("fail", null) : ok(userItem(u));
            case "GetUserItemByPhoneNumber":
                u = userByPhone(p.get("calleePhoneNumber"));
                return u == null ? NULL_DATA : ok(userItem(u));
            case "DealUserItemByPhoneNumber":
                u = userByPhone(p.get("userPhoneNumber"));
                if (u == null) return NULL_DATA;
                if ("1".equals(p.get("isRegisteredFromApp"))) u.put("isRegisteredFromApp", "true");
                return ok(userItem(u));
            case "RequestVeriCode": {
                String phone = p.get("phoneNumber");
                if (userByPhone(phone) == null) return ok("false");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                record("SMS code for " + phone + ": " + code);
                return ok("true");
            }
            case "VerifyCode": {
                String code = codes.get(p.get("phoneNumber"));
                boolean right = code != null && code.equals(p.get("code"));
                if (right) codes.remove(p.get("phoneNumber"));
                return ok(String.valueOf(right));
            }
            case "SetEndpoint.web":
            case "SetUserItemRegisteredFromAppByUserUid": {
                if (u == null) return NULL_DATA;
                if ("1".equals(p.get("isRegisteredFromApp"))) u.put("isRegisteredFromApp", "true");
                String token = p.get("deviceToken");
                if (token != null && !token.isEmpty()) {
                    tokens.values().removeIf(token::equals);
                    tokens.put(p.get("userUid"), token);
                }
                return ok(userItem(u));
            }
            case "SetPerformerItemOnlineFromAppByUserUid":
                if (u == null) return NULL_DATA;
                u.put("performerStatus", "1".equals(p.get("isSetToOnline")) ? "1" : "0");
                return new JSONObject(ok(userItem(u))).put("timestamp", now).toString();
            case "LogoutDevice.web":
                if (u == null) return NULL_DATA;
                tokens.remove(p.get("userUid"));
                return ok(userItem(u));
            case "GetCallEvent":
                return e == null ? NULL_DATA : ok(eventItem(e));
            case "CreateCallEvent":
                return createCallEvent(p, now);
            case "SendAgoraCallPush": {
                if (e == null) return NULL_DATA;
                Map<String, String> push = new HashMap<>();
                push.put("snsType", "agoraCall");
                push.put("message", e.getString("callerDisplayName"));
                push.put("callEventUid", e.getString("callEventUid"));
                push.put("callType", e.getString("callType"));
                push.put("callEventType", e.getString("callEventType"));
                push.put("calleeUserUid", e.getString("calleeUserUid"));
                push.put("videoMode", e.getString("videoMode"));
                return push(e.getString("calleeUserUid"), push) ? ok(eventItem(e)) : NULL_DATA;
            }
            case "StartCallEvent":
                if (e == null) return NULL_DATA;
                if ("init".equals(e.getString("callEventResult"))) {
                    e.put("callEventResult", "talking");
                    e.put("callStartServerTime", now);
                    for (String side : new String[]{"callerUserUid", "calleeUserUid"}) {
                        Map<String, String> push = new HashMap<>();
                        push.put("snsType", "silentAction");
                        push.put("silentAction", "tsc");
                        push.put("callEventUid", e.getString("callEventUid"));
                        push(e.getString(side), push);
                    }
                }
                return ok(eventItem(e));
            case "CheckRemoteStatus": {
                if (e == null) return NULL_DATA;
                e.put("1".equals(p.get("isTriggeredByCallee")) ? "calleeTouchServerTime" : "callerTouchServerTime", now);
                long gap = e.has("callerTouchServerTime") && e.has("calleeTouchServerTime")
                        ? Math.abs(e.getLong("callerTouchServerTime") - e.getLong("calleeTouchServerTime")) / 1000 : 0;
                JSONObject item = new JSONObject();
                // A call being connected (the other side's StartCallEvent may come later) is still alive.
                item.put("result", "init".equals(e.getString("callEventResult")) || "talking".equals(e.getString("callEventResult")));
                item.put("touchGap", gap);
                putLimits(e.getString("callerUserUid"), item);
                return ok(item);
            }
            case "UploadCallEventRecord":
                if (e == null) return NULL_DATA;
                records.merge(e.getString("callEventUid"), 1, Integer::sum);
                return ok(new JSONObject().put("records", records.get(e.getString("callEventUid"))));
            case "FinishCallEvent":
                if (e == null) return NULL_DATA;
                if ("init".equals(e.getString("callEventResult")) || "talking".equals(e.getString("callEventResult"))) {
                    e.put("callEventResult", "succ");
                    e.put("callFinishServerTime", now);
                }
                return ok(eventItem(e));
            case "HangUpNotification": {
                Map<String, String> push = new HashMap<>();
                push.put("snsType", "silentAction");
                push.put("silentAction", "1".equals(p.get("isOpenTok")) ? "othang" : "1".equals(p.get("isAgora")) ? "ahang" : "hangUpConCall");
                push.put("callEventUid", String.valueOf(p.get("callEventUid")));
                push.put("endCause", p.getOrDefault("commonEndCause", "0"));
                String target = "true".equals(p.get("isCallOut")) ? p.get("calleeUserUid") : p.get("callerUserUid");
                return push(target, push) ? ok(null) : NULL_DATA;
            }
            case "UploadHangupRecord":
            case "AddExamEventItemMissed":
            case "AddExamEventItemReject":
                return ok(null);
            case "PushFaceDetectInfo": {
                String code = FACE_CODES.getOrDefault(p.get("faceDetectPushType"), p.get("faceDetectPushType"));
                Map<String, String> push = new HashMap<>(p);
                for (String common : new String[]{"appVersion", "devMode", "authUserUid", "authUserKey", "faceDetectPushType"}) {
                    push.remove(common);
                }
                push.put("snsType", "silentAction");
                push.put("silentAction", code);
                if ("fdc".equals(code) && p.containsKey("isTurnOnDetectFace")) push.put("isTurnOn", p.get("isTurnOnDetectFace"));
                String target = p.containsKey("receiverUserUid") ? p.get("receiverUserUid")
                        : "fdc".equals(code) ? p.get("calleeUserUid") : p.get("callerUserUid");
                return push(target, push) ? ok(null) : NULL_DATA;
            }
            case "GetLatestTItemByUserUid":
                if (u == null) return NULL_DATA;
                return ok(new JSONObject().put("sumPointsWhileTalking", String.valueOf(pointsOf(p.get("userUid")))));
            case "SendG": {
                if (u == null) return NULL_DATA;
                String userUid = p.get("userUid");
                int amount = Integer.parseInt(p.getOrDefault("amount", "0"));
                JSONObject item = new JSONObject();
                if (amount <= 0 || pointsOf(userUid) < amount) {
                    item.put("sendGiftResult", "notEnoughPoints");
                    item.put("result", false);
                    return envelope("fail", item);
                }
                points.put(userUid, pointsOf(userUid) - amount);
                item.put("sendGiftResult", "succ");
                item.put("result", e != null && "talking".equals(e.getString("callEventResult")));
                putLimits(userUid, item);
                return ok(item);
            }
            default:
                return null;
        }
    }

    private String createCallEvent(Map<String, String> p, long now) throws JSONException {
        JSONObject caller = users.get(p.get("callerUserUid"));
        JSONObject callee = users.get(p.get("calleeUserUid"));
        if (caller == null || callee == null) return NULL_DATA;
        String callType = p.getOrDefault("callType", "a");
        String uid = "ce" + randomHex(8);
        JSONObject e = new JSONObject();
        e.put("callEventUid", uid);
        e.put("callEventType", p.getOrDefault("callEventType", "1"));
        e.put("callType", callType);
        e.put("callerUserUid", caller.getString("userUid"));
        e.put("calleeUserUid", callee.getString("userUid"));
        e.put("callerDisplayName", nonEmpty(p.get("callerDisplayName"), caller.optString("displayName")));
        e.put("calleeDisplayName", nonEmpty(p.get("calleeDisplayName"), callee.optString("displayName")));
        e.put("callCreateServerTime", now);
        e.put("callEventResult", "init");
        e.put("mainCallEventUid", "");
        e.put("mainCallEventResult", "");
        e.put("callEventCalleeStatus", calleeStatus(callee));
        e.put("videoMode", nonEmpty(p.get("videoMode"), "a".equals(callType) ? "n" : videoMode));
        e.put("isAgora", true);
        e.put("isOpenTok", false);
        e.put("isFromWebCall", false);
        e.put("showfaceMode", 0);
        e.put("maskMode", 0);
        e.put("agoraAppId", call.optString("agoraAppId"));
        e.put("agoraCallerToken", randomHex(16));
        e.put("agoraCalleeToken", randomHex(16));
        e.put("agoraCallerRtmToken", randomHex(16));
        e.put("agoraCalleeRtmToken", randomHex(16));
        events.put(uid, e);
        return ok(eventItem(e));
    }

    /** "busy" while in a talking call, "offline" for a performer switched off, else "available". */
    private String calleeStatus(JSONObject callee) throws JSONException {
        String uid = callee.getString("userUid");
        for (JSONObject other : events.values()) {
            if ("talking".equals(other.getString("callEventResult"))
                    && (uid.equals(other.getString("callerUserUid")) || uid.equals(other.getString("calleeUserUid")))) {
                return "busy";
            }
        }
        if ("1".equals(callee.optString("isFemalePassedPerformer")) && !"1".equals(callee.optString("performerStatus"))) {
            return "offline";
        }
        return "available";
    }

    /** The event as answered: server time, the sides' current device tokens and the limits. */
    private JSONObject eventItem(JSONObject e) throws JSONException {
        JSONObject item = new JSONObject(e.toString());
        item.put("callGetServerTime", System.currentTimeMillis());
        item.put("callerEndpoint", nonEmpty(tokens.get(e.getString("callerUserUid")), ""));
        item.put("calleeEndpoint", nonEmpty(tokens.get(e.getString("calleeUserUid")), ""));
        item.put("callerEndpointVoip", "");
        item.put("calleeEndpointVoip", "");
        putLimits(e.getString("callerUserUid"), item);
        return item;
    }

    /** Max seconds the caller's points pay for; 0 points gives 0, which the app hangs up on. */
    private void putLimits(String callerUid, JSONObject target) throws JSONException {
        int audio = pointsOf(callerUid) * 60 / Math.max(1, call.optInt("audioPointsPerMinute", 10));
        int video = pointsOf(callerUid) * 60 / Math.max(1, call.optInt("videoPointsPerMinute", 20));
        target.put("callMaxSeconds", audio);
        target.put("callVideoMaxSeconds", video);
        target.put("callPhoneMaxSeconds", audio);
    }

    private JSONObject userItem(JSONObject u) throws JSONException {
        JSONObject item = new JSONObject(u.toString());
        item.remove("isFake");
        return item;
    }

    private JSONObject userByPhone(String phone) {
        for (JSONObject u : users.values()) {
            if (u.optString("userPhoneNumber").equals(phone)) return u;
        }
        return null;
    }

    /** Keeps a push for the user's device token; false when the user has none. */
    private boolean push(String userUid, Map<String, String> data) {
        String token = tokens.get(userUid);
        if (token == null) {
            record("push dropped, no device token for " + userUid + " " + new TreeMap<>(data));
            return false;
        }
        // Unique per push: the app drops a second push with the same snsType and sendTimestamp.
        lastPushTimestamp = Math.max(System.currentTimeMillis(), lastPushTimestamp + 1);
        data.put("sendTimestamp", String.valueOf(lastPushTimestamp));
        pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(data);
        record("push " + token + " " + new TreeMap<>(data));
        return true;
    }

    private int pointsOf(String userUid) {
        return points.getOrDefault(userUid, 0);
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[ApiServer] " + line);
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String nonEmpty(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }

    private static String ok(Object item) {
        return envelope("ok", item);
    }

    /** {"responseStatus":…,"item":…}; a String item goes out as JSON text ("true"/"false"). */
    private static String envelope(String status, Object item) {
        String body = "{\"responseStatus\":" + JSONObject.quote(status);
        if (item != null) {
            body += ",\"item\":" + (item instanceof String ? JSONObject.quote((String) item) : item.toString());
        }
        return body + "}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
