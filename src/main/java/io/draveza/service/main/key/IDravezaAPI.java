package io.draveza.service.main.key;

/**
 * The SDK's server as the app configures it: its key and the URL of each upload.
 */
public interface IDravezaAPI {
    String getAPIKey();

    String getSessionOpenUrl(String deviceId, String path);

    String getSessionCloseUrl(String deviceId, String path);

    String getUploadScreenInfoUrl();

    String getUploadScreenShotUrl();

    String getUploadScrollScreenShotUrl(String path);

    String getUploadObjectScreenShotUrl();

    String getUploadIconUrl();
}
