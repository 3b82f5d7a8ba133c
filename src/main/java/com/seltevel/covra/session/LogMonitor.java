/*
 * Tails a coverage log by polling it every half second. Each pass checks whether the file exists
 * and its size, reports changes through onStatus, and lets LogParser parse it. The parser's
 * summary is compared with the reported map, so only items not sent before go out. The shared
 * parser is reset when the thread starts, so one monitor should use it at a time.
 */
package com.seltevel.covra.session;

import com.seltevel.covra.androlog.LogParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Polls a log file on a daemon thread and reports the items covered in it through LogParser.
 * The first report (initial) holds what the file held at start, empty when it did not exist;
 * later reports hold only items new since the previous one. Callbacks run on the monitor thread.
 */
public class LogMonitor {

    private static final long POLL_MS = 500;

    public interface Listener {
        void onCoverage(Map<String, List<String>> newlyCovered, boolean initial);

        void onStatus(boolean fileExists, long fileSize);
    }

    private final String logPath;
    private final String identifier;
    private final Listener listener;
    /** Items already reported, per metric. */
    private final Map<String, Set<String>> reported = new HashMap<>();
    private volatile boolean running;
    private Thread thread;

    public LogMonitor(String logPath, String identifier, Listener listener) {
        this.logPath = logPath;
        this.identifier = identifier;
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(this::run, "log-monitor");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    private void run() {
        LogParser parser = LogParser.v();
        // The parser keeps a file offset and the items seen, so it starts over for this file.
        parser.reset();
        parser.setLogIdentifier(identifier);
        File file = new File(logPath);
        boolean exists = false;
        // Starting at -1 makes the first pass always report the status, including a missing file,
        // which counts as size 0.
        long size = -1;
        boolean initial = true;
        while (running) {
            boolean nowExists = file.isFile();
            long nowSize = nowExists ? file.length() : 0;
            if (nowExists != exists || nowSize != size) {
                exists = nowExists;
                size = nowSize;
                listener.onStatus(exists, size);
            }
            // parseLogs runs only when the file exists. The initial flag forces one pass anyway,
            // so the listener always gets an initial report, empty when there is no file.
            if ((exists && parser.parseLogs(logPath)) || initial) {
                Map<String, List<String>> fresh = new HashMap<>();
                for (Map.Entry<String, Set<String>> e : parser.getLogSummary().entrySet()) {
                    List<String> items = new ArrayList<>();
                    // add returns false for an item already sent, so repeats in the parser's
                    // summary are dropped.
                    Set<String> seen = reported.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                    for (String item : e.getValue()) if (seen.add(item)) items.add(item);
                    if (!items.isEmpty()) fresh.put(e.getKey(), items);
                }
                // Later passes report only when something new appeared.
                if (initial || !fresh.isEmpty()) listener.onCoverage(fresh, initial);
                initial = false;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // stop()'s interrupt ends the thread at once during the sleep.
                return;
            }
        }
    }
}
