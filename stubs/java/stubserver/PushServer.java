/*
 * Stand-in for the push server (part of the stub server in this folder): registrations and
 * receipt confirmations, and the texts of messages too long for a push.
 */
package stubserver;

import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

final class PushServer {
    static void register(StubServer s) {
        s.route("push/register.do", PushServer::registerDevice);
        s.route("push/confirm.do", PushServer::confirm);
        s.route("push/message.do", PushServer::message);
    }

    /** Answers the PSID of the app and device: a digest of both, so the same pair keeps its id. */
    static StubServer.Response registerDevice(StubServer.Request r) throws Exception {
        String app = r.params().get("APP_ID");
        String device = r.params().get("DEVICE_ID");
        if (app == null || app.isEmpty()) return StubServer.Response.status(400, "APP_ID missing");
        byte[] d = MessageDigest.getInstance("SHA-256").digest((app + "|" + device).getBytes("UTF-8"));
        StringBuilder psid = new StringBuilder();
        for (int i = 0; i < 8; i++) psid.append(String.format("%02x", d[i]));
        return StubServer.Response.text(psid.toString());
    }

    /** A receipt: the message's JSON must name its seqno; answers which message was confirmed. */
    static StubServer.Response confirm(StubServer.Request r) {
        Map<String, String> p = r.params();
        if (p.get("APP_ID") == null || p.get("APP_ID").isEmpty()) return StubServer.Response.status(400, "APP_ID missing");
        try {
            return StubServer.Response.text("CONFIRMED " + new JSONObject(p.get("JSON")).getJSONObject("mps").getString("seqno"));
        } catch (Exception e) {
            return StubServer.Response.status(400, "JSON without mps.seqno");
        }
    }

    /** A message's text; the message server's store stands here in the URL, as TEXT. */
    static StubServer.Response message(StubServer.Request r) {
        String text = r.params().get("TEXT");
        return text == null ? StubServer.Response.status(404, "no message") : StubServer.Response.text(text);
    }
}
