/*
 * Stand-in for the app's servers (the app server's mapi paths, the push server, the web-log
 * collector and the SDK upload server): one small HTTP server on loopback. Each route computes its
 * answer from the request; every request received is kept for the reader.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    public interface Route {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;
        /** The answer's status and text, once sent. */
        public volatile String answer;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** Query and form-body fields, each decoded once. */
        public Map<String, String> params() {
            Map<String, String> map = new LinkedHashMap<>();
            parse(query, map);
            String type = header("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) parse(text(), map);
            return map;
        }

        static void parse(String s, Map<String, String> map) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (Exception e) {
                    map.put(k, v);
                }
            }
        }

        @Override
        public String toString() {
            return method + " /" + path + (query.isEmpty() ? "" : "?" + query) + (body.length == 0 ? "" : " " + text());
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String text) {
            return new Response(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response status(int status, String text) {
            return new Response(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        AppServer.register(this);
        PushServer.register(this);
        CollectorServer.register(this);
        DataServer.register(this);
        ReportServer.register(this);
        DravezaServer.register(this);
    }

    /** Starts a server on a free loopback port and points the app's server settings at it. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(0);
        s.server.start();
        s.pointSettingsHere();
        return s;
    }

    public void pointSettingsHere() {
        String base = baseUrl();
        System.setProperty("ansimi.server.url", base);
        System.setProperty("mpush.server.url", base);
        System.setProperty("nlogger.collector.url", base);
        System.setProperty("mclient.server.url", base);
        System.setProperty("draveza.server.url", base);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Every request received on the path, in order. */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            body = buf.toByteArray();
        }
        Request request = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), headers, body);
        Response response;
        Route route = routes.get(path);
        try {
            response = route == null ? Response.status(404, "no such path: " + path) : route.handle(request);
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        request.answer = response.status + " " + new String(response.body, StandardCharsets.UTF_8);
        received.add(request);
        ex.getResponseHeaders().set("Content-Type", response.type);
        ex.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(response.body);
        }
    }
}
