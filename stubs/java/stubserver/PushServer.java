/*
 * Stand-in for the push server (part of the stub server in this folder): registrations and
 * receipt confirmations.
 */
package stubserver;

import java.security.MessageDigest;

final class PushServer {
    static void register(StubServer s) {
        s.route("push/register.do", PushServer::registerDevice);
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
}
