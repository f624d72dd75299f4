package kr.go.tornelin.ansimi.woman.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import kr.go.tornelin.ansimi.woman.R;
import kr.go.tornelin.ansimi.woman.ShowPushPopup;

/** The notification of a UPNS push, and the channel that the app's notifications use. */
public class UpnsNotifyHelper {

    /**
     * Creates the app's notification channel as MainService does (same id, name and importance),
     * so that it exists before the first push.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(PushNotificationManager.CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.ansimi_main_service_title));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Notifies the message of the push body (BODY.MESSAGE); a tap shows its popup. The push client
     * stand-in sends plain messages, so messageEncrypt is not read.
     */
    public static void showNotification(Context context, JSONObject body, String psid, String messageEncrypt) {
        String message = body.optString("MESSAGE");
        Intent popup = new Intent(context, ShowPushPopup.class);
        popup.putExtra("TITLE", message);
        popup.putExtra("MESSAGE", message);
        popup.putExtra("EXT", body.optString("EXT"));
        popup.putExtra("JSON", body.toString());
        popup.putExtra("PSID", psid);
        popup.putExtra("PUSH_TYPE", "UPNS");
        int id = body.toString().hashCode();
        PendingIntent tap = PendingIntent.getActivity(context, id, popup,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String appName = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), PushNotificationManager.CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(appName)
                .setContentText(message)
                .setTicker(appName);
        context.getSystemService(NotificationManager.class).notify("upns", id, builder.build());
    }
}
