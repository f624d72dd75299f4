/*
 * Stand-in for the web-log SDK's collector (part of the stub server in this folder): the nlog
 * paths that take events, orders and cancelled items.
 */
package stubserver;

import org.json.JSONArray;

final class CollectorServer {
    static void register(StubServer s) {
        s.route("nlog/log/event", CollectorServer::event);
        s.route("nlog/order/request", CollectorServer::items);
        s.route("nlog/order/cancel", CollectorServer::items);
    }

    /** An event names its page (u, an address) and its agent (a); the answer is the page logged. */
    static StubServer.Response event(StubServer.Request r) {
        String page = r.params().get("u");
        if (page == null || !page.contains("://")) return StubServer.Response.status(400, "u is not an address");
        if (r.params().getOrDefault("a", "").isEmpty()) return StubServer.Response.status(400, "a missing");
        return StubServer.Response.text("logged " + page);
    }

    /** Items come as a JSON array of objects by POST; the answer is how many were taken. */
    static StubServer.Response items(StubServer.Request r) {
        if (!r.method.equals("POST")) return StubServer.Response.status(405, "POST only");
        try {
            JSONArray items = new JSONArray(r.text());
            for (int i = 0; i < items.length(); i++) items.getJSONObject(i);
            return StubServer.Response.text("items " + items.length());
        } catch (Exception e) {
            return StubServer.Response.status(400, "not a JSON array of objects");
        }
    }
}
