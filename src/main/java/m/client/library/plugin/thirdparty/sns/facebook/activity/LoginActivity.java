package m.client.library.plugin.thirdparty.sns.facebook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Facebook plug-in's screen for the SDK's sign-in (action "login", extra "permissions": names
 * split by any other character) and graph request (action "graphrequest", extra "fields": the
 * signed-in user's fields). It answers the plug-in with the extras KEY_FACEBOOK_API_RESULT
 * ("SUCCESS" or "FAIL") and FACEBOOK_RESULT_OBJECT (the token and user id, the user's fields, or the
 * error) and finishes.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("graphrequest".equals(getIntent().getAction())) {
			Bundle parameters = new Bundle();
			parameters.putString("fields", getIntent().getStringExtra("fields"));
			new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET, response -> {
				if (response.getError() == null) {
					answer("SUCCESS", response.getJSONObject().toString());
				} else {
					answer("FAIL", response.getError().toString());
				}
			}).executeAsync();
		} else {
			List<String> permissions = new ArrayList<>();
			for (String permission : getIntent().getStringExtra("permissions").split("[^\\w.]+")) {
				if (!permission.isEmpty()) permissions.add(permission);
			}
			LoginManager.getInstance().registerCallback(new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult result) {
					try {
						answer("SUCCESS", new JSONObject().put("TOKEN", result.getAccessToken().getToken())
								.put("USER_ID", result.getAccessToken().getUserId()).toString());
					} catch (JSONException e) {
						answer("FAIL", e.toString());
					}
				}
			});
			LoginManager.getInstance().logInWithReadPermissions(this, permissions);
		}
	}

	private void answer(String result, String object) {
		setResult(RESULT_OK, new Intent().putExtra("KEY_FACEBOOK_API_RESULT", result).putExtra("FACEBOOK_RESULT_OBJECT", object));
		finish();
	}
}
