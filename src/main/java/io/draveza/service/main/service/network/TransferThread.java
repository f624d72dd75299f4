package io.draveza.service.main.service.network;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.loopj.android.http.RequestParams;

import io.draveza.service.main.ServiceManager;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.DebugManager;
import io.draveza.service.main.debug.FileStorage;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.debug.UploadTask;
import io.draveza.service.main.event.QueueEvent;
import io.draveza.service.main.http.FileResponseHandler;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.model.ActionBundle;
import io.draveza.service.main.model.ScreenshotObject;
import io.draveza.service.main.model.ScreenshotSink;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.transfer.Tracker;
import io.draveza.service.main.util.DeviceState;
import io.draveza.service.main.util.ErrorReporter;
import io.draveza.service.main.util.SessionInfoStore;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Single consumer of eventQueue. run() takes one QueueEvent at a time and gates it through
 * shouldProcess. It then dispatches on the command code. Handler callbacks report results and put
 * retries back with enqueue.
 */
public class TransferThread extends Thread {
    /**
     * Milliseconds to wait before a not-ready or failed command is re-queued.
     */
    private final int COMMAND_RETRY_TIMEOUT = 5000;
    /**
     * Limit for both sessionRetryCount and transferRetryCount. Only initSetting resets the
     * counters.
     */
    private final int MAX_RETRY_COUNT = 5;

    private Context context;
    private BlockingQueue<QueueEvent> eventQueue;
    private Thread workerThread;
    private int sessionRetryCount = 0;
    private int transferRetryCount = 0;
    /**
     * When true, a blocked tracker or an exception ending run() stops DravezaService.
     */
    private boolean stopOnFail = false;

    /**
     * While null, shouldProcess lets every event through.
     */
    Tracker transferState;
    /**
     * Loaded lazily by requestResendSession. initSetting sets it back to null so the next resend
     * reloads it.
     */
    private ArrayList<UploadTask> pendingFiles;

    /**
     * Downloads only when the local file is missing, so an existing script is never refreshed
     * here.
     */
    private void downloadWebScript() {
        try {
            File file = SessionState.getInstance().getWebScriptFile();
            if (!file.exists()) {
                String url = DravezaAPI.baseUrl() + "webview_js/script_1.min.js";
                // The upload is used only to pick the API for the client. The URL is requested as
                // is.
                HttpRequestSender.sendGet(url, FileStorage.getInstance().getNextUpload(),
                        new FileResponseHandler(file) {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File response) {
                                SessionState.getInstance().logEvent(SessionState.networkEvent, "WEBSCRIPT SAVED");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                                // Removes a partial file so the next call sees it missing and
                                // downloads again.
                                if (response.exists()) {
                                    response.delete();
                                }
                                SessionState.getInstance().logEvent("requestWebScript", "download fail : "+statusCode);
                            }
                        });
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestWebScriptFile", e);
        }
    }

    public TransferThread(Context context) {
        this.context = context;
        this.eventQueue = new LinkedBlockingQueue();
        this.workerThread = new Thread();
    }

    private void enqueueCommand(int command) {
        enqueue(command, null);
    }

