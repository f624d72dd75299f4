package m.client.library.plugin.thirdparty.sns.facebook;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static m.client.library.plugin.thirdparty.sns.facebook.WNInterfaceThirdPartyFaceBook.FACEBOOK_REQUEST_GRAPHREQUEST;
import static m.client.library.plugin.thirdparty.sns.facebook.WNInterfaceThirdPartyFaceBook.FACEBOOK_REQUEST_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


import kr.go.tornelin.ansimi.woman.AppHost;
import kr.go.tornelin.ansimi.woman.BaseActivity;
import m.client.library.plugin.thirdparty.sns.facebook.activity.LoginActivity;

/** The Facebook plug-in, called as the page calls it: WNInterface.execute("wn2Auth"|"wn2Link", [json]). */
@RunWith(RobolectricTestRunner.class)
public class WNInterfaceThirdPartyFaceBookTest {
    private static final String PROCESSING = "{\"status\":\"PROCESSING\"}";
    private ActivityController<BaseActivity> controller;
    private BaseActivity main;

    @Before
    public void setUp() {
        BaseActivity.mainServiceIntent = null;
        LoginManager.getInstance().logOut();
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        BaseActivity.mainServiceIntent = null;
    }

    /** The page's call from its bridge thread. */
    private String page(String method, String json) {
        return AppHost.callBridge(main, method, json);
    }

    /** The page's callback's one argument, the plug-in's JSON; returns its "result", parsed. */
    private JSONObject callback(String name) throws Exception {
        String url = shadowOf(main.getWebView()).getLastLoadedUrl();
        String prefix = "javascript:" + name + "(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(");"));
        JSONObject answer = new JSONObject(new JSONArray("[" + url.substring(prefix.length(), url.length() - 2) + "]").getString(0));
        assertEquals("SUCCESS", answer.getString("status"));
        return new JSONObject(answer.getString("result"));
    }

    /** Runs the LoginActivity the plug-in started, as Android would, and hands its result back. */
    private void runLoginActivity(String action, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        AppHost.waitFor(login::isFinishing, 5000);
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private JSONObject login() throws Exception {
        assertEquals(PROCESSING, page("wn2Auth",
                "{\"command\":\"login\",\"param\":{\"permissions\":\"public_profile,email\"},\"callback\":\"onLogin\"}"));
        runLoginActivity("login", FACEBOOK_REQUEST_LOGIN);
        return callback("onLogin");
    }

    private JSONObject graph(String fields) throws Exception {
        assertEquals(PROCESSING, page("wn2Auth",
                "{\"command\":\"graphrequest\",\"param\":{\"fields\":\"" + fields + "\"},\"callback\":\"onGraph\"}"));
        runLoginActivity("graphrequest", FACEBOOK_REQUEST_GRAPHREQUEST);
        return callback("onGraph");
    }

    @Test
    public void loginGivesATokenForThePermissionsThatGettokenAnswers() throws Exception {
        JSONObject login = login();
        assertEquals("SUCCESS", login.getString("result"));
        JSONObject token = new JSONObject(login.getString("FACEBOOK_RESULT_OBJECT"));

        assertEquals(PROCESSING, page("wn2Auth", "{\"command\":\"gettoken\",\"callback\":\"onToken\"}"));
        JSONObject got = callback("onToken");
        assertEquals("SUCCESS", got.getString("result"));
        assertEquals(token.getString("TOKEN"), got.getString("TOKEN"));
        assertEquals(token.getString("USER_ID"), got.getString("USER_ID"));
        assertEquals("[public_profile, email]", got.getString("permissions"));
        assertEquals("[]", got.getString("DECLINED_PERMISSIONS"));
    }

    @Test
    public void gettokenWhileSignedOutAnswersFail() throws Exception {
        assertEquals(PROCESSING, page("wn2Auth", "{\"command\":\"gettoken\",\"callback\":\"onToken\"}"));
        assertEquals("FAIL", callback("onToken").getString("result"));
    }

    /** The sign-in screen left with the back key gives no result intent. */
    @Test
    public void signInLeftWithBackAnswersFail() throws Exception {
        assertEquals(PROCESSING, page("wn2Auth", "{\"command\":\"login\",\"param\":{},\"callback\":\"onLogin\"}"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("FAIL", callback("onLogin").getString("result"));
    }

    @Test
    public void graphRequestAnswersTheAskedFieldsOfTheSignedInUser() throws Exception {
        String userId = new JSONObject(login().getString("FACEBOOK_RESULT_OBJECT")).getString("USER_ID");
        JSONObject result = graph("id,name");
        assertEquals("SUCCESS", result.getString("result"));
        JSONObject user = new JSONObject(result.getString("FACEBOOK_RESULT_OBJECT"));
        assertEquals(userId, user.getString("id"));
        assertEquals(2, user.length());

        result = graph("birthday");
        assertEquals("FAIL", result.getString("result"));
        assertTrue(result.getString("FACEBOOK_RESULT_OBJECT").contains("birthday"));
    }

    @Test
    public void loginWhenSignedInOffersLogoutAfterWhichTheGraphRefuses() throws Exception {
        login();
        assertEquals(PROCESSING, page("wn2Auth", "{\"command\":\"login\",\"param\":{},\"callback\":\"onLogin\"}"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Facebook에서 로그아웃하시겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AccessToken.getCurrentAccessToken() == null, 5000));

        JSONObject result = graph("id");
        assertEquals("FAIL", result.getString("result"));
        assertTrue(result.getString("FACEBOOK_RESULT_OBJECT").contains("access token"));
    }

    @Test
    public void linkOpensTheSharerOrTheFacebookAppAndNeedsTheAppId() throws Exception {
        String link = "{\"callback\":\"onShare\",\"param\":{\"title\":\"안심이\",\"description\":\"귀갓길\","
                + "\"contentUrl\":\"https://example.org/a?b=1\",\"imageUrl\":\"https://example.org/i.png\"}}";
        assertEquals(PROCESSING, page("wn2Link", link));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fexample.org%2Fa%3Fb%3D1", view.getDataString());
        assertEquals("SUCCESS", callback("onShare").getString("result"));

        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(facebook, launcher);
        assertEquals(PROCESSING, page("wn2Link", link));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("https://example.org/a?b=1", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "NULL");
        JSONObject answer = new JSONObject(page("wn2Link", link));
        assertEquals("FAIL", answer.getString("status"));
        assertTrue(answer.getString("message").startsWith("FaceBook App ID is Null"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unknownCommandOrTextThatIsNoJsonFails() throws Exception {
        JSONObject answer = new JSONObject(page("wn2Auth", "{\"command\":\"logout\",\"callback\":\"onLogout\"}"));
        assertEquals("FAIL", answer.getString("status"));
        assertEquals("unknown command [logout]", answer.getString("message"));
        answer = new JSONObject(page("wn2Auth", "login"));
        assertEquals("FAIL", answer.getString("status"));
        assertEquals("other error", answer.getString("message"));
    }
}
