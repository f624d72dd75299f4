/*
 * Writes one debug log entry when the broadcast arrives and does nothing else.
 */
package kr.go.tornelin.ansimi.woman.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationLog.d(
            "11111",
            "단말기 부팅완료 메인서비스 시작"
        );
    }

    /**
     * Returns true only for a non-empty value other than "0"; null and "" both give false.
     */
    private boolean isService(String value) {
        return (!TextUtils.isEmpty(value) && !"0".equals(value));
    }
}
