/*
 * Sends push-message broadcasts to PushNotificationManager according to their action. An action of
 * the app's package name plus ".UPNS_MESSAGE_ARRIVED" builds a notification and then shows a popup
 * dialog. The GCM action only builds a notification. Every exception from these calls is caught
 * and logged, so nothing escapes onReceive, and actions matching neither name are ignored.
 */
package kr.go.tornelin.ansimi.woman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import kr.go.tornelin.ansimi.woman.notification.PushNotificationManager;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

public class MessageArrivedReceiver extends BroadcastReceiver {
    final String TAG = getClass().getSimpleName();
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        ApplicationLog.d("onReceive", "[UPNSCallback] receive action");

        // Prefixing the package name means only actions addressed to this app match; the same
        // intent and a source tag are passed through to the manager.
        if (intent.getAction().equals(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED")) {
            try {
                // If building the notification throws, the popup is skipped because control jumps
                // straight to the catch blocks.
                PushNotificationManager.createNotification(context, intent, "UPNS");

                if (PushNotificationManager.isRestrictedScreen(context)) {
                    PushNotificationManager.showNotificationPopupDialog(context, intent, "UPNS");
                } else {
                    PushNotificationManager.showNotificationPopupDialog(context, intent, "UPNS");
                }
            } catch (UnsupportedEncodingException uee) {
                ApplicationLog.e(TAG, "예외 발생");
            } catch (IOException ioe) {
                ApplicationLog.e(TAG, "예외 발생");
            } catch (Exception e) {
                ApplicationLog.e(TAG, "예외 발생");
            }
        } else if (intent.getAction().equals(context.getPackageName() + ".GCM_MESSAGE_ARRIVED")) {
            try {
                // Unlike the UPNS path, GCM messages get no popup dialog.
                PushNotificationManager.createNotification(context, intent, "GCM");
            } catch (IllegalStateException ise) {
                ApplicationLog.e(TAG, "예외 발생");
            } catch (IllegalArgumentException iae) {
                ApplicationLog.e(TAG, "예외 발생");
            } catch (Exception e) {
                ApplicationLog.e(TAG, "예외 발생");
            }
        }
    }
}
