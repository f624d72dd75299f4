/*
 * Connects web-page calls to the Facebook SDK for login, token lookup, Graph requests and link
 * sharing. wn2Auth parses a JSON request of the form {command, param, callback} and stores the
 * callback name under the command in mCallBackHashMap. It then dispatches on the command. Login
 * and graph requests start LoginActivity for a result, and onPluginActivityResult later sends its
 * outcome to the stored callback through onResultToWeb. The string each entry point returns is
 * only an immediate status, either PROCESSING or FAIL. The real outcome always arrives later
 * through the web callback.
 */
package m.client.library.plugin.thirdparty.sns.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;

import m.client.android.library.core.BuildConfig;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.thirdparty.sns.facebook.activity.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceThirdPartyFaceBook extends PluginInterface {
	/**
	 * Both request codes are based on this class's hashCode, so they differ from each other by
	 * one. onPluginActivityResult matches them against the codes passed to
	 * startActivityForResultFromPluginInterface.
	 */
	public static final int FACEBOOK_REQUEST_LOGIN = WNInterfaceThirdPartyFaceBook.class.hashCode()+1;
	public static final int FACEBOOK_REQUEST_GRAPHREQUEST = WNInterfaceThirdPartyFaceBook.class.hashCode()+2;

	/**
	 * Manifest metadata key that wn2Link reads to check that a Facebook app ID is configured.
	 */
	static final String APP_KEY_PROPERTY_FACEBOOK = "com.facebook.sdk.ApplicationId";

	String version = "version  \t\t[ 2.0.0.2 ]";
    String date = "release_date \t[ 2018.03.05 ]";
	String name = "name\t\t\t[ Plug-In 3rd party FaceBook ]";

	public WNInterfaceThirdPartyFaceBook(AbstractActivity callerObject, WebView webviewObject) {
		super(callerObject, webviewObject);

	}

	/**
	 * Logs the plugin banner. SDK debug logging is switched on here only for debug builds.
	 */
	@Override
	public void onPluginCreate(Activity objectActivity) {
		Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
		if(BuildConfig.DEBUG) {
			FacebookSdk.setIsDebugEnabled(true);
		}
	}

	/**
	 * Handles only the two Facebook request codes, and the parameters come in the order
	 * resultCode, requestCode. The outer status is SUCCESS even on failure, and the real outcome
	 * is the inner result field. That field holds a serialized JSON string, so the page gets
	 * something like {"status":"SUCCESS","result":"{\"result\":\"FAIL\"}"} and must parse twice.
	 */
	@Override
	public void onPluginActivityResult(int resultCode,int requestCode, Intent intent) {
		JSONObject callbackResult = new JSONObject();
		JSONObject resultObject = new JSONObject();
		if(requestCode == FACEBOOK_REQUEST_LOGIN || requestCode == FACEBOOK_REQUEST_GRAPHREQUEST) {
			try {
				// LoginActivity reports its outcome in the KEY_FACEBOOK_API_RESULT extra, compared
				// without regard to case. A null intent goes to the else branch.
				if(intent != null && intent.getExtras().getString("KEY_FACEBOOK_API_RESULT").equalsIgnoreCase("SUCCESS")) {

					resultObject.put("result", "SUCCESS");
					resultObject.put("FACEBOOK_RESULT_OBJECT", intent.getExtras().getString("FACEBOOK_RESULT_OBJECT"));

					callbackResult.put("status", "SUCCESS");
					callbackResult.put("result", resultObject.toString());

				}else {
					resultObject.put("result", "FAIL");
					// With a null intent the value is null, and org.json's put with a null value
					// drops the key, so FACEBOOK_RESULT_OBJECT is simply absent.
					resultObject.put("FACEBOOK_RESULT_OBJECT", intent == null ? null : intent.getExtras().getString("FACEBOOK_RESULT_OBJECT"));

					callbackResult.put("status", "SUCCESS");
					callbackResult.put("result", resultObject.toString());
				}

			} catch (JSONException e) {
				e.printStackTrace();
				try {
					resultObject.put("result", "FAIL");
					resultObject.put("FACEBOOK_RESULT_OBJECT", intent.getExtras().getString("FACEBOOK_RESULT_OBJECT"));

					callbackResult.put("status", "SUCCESS");
					callbackResult.put("result", resultObject.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			// Routes the reply to the callback name that wn2Auth registered for the command that
			// started this activity.
			if(requestCode == FACEBOOK_REQUEST_LOGIN) {
				onResultToWeb(mCallBackHashMap.get("login"), callbackResult.toString());
			}else if(requestCode == FACEBOOK_REQUEST_GRAPHREQUEST) {
				onResultToWeb(mCallBackHashMap.get("graphrequest"), callbackResult.toString());
			}
		}
	}

	@Override
	public void onPluginActivityResult(int resultCode, int requestCode, String extra) {

	}

    /**
     * Entry point for the login, gettoken and graphrequest commands. Malformed JSON yields FAIL
     * with "other error", and an unrecognized command yields FAIL with a message naming it.
     */
    public String wn2Auth(String json){
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("status", "PROCESSING");

			JSONObject jsonObject = new JSONObject(json);
			String command = jsonObject.optString("command");
			JSONObject jsonParamObject = jsonObject.optJSONObject("param");
			String callback = jsonObject.optString("callback");

			// The callback is stored before dispatch because the result handlers run later and
			// look it up by command name. A repeated command replaces the earlier callback.
			mCallBackHashMap.put(command,callback);

			if (command.equalsIgnoreCase("login")) {
				wn2Login(jsonParamObject);
			}else if(command.equalsIgnoreCase("gettoken")){			
				// gettoken replies at once through the callback, while this method still returns
				// PROCESSING.
				wn2GetAuthToken();
			}else if(command.equalsIgnoreCase("graphrequest")){		
				wn2GraphRequest(jsonParamObject);
			}else{
				try {
					jsonResult.put("status", "FAIL");
					jsonResult.put("message", "unknown command ["+command+"]");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jsonResult.put("status", "FAIL");
				jsonResult.put("message", "other error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

    	return jsonResult.toString();
    }
    
    /**
     * With a current token this asks the user to log out instead of logging in. That branch ends
     * at the dialog, and the login callback is answered only after LoginActivity runs.
     */
    private void wn2Login (JSONObject jsonObject){
		if(AccessToken.getCurrentAccessToken() != null){
			// String resources are looked up by name at runtime from the host app.
			int titleId = Utils.getDynamicID(callerObject, "string", "fb_title_logout");
			int logoutId = Utils.getDynamicID(callerObject, "string", "fb_logout");
			int confirmId = Utils.getDynamicID(callerObject, "string", "fb_confirm_logout");
			int cancelId = Utils.getDynamicID(callerObject, "string", "fb_cancel");
	    	
	    	new AlertDialog.Builder(Utils.getTheme(callerObject))
			.setTitle(callerObject.getString(titleId))
			.setMessage(callerObject.getString(confirmId))
			.setCancelable(true)
			.setPositiveButton(callerObject.getString(logoutId), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Checked again because the session may have ended while the dialog was
						// open.
						if(AccessToken.getCurrentAccessToken() != null) {
							disconnectFromFacebook();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			})
			.setNegativeButton(callerObject.getString(cancelId), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
		}else{
			// The permissions string is passed through unchanged, and it is empty when no param
			// object was given.
			String permission = jsonObject == null ? "" : jsonObject.optString("permissions");
			Intent i = new Intent(callerObject, LoginActivity.class);

			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("permissions", permission);
			i.setAction("login");

			// The result comes back to this plugin's onPluginActivityResult with
			// FACEBOOK_REQUEST_LOGIN. overridePendingTransition(0, 0) works with
			// FLAG_ACTIVITY_NO_ANIMATION so the activity switch is not animated.
			callerObject.startActivityForResultFromPluginInterface(this, i, FACEBOOK_REQUEST_LOGIN);
			callerObject.overridePendingTransition(0, 0);
		}
    	
    }

	/**
	 * Revokes the app's permissions on the server with a DELETE on /me/permissions/, then logs out
	 * locally. logOut runs on completion whatever the response contains.
	 */
	public void disconnectFromFacebook() {
		if (AccessToken.getCurrentAccessToken() == null) {
			return; // already logged out
		}
		new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				"/me/permissions/",
				null,
				HttpMethod.DELETE,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse graphResponse) {
						LoginManager.getInstance().logOut();
					}
				}).executeAsync();
	}

    /**
     * Builds a snapshot of the current access token and sends it to the gettoken callback. When
     * there is no token the inner result is FAIL while the outer status stays SUCCESS.
     */
    private String wn2GetAuthToken(){
    	JSONObject jsonResult = new JSONObject();
    	JSONObject jsonCallback = new JSONObject();
    	JSONObject jsonResultObject = new JSONObject();
		try {
			jsonResult.put("status", "PROCESSING");
			
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken == null) {
				jsonResultObject.put("result", "FAIL");
			} else {
				jsonResultObject.put("result", "SUCCESS");
				jsonResultObject.put("DECLINED_PERMISSIONS", accessToken.getDeclinedPermissions());
				jsonResultObject.put("EXPIRES", accessToken.getExpires());
				jsonResultObject.put("LAST_REFRESH", accessToken.getLastRefresh());
				jsonResultObject.put("permissions", accessToken.getPermissions());
				jsonResultObject.put("SOURCE", accessToken.getSource());
				jsonResultObject.put("TOKEN", accessToken.getToken());
				jsonResultObject.put("USER_ID", accessToken.getUserId());
			}
			
			jsonCallback.put("status", "SUCCESS");
			jsonCallback.put("result", jsonResultObject.toString());
			onResultToWeb(mCallBackHashMap.get("gettoken"), jsonCallback.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				jsonResult.put("status", "FAIL");
				jsonResult.put("message", "other error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonResult.toString();
    }

	private void wn2GraphRequest(JSONObject jsonObject) {
		// The fields string is forwarded unchanged to LoginActivity, and it is empty when no param
		// object was given.
		String fields = jsonObject == null ? "" : jsonObject.optString("fields");
		Intent i = new Intent(callerObject, LoginActivity.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the helper activity out of the back stack once the user
		// leaves it.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.setAction("graphrequest");
		i.putExtra("fields", fields);
		callerObject.startActivityForResultFromPluginInterface(this, i, FACEBOOK_REQUEST_GRAPHREQUEST);
		callerObject.overridePendingTransition(0, 0);

	}
	
	/**
	 * Graph callback that marks the caller's result as RESULT_OK on success. In both cases it
	 * reports the user JSON, or "none" when the object is null, to the graphrequest callback. On
	 * failure it also adds the response error under message.
	 */
	GraphRequest.GraphJSONObjectCallback jsonObjectCallback = new GraphRequest.GraphJSONObjectCallback() {

		final JSONObject callbackResult = new JSONObject();
		final JSONObject resultObject = new JSONObject();
		@Override
		public void onCompleted(JSONObject object, GraphResponse response) {
			try {
				if(response.getError() == null){
					callerObject.setResult(Activity.RESULT_OK);
					resultObject.put("result", "SUCCESS");
					if(object != null){
						resultObject.put("user", object.toString());						
					}else{
						resultObject.put("user", "none");
					}
					callbackResult.put("status", "SUCCESS");
					callbackResult.put("result", resultObject.toString());									
				}else{
					resultObject.put("result", "FAIL");
					if(object != null){
						resultObject.put("user", object.toString());						
					}else{
						resultObject.put("user", "none");
					}
					resultObject.put("message", response.getError());
					callbackResult.put("status", "SUCCESS");
					callbackResult.put("result", resultObject.toString());		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			onResultToWeb(mCallBackHashMap.get("graphrequest"), callbackResult.toString());
		}
	};
	

	
	//FaceBook Link    
	public String wn2Link(String json){
		// Unlike onPluginCreate, this call enables SDK debug logging whatever the build type.
		FacebookSdk.setIsDebugEnabled(true);
		JSONObject jsonResult = new JSONObject();
		JSONObject callbackResult = new JSONObject();
		JSONObject resultObject = new JSONObject();
		try {
			jsonResult.put("status", "PROCESSING");
			
			JSONObject jsonObject = new JSONObject(json);
			String callback = jsonObject.optString("callback");
			// A configured app ID must be non-empty and must not be the literal text "NULL".
			if(TextUtils.isEmpty(Utils.getMetadata(callerObject, APP_KEY_PROPERTY_FACEBOOK)) ||
					(Utils.getMetadata(callerObject, APP_KEY_PROPERTY_FACEBOOK).equals("NULL"))){
				jsonResult.put("status", "FAIL");
				jsonResult.put("message", "FaceBook App ID is Null. Please check the file 'Project > res > plugin_3rd_facebook_string.xml'");
			}else{
				// param is read with optString and parsed again. org.json's optString returns a
				// nested object's JSON text, so param works whether it was sent as an object or as
				// a JSON string.
				JSONObject jsonObjectSub = new JSONObject(jsonObject.optString("param"));
				String title = jsonObjectSub.optString("title");
				String description = jsonObjectSub.optString("description");
				String contentUrl = jsonObjectSub.optString("contentUrl");
				String imageUrl = jsonObjectSub.optString("imageUrl");

				// With the Facebook app present, the native ShareDialog gets the title,
				// description and image. Otherwise a browser opens the web sharer with only the
				// URL-encoded contentUrl. For example, "a b&c" becomes u=a+b%26c.
				if (appInstalled()) {
					ShareLinkContent content = new ShareLinkContent.Builder()
							.setContentTitle(title)
							.setContentDescription(description)
							.setContentUrl(Uri.parse(contentUrl))
							.setImageUrl(Uri.parse(imageUrl))
							.build();
					ShareDialog shareDialog = new ShareDialog(callerObject);
					shareDialog.show(content);
				} else {
					Intent shareAppLink = new Intent();
					shareAppLink.setAction(Intent.ACTION_VIEW);
					shareAppLink.setData(Uri.parse(String.format(
							"https://www.facebook.com/sharer/sharer.php?u=%s",
							URLEncoder.encode(contentUrl, "UTF-8")
					)));
					callerObject.startActivity(shareAppLink);
				}
				
				// SUCCESS means the dialog or browser was launched, not that anything was posted.
				resultObject.put("result", "SUCCESS");
				callbackResult.put("status", "SUCCESS");
				callbackResult.put("result", resultObject.toString());
				onResultToWeb(callback, callbackResult.toString());
			}
		} catch (Exception e) {
			try {
				jsonResult.put("status", "FAIL");
				jsonResult.put("message", "other error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonResult.toString();
	}
	static final String PACKAGE_NAME_OF_FACEBOOK = "com.facebook.katana";

	/**
	 * The app counts as installed when the package manager gives a launch intent for its package.
	 */
	private boolean appInstalled() {
		PackageManager packageManager = callerObject.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(PACKAGE_NAME_OF_FACEBOOK);
		if (intent == null) {
			return false;
		}
		return true;
	}
}
