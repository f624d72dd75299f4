/*
 * Shows a push notification as a non-cancelable alert dialog that can appear over the lock screen
 * and turn the screen on. The intent extras give the text, and the EXT JSON gives a CODE that
 * chooses the buttons: LINK opens a URL, APP returns to the app, and the close button, present for
 * every code, runs CODE-specific work in the top activity's web view before finishing. A repeated
 * intent reruns the same setup in onNewIntent, replacing the shown dialog. If the text holds
 * "http", a background fetch may later replace the dialog message.
 */
package kr.go.tornelin.ansimi.woman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import kr.go.tornelin.ansimi.woman.notification.HttpGetStringThread;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPushPopup extends Activity {

	static final String TAG = "ShowPushPopup";
	/**
	 * Application context, used for the config writes in the close handler.
	 */
	private Context mContext;

	/**
	 * Kept so a rerun of init can dismiss it and the fetch reply can change its message.
	 */
	private AlertDialog myAlertDialog;
	private MediaPlayer mAudio = null;
	private Window window;
	boolean isPlay = false;
	private String mMessage;

	@Override
	protected void onNewIntent(Intent intent) {
		ApplicationLog.d(TAG, "ShowPushPopup onNewIntent()");
		mContext = getApplicationContext();
		// setIntent comes before init so init reads the new intent's extras rather than the first
		// one.
		setIntent(intent);
		init();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
	}

	private void init() {
		// A reused activity may still show the previous dialog. Its dismiss listener (a LINK
		// dialog's finishes the activity) is dropped first, so the new dialog shows on this one.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			myAlertDialog.setOnDismissListener(null);
			myAlertDialog.dismiss();
		}
		window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = getIntent();

		String titleStr = intent.getStringExtra("TITLE");
		String message = intent.getStringExtra("MESSAGE");
		final String linkInfo = intent.getStringExtra("EXT");
		String json = intent.getStringExtra("JSON");
		intent.getStringExtra("PSID");
		final String pushType = intent.getStringExtra("PUSH_TYPE");

		ApplicationLog.d(TAG, "extData : " + linkInfo);
		String tmpCode = "";
		String tmpUrl = "";
		try {
			// If EXT is not valid JSON, code stays empty and only the close button is added. CODE
			// is read first, so {"CODE":"APP"} without URL keeps code "APP" although the URL read
			// fails.
			JSONObject extJson = new JSONObject(linkInfo);
			tmpCode = extJson.getString("CODE");
			tmpUrl = extJson.getString("URL");
		} catch (JSONException e) {
			ApplicationLog.e(TAG, "JSONException", e);
		}

		// The fetch uses MESSAGE, or TITLE when MESSAGE is absent, while the dialog first shows
		// TITLE.
		getMessageFromExtUrl(message != null ? message : titleStr, json);

		final String code = tmpCode;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog_Alert);
		// LINK adds an open button that views linkUrl; a button click dismisses the dialog, and
		// the dismiss listener then finishes the activity.
		if(code.equals("LINK")) {
			final String linkUrl = tmpUrl;
			builder.setPositiveButton("열기", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {

					ActivityHistoryManager.getInstance().getTopActivity();

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
					startActivity(intent);
				}
			});
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					ShowPushPopup.this.finish();
				}
			});
		}

		if(code.equals("APP")) {
			builder.setPositiveButton(getResources().getString(R.string.ansimi_go_to_app), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

					// When the app already has a top activity, this activity closes over it.
					// Otherwise it closes and Startup is launched, reusing an existing instance.
					if(ahmTopActivity != null) {
						ShowPushPopup.this.finish();

						ahmTopActivity.runOnUiThread(new Runnable() {
							public void run() {
								// Assumes the top activity is a MainActivity; the cast fails
								// otherwise.
								String url = ((MainActivity) ahmTopActivity).getWebView().getUrl();
								if(url != null && url.indexOf("main.html") > -1) {
								}
							}
						});
					}
					else {
						ShowPushPopup.this.finish();
						Intent startupIntent = new Intent(ShowPushPopup.this, Startup.class);
						startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(startupIntent);
					}
				}
			});
		}
		// The close button is added for every code; after its CODE-specific work it always
		// finishes the activity.
		builder.setNegativeButton(getResources().getString(R.string.tedpermission_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if("UPNS".equals(pushType)) {

				}

				ApplicationLog.d(TAG, "code : "+code);
				if(code.equals("SOS_END")) {
					// SOS_END clears the two SOS keys in user config, then tells the top web page:
					// clearSOS() if its URL contains main.html, endSOS() otherwise.
					CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "", mContext);
					CommonLibUtil.setUserConfigInfomation("KEY_SVC03_SEQ", "", mContext);

					Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

					if(ahmTopActivity != null) {

						ahmTopActivity.runOnUiThread(new Runnable() {
							public void run() {
								Logger.d("call endSOS()");
								String url = ((MainActivity) ahmTopActivity).getWebView().getUrl();
								if(url != null && url.indexOf("main.html") > -1) {
									((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:clearSOS();");
								}
								else {
									((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:endSOS();");
								}

							}
						});
					}
				}
				else if(code.equals("SCOUT_START")) {
					Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

					if(ahmTopActivity != null) {

						ahmTopActivity.runOnUiThread(new Runnable() {
							public void run() {
								Logger.d("SCOUT_START");
								try {

									String url = ((MainActivity) ahmTopActivity).getWebView().getUrl();
									// SCOUT_START reloads only the scout_info.html page; on any
									// other page nothing happens, and failures are logged rather
									// than thrown.
									if(url != null && url.indexOf("scout_info.html") > -1) {
										((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:fn_reload();");
									}
								} catch (RuntimeException e) {
									ApplicationLog.e(TAG, "예외 발생", e);
								} catch (Exception e) {
									ApplicationLog.e(TAG, "예외 발생", e);
								}
							}
						});
					}

				}
				else if(code.equals("SCOUT_CANCEL")) {
					Activity ahmTopActivity = ActivityHistoryManager.getInstance().getTopActivity();

					if(ahmTopActivity != null) {
						// SCOUT_CANCEL only logs on the top activity's UI thread.
						ahmTopActivity.runOnUiThread(new Runnable() {
							public void run() {
								Logger.d("SCOUT_CANCEL");
							}
						});
					}
				}
				ShowPushPopup.this.finish();
			}
		});

		builder.setTitle(getResources().getString(R.string.noti_title2));
		builder.setMessage(titleStr);
		// Back and outside touches cannot close it, so the buttons are the only way out.
		builder.setCancelable(false);
		myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Overrides this window's brightness; on Android, 0 to 1 sets a level and a negative value
	 * returns to the user's setting.
	 */
	public void setBright(float level) {
		Window w = getWindow();
		WindowManager.LayoutParams layout = w.getAttributes();
		layout.screenBrightness = level;
		w.setAttributes(layout);
	}

	/**
	 * Plays the default notification sound once through a new MediaPlayer per call, prepared
	 * synchronously; any failure is only logged and no sound plays.
	 */
	public void play() {
		try {
			mAudio = new MediaPlayer();
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mAudio.setDataSource(uri.toString());
			mAudio.prepare();
			mAudio.setLooping(false);
			mAudio.start();
		}
		catch (IOException|IllegalArgumentException|IllegalStateException|SecurityException e) {
			ApplicationLog.e(TAG, "예외 발생");
		}
		catch(Exception ex) {
			ApplicationLog.e(TAG, "예외 발생");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only text containing "http" starts a background fetch of that text. The reply runs on the
	 * calling thread's looper. mMessage holds the raw text until the fetch succeeds; the fetched
	 * text then becomes the dialog's message.
	 */
	public void getMessageFromExtUrl(String message, final String jsondata) {
		mMessage = message;
		if (message.contains("http")) {
			Handler httpHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only what 0 is handled; any other reply, or a null result, leaves the dialog
					// message as it is.
					if (msg.what == 0) {
						String result = (String) msg.obj;

						if (result != null) {
							// Every "https" becomes "http" and each backslash a slash, e.g. "a\b"
							// becomes "a/b".
							result = result.replaceAll("https", "http").replaceAll("\\\\", "/");

							try {
								// A JSON parse failure, or TYPE "R" without VAR, throws
								// JSONException, which skips the update and keeps the current
								// message.
								JSONObject json = new JSONObject(jsondata);

								if(json.has("TYPE")) {
									String type = json.getString("TYPE");

									// For TYPE "R", VAR "a|b" maps %VAR1% to a and %VAR2% to b,
									// each replaced everywhere as plain text.
									if(type.equals("R")) {
										String var = json.getString("VAR");
										HashMap<String, String> param = new HashMap<String, String>();
										if(var != null) {
											String [] v = var.split("\\|");

											for(int i=0; i<v.length; i++) {
												param.put("%VAR"+(i+1)+"%", v[i]);
												ApplicationLog.d("test", "%VAR"+(i+1)+"% " + v[i]);
											}
										}

										Set<String> keys = param.keySet();
										for (String key : keys)  {
											result = result.replace(key, param.get(key));
											ApplicationLog.d("test", "message: " + result);
										}
									}
								}
								mMessage = result;
								// The reply is handled through the looper after init has finished,
								// so myAlertDialog already holds the dialog created after this
								// fetch started.
								myAlertDialog.setMessage(mMessage);
							} catch (JSONException e) {
								ApplicationLog.e(TAG, "예외 발생");
							}
						}
					}
				}
			};

			// The thread is given the raw message text itself, the one that contained http.
			HttpGetStringThread thread = new HttpGetStringThread(httpHandler,
					mMessage);
			thread.start();
		}
	}
}
