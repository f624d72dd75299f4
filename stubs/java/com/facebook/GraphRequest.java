/*
 * Stand-in for the Facebook SDK's GraphRequest (com.facebook), a sign-in service's client that is not
 * served (see FacebookSdk): the graph is not asked over the network; the request is answered here from
 * the local account its token belongs to. GET /me gives the asked fields (id, name; "fields" empty:
 * both), DELETE /me/permissions takes the app's permissions back, so the token no longer works.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Answers the request; the callback hears the answer on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = answer();
            if (FacebookSdk.isDebugEnabled()) {
                Log.d("GraphRequest", httpMethod + " " + graphPath + " -> "
                        + (response.getError() != null ? response.getError() : response.getJSONObject()));
            }
            if (callback != null) callback.onCompleted(response);
        });
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken.revoked) {
            return new GraphResponse(null, new FacebookRequestError(190, "An active access token must be used."));
        }
        String path = graphPath.replaceAll("^/+|/+$", "");
        try {
            if (httpMethod == HttpMethod.DELETE && path.equals("me/permissions")) {
                accessToken.revoked = true;
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            if (httpMethod == HttpMethod.GET && path.equals("me")) {
                JSONObject account = new JSONObject().put("id", accessToken.getUserId()).put("name", FacebookSdk.LOCAL_USER_NAME);
                String fields = parameters == null ? null : parameters.getString("fields");
                if (TextUtils.isEmpty(fields)) return new GraphResponse(account, null);
                JSONObject me = new JSONObject();
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (!account.has(field)) {
                        return new GraphResponse(null, new FacebookRequestError(100, "Tried accessing nonexisting field (" + field + ")"));
                    }
                    me.put(field, account.get(field));
                }
                return new GraphResponse(me, null);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new GraphResponse(null, new FacebookRequestError(2500, "Unknown path components: /" + path));
    }
}
