/*
 * Turns incoming push intents into user-facing output: a status-bar notification, a toast, or the
 * ShowPushPopup activity. Each entry point reads the "JSON" extra, and most also read "PSID";
 * pushType selects the payload layout. "UPNS" keeps MESSAGE and EXT at the top level, and any
 * other value is read as an aps/mps pair. createNotification routes to the UPNS helper or the GCM
 * builder and logs every exception either one raises. The static latestSeqNo is shared by all
 * non-UPNS paths, so a seqno already handled by one method is dropped by the others.
 */
package kr.go.tornelin.ansimi.woman.notification;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import kr.go.tornelin.ansimi.woman.R;
import kr.go.tornelin.ansimi.woman.ShowPushPopup;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationManager {

	static final String TAG = "PushNotificationManager";

	/**
	 * Holds only the last seqno seen, not a history. The sequence "7","7" drops the second
	 * message, but "7","8","7" lets the third one through.
	 */
	static private String latestSeqNo = "";

    /**
     * Channel passed to the notification builder in createGcmNotification. On Android 8 and later,
     * a channel with this id must already be registered for the notification to appear.
     */
    public static final String CHANNEL_ID = "kr.go.tornelin.ansimi.woman";

    /**
     * A null pushType throws inside the try and is logged like any other failure, so callers never
     * receive an exception. Every value other than "UPNS", including misspellings, takes the GCM
     * path.
     */
    public static void createNotification(Context context, Intent intent, String pushType) {
		try {
			ApplicationLog.d(TAG, "createNotification : " + pushType);
			if (pushType.equals("UPNS")) {
				createUpnsNotification(context, intent);
			} else {
				createGcmNotification(context, intent);
			}
		} catch(JSONException e) {
			ApplicationLog.e(TAG, "예외 발생");
		} catch(Exception e) {
			ApplicationLog.e(TAG, "예외 발생");
		}
	}

	/**
	 * 화면 잠금상태인지 확인
	 */
	public static boolean isRestrictedScreen(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Builds "title: ext", so alert "Alert" with EXT "x" gives "Alert: x", and a missing EXT
	 * leaves "Alert: ". The UPNS branch requires MESSAGE and never checks seqno. The other branch
	 * needs both aps and mps objects, or a JSONException reaches the caller.
	 */
	public static void showToast(Context context, Intent intent, String pushType) throws Exception {
		String json = intent.getExtras().getString("JSON");

		JSONObject jsonObj = new JSONObject(json);

		String title = "";
		String extData = "";

		if ("UPNS".equals(pushType)) {
			if (jsonObj.has("EXT")) {
				extData = jsonObj.getString("EXT");
			}			
			title = jsonObj.getString("MESSAGE");

		} else {
			JSONObject aps = jsonObj.getJSONObject("aps");
			JSONObject mps = jsonObj.getJSONObject("mps");

			if (aps.has("alert")) {
				title = aps.getString("alert");
			}

			if (mps.has("EXT")) {
				extData = mps.getString("EXT");
			}

			if (mps.has("seqno")) {
				String seqNo = mps.getString("seqno");
				if(latestSeqNo.equals(seqNo)) {					
					return;
				} else {
					latestSeqNo = seqNo;
				}
			}
		}

		String message = title + ": " + extData;

		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

	}
	
	public static void showNotificationPopupDialog(Context context, Intent intent, String pushType) throws Exception {
		String json = intent.getExtras().getString("JSON");

		String psid = intent.getExtras().getString("PSID");

		JSONObject jsonObj = new JSONObject(json);

		String title = "";
		String extData = "";

		if ("UPNS".equals(pushType)) {
			if (jsonObj.has("EXT")) {

				extData = jsonObj.getString("EXT");
				ApplicationLog.d(TAG, "extData : " + extData);
				// String.replace removes every "0|" in the string, not only a leading one, so
				// "0|abc" becomes "abc".
				extData = extData.replace("0|" , "");

				ApplicationLog.d(TAG, "extData++ : " + extData);
			}			

			title = jsonObj.getString("MESSAGE");

		} else {
			JSONObject aps = jsonObj.getJSONObject("aps");
			JSONObject mps = jsonObj.getJSONObject("mps");

			if (aps.has("alert")) {
				title = aps.getString("alert");
			}
			
			if (mps.has("EXT")) {
				extData = mps.getString("EXT");
				
				ApplicationLog.d(TAG, "extData : " + extData);
				extData = extData.replace("0|" , "");
				
				ApplicationLog.d(TAG, "extData++ : " + extData);
			}

			if (mps.has("seqno")) {
				String seqNo = mps.getString("seqno");
				if(latestSeqNo.equals(seqNo)) {					
					return;
				} else {
					latestSeqNo = seqNo;
				}

			}
		}

		Intent popupIntent = new Intent();
		popupIntent.setClass(context, ShowPushPopup.class);
		popupIntent.setAction(ShowPushPopup.class.getName());
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.setAction(ShowPushPopup.class.getName());
		popupIntent.putExtra("TITLE", title);
		// MESSAGE receives the same title text here; only showPayloadPopupDialog sends a separate
		// body.
		popupIntent.putExtra("MESSAGE", title);
		popupIntent.putExtra("JSON", json);
		popupIntent.putExtra("PSID", psid);
		popupIntent.putExtra("EXT", extData);
		popupIntent.putExtra("PUSH_TYPE", pushType);
		context.startActivity(popupIntent);

	}
	
	/**
	 * The popup text comes from the raw payload rather than the JSON extra: ORIGINAL_PAYLOAD_BYTES
	 * is decoded as UTF-8, and its BODY object supplies MESSAGE. The seqno check runs first, so a
	 * duplicate returns before any payload parsing.
	 */
	public static void showPayloadPopupDialog(Context context, Intent intent, String pushType) throws Exception {
		
		ApplicationLog.d(TAG, "showNotificationPopupDialog : " + pushType);
		
		String json = intent.getExtras().getString("JSON");

		String psid = intent.getExtras().getString("PSID");

		JSONObject jsonObj = new JSONObject(json);

		String title = "";
		String extData = "";

		String message;

		if ("UPNS".equals(pushType)) {
			// UPNS
			if (jsonObj.has("EXT")) {
				extData = jsonObj.getString("EXT");
			}

			title = jsonObj.getString("MESSAGE");

		} else {
			// GCM
			JSONObject aps = jsonObj.getJSONObject("aps");
			JSONObject mps = jsonObj.getJSONObject("mps");

			if (aps.has("alert")) {
				title = aps.getString("alert");
			}

			if (mps.has("EXT")) {
				extData = mps.getString("EXT");
			}

			if (mps.has("seqno")) {
				String seqNo = mps.getString("seqno");

				if (latestSeqNo.equals(seqNo)) {
					ApplicationLog.d(TAG, "showNotificationPopupDialog 중복메시지!!!!!");
					return;
				} else {
					latestSeqNo = seqNo;
				}

			}
		}
		
		
		String originalPayload = intent.getExtras().getString("ORIGINAL_PAYLOAD_STRING");

		byte[] bytes = intent.getExtras().getByteArray("ORIGINAL_PAYLOAD_BYTES");

		String payload = new String(bytes, "utf-8");
		
		
		// Message Data Parsing
        Logger.i("received raw data : " + originalPayload);
        Logger.i("received bytes data : " + new String(bytes, "utf-8"));

        jsonObj = new JSONObject(payload);
        JSONObject bodyObj = jsonObj.getJSONObject("BODY");
        Logger.d("jsonObj.BODY : " + bodyObj);
        
        String strExt = bodyObj.getString("EXT");
        
        ApplicationLog.d(TAG, "strExt : " + strExt);
        
        // EXT inside BODY is itself a JSON document stored as a string, so it is parsed a second
        // time to reach CODE. A non-JSON EXT or a missing CODE throws to the caller.
        JSONObject extJsonObject = new JSONObject(strExt);
        
        Logger.d("jsonObj.ext : " + extJsonObject);

        String code = extJsonObject.getString("CODE");
        message = bodyObj.getString("MESSAGE");
        
        ApplicationLog.d(TAG, "message : " + message);


		Intent popupIntent = new Intent();
		popupIntent.setClass(context, ShowPushPopup.class);
		popupIntent.setAction(ShowPushPopup.class.getName());
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.setAction(ShowPushPopup.class.getName());
		popupIntent.putExtra("TITLE", title);
		popupIntent.putExtra("MESSAGE", message);
		popupIntent.putExtra("JSON", json);
		popupIntent.putExtra("PSID", psid);
		popupIntent.putExtra("EXT", extData);
		popupIntent.putExtra("PUSH_TYPE", pushType);
		popupIntent.putExtra("CODE", code);
		context.startActivity(popupIntent);

	}

	/**
	 * Decoding ORIGINAL_PAYLOAD_BYTES happens before the try, so a missing byte array escapes this
	 * method and is caught only by createNotification; JSON failures inside the try are logged
	 * here. Rendering is delegated to UpnsNotifyHelper with the BODY object, PSID and the
	 * message_encrypt extra, and no seqno deduplication applies.
	 */
	public static void createUpnsNotification(Context context, Intent intent) throws Exception {

		String messageEncrypt = intent.getExtras().getString("message_encrypt");
		intent.getExtras().getString("ORIGINAL_PAYLOAD_STRING");

		byte[] bytes = intent.getExtras().getByteArray("ORIGINAL_PAYLOAD_BYTES");

		String payload = new String(bytes, "utf-8");

        try {            
            ApplicationLog.d(TAG,"[PushNotificationManager] createUpnsNotification: " + payload);

            JSONObject jsonObj = new JSONObject(payload);
            
            String psid = intent.getExtras().getString("PSID");
            
            UpnsNotifyHelper.showNotification(context, jsonObj.getJSONObject("BODY"), psid, messageEncrypt);
            
        } catch(JSONException e) {
        	ApplicationLog.e(TAG, "예외 발생");
            
        } catch(Exception e) {
        	ApplicationLog.e(TAG, "예외 발생");
        }
	
	}

	/**
	 * Unlike the popup methods, this one reads alert and seqno with getString and no has check. A
	 * payload lacking either throws JSONException before any notification is shown.
	 */
	public static void createGcmNotification(Context context, Intent intent) throws Exception {
		String json = intent.getExtras().getString("JSON");
		String psid = intent.getExtras().getString("PSID");
		
		JSONObject jsonObj = new JSONObject(json);
		JSONObject aps = jsonObj.getJSONObject("aps");
		JSONObject mps = jsonObj.getJSONObject("mps");

		String title = aps.getString("alert");

		String seqNo = mps.getString("seqno");
		// A repeated seqno returns before notify and before pushMessageReceiveConfirm, so neither
		// runs again for it.
		if(latestSeqNo.equals(seqNo)) {
			return;
		} else {
			latestSeqNo = seqNo;
		}

		String ext = "";
		if (mps.has("EXT")) {
			ext = mps.getString("EXT");
		}		

		String appName = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, ShowPushPopup.class);
		notificationIntent.putExtra("JSON", jsonObj.toString());
		notificationIntent.putExtra("PSID", psid);
		notificationIntent.putExtra("TITLE", title);
		notificationIntent.putExtra("EXT", ext);
		notificationIntent.putExtra("PUSH_TYPE", "GCM");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// seqNo must be a decimal integer, or Integer.parseInt throws NumberFormatException. Using
		// it as the request code gives each message its own PendingIntent, so FLAG_UPDATE_CURRENT
		// does not overwrite the extras of an earlier notification still on screen.
		PendingIntent contentIntent = PendingIntent.getActivity(
				context,
				Integer.parseInt(seqNo),
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
						.setAutoCancel(true)
						.setContentIntent(contentIntent)  
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(appName)
						.setContentText(title)
						.setTicker(appName)
						.setSound(soundUri);

		// The tag "gcm" plus the seqno form the notification key, so a later post with the same
		// seqno would replace this one rather than stack beside it.
		notificationManager.notify("gcm", Integer.parseInt(seqNo), builder.build());

		// Receipt is confirmed only after notify returns, so any earlier exception leaves the
		// message unconfirmed.
		PushManager.getInstance().pushMessageReceiveConfirm(context, jsonObj.toString());
	}
}
