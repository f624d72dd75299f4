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

    private boolean charging;
    private boolean rooted;

    private int cpuCount;

    private int runningProcessCount;

    private String exceptionName;
    private String message;
    private String stackTrace;

    private long freeBytes;
    private long totalBytes;

    private long batteryLevel;
    private long availableMemory;
    private long totalMemory;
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
            this.batteryLevel = SessionState.getInstance().batteryLevel;
            this.charging = SessionState.getInstance().charging;
            this.availableMemory = SessionState.getInstance().availableMemory;
            this.cpuCount = SessionState.getInstance().cpuCount;
            this.runningProcessCount = SessionState.getInstance().runningProcessCount;
            this.totalMemory = SessionState.getInstance().totalMemory;
        } catch (Exception e1) {

        }
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setCharging(boolean charging) {
        this.charging = charging;
    }
    public long getBatteryLevel() {
        return batteryLevel;
    }
    public void setRunningProcessCount(int runningProcessCount) {
        this.runningProcessCount = runningProcessCount;
    }
    public void setBatteryLevel(long batteryLevel) {
        this.batteryLevel = batteryLevel;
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

    public boolean isCharging() {
        return charging;
    }
    public String getMessage() {
        return message;
    }
    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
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

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }
    public long getAvailableMemory() {
        return availableMemory;
    }
    public boolean isRooted() {
        return rooted;
    }
    public int getCpuCount() {
        return cpuCount;
    }
    public int getRunningProcessCount() {
        return runningProcessCount;
    }
    public String getStackTrace() {
        return stackTrace;
    }
    public long getTotalBytes() {
        return totalBytes;
    }
    public long getTotalMemory() {
        return totalMemory;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
