/*
 * Fills in the device id when ResourceManager holds an empty one. A background task asks Google
 * Play services for the advertising id and stores it, falling back to a random UUID. init()
 * returns before the task ends, so deviceId() may still be empty right after it.
 */
package com.zenrerix.nlogger.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.commons.utils.RandomUtils;
import com.zenrerix.nlogger.manager.ResourceManager;

public class DeviceStorage extends Storage
{
    private ResourceManager resourceManager;

    public DeviceStorage(Context context, ResourceManager resourceManager)
    {
        super(context, Type.DEVICE);
        this.resourceManager = resourceManager;
    }

    public void init()
    {
        // deviceId() must not return null here.
        if (resourceManager.deviceId().isEmpty())
            updateDeviceId();
    }

    private void updateDeviceId()
    {
        // getAdvertisingIdInfo must not be called on the main thread, hence the background
        // executor.
        AsyncTask.execute(new Runnable ()
        {
            @Override
            public void run()
            {
                String deviceId;
                try
                {
                    final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    deviceId = adInfo.getId();
                } catch (NoClassDefFoundError e) {
                    // Reached when the Play services ads classes are absent; this is an Error
                    // rather than an Exception, so the general catch below would not take it.
                    deviceId = "";
                    ConsoleLog.debug("구글 광고 ID를 가져오지 못했습니다. 앱모듈에 다음 디펜던시를 추가하시기 바랍니다.\n" +
                            "implementation 'com.google.android.gms:play-services-ads:16.0.0'");
                } catch (Exception e) {
                    deviceId = "";
                    ConsoleLog.debug("구글 광고 ID를 가져오지 못했습니다.\n" +
                            "이유: " + (e.getMessage() != null ? e.getMessage() : "정보 없음"));
                }
                // A null or empty id from any of the paths above is replaced by a random UUID
                // before it is stored.
                if (deviceId == null || deviceId.isEmpty()) deviceId = RandomUtils.generateUuid();
                resourceManager.deviceId(deviceId);
            }
        });
    }
}
