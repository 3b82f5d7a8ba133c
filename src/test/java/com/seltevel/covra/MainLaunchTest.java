/*
 * Calls Main.main inside the test JVM with arguments that open a window rather than exit, then
 * inspects the resulting Swing windows through the shared helpers. Partial arguments must open the
 * session setup window with its fields and switches prefilled. A full set of APK, log, platforms
 * and identifier must skip that window and start the session with exactly the given options.
 * Windows are disposed after each test, and a started session is shut down and its analysis thread
 * joined so it does not outlive the test.
 */
package com.seltevel.covra;

import static com.seltevel.covra.TestSupport.call;
import static com.seltevel.covra.TestSupport.closeWindows;
import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.find;
import static com.seltevel.covra.TestSupport.onEdt;
import static com.seltevel.covra.TestSupport.waitFor;
import static com.seltevel.covra.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.seltevel.covra.app.App;
import com.seltevel.covra.app.gui.ToggleSwitch;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;

import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main run in this JVM with arguments that do not end it: the session window or the session itself. */
class MainLaunchTest {

    /**
     * Title prefix of the session setup window; window() matches titles by prefix.
     */
    private static final String LAUNCHER = "CovRA — New session";

    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        closeWindows();
    }

    @Test
    void apkLogsOrPlatformsGivenAloneOpenTheSessionWindowWithThem() throws Exception {
        String apk = TestSupport.SAMPLE_APK.toString();
        // -j false and --no-cache turn off JADX and reuse, while the library switch, given no
        // option, must be on.
        Main.main(new String[] {"--apk", apk, "-j", "false", "--no-cache"});
        Window w = launcher();
        assertEquals(apk, fields(w).get(0));
        assertEquals(List.of(true, false, false), onEdt(() -> List.of(switchOn(w, "Include library code"),
                switchOn(w, "Decompile with JADX"), switchOn(w, "Reuse previous analysis"))));
        closeWindows();

        // An identifier or a log given alone is the prefill, not the last session.
        List<SessionConfig> saved = Settings.v().recentSessions;
        try {
            SessionConfig last = TestSupport.sampleSession(dir.resolve("last.log"));
            Settings.v().recentSessions = new ArrayList<>(List.of(last));
            Main.main(new String[] {"-id", "MYTAG"});
            // With only an identifier, the APK, log and save-to fields must stay empty rather than
            // being filled from the saved session.
            assertEquals(List.of("", "", "", "MYTAG"), fields(launcher()).subList(0, 4));
            closeWindows();
            String log = dir.resolve("new.log").toString();
            Main.main(new String[] {"-l", log});
            // With only a log, the identifier field must show ANDROLOG rather than the saved
            // session's COVRA.
            assertEquals(List.of("", log, "", "ANDROLOG"), fields(launcher()).subList(0, 4));
        } finally {
            Settings.v().recentSessions = saved;
            Settings.v().save();
        }
    }

    @Test
    void allFourStartTheSessionAtOnceWithTheOptions() throws Exception {
        String log = dir.resolve("coverage.log").toString();
        String platforms = TestSupport.platforms().toString();
        Main.main(new String[] {"--apk", TestSupport.SAMPLE_APK.toString(), "--logs", log, "--platforms", platforms,
                "--log-identifier", "COVRA", "-n", "--no-jadx", "--no-cache"});
        // Giving all four options starts the session without the setup window; the session frame's
        // title carries the APK's file name.
        waitFor("the session window", 20, () -> window("CovRA — sample.apk") != null);
        App app = App.v();
        try {
            assertNull(window(LAUNCHER));
            SessionConfig c = field(app, "config");
            assertEquals(List.of(TestSupport.SAMPLE_APK.toString(), log, platforms, "COVRA", false, false, false),
                    List.of(c.apkPath, c.logPath, c.platformsPath, c.logIdentifier, c.includeLibraries, c.useJadx,
                            c.useCache));
        } finally {
            stop(app);
        }
    }

    private static Window launcher() throws Exception {
        // Polls for up to 20 seconds, then looks the window up again to return it.
        waitFor("the session window", 20, () -> window(LAUNCHER) != null);
        return window(LAUNCHER);
    }

    /** The texts of the APK, log file, save-to, identifier and platforms fields, in that order. */
    private static List<String> fields(Window w) throws Exception {
        return onEdt(() -> find(w, JTextField.class).stream().map(JTextField::getText).toList());
    }

    /**
     * Finds the switch by its accessible name and throws NoSuchElementException when none matches;
     * callers run this on the event dispatch thread.
     */
    private static boolean switchOn(Window w, String title) {
        return find(w, ToggleSwitch.class).stream()
                .filter(s -> s.getAccessibleContext().getAccessibleName().equals(title))
                .findFirst().orElseThrow().isSelected();
    }

    /** Stops the session as backToSetup does, without System.exit, and lets the analysis end. */
    private static void stop(App app) throws Exception {
        // Shutdown and frame disposal run on the event dispatch thread and use reflection because
        // both members are private.
        onEdt(() -> {
            call(app, "shutdown");
            ((JFrame) field(app, "frame")).dispose();
            return null;
        });
        // Every thread named covra-analysis is joined for up to a minute each, so the analysis has
        // ended before isAlive is checked.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("covra-analysis")) {
                t.join(60_000);
            }
        }
        assertFalse(app.isAlive());
    }
}
