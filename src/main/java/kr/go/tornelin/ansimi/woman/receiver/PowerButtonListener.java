/*
 * Turns quickly repeated broadcasts, treated as power-button presses, into an SOS. onReceive
 * checks the stored user settings and passes only eligible events to countPress, which counts
 * presses that come no more than one second apart. On the third such press it vibrates, stores
 * "PWR" as the SOS source and calls the page function goSOS on the top activity's UI thread. The
 * count and the last press time are held in this receiver instance, so only broadcasts delivered
 * to the same instance add up.
 */
package kr.go.tornelin.ansimi.woman.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.TextUtils;

import kr.go.tornelin.ansimi.woman.BaseActivity;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;

public class PowerButtonListener extends BroadcastReceiver {
    final String TAG = getClass().getSimpleName();
    final int mPressThreshold = 3;
    /**
     * Longest gap, in milliseconds, between presses that still continue the same sequence.
     */
    final int mPressTimeout = 1000;
    /**
     * Vibration time in milliseconds, passed to Vibrator.vibrate.
     */
    final int mVibrationLength = 2000;
    private BaseActivity activity;
    int mPressCount = 0;
    long mLastPressTime = 0;
    private Context mContext = null;

    public PowerButtonListener(Context context) {
       this.mContext = context;
    }

    public PowerButtonListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ApplicationLog.d(TAG, "onReceive : " + intent.getAction());

        String usePwrBtn = CommonLibUtil.getUserConfigInfomation("KEY_SOS_USE_POWER_BUTTON", context);

        ApplicationLog.d(TAG, "usePwrBtn : " + usePwrBtn);

        // The power-button SOS must be switched on with "Y" in any letter case; otherwise every
        // broadcast is ignored.
        if(!"Y".equalsIgnoreCase(usePwrBtn)) return;

        String usrKey = CommonLibUtil.getUserConfigInfomation("KEY_USR_UKEY", context);

        ApplicationLog.d(TAG, "usrKey : " + usrKey);

        if(TextUtils.isEmpty(usrKey)) return;

        String sosKey = CommonLibUtil.getUserConfigInfomation("KEY_IS_SOS", context);

        ApplicationLog.d(TAG, "sosKey : " + sosKey);

        if(!TextUtils.isEmpty(sosKey)) {
            // An SOS already raised from any of these sources blocks a new one until KEY_IS_SOS is
            // cleared.
            if ("APP".equalsIgnoreCase(sosKey)
                    || "NFC".equalsIgnoreCase(sosKey)
                    || "BEACON".equalsIgnoreCase(sosKey)
                    || "SHAKE".equalsIgnoreCase(sosKey)
                    || "PWR".equalsIgnoreCase(sosKey)) {
                return;
            }
        }

        String sosSeq = CommonLibUtil.getUserConfigInfomation("KEY_SVC03_SEQ", context);

        ApplicationLog.d(TAG, "sosSeq : " + sosSeq);

        // A stored sequence that is non-empty and not "0" also stops counting.
        if(!TextUtils.isEmpty(sosSeq) && !"0".equalsIgnoreCase(sosSeq)) {
            return;
        }

        countPress(context);
    }

    private void countPress(final Context context) {

        ApplicationLog.d(TAG, "mPressCount : " + mPressCount);

        // With presses at 0, 600 and 1100 ms, the count goes 1, 2, 3 and the SOS fires. A press
        // with a gap over 1000 ms takes the else branch.
        if (mLastPressTime == 0 || mPressCount == 0 || System.currentTimeMillis() - mLastPressTime <= mPressTimeout) {

            mPressCount++;
            if (mPressCount == mPressThreshold) {
                startVibration(context);
            }

        } else {

            // Presses too far apart: restart counting with this press
            mPressCount = 0;
            // The recursive call sees a count of 0 and takes the first branch, so this press
            // becomes press 1; the recursion goes only one level deep.
            countPress(context);

        }

        mLastPressTime = System.currentTimeMillis();

        // The count is reset before dispatch, so the next sequence starts from zero even if no
        // activity is found or the SOS call fails.
        if(mPressCount >= mPressThreshold) {

            ApplicationLog.d(TAG, "START SOS : " + mPressCount);

            mPressCount = 0;

            final Activity ahmTopActivity = ActivityHistoryManager.getInstance()
                    .getTopActivity();

            ApplicationLog.d(TAG, "ahmTopActivity : " + ahmTopActivity);

            // With no tracked activity the presses are used up but no SOS is sent.
            if (ahmTopActivity != null) {
                ahmTopActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Storing "PWR" first makes onReceive ignore further presses while
                            // this SOS stands.
                            CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "PWR", context);
                            ((MainActivity) ahmTopActivity).getWebView().loadUrl("javascript:goSOS('PWR');");
                            // Only the main screen sounds the alarm (the camera screen has none).
                            if (ahmTopActivity instanceof BaseActivity) ((BaseActivity) ahmTopActivity).sosAlert();
                        } catch (NullPointerException npe) {
                            ApplicationLog.e(TAG, "예외 발생");
                            // No page got the SOS: later presses may raise it.
                            CommonLibUtil.setUserConfigInfomation("KEY_IS_SOS", "", context);
                        }
                    }
                });
            }
        }
    }

    public void startVibration(final Context context) {
        // Vibrates on a background thread; params[0] is mVibrationLength, two seconds.
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(params[0]);
                }
                return null;
            }
        }.execute(mVibrationLength);
    }
}
