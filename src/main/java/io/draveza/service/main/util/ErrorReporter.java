/*
 * Sends error reports to the EventBus as ActionText events: send failures as a tag-plus-status
 * code, ordinary exceptions as a tag plus a small number standing for the exception text, and
 * critical errors as a formatted stack trace. A shared static map gives each distinct exception
 * string a number in the order it is first seen. drainErrorTable sends that whole mapping as one
 * TABLE event and empties it, and resetErrorCounts clears both the map and the counter that limits
 * reportException. Exceptions raised while reporting are caught and dropped, so they do not reach
 * the caller.
 */
package io.draveza.service.main.util;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.model.ActionText;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class ErrorReporter {
    /**
     * 오류 번호 테이블
     */
    private static HashMap<String, Integer> errorIndex;
    /**
     * 오류 전송 카운트
     */
    private static int reportCount = 0;

    public static void resetErrorCounts() {
        if (errorIndex != null) {
            errorIndex.clear();
        }
        reportCount = 0;
    }

    public static void reportSendFailure(int statusCode, String tag) {
        try {
            // For example, tag "A" with statusCode 5 gives "A::5".
            String code = tag + "::" + statusCode;
            ActionText actionText = new ActionText("SEND_FAIL_TYPE", code);
            EventBus.getInstance().post(13, actionText);
        } catch (Exception e) {
        }
    }

    /**
     * Exception전송
     */
    public static void reportException(String tag, Exception e) {
        // The check comes before the increment, so counts 0 through 6 pass and at most seven calls
        // are handled until resetErrorCounts runs; the eighth call sees 7 and returns.
        if (reportCount > 6) {
            return;
        }
        reportCount += 1;
        try {
            if (EventBus.isInitialized()) {
                String exception = String.valueOf(e);

                //Exception 테이블에 존재여부 판별 (태그 + 번호만 내보내도록함)
                if (errorIndex == null) {
                    errorIndex = new HashMap<>();
                }

                String viewCode;
                if (errorIndex.containsKey(exception)) {
                    viewCode = String.valueOf(errorIndex.get(exception));
                } else {
                    // The new number is the current map size, so the first distinct text gets 0
                    // and the second gets 1; once drainErrorTable clears the map, numbering starts
                    // again at 0.
                    int newKey = errorIndex.size();
                    errorIndex.put(exception, newKey);
                    viewCode = String.valueOf(newKey);
                }

                // Only the tag and number are sent here; the full exception text stays in the
                // table until drainErrorTable sends it.
                ActionText actionText = new ActionText(tag, viewCode);
                EventBus.getInstance().post(13, actionText);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * 치명적인 오류 발생시 전송
     */
    public static void reportCriticalError(Throwable e) {
        try {
            StringWriter errors = new StringWriter();
            PrintWriter writer = new PrintWriter(errors);
            e.printStackTrace(writer);
            writer.close();
            String stackTrace = DeviceState.formatStackTrace(errors.toString());

            ActionText actionText = new ActionText("CRITICAL_ERROR", stackTrace);
            // The stack trace is built even when the bus is not initialized and is then dropped.
            if (EventBus.isInitialized()) {
                EventBus.getInstance().post(13, actionText);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Error Table 추출
     */
    public static ActionText drainErrorTable() {
        ActionText actionText = null;
        try {
            if (errorIndex != null) {
                if (!errorIndex.isEmpty()) {
                    // HashMap.toString gives text like {text=0, other=1}; the method returns null
                    // when there is no table or it is empty.
                    actionText = new ActionText("TABLE", errorIndex.toString());
                    errorIndex.clear();
                }
            }
        } catch (Throwable e) {
        }
        return actionText;
    }
}
