/*
 * Runs AdbLogcat against the adb script in TestSupport.STUBS, whose device lives in the
 * COVRA_FAKE_DEVICE directory. The fake-connect and fake-disconnect commands toggle the device,
 * and logcat.txt there is the device log that deviceWrites appends to. The capture reports each
 * state change through a callback into the states queue, and next waits for the following one.
 * Each test starts with no device and no log. stopCapture stops the capture and waits for its
 * thread and process so nothing carries into the next test.
 */
package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AdbLogcat against the adb stand-in and its fake device (COVRA_FAKE_DEVICE, set by the pom). */
class AdbLogcatTest {

    private static final String ADB = TestSupport.STUBS.resolve("adb").toString();
    /**
     * Path.of throws when the variable is unset, which fails class initialisation and every test
     * in the class.
     */
    private static final Path DEVICE = Path.of(System.getenv("COVRA_FAKE_DEVICE"));
    private static final Path LOGCAT = DEVICE.resolve("logcat.txt");

    private final BlockingQueue<AdbLogcat.State> states = new LinkedBlockingQueue<>();
    private AdbLogcat capture;

    @TempDir
    Path dir;

    private static void adb(String command) throws Exception {
        // inheritIO sends the script's output to the test log; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(ADB, command).inheritIO().start().waitFor());
    }

    private static String line(String tag, String entry) {
        // This is logcat's threadtime layout: date, time, pid, tid, level, then the tag padded
        // before ": ".
        return "12-15 10:00:00.103  4242  4242 I " + tag + "   : " + entry;
    }

    private static void deviceWrites(String... lines) throws Exception {
        // CREATE with APPEND makes the file on the first write and adds to it afterwards.
        Files.write(LOGCAT, List.of(lines), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private AdbLogcat.State next() throws InterruptedException {
        // Returns null after ten seconds, which then fails the assertEquals against the expected
        // state.
        return states.poll(10, TimeUnit.SECONDS);
    }

    private static void waitFor(String what, Path file, String text) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The file is checked for existence first because the capture may not have created it yet;
        // polls every 100 ms for up to ten seconds.
        while (!(Files.isRegularFile(file) && Files.readString(file).contains(text))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    @BeforeEach
    void noDevice() throws Exception {
        // No device before each test, so every capture begins in WAITING.
        adb("fake-disconnect");
        Files.createDirectories(DEVICE);
        Files.deleteIfExists(LOGCAT);
    }

    @AfterEach
    void stopCapture() throws Exception {
        if (capture != null) {
            capture.stop();
            ((Thread) TestSupport.field(capture, "thread")).join(5000);
            Process p = TestSupport.field(capture, "process");
            assertTrue(p == null || p.waitFor(5, TimeUnit.SECONDS));
        }
        adb("fake-disconnect");
    }

    @Test
    void capturesTheIdentifierLinesIntoTheFileAfterClearingTheDeviceLog() throws Exception {
        // Written while no device is connected; with the clear flag set it must be gone once the
        // capture connects.
        deviceWrites(line("COVRA", "CLASS=old.Old"));
        Path out = dir.resolve("cov.log");
        // The output file already holds a line, which must survive because the capture appends.
        Files.write(out, List.of("kept"));
        // The empty serial and a true clear flag differ from the other test, which names
        // emulator-5554 and passes false.
        capture = new AdbLogcat(ADB, "", "COVRA", out.toFile(), true, states::add);
        capture.start();
        assertEquals(AdbLogcat.State.WAITING, next());

        adb("fake-connect");
        long end = System.currentTimeMillis() + 10_000;
        // Waits up to ten seconds for logcat -c to empty the device log before writing new lines.
        while (Files.size(LOGCAT) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(0, Files.size(LOGCAT), "logcat -c cleared the device log");
        // Only the line tagged COVRA may reach the output file.
        deviceWrites(line("OTHER", "CLASS=b.B"), line("COVRA", "CLASS=a.A"));
        assertEquals(AdbLogcat.State.CAPTURING, next());
        waitFor("the captured line", out, "CLASS=a.A");
        String text = Files.readString(out);
        assertTrue(text.startsWith("kept" + System.lineSeparator()));
        assertFalse(text.contains("old.Old"));
        assertFalse(text.contains("b.B"));
    }

    @Test
    void reportsADisconnectionAndCapturesAgainOnceTheDeviceIsBack() throws Exception {
        adb("fake-connect");
        deviceWrites(line("COVRA", "CLASS=a.A"));
        // The sub directory does not exist, so the capture must create the parent directory.
        Path out = dir.resolve("sub/cov.log");
        // The clear flag is false, so a line written before start is still captured.
        capture = new AdbLogcat(ADB, "emulator-5554", "COVRA", out.toFile(), false, states::add);
        capture.start();
        assertEquals(AdbLogcat.State.WAITING, next());
        assertEquals(AdbLogcat.State.CAPTURING, next());
        waitFor("the device's earlier line", out, "CLASS=a.A");

        adb("fake-disconnect");
        // After a disconnect, reconnecting goes straight to CAPTURING with no WAITING in between.
        assertEquals(AdbLogcat.State.DISCONNECTED, next());
        adb("fake-connect");
        deviceWrites(line("COVRA", "CLASS=a.B"));
        assertEquals(AdbLogcat.State.CAPTURING, next());
        waitFor("the line written after reconnection", out, "CLASS=a.B");
    }
}
