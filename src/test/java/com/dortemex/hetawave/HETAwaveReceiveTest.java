package com.dortemex.hetawave;

import static kr.go.tornelin.ansimi.woman.AppHost.app;
import static kr.go.tornelin.ansimi.woman.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HETAwaveReceiveTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Long> counts = new CopyOnWriteArrayList<>();
    private volatile short level;

    /** Keeps the callbacks in order, a session's counts as one "count". */
    private final HETAeventListener listener = new HETAeventListener() {
        public void HETAcodeCallback(long timeMillis, String data0, String data1, String data2) { events.add("code"); }
        public void HETAcountCallback(long msec) {
            counts.add(msec);
            if (events.get(events.size() - 1).equals("start")) events.add("count");
        }
        public void HETAerrorCallback(int err) { events.add("error " + err); }
        public void HETAstartCallback() { events.add("start"); }
        public void HETAstopCallback() { events.add("stop"); }
        public void HETAnotfoundCallback() { events.add("notfound"); }
    };

    /** The microphone: 1024 samples at `level` every 23 ms, as at 44.1 kHz. */
    @Before
    public void setUp() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                Arrays.fill(buf, offset, offset + size, level);
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    private HETAwaveReceive receiver() throws Exception {
        HETAwaveReceive receiver = new HETAwaveReceive(app());
        receiver.setOnHETAevent(listener);
        return receiver;
    }

    @Test
    public void silenceRunsToTimeoutThenNotFound() throws Exception {
        HETAwaveReceive receiver = receiver();
        receiver.HETArun(300);
        assertTrue(waitFor(() -> events.contains("stop"), 5000));
        assertEquals(List.of("start", "count", "notfound", "stop"), events);
        assertFalse(receiver.isRun());
        assertTrue(counts.stream().allMatch(c -> c >= 0 && c <= 300));
        // Between sessions the recording threads wait for the next HETArun without spinning.
        long cpu = recordThreadsCpuNanos();
        Thread.sleep(500);
        assertTrue(recordThreadsCpuNanos() - cpu < 100_000_000L);
    }

    private static long recordThreadsCpuNanos() {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof HETAwaveReceive.RecordThread)
                .mapToLong(t -> mx.getThreadCpuTime(t.getId())).sum();
    }

    @Test
    public void toneWithoutCodeEndsWithErrorZero() throws Exception {
        level = 20000;
        receiver().HETArun(300);
        assertTrue(waitFor(() -> events.contains("stop"), 5000));
        assertEquals(List.of("start", "count", "error 0", "stop"), events);
    }

    @Test
    public void stopEndsTheSessionAndRunStartsAnother() throws Exception {
        HETAwaveReceive receiver = receiver();
        receiver.setQueueUsed(false);
        receiver.HETArun(600);
        assertTrue(waitFor(() -> events.contains("count"), 5000));
        assertTrue(receiver.isRun());
        receiver.HETAstop();
        assertFalse(receiver.isRun());
        assertEquals(List.of("start", "count", "stop"), events);
        receiver.HETArun(60000);
        assertTrue(waitFor(() -> events.size() == 7, 5000));
        assertEquals(List.of("start", "count", "stop", "start", "count", "notfound", "stop"), events);
    }

    /** A microphone whose buffer size cannot be had. */
    @Implements(AudioRecord.class)
    public static class NoRecorder {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = NoRecorder.class)
    public void withoutARecorderEachSessionStopsAtOnce() throws Exception {
        HETAwaveReceive receiver = receiver();
        receiver.HETArun(300);
        assertTrue(waitFor(() -> events.contains("stop"), 5000));
        assertFalse(receiver.isRun());
        receiver.HETArun(300);
        assertTrue(waitFor(() -> events.size() == 5, 5000));
        assertEquals(List.of("error -1", "start", "stop", "start", "stop"), events);
    }

    @Test
    public void nullContextIsRefused() {
        Exception e = assertThrows(Exception.class, () -> new HETAwaveReceive(null));
        assertEquals("context is null !!", e.getMessage());
    }
}