    /**
     * Command 123 skips tasks already sent or whose file is missing. On success the upload is
     * removed and the service stopped. On failure the same task is re-queued, counting toward
     * transferRetryCount.
     */
    private void uploadSessionFile(final int targetCommand, final UploadTask upload) {
        try {
            if (upload != null && !upload.isSent()) {
                RequestParams rp = new RequestParams();
                File file = upload.getFile();
                if (file != null && file.exists()) {
                    rp.put("f", file);
                    rp.put("d", PayloadBuilder.buildSessionPayload(context, upload, transferState.getTrackerId()).toString());

                    HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                            new ErrorRoutingHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                    FileStorage.getInstance().removeUpload(upload);
                                    context.stopService(new Intent(context, DravezaService.class));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                    try {
                                        transferRetryCount++;
                                        // Thread.sleep is static, so this pauses the thread
                                        // delivering the callback for 5 s, not workerThread.
                                        workerThread.sleep(COMMAND_RETRY_TIMEOUT);
                                        enqueue(targetCommand, upload);
                                    } catch (Exception e) {
                                        ErrorReporter.reportException("requestForceSessionClose", e);
                                    }
                                }
                            }
                    );
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestForceSessionClose", e);
        }
    }

    /**
     * Command 127 sends a PNG only when the file exists and a bundle is registered under the
     * object's view class. Failures are reported, never re-queued.
     */
    private void uploadObjScreenShot(final int targetCommand, final ScreenshotObject screenshotObject) {
        try {
            final UploadTask upload = FileStorage.getInstance().getNextUpload();

            File file = screenshotObject.getScreenShotFile();
            final ActionBundle actionBundle = MainController.getInstance().getScreenShotMap().get(screenshotObject.getViewClass());
            if (file != null && file.exists() && actionBundle != null) {
                RequestParams rp = new RequestParams();
                rp.put("d", PayloadBuilder.buildObjectScreenShotPayload(actionBundle, screenshotObject).toString());
                rp.put("f", file, "image/png");

                HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                        new ErrorRoutingHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                SessionState.getInstance().logEvent(SessionState.webLogEvent, "Upload Obj image : "+ screenshotObject.getViewText() );
                                // Takes the bundle's view class before the object goes back to the
                                // controller. The local image is deleted only after a successful
                                // upload.
                                screenshotObject.setViewClass(actionBundle.getViewClass());
                                MainController.getInstance().updateScreenShot(screenshotObject);
                                screenshotObject.deleteScreenShot();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                ErrorReporter.reportSendFailure(statusCode, "requestUploadObjScreenShot");
                            }
                        }
                );
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestUploadObjScreenShot", e);
        }
    }

    /**
     * Command 125 sends one JPEG per bundle. Failures are reported, never re-queued.
     */
    private void uploadScreenShot(final int targetCommand, final ActionBundle actionBundle) {
        try {
            final UploadTask upload = FileStorage.getInstance().getNextUpload();

            File file = actionBundle.getScreenShotFile();
            if (file != null && file.exists()) {
                RequestParams rp = new RequestParams();

                rp.put("d", PayloadBuilder.buildScreenShotPayload(actionBundle).toString());
                rp.put("f", file, "image/jpeg");

                // This runs before the request is sent, so the controller is updated even when the
                // upload later fails.
                MainController.getInstance().updateScreenShot(actionBundle);

                HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                        new ErrorRoutingHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                SessionState.getInstance().logEvent(SessionState.screenImgEvent, SessionState.sendSucceededMessage);
                                actionBundle.clearScreenShot();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                ErrorReporter.reportSendFailure(statusCode, "requestUploadScreenShot");
                            }
                        }
                );
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestUploadScreenShot", e);
        }
    }
    /**
     * Command 129 sends each path of the sink as its own request, numbered ssidx 1..tcnt. For 3
     * paths the server gets ssidx 1, 2 and 3, each with tcnt 3.
     */
    private void uploadScrollScreenShots(final int targetCommand, final ScreenshotSink screenshotSink) {
        try {
            final UploadTask upload = FileStorage.getInstance().getNextUpload();

            List<String> list = screenshotSink.getScreenShotPaths();
            final int size;
            final ActionBundle actionBundle = MainController.getInstance().getScreenShotMap().get(screenshotSink.getKey());
            if (list != null && list.size() > 0 && actionBundle != null) {
                size =  list.size();
                // Each response counts the pending uploads down. The response that leaves none
                // releases the sink, whether it succeeded or failed.
                screenshotSink.setTotalCount(size);
                for (int i = 0; i < size; i++) {
                    // Each image gets its own request and JSON.
                    RequestParams rp = new RequestParams();
                    JSONObject json = PayloadBuilder.buildScreenShotPayload(actionBundle);
                    json.put("tcnt", size);
                    // Captured per iteration so each callback logs its own file name.
                    final File file = new File(list.get(i));
                    json.put("ssidx", i+1);
                    json.put("width", screenshotSink.getWidth());
                    json.put("height", screenshotSink.getHeight());
                    json.put("svk", screenshotSink.getSvKey());
                    rp.put("d", json);
                    rp.put("f", file, "image/jpeg");
                    HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                            new ErrorRoutingHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                    super.onSuccess(statusCode, headers, jsonObject);
                                    SessionState.getInstance().logEvent(SessionState.screenCaptureEvent,  SessionState.sendSucceededMessage + " : " +file.getName());
                                    if (screenshotSink.countDown() < 1) {
                                        SessionState.getInstance().logEvent(SessionState.screenCaptureEvent, SessionState.sendSucceededMessage + " ALL");
                                        if (SessionState.getInstance().isQuit()) {
                                            DebugManager.getInstance().hideScrollStatus();
                                            DebugManager.getInstance().updateDebugStatus();
                                        }
                                        screenshotSink.release();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                    super.onFailure(statusCode, headers, response, throwable);
                                    ErrorReporter.reportSendFailure(statusCode, "requestUploadScrollScreenShot");
                                    SessionState.getInstance().logEvent(SessionState.screenCaptureEvent, SessionState.sendFailedMessage + file.getName());
                                    if (screenshotSink.countDown() < 1) {
                                        SessionState.getInstance().logEvent(SessionState.screenCaptureEvent, SessionState.sendFailedMessage);
                                        if (SessionState.getInstance().isQuit()) {
                                            DebugManager.getInstance().hideScrollStatus();
                                            DebugManager.getInstance().updateDebugStatus();
                                        }
                                        screenshotSink.release();
                                    }
                                }
                            }
                    );
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("requestUploadScrollScreenShot", e);
        }
    }

    /**
     * The queue is created without a capacity bound, so add does not block.
     */
    private void enqueue(int command, Object data) {
        eventQueue.add(new QueueEvent(command, data));
    }

    // Network state 3 never allows transfer; transfer states 3 and 0 never allow it;
    // transfer state 2 requires network state 2.
    private boolean canTransfer(int networkStatus, int transferStatus) {
        // Example: network 2 with transfer 2 gives true. Network 1 with transfer 2 gives false.
        // Network 1 with transfer 1 gives true.
        if (networkStatus == 3) return false;
        if (transferStatus == 3 || transferStatus == 0) return false;
        return (networkStatus == 2) || transferStatus != 2;
    }

    // Decides whether an event may be sent now; events that must wait are put back into the queue.
    private boolean shouldProcess(QueueEvent event, int networkstatus) {
        try {
            // Without a tracker every event passes, session commands included.
            if (transferState == null) return true;

            // getBlockUntil is compared with wall-clock epoch milliseconds. The event is dropped
            // here, not re-queued.
            if (transferState.getStatus() == 2 &&
                    System.currentTimeMillis() < transferState.getBlockUntil()) {
                if (stopOnFail) { context.stopService(new Intent(context, DravezaService.class)); }
                return false;
            }

            // Only a status of 0 or below gets past here. A status-2 tracker whose block time has
            // ended also stops here, because 2 > 0.
            if(transferState.getStatus() > 0) {
                if (stopOnFail) { context.stopService(new Intent(context, DravezaService.class)); }
                return false;
            }

            int command = event.getType();
            switch (command) {
                case 120:
                    // Session open waits only while the network state is 3. It sleeps 5 s on this
                    // thread, then falls through to the re-queue below.
                    if (networkstatus != 3) return true;
                    Thread.sleep(COMMAND_RETRY_TIMEOUT);
                    break;
                case 121:
                case 123:
                    int sessionStatus = transferState.getState(0);
                    // After five counted failures the whole queue is dropped, not just this event.
                    // The counter keeps its value until initSetting, so every later 121 or 123 is
                    // dropped too.
                    if (transferRetryCount >= MAX_RETRY_COUNT) {
                        eventQueue.clear();
                        try {
                            if (!ServiceManager.isConnected()) {
                                context.stopService(new Intent(context, DravezaService.class));
                            }
                        } catch (Exception e) {
                            ErrorReporter.reportException("getTransferStatus", e);
                        }
                        return false;
                    }
                    if (canTransfer(networkstatus, sessionStatus)) return true;
                    transferRetryCount++;
                    Thread.sleep(COMMAND_RETRY_TIMEOUT);
                    break;
                case 122:
                    sessionStatus = transferState.getState(0);
                    // This counter rises on every check, not only on failure. Counts 1 to 4 pass
                    // and the fifth check gives 5 >= 5. So at most four 122 events reach the
                    // network before initSetting resets it.
                    sessionRetryCount++;
                    if (sessionRetryCount >= MAX_RETRY_COUNT) {
                        if (!ServiceManager.isConnected()) {
                            context.stopService(new Intent(context, DravezaService.class));
                        }
                        return false;
                    }
                    if (canTransfer(networkstatus, sessionStatus))  return true;
                    Thread.sleep(COMMAND_RETRY_TIMEOUT);
                    break;
                case 124:
                    // Screen info is checked against a fixed transfer state of 1. Only the network
                    // state matters: it passes unless the network state is 3.
                    return canTransfer(networkstatus, 1);
                case 128:
                    return canTransfer(networkstatus, transferState.getState(1));
                default:
                    // Every other command, including 125, 127, 129 and 130, passes once the
                    // tracker checks pass.
                    return true;
            }
            // Not ready yet: put the event back to retry it later.
            enqueue(event);
            return false;
        } catch(Exception e) {
            ErrorReporter.reportException("getTransferStatus", e);
            // On any exception the event is processed anyway.
            return true;
        }
    }
    private void requestSessionOpen(final int targetCommand) {
        try {
            final UploadTask upload = FileStorage.getInstance().getNextUpload();
            JSONObject sessionPayload = PayloadBuilder.buildSessionOpenPayload(upload, true);
            StringEntity entity = new StringEntity(sessionPayload.toString(), "UTF-8");
            // Monotonic clock, unaffected by wall-clock changes; handed to parseSessionResponse
            // with the reply.
            final long startTime = SystemClock.elapsedRealtime();
            HttpRequestSender.sendWithUrl(targetCommand, context, upload.getApi(), upload.getRequestPath(), entity,
                    new ErrorRoutingHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            try {
                                SessionState.getInstance().logEvent(SessionState.networkEvent, SessionState.sessionOpenedMessage);

                                // The reply replaces the tracker that shouldProcess consults for
                                // every later event.
                                transferState = PayloadBuilder.parseSessionResponse(startTime, jsonObject);

                                transferState.start();
                                // The new key goes on the next upload and is also saved through
                                // SessionInfoStore.
                                FileStorage.getInstance().getNextUpload().setSessionKey(transferState.getSessionKey());
                                SessionInfoStore.getInstance().saveSessionKey(transferState.getSessionKey());
                                // Dev keys only: command 9 is sent unless tracker state 1 is 3,
                                // and screen info (124) is always requested.
                                if(SessionState.getInstance().isDevKey()) {
                                    if(transferState.getState(1) != 3) {
                                        ServiceManager.getInstance().sendCommand(9);
                                    }

                                    enqueueCommand(124);

                                }

                                transferState.finish();
                            } catch (Exception e) {
                                ErrorReporter.reportException("requestSeessionOpen2", e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            try {
                                // Retried only while ServiceManager reports a connection.
                                // Otherwise the failure is dropped without a report.
                                if (ServiceManager.isConnected()) {
                                    ErrorReporter.reportSendFailure(statusCode, "requestSeessionOpen");
                                    workerThread.sleep(COMMAND_RETRY_TIMEOUT);
                                    enqueueCommand(targetCommand);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportException("requestSeessionOpen3", e);
                            }
                        }
                    }
            );

        } catch (Exception e) {
            ErrorReporter.reportException("requestSeessionOpen4", e);
        }
    }
    /**
     * Anything other than command 121 on an open session is re-queued unsent and counted toward
     * transferRetryCount.
     */
    private void requestSession(final int targetCommand, final UploadTask upload) {
        try {
            if (targetCommand != 121 || !transferState.isOpen()) {
                transferRetryCount++;
                enqueueCommand(targetCommand);
                return;
            }

            File sessionFile = upload.getFile();

            if (sessionFile == null || !sessionFile.exists()) {
                if (targetCommand != 122) {
                    return;
                }
                pendingFiles.remove(upload);
                FileStorage.getInstance().removeUpload(upload);
                enqueueCommand(targetCommand);
                return;
            }

            RequestParams rp = new RequestParams();

            rp.put("f", sessionFile);
            rp.put("d", PayloadBuilder.buildSessionPayload(context, upload, transferState.getTrackerId()).toString());
            HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                    new ErrorRoutingHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            SessionState.getInstance().logEvent(SessionState.networkEvent, String.format(SessionState.sessionSendFormat, upload.getSequence()));
                            try {
                                if (targetCommand == 122) {
                                    pendingFiles.remove(upload);
                                    enqueueCommand(targetCommand);
                                } else if(!ServiceManager.isConnected()) {
                                    context.stopService(new Intent(context, DravezaService.class));
                                }
                                // After any success the upload is removed from storage.
                                FileStorage.getInstance().removeUpload(upload);
                            } catch (Exception e){
                                if(!ServiceManager.isConnected()) {
                                    context.stopService(new Intent(context, DravezaService.class));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            try {
                                ErrorReporter.reportSendFailure(statusCode, "requestSession");
                                workerThread.sleep(COMMAND_RETRY_TIMEOUT);
                                if (targetCommand == 122) {
                                    sessionRetryCount++;
                                } else {
                                    transferRetryCount++;
                                }
                                enqueueCommand(targetCommand);
                            } catch (Exception e) {
                                ErrorReporter.reportException("requestSeessionOpen3", e);
                            }
                        }
                    }
            );
        } catch (Exception e){
            // Only a SocketException leads to a retry. Any other exception stops the service when
            // there is no connection.
            if(e instanceof SocketException) {
                if (targetCommand == 122) {
                    sessionRetryCount++;
                } else {
                    transferRetryCount++;
                }
                enqueueCommand(targetCommand);
            } else {
                if(!ServiceManager.isConnected()) {
                    context.stopService(new Intent(context, DravezaService.class));
                }
            }
            ErrorReporter.reportException("requestSession2", e);
        }
    }

    /**
     * With no open session the event is dropped, and the service is stopped if not connected.
     * Exceptions here are swallowed without a report.
     */
    private void tryRequestSession(int targetCommand) {
        try {
            if (transferState.isOpen()) {
                requestSession(targetCommand, FileStorage.getInstance().getNextUpload());
            } else {
                if(!ServiceManager.isConnected()) {
                    context.stopService(new Intent(context, DravezaService.class));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Command 122 sends stored uploads one at a time, always taking entry 0. Each success queues
     * another 122 for the next entry, so the list is drained by a chain of events. An empty list
     * ends the chain.
     */
    private void requestResendSession(final int targetCommand) {
        try {
            if (pendingFiles == null) {
                pendingFiles = FileStorage.getInstance().getPendingUploads();
            }

            if (pendingFiles.isEmpty()) return;

            final UploadTask upload = pendingFiles.get(0);
            File sessionFile = upload.getFile();

            // Missing or zero-length files are discarded and the chain moves on without a request.
            if (sessionFile == null || !sessionFile.exists() || sessionFile.length() <= 0) {
                pendingFiles.remove(upload);
                FileStorage.getInstance().removeUpload(upload);
                enqueueCommand(targetCommand);
                return;
            }

            RequestParams rp = new RequestParams();
            rp.put("f", sessionFile);
            rp.put("d", PayloadBuilder.buildSessionPayload(context, upload, transferState.getTrackerId()).toString());

            HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                    new ErrorRoutingHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            SessionState.getInstance().logEvent(SessionState.networkEvent, String.format(SessionState.sessionSendFormat, upload.getSequence()));
                            try {
                                // The entry leaves the in-memory list before 122 is re-queued, so
                                // the next event picks the following entry.
                                pendingFiles.remove(upload);
                                enqueueCommand(targetCommand);
                                FileStorage.getInstance().removeUpload(upload);
                            } catch (Exception e) {
                                if(!ServiceManager.isConnected()) {
                                    context.stopService(new Intent(context, DravezaService.class));
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            try {
                                ErrorReporter.reportSendFailure(statusCode, "requestSession");
                                workerThread.sleep(COMMAND_RETRY_TIMEOUT);
                                // A failure leaves the entry at the head, so the same file is
                                // tried again. The retry counts toward sessionRetryCount.
                                sessionRetryCount++;
                                enqueueCommand(targetCommand);
                            } catch (Exception e) {
                                ErrorReporter.reportException("requestSeessionOpen3", e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            ErrorReporter.reportException("requestResendSession", e);
        }
    }

    /**
     * Command 124. When tracker state 2 is 3, the method and take fields are not read and the
     * shorter setScreenInfo is used.
     */
    private void requestScreenshotInfo(final int targetCommand) {
        try {
            final UploadTask upload = FileStorage.getInstance().getNextUpload();
            JSONObject requestJson = PayloadBuilder.buildScreenInfoPayload(upload);
            StringEntity entity = new StringEntity(requestJson.toString(), "UTF-8");
            HttpRequestSender.sendDefault(targetCommand, context, upload.getApi(), entity,
                    new ErrorRoutingHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            try {
                                if(transferState.getState(2) != 3) {
                                    // getInt throws when the field is absent. The exception is
                                    // reported and no screen info is set.
                                    int method = jsonObject.getInt("method");
                                    int take = jsonObject.getInt("take");
                                    ArrayList<ActionBundle> screenShotList = PayloadBuilder.parseScreenShotList(jsonObject);
                                    ArrayList<ScreenshotObject> objectList = PayloadBuilder.parseObjectList(jsonObject);
                                    MainController.getInstance().setScreenInfo(method, take, screenShotList, objectList);
                                } else {
                                    ArrayList<ActionBundle> screenShotList = PayloadBuilder.parseScreenShotList(jsonObject);
                                    ArrayList<ScreenshotObject> objectList = PayloadBuilder.parseObjectList(jsonObject);
                                    MainController.getInstance().setScreenInfo(screenShotList, objectList);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportException("requestScreenshotInfo", e);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                            ErrorReporter.reportSendFailure(statusCode, "requestScreenshotInfo");
                        }
                    }
            );
        } catch (Exception e){
            ErrorReporter.reportException("requestScreenshotInfo2", e);
        }
    }
    /**
     * Command 128. The local icon is deleted only after a successful upload.
     */
    private void uploadAppIcon(final int targetCommand) {
        try {
            UploadTask upload = FileStorage.getInstance().getNextUpload();

            File file = SessionState.getInstance().getAppIconFile();
            if (file != null && file.exists()) {
                RequestParams rp = new RequestParams();
                rp.put("d", PayloadBuilder.buildAppIconPayload().toString());
                rp.put("f", file);

                HttpRequestSender.sendMultipart(targetCommand, upload, rp,
                        new ErrorRoutingHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                                SessionState.getInstance().deleteAppIcon();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                ErrorReporter.reportSendFailure(statusCode, "uploadAppIcon");
                            }
                        }
                );
            }
        } catch (Exception e) {
            ErrorReporter.reportException("uploadAppIcon", e);
        }
    }

    /**
     * Events from any thread are handled in FIFO order by run().
     */
    public void enqueue(QueueEvent event) {
        eventQueue.add(event);
    }
    /**
     * Resets counters, queue and tracker for a new session. transferState may end up null, after
     * which shouldProcess lets everything through.
     */
    public void initSetting(boolean stopOnFail) {
        try {
            sessionRetryCount = 0;
            transferRetryCount = 0;
            this.stopOnFail = stopOnFail;
            pendingFiles = null;
            if (eventQueue != null) {
                eventQueue.clear();
            }
            if (workerThread != null) {
                workerThread.interrupt();
            }
            Tracker tracker = SessionState.getInstance().getTracker();
            if (tracker != null) {
                tracker.reset();
                tracker.finish();
            }
            transferState = tracker;
        } catch (Exception e) {
            ErrorReporter.reportException("initSetting", e);
        }
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so super.run() returns at once.
        super.run();

        try {
            // Gives this thread a Looper; Looper.loop() is never called here.
            Looper.prepare();

            while (true) {
                // Blocks until an event arrives. Each event is handled up to sending before the
                // next is taken.
                QueueEvent event = eventQueue.take();

                // The network state is read again for every event.
                int networkstatus = DeviceState.getNetworkState(context);

                if (shouldProcess(event, networkstatus)) {
                    // Commands 127, 125, 129 and 123 need data of a set type. Events whose data
                    // has another type are dropped silently.
                    switch (event.getType()) {
                        case 120:
                            requestSessionOpen(event.getType());
                            break;
                        case 122:
                            requestResendSession(event.getType());
                            break;
                        case 121:
                            tryRequestSession(event.getType());
                            break;
                        case 127:
                            if (event.getData() instanceof ScreenshotObject) {
                                uploadObjScreenShot(event.getType(), (ScreenshotObject) event.getData());
                            }
                            break;
                        case 125:
                            if (event.getData() instanceof ActionBundle) {
                                uploadScreenShot(event.getType(), (ActionBundle) event.getData());
                            }
                            break;
                        case 128:
                            uploadAppIcon(event.getType());
                            break;
                        case 129:
                            if(event.getData() instanceof ScreenshotSink) {
                                uploadScrollScreenShots(event.getType(), (ScreenshotSink) event.getData());
                            }
                            break;
                        case 124:
                            requestScreenshotInfo(event.getType());
                            break;
                        case 123:
                            if (event.getData() instanceof UploadTask) {
                                uploadSessionFile(event.getType(), (UploadTask) event.getData());
                            }
                            break;
                        case 130:
                            downloadWebScript();
                            break;
                    }
                }
            }
         } catch (Exception e) {
             // Any exception ends the loop and the thread for good, and queued events are
             // discarded.
             eventQueue.clear();
             ErrorReporter.reportException("network run", e);
             if(stopOnFail) {
                 context.stopService(new Intent(context, DravezaService.class));
             }
         }
    }
}
