package io.draveza.service.main.model;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import io.draveza.service.main.SessionState;
import io.draveza.service.main.model.action.ActionBase;
import io.draveza.service.main.util.DeviceState;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Snapshot of a Throwable plus device state, taken once when the object is constructed.
 */
public class ErrorReport extends ActionBase {

    private boolean enabled;
    private boolean rooted;

    private int level;

    private int code;

    private String exceptionName;
    private String message;
    private String stackTrace;

    private long freeBytes;
    private long totalBytes;

    private long threshold;
    private long interval;
    private long lastTime;
    private long timestamp;

    /**
     * Used by ErrorReportJsonAdapter.parse; fields are filled through setters.
     */
    public ErrorReport(){

    }
    /**
     * Any failure in this block is swallowed. Fields assigned before the failing step keep their
     * values, and later ones stay at defaults.
     */
    public ErrorReport(Throwable e) {
        try {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            printWriter.close();

            this.exceptionName = e.getClass().getSimpleName();
            // The stored trace is compressed, while the message fallback below reads the
            // uncompressed text.
            this.stackTrace = DeviceState.compress(writer.toString());
            this.message = e.getMessage();
            // A message that is null or shorter than 5 characters, such as "oops", is replaced by
            // the second line of the printed trace. A trace with a single line makes this throw,
            // which leaves the timestamp and all device fields at defaults.
            if(this.message == null || this.message.length() <5) {
                String[] stackArray = writer.toString().split("\\n");
                this.message = stackArray[1];
            }
            this.timestamp = SessionState.getInstance().getActionTime();

            // Refreshes the SessionState values read below, so it must run before those reads.
            SessionState.getInstance().collectBatteryAndMemoryInfo();

            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // getFreeBytes and getTotalBytes need API 18. Below that, -1 marks the sizes as
            // unknown.
            if (Build.VERSION.SDK_INT >= 18) {
                this.freeBytes = stat.getFreeBytes();
                this.totalBytes = stat.getTotalBytes();
            } else {
                this.freeBytes = -1L;
                this.totalBytes = -1L;
            }
            boolean rooted = false;
            // Looks for an "su" file in each directory and stops at the first hit.
            String[] paths = new String[]{"/sbin/" ,"/system/bin/" ,"/system/xbin/" ,"/data/local/xbin/" ,"/data/local/bin/" ,"/system/sd/xbin/" ,"/system/bin/failsafe/" ,"/data/local/" };
            for(String path:paths) {
                File superUser = new File(path + "su");
                if(superUser.exists()) {
                    rooted = true;
                    break;
                }
            }
            this.rooted = rooted;
            // These fields store values that differ from their names: threshold is batteryLevel,
            // enabled is charging, interval is availableMemory, level is cpuCount, code is
            // runningProcessCount and lastTime is totalMemory.
            this.threshold = SessionState.getInstance().batteryLevel;
            this.enabled = SessionState.getInstance().charging;
            this.interval = SessionState.getInstance().availableMemory;
            this.level = SessionState.getInstance().cpuCount;
            this.code = SessionState.getInstance().runningProcessCount;
            this.lastTime = SessionState.getInstance().totalMemory;
        } catch (Exception e1) {

        }
    }

    public void setLevel(int level) {
        this.level = level;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public long getThreshold() {
        return threshold;
    }
    public void setCode(int code) {
        this.code = code;
    }
    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }
    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setFreeBytes(long freeBytes) {
        this.freeBytes = freeBytes;
    }
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public String getMessage() {
        return message;
    }
    public void setInterval(long interval) {
        this.interval = interval;
    }
    public String getExceptionName() {
        return exceptionName;
    }
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
    public long getFreeBytes() {
        return freeBytes;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
    public long getInterval() {
        return interval;
    }
    public boolean isRooted() {
        return rooted;
    }
    public int getLevel() {
        return level;
    }
    public int getCode() {
        return code;
    }
    public String getStackTrace() {
        return stackTrace;
    }
    public long getTotalBytes() {
        return totalBytes;
    }
    public long getLastTime() {
        return lastTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
