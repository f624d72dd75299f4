package com.zenrerix.nlogger.service;

import android.content.Context;

import com.zenrerix.nlogger.commons.ConsoleLog;
import com.zenrerix.nlogger.data.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues records and sends them in order on one background thread. An urgent record sends the
 * queue at once, others within BATCH_DELAY_MS. A record the collector did not take stays queued
 * for the next sending; past the limit the oldest record is dropped.
 */
public class LoggingService
{
    private static final long BATCH_DELAY_MS = 30000;

    private final int limit;
    private final Deque<Log> queue = new ArrayDeque<>();
    private ScheduledExecutorService worker;

    public LoggingService(Context context, int limit)
    {
        this.limit = limit;
    }

    public synchronized void start()
    {
        if (worker != null) return;
        worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "NLogger");
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized void log(Log log)
    {
        if (queue.size() >= limit) ConsoleLog.debug("queue full, dropped: " + queue.poll().getPath());
        queue.add(log);
        worker.schedule(this::flush, log.isUrgent() ? 0 : BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flush()
    {
        final List<Log> logs;
        synchronized (this) { logs = new ArrayList<>(queue); }
        for (Log log : logs)
        {
            if (log.send())
                synchronized (this) { queue.remove(log); }
        }
    }
}
