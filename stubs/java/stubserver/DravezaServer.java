/*
 * Stand-in for the session-recording SDK's upload server (part of the stub server in this
 * folder): session open and data, screen info, screenshots, scroll screenshots, the app icon and
 * the SDK's web script. It checks the fields it is sent, keeps what it takes and answers from it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class DravezaServer {
    /** What the server tells the sessions it opens: status and block (ms, for status 2); sending on any network. */
    public static volatile int status;
    public static volatile long block;
    /** Session opens to refuse as busy (503) before one is taken. */
    public static final AtomicInteger busy = new AtomicInteger();

    /** The SDK's web script: lists the page's elements with an id and their place (in dp). */
    static final String WEB_SCRIPT = "window.dravezaObjects = function () {\n"
            + "  var list = [], nodes = document.querySelectorAll('[id]');\n"
            + "  for (var i = 0; i < nodes.length; i++) {\n"
            + "    var r = nodes[i].getBoundingClientRect();\n"
            + "    list.push({objectId: nodes[i].id, x: r.left, y: r.top, width: r.width, height: r.height});\n"
            + "  }\n"
            + "  return JSON.stringify(list);\n"
            + "};\n";

    /** Session key to device. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Screen id to view class, from the sessions' screen records. */
    private final Map<String, String> screens = new ConcurrentHashMap<>();
    private final Set<String> shots = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> objects = new CopyOnWriteArrayList<>();

    static void register(StubServer s) {
        DravezaServer d = new DravezaServer();
        s.route("draveza/session/open", d::open);
        s.route("draveza/session/data", d::data);
        s.route("draveza/screen/info", d::info);
        s.route("draveza/screen/shot", r -> d.image(r, "image/jpeg", "screen", "viewClass"));
        s.route("draveza/screen/object", r -> d.image(r, "image/png", "screen", "object"));
        s.route("draveza/screen/scroll", r -> d.image(r, "image/jpeg", "screen", "svk"));
        s.route("draveza/icon", r -> d.image(r, null, "app", "version"));
        s.route("webview_js/script_1.min.js", r -> StubServer.Response.text(WEB_SCRIPT));
    }

    private static StubServer.Response bad(String why) {
        return StubServer.Response.status(400, why);
    }

    /** A multipart body's parts by name: the bytes, and "<name>.type"/"<name>.file" for a file. */
    public static Map<String, byte[]> parts(StubServer.Request r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // Bytes as ISO-8859-1 characters, one each, so the files come back unchanged.
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end);
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = field(head, "name=\"");
            if (name == null) continue;
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            String file = field(head, "filename=\"");
            if (file != null) {
                parts.put(name + ".file", file.getBytes(StandardCharsets.UTF_8));
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        parts.put(name + ".type", line.substring(13).trim().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return parts;
    }

    private static String field(String head, String start) {
        int i = head.indexOf(start);
        return i < 0 ? null : head.substring(i + start.length(), head.indexOf('"', i + start.length()));
    }

    /** The app's key, the device and the session number (the query's path) must be there. */
    private static String checkRequest(StubServer.Request r, JSONObject d) {
        if (!r.method.equals("POST")) return "POST only";
        if (d.optString("key").isEmpty()) return "key missing";
        String device = r.params().get("device");
        if (device != null && !device.equals(d.optString("device"))) return "device differs";
        String path = r.params().get("path");
        if (path != null && d.has("seq") && !path.equals(d.optString("seq"))) return "seq differs from path";
        return null;
    }

    StubServer.Response open(StubServer.Request r) throws Exception {
        JSONObject d = new JSONObject(r.text());
        String why = checkRequest(r, d);
        if (why != null) return bad(why);
        if (busy.getAndUpdate(n -> Math.max(0, n - 1)) > 0) return StubServer.Response.status(503, "busy");
        String device = d.getString("device");
        String key = "s-" + Integer.toHexString(device.hashCode()) + "-" + d.getInt("seq") + "-" + (sessions.size() + 1);
        sessions.put(key, device);
        return StubServer.Response.json(new JSONObject().put("session", key).put("tracker", "t-" + device)
                .put("status", status).put("block", block).put("states", new JSONArray().put(1).put(1).put(1)).toString());
    }

    StubServer.Response data(StubServer.Request r) throws Exception {
        Map<String, byte[]> parts = parts(r);
        if (!parts.containsKey("d") || !parts.containsKey("f")) return bad("d and f expected");
        JSONObject d = new JSONObject(new String(parts.get("d"), StandardCharsets.UTF_8));
        String why = checkRequest(r, d);
        if (why != null) return bad(why);
        String session = d.optString("session", "");
        if (!session.isEmpty() && !d.getString("device").equals(sessions.get(session))) return bad("unknown session " + session);
        String[] lines = new String(parts.get("f"), StandardCharsets.UTF_8).split("\n");
        for (String line : lines) {
            JSONObject record = new JSONObject(line);
            JSONObject screen = record.optJSONObject("m");
            if (record.getInt("t") == 2 && screen != null) screens.put(screen.getString("id"), screen.getString("viewClass"));
        }
        return StubServer.Response.json(new JSONObject().put("records", lines.length).put("seq", d.getInt("seq")).toString());
    }

    /** The screens known from the sessions, taken (take 1) while one has no screenshot; the objects taken. */
    StubServer.Response info(StubServer.Request r) throws Exception {
        JSONObject d = new JSONObject(r.text());
        String why = checkRequest(r, d);
        if (why != null) return bad(why);
        if (!d.getString("device").equals(sessions.get(d.optString("session")))) return bad("unknown session");
        JSONArray known = new JSONArray();
        for (Map.Entry<String, String> screen : screens.entrySet()) {
            known.put(new JSONObject().put("id", screen.getKey()).put("viewClass", screen.getValue()));
        }
        return StubServer.Response.json(new JSONObject().put("method", 1).put("take", shots.containsAll(screens.keySet()) ? 0 : 1)
                .put("screens", known).put("objects", new JSONArray(objects)).toString());
    }

    /** An image (f, of the type given) with its JSON (d, with the fields named). */
    StubServer.Response image(StubServer.Request r, String type, String... fields) throws Exception {
        Map<String, byte[]> parts = parts(r);
        if (!parts.containsKey("d") || !parts.containsKey("f") || parts.get("f").length == 0) return bad("d and f expected");
        String sent = parts.containsKey("f.type") ? new String(parts.get("f.type"), StandardCharsets.UTF_8) : "";
        if (type != null && !sent.equals(type)) return bad("f is " + sent + ", not " + type);
        JSONObject d = new JSONObject(new String(parts.get("d"), StandardCharsets.UTF_8));
        String why = checkRequest(r, d);
        if (why != null) return bad(why);
        for (String field : fields) if (d.optString(field).isEmpty()) return bad(field + " missing");
        JSONObject answer = new JSONObject();
        if (r.path.endsWith("shot")) shots.add(d.getString("screen"));
        if (r.path.endsWith("object")) {
            objects.add(new JSONObject().put("object", d.getString("object")).put("viewClass", d.getString("viewClass"))
                    .put("type", d.optString("type")).put("bounds", d.getJSONArray("bounds")));
        }
        if (r.path.endsWith("scroll")) {
            int index = d.getInt("ssidx");
            if (index < 1 || index > d.getInt("tcnt")) return bad("ssidx out of 1.." + d.getInt("tcnt"));
            answer.put("ssidx", index);
        }
        return StubServer.Response.json(answer.put("bytes", parts.get("f").length).toString());
    }
}
