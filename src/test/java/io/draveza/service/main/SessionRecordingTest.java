package io.draveza.service.main;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.draveza.a.Json;
import io.draveza.service.main.debug.FileStorage;
import io.draveza.service.main.debug.LogFileWriter;
import io.draveza.service.main.event.LogEvent;
import io.draveza.service.main.event.TouchEvent;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.model.ActionFlowModel;
import io.draveza.service.main.model.ActionObject;
import io.draveza.service.main.model.ActionText;
import io.draveza.service.main.model.ErrorReport;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.util.ErrorReporter;
import kr.go.tornelin.ansimi.woman.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SessionRecordingTest {
    private final List<Throwable> appCrashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() {
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The app's own crash handler, which the SDK's must hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> appCrashes.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    private static void startSdk() {
        Robolectric.buildService(DravezaService.class).create();
    }

    /** The session files' records, oldest first. */
    private static List<String> records() {
        List<String> lines = new ArrayList<>();
        File[] files = FileStorage.getInstance().getDirectory().listFiles((dir, name) -> name.endsWith(".log"));
        Arrays.sort(files);
        for (File file : files) {
            try {
                lines.addAll(Files.readAllLines(file.toPath()));
            } catch (IOException ignored) {
            }
        }
        return lines;
    }

    private static List<String> awaitRecord(String text) {
        AppHost.waitFor(() -> records().stream().anyMatch(line -> line.contains(text)), 5000);
        return records();
    }

    /** Each record's type, read back through the adapters. */
    private static List<Integer> types(List<String> records) throws IOException {
        List<Integer> types = new ArrayList<>();
        for (String record : records) types.add(Json.fromJson(record, ActionFlowModel.class).getType());
        return types;
    }

    @Test
    public void serviceStartsSdkWhichRecordsPostedEventsIntoTheSessionFile() throws Exception {
        startSdk();
        assertTrue(EventBus.isStarted() && EventBus.isInitialized());
        assertEquals(app().getPackageName(), SessionState.getInstance().packageName);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View secret = new View(app());
        secret.layout(0, 0, 50, 50);
        EventBus bus = EventBus.getInstance();
        bus.post(2, screen);
        bus.post(7, new TouchEvent(8192, 40, 120, 300, 7L));
        bus.post(7, new TouchEvent(8195, 50, 100, 500, 100, 100, 8L));
        bus.post(19, secret);
        bus.post(7, new TouchEvent(8192, 60, 10, 10, 9L));
        bus.post(3, screen);

        List<String> records = awaitRecord("\"t\":4097");
        assertEquals(Arrays.asList(2, 8192, 8195, 8192, 3, 4097), types(records));
        assertTrue(records.get(0), records.get(0).contains("\"id\":\"android.app.Activity\""));
        ActionFlowModel touch = Json.fromJson(records.get(1), ActionFlowModel.class);
        assertEquals(40, touch.getTime());
        assertNotNull(touch.getAction());
        assertTrue(records.get(1), records.get(1).contains("{\"x\":120.0,\"y\":300.0,\"index\":-1,\"offsets\":[0,0],\"touchInfo\":7}"));
        assertTrue(records.get(2), records.get(2).contains("\"gestureType\":3"));
        // The touch on the secret view keeps no point.
        assertTrue(records.get(3), records.get(3).contains("{\"x\":-1.0,\"y\":-1.0"));
        assertTrue(SessionState.getInstance().isBackgrounded());
    }

    @Test
    public void adaptersReadBackWhatTheyWrite() throws Exception {
        ActionText text = Json.fromJson(Json.toJson(new ActionText("label", "value")), ActionText.class);
        assertEquals("label=value", text.getLabel() + "=" + text.getValue());

        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("name", "menu");
        detail.put("count", 3);
        ActionObject object = new ActionObject("click", "detail");
        object.setObject(detail);
        ActionObject objectBack = Json.fromJson(Json.toJson(object), ActionObject.class);
        assertEquals(detail, objectBack.getObject());
        assertEquals("click detail", objectBack.getLabel() + " " + objectBack.getDetail());

        ErrorReport report = new ErrorReport();
        report.setExceptionName("IllegalStateException");
        report.setBatteryLevel(90);
        report.setCharging(true);
        report.setRunningProcessCount(4);
        report.setTotalBytes(1L << 40);
        ErrorReport reportBack = Json.fromJson(Json.toJson(report), ErrorReport.class);
        assertEquals("IllegalStateException 90 true 4 " + (1L << 40), reportBack.getExceptionName() + " " + reportBack.getBatteryLevel()
                + " " + reportBack.isCharging() + " " + reportBack.getRunningProcessCount() + " " + reportBack.getTotalBytes());

        ActionFlowModel model = Json.fromJson(Json.toJson(new ActionFlowModel(13, 77, text)), ActionFlowModel.class);
        assertEquals(13, model.getType());
        assertEquals(77, model.getTime());
        assertNotNull(model.getAction());
    }

    @Test
    public void crashIsReportedWithDeviceStateAndHandedToTheAppsHandler() throws Exception {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        startSdk();
        IllegalStateException crash = new IllegalStateException("recording broke down");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("io.draveza.service.main.EventQueueThread", "run", null, 1),
                new StackTraceElement("io.draveza.service.main.EventQueueThread", "run", null, 2)});
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();

        assertEquals(Arrays.asList(crash), appCrashes);
        assertFalse(EventBus.isStarted());
        List<String> records = awaitRecord("\"t\":10");
        String report = records.stream().filter(line -> line.contains("},\"t\":10,")).findFirst().get();
        assertTrue(report, report.contains("{\"t\":\"IllegalStateException\",\"b\":90,\"c\":false,\"m\":\"recording broke down\""));
        int processes = SessionState.getInstance().runningProcessCount;
        assertTrue(processes >= 0);
        assertTrue(report, report.contains("\"p\":" + processes + ","));
        // Reported once, though two of its frames are the SDK's.
        assertEquals(records.toString(), 1, records.stream().filter(line -> line.contains("{\"t\":\"CRITICAL_ERROR\",\"v\":\"java.lang.IllegalStateException: recording broke down")).count());
    }

    @Test
    public void aNewStartInDebugModeEndsTheOldQueueThreadWithoutACrash() throws Exception {
        SessionState.getInstance().dravezaApi = new DravezaAPI("dev-1234");
        SessionState.getInstance().setDebugMode(true);
        try {
            startSdk();
            startSdk();
            Thread.sleep(500);
            assertEquals(new ArrayList<Throwable>(), appCrashes);
        } finally {
            SessionState.getInstance().setDebugMode(false);
            SessionState.getInstance().dravezaApi = null;
        }
    }

    @Test
    public void inDebugModeWithoutAKeyAStoppedScreenStillEndsItsSession() throws Exception {
        SessionState.getInstance().setDebugMode(true);
        try {
            startSdk();
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            EventBus bus = EventBus.getInstance();
            bus.post(2, screen);
            bus.post(3, screen);
            bus.post(15, new LogEvent("after", "stop"));
            List<Integer> types = types(awaitRecord("\"after\""));
            assertEquals(Arrays.asList(3, 4097, 15), types.subList(Math.max(0, types.size() - 3), types.size()));
        } finally {
            SessionState.getInstance().setDebugMode(false);
        }
    }

    @Test
    public void errorReportsAreNumberedCappedAtSevenAndTabledAtSessionEnd() {
        startSdk();
        // An unknown command reports an error without an exception.
        EventBus.getInstance().post(131);
        awaitRecord("handleMessage131");
        for (int k = 0; k < 8; k++) {
            ErrorReporter.reportException("tag" + k, new IllegalArgumentException("bad " + (k % 2)));
        }
        EventBus.getInstance().post(0);

        List<String> reports = new ArrayList<>();
        Pattern text = Pattern.compile("\"m\":\\{\"t\":\"([^\"]*)\",\"v\":\"([^\"]*)\"\\}");
        for (String record : awaitRecord("\"t\":4097")) {
            Matcher m = text.matcher(record);
            if (m.find()) reports.add(m.group(1) + "=" + m.group(2));
        }
        assertEquals(Arrays.asList("handleMessage131=0", "tag0=1", "tag1=2", "tag2=1", "tag3=2", "tag4=1", "tag5=2"), reports.subList(0, 7));
        String table = reports.get(7);
        assertTrue(table, table.startsWith("TABLE={") && table.contains("null=0") && table.contains("bad 0=1") && table.contains("bad 1=2"));
        assertEquals(8, reports.size());
    }

    @Test
    public void logFileWriterOpensItsFileAgainAfterTheSessionEnd() throws Exception {
        File file = new File(app().getFilesDir(), "session.log");
        LogFileWriter writer = new LogFileWriter(file);
        writer.write(new ActionFlowModel(4097, 1));
        writer.write(new ActionFlowModel(2, 2));
        assertEquals(Arrays.asList("{\"t\":4097,\"u\":1}", "{\"t\":2,\"u\":2}"), Files.readAllLines(file.toPath()));
    }
}
