/*
 * Drives adb child processes from one daemon thread: it waits for a device, clears the device's
 * log once when asked, then streams a tag-filtered logcat into the file until adb exits, and
 * repeats. The current child sits in a volatile field so that stop(), called from another thread,
 * can destroy it and unblock the reading loop. launch checks running again after every start, so a
 * stop that races a new process still ends it. The listener hears a state only when it differs
 * from the last one reported.
 */
package com.seltevel.covra.session;

import com.sydador.androspecter.printers.Writer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Captures a device's log with {@code adb logcat}, filtered to the AndroLog identifier, into a
 * file. When the device goes away it waits for it and captures again, until {@link #stop()}.
 */
public class AdbLogcat {

    public enum State {
        /** No output yet, usually no device. */
        WAITING,
        /** Log lines are flowing into the file. */
        CAPTURING,
        /** adb ended; waiting for the device to come back. */
        DISCONNECTED
    }

    private final String adb;
    private final String serial;
    private final String identifier;
    private final File logFile;
    private final boolean clearFirst;
    private final Consumer<State> stateListener;

    /**
     * stop() writes these from the caller's thread while the capture thread reads them, hence
     * volatile.
     */
    private volatile boolean running;
    private volatile Process process;
    private Thread thread;
    /**
     * Read and written only by report on the capture thread.
     */
    private State state;

    /**
     * @param serial the device, or "" for any connected device
     * @param stateListener told of every state change, on the capture thread
     */
    public AdbLogcat(String adb, String serial, String identifier, File logFile, boolean clearFirst,
                     Consumer<State> stateListener) {
        this.adb = adb;
        this.serial = serial;
        this.identifier = identifier;
        this.logFile = logFile;
        this.clearFirst = clearFirst;
        this.stateListener = stateListener;
    }

    /** Starts capturing in a daemon thread. */
    public void start() {
        // Set before the thread starts so the capture loop's first check sees it.
        running = true;
        thread = new Thread(this::capture, "covra-adb-logcat");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the running adb and the capture loop. */
    public void stop() {
        running = false;
        Process p = process;
        if (p != null) {
            // Destroying the child ends the blocking waitFor or readLine on the capture thread.
            p.destroy();
        }
        if (thread != null) {
            // The interrupt wakes the capture thread from its retry sleeps.
            thread.interrupt();
        }
    }

    private void capture() {
        report(State.WAITING);
        // The device's log is cleared once, before the first capture: after a reconnection it
        // holds what the app wrote meanwhile.
        boolean cleared = !clearFirst;
        while (running) {
            try {
                // Blocks until a device is reachable. When stop() destroys this process, waitFor
                // returns and the running check below ends the loop.
                run("wait-for-device").waitFor();
                if (!running) {
                    break;
                }
                if (!cleared) {
                    run("logcat", "-c").waitFor();
                    cleared = true;
                }
                // Returns when logcat exits, for example because the device disconnected.
                follow();
                if (running) {
                    report(State.DISCONNECTED);
                    // Keeps a failing adb from being restarted in a tight loop.
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                // Reached when adb cannot be started or the log file cannot be written. The loop
                // logs a warning and retries after two seconds.
                Writer.v().pwarning("adb logcat: " + e.getMessage());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    break;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        // Ends the last launched child in case the loop was left by an interrupt while it still
        // ran.
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }

    /** Runs logcat until it ends, appending each line to the log file. */
    private void follow() throws IOException, InterruptedException {
        // The absolute form gives a bare file name a parent folder to create.
        File parent = logFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Append mode, so each reconnection adds to the same file instead of overwriting it.
        try (java.io.Writer out = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            // "-s identifier" silences every tag but the identifier. stderr is discarded so its
            // pipe cannot fill and stall adb.
            Process p = launch(new ProcessBuilder(command("logcat", "-s", identifier))
                    .redirectError(ProcessBuilder.Redirect.DISCARD));
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // report drops repeats, so only the first line after each (re)connection
                    // notifies the listener.
                    report(State.CAPTURING);
                    out.write(line);
                    out.write(System.lineSeparator());
                    // Flushing each line lets a reader polling the file see it at once.
                    out.flush();
                }
            }
            p.waitFor();
        }
    }

    private Process run(String... args) throws IOException {
        // stderr is merged into stdout and both are discarded, so these short commands never block
        // on a full pipe.
        return launch(new ProcessBuilder(command(args)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD));
    }

    /** Starts the process as the one stop() ends; ended at once when stop() came first. */
    private Process launch(ProcessBuilder builder) throws IOException {
        Process p = builder.start();
        // Only the newest child is kept; earlier ones have already been waited for.
        process = p;
        if (!running) {
            p.destroy();
        }
        return p;
    }

    /** {@code adb [-s serial] args…} */
    private List<String> command(String... args) {
        List<String> command = new ArrayList<>();
        command.add(adb);
        if (!serial.isEmpty()) {
            command.add("-s");
            command.add(serial);
        }
        command.addAll(List.of(args));
        return command;
    }

    private void report(State newState) {
        // Without this check every captured line would notify the listener again with CAPTURING.
        if (newState != state) {
            state = newState;
            stateListener.accept(newState);
        }
    }
}
