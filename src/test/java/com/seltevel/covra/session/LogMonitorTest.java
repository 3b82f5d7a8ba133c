/*
 * Runs a LogMonitor on a log path in a temporary folder with the tag COVRA, and records each
 * listener call as a string on a blocking queue. The test then checks the order of the calls.
 * Before the file exists there is a status for a missing file and an initial empty coverage. Once
 * the file appears there is a status with its size and the newly covered items, and after an
 * append only the items not reported before. Each poll waits up to five seconds, so a missing call
 * fails the test instead of hanging it.
 */
package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.seltevel.covra.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogMonitorTest {

    /**
     * Builds a logcat line in threadtime layout whose tag is COVRA and whose message is the given
     * entry.
     */
    private static String line(String entry) {
        return "12-15 10:00:00.103  4242  4242 I COVRA   : " + entry;
    }

    @Test
    void reportsTheStartThenOnlyItemsNewSinceTheLastReport(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("cov.log");
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        LogMonitor monitor = new LogMonitor(log.toString(), "COVRA", new LogMonitor.Listener() {
            @Override
            public void onCoverage(Map<String, List<String>> newlyCovered, boolean initial) {
                // Copying into a TreeMap sorts the keys, so the recorded string is the same
                // whatever map the monitor passes.
                calls.add((initial ? "initial " : "new ") + new java.util.TreeMap<>(newlyCovered));
            }

            @Override
            public void onStatus(boolean fileExists, long fileSize) {
                calls.add("status " + fileExists + " " + fileSize);
            }
        });
        monitor.start();
        try {
            assertEquals("status false 0", calls.poll(5, TimeUnit.SECONDS));
            assertEquals("initial {}", calls.poll(5, TimeUnit.SECONDS));

            // Written aside and moved in, so the monitor never sees the file empty.
            Path aside = Files.write(dir.resolve("aside"), List.of(line("CLASS=a.A"), line("METHOD=<a.A: void m()>")));
            Files.move(aside, log, StandardCopyOption.ATOMIC_MOVE);
            // The expected size is that of the whole file after the move, read from the file
            // itself.
            assertEquals("status true " + Files.size(log), calls.poll(5, TimeUnit.SECONDS));
            assertEquals("new {classes=[a.A], methods=[<a.A: void m()>]}", calls.poll(5, TimeUnit.SECONDS));

            // a.A was already reported and the OTHER line carries another tag, so a.B is the only
            // new item; the expected string also shows that a kind with nothing new is left out of
            // the map.
            Files.write(log, List.of(line("CLASS=a.A"), line("CLASS=a.B"), "I OTHER : CLASS=a.Z"),
                    StandardOpenOption.APPEND);
            assertEquals("status true " + Files.size(log), calls.poll(5, TimeUnit.SECONDS));
            assertEquals("new {classes=[a.B]}", calls.poll(5, TimeUnit.SECONDS));
        } finally {
            // After stop, the test waits up to five seconds for the monitor's private thread, read
            // through TestSupport, so the thread has ended before JUnit deletes the temporary
            // folder.
            monitor.stop();
            ((Thread) TestSupport.field(monitor, "thread")).join(5000);
        }
    }
}
