package io.draveza.service.main.service.network;

import android.content.Context;
import android.os.SystemClock;

import io.draveza.service.UserInfo;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.UploadTask;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ScreenshotObject;
import io.draveza.service.main.transfer.Tracker;
import io.draveza.service.main.util.DeviceState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The JSON the SDK sends its server, and what it reads from the answers.
 */
class PayloadBuilder {
    private PayloadBuilder() {
    }

    /** The app's key and the device: in every request. */
    private static JSONObject base() throws JSONException {
        SessionState state = SessionState.getInstance();
        return new JSONObject().put("key", state.dravezaApi.getAPIKey()).put("device", state.getDeviceId());
    }

    private static JSONObject app() throws JSONException {
        SessionState state = SessionState.getInstance();
        return base().put("app", state.packageName).put("version", state.versionName);
    }

    static JSONObject buildSessionOpenPayload(UploadTask upload, boolean withDeviceInfo) throws JSONException {
        JSONObject json = app().put("seq", upload.getSequence());
        if (withDeviceInfo) {
            SessionState state = SessionState.getInstance();
            UserInfo user = state.getUserInfo();
            json.put("os", state.osVersion).put("model", state.deviceModel).put("locale", state.locale)
                    .put("timezone", state.timeZoneId).put("width", state.screenWidth).put("height", state.screenHeight)
                    .put("dpi", state.dpi).put("age", user.getAge()).put("gender", user.getGender());
        }
        return json;
    }

    /**
     * The answer to a session open: "session" (the key), "tracker", "status", "block" (for
     * status 2: milliseconds from the request) and "states" (three).
     */
    static Tracker parseSessionResponse(long startElapsed, JSONObject json) throws JSONException {
        long requestTime = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startElapsed);
        JSONArray states = json.getJSONArray("states");
        return new Tracker(json.optString("tracker"), json.getString("session"), json.optInt("status"),
                requestTime + json.optLong("block"), new int[]{states.getInt(0), states.getInt(1), states.getInt(2)});
    }

    static JSONObject buildSessionPayload(Context context, UploadTask upload, String trackerId) throws JSONException {
        return base().put("seq", upload.getSequence()).put("session", upload.getSessionKey())
                .put("tracker", trackerId).put("network", DeviceState.getNetworkState(context));
    }

    static JSONObject buildScreenInfoPayload(UploadTask upload) throws JSONException {
        return app().put("session", upload.getSessionKey());
    }

    /** "screens": [{"id", "viewClass"}]. */
    static ArrayList<ActionBundle> parseScreenShotList(JSONObject json) throws JSONException {
        ArrayList<ActionBundle> screens = new ArrayList<>();
        JSONArray list = json.optJSONArray("screens");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject screen = list.getJSONObject(i);
            screens.add(new ActionBundle(screen.getString("id"), screen.getString("viewClass")));
        }
        return screens;
    }

    /** "objects": [{"object", "viewClass", "type", "bounds": [left, top, right, bottom]}]. */
    static ArrayList<ScreenshotObject> parseObjectList(JSONObject json) throws JSONException {
        ArrayList<ScreenshotObject> objects = new ArrayList<>();
        JSONArray list = json.optJSONArray("objects");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject object = list.getJSONObject(i);
            JSONArray b = object.getJSONArray("bounds");
            objects.add(new ScreenshotObject(object.getString("viewClass"), object.getString("object"),
                    object.optString("type"), b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3)));
        }
        return objects;
    }

    static JSONObject buildScreenShotPayload(ActionBundle screen) throws JSONException {
        return base().put("screen", screen.getId()).put("viewClass", screen.getViewClass());
    }

    static JSONObject buildObjectScreenShotPayload(ActionBundle screen, ScreenshotObject object) throws JSONException {
        int[] b = object.getBounds();
        return buildScreenShotPayload(screen).put("object", object.getViewText()).put("type", object.getViewId())
                .put("bounds", new JSONArray().put(b[0]).put(b[1]).put(b[2]).put(b[3]))
                .put("time", object.getScreenShotTime());
    }

    static JSONObject buildAppIconPayload() throws JSONException {
        return app();
    }
}
