/*
 * Stand-in for the app server's side of the framework's data requests (part of the stub server in
 * this folder): mapi/data.do takes {"head":{...},"body":{...}} with the trCode in the HTTP header
 * user_com_code, and answers the request's head with result_code and result_msg added, and a body
 * holding the trCode and the body it received: "200", or "400" when the head lacks the app or the
 * packet (appid, screen_id) or the request has no body.
 */
package stubserver;

import org.json.JSONObject;

final class DataServer {
    static void register(StubServer s) {
        s.route("mapi/data.do", DataServer::data);
    }

    static StubServer.Response data(StubServer.Request r) throws Exception {
        JSONObject request = new JSONObject(r.text());
        JSONObject head = request.optJSONObject("head");
        String missing = head == null ? "head" : head.optString("appid").isEmpty() ? "head.appid"
                : head.optString("screen_id").isEmpty() ? "head.screen_id" : request.has("body") ? null : "body";
        JSONObject answer = new JSONObject().put("head", (head == null ? new JSONObject() : head)
                .put("result_code", missing == null ? "200" : "400")
                .put("result_msg", missing == null ? "OK" : missing + " missing"));
        answer.put("body", missing == null
                ? new JSONObject().put("trCode", r.header("user_com_code")).put("received", request.get("body"))
                : new JSONObject());
        return StubServer.Response.json(answer.toString());
    }
}
