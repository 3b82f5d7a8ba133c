/*
 * Runs a full App session on the Swing event thread to check two things. First, the light and dark
 * theme toggles from the toolbar button, the keyboard shortcut and the session window, and each
 * switch is written to settings.json. Second, going back to setup stops the session and reopens
 * the session window with the same APK and log paths. Each test starts and ends with no windows
 * open and light saved as the theme. Helpers find buttons by tooltip or text, read fields such as
 * frame, bar and ticker, and poll with time limits until background work has settled.
 */
package com.seltevel.covra.app;

import static com.seltevel.covra.TestSupport.call;
import static com.seltevel.covra.TestSupport.closeWindows;
import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.find;
import static com.seltevel.covra.TestSupport.onEdt;
import static com.seltevel.covra.TestSupport.waitFor;
import static com.seltevel.covra.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.gui.AppTheme;
import com.seltevel.covra.app.gui.SessionLauncher;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.utils.Constants;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The theme switches and going back to the session window from a running session. */
class AppSessionTest {

    /**
     * Title passed to window() to wait for the session window after going back to setup.
     */
    private static final String LAUNCHER = "CovRA — New session";

    @TempDir
    Path dir;

    /**
     * Runs both before and after each test, so a dark theme or an open frame never carries into
     * the next test. The save matters because savedTheme() reads the file, not the in-memory
     * value.
     */
    @BeforeEach
    @AfterEach
    void light() throws Exception {
        closeWindows();
        TestSupport.installTheme();
        Settings.v().theme = "light";
        Settings.v().save();
    }

    @Test
    void theThemeSwitchesFromTheBarTheMenuAndTheSessionWindowAndIsSaved() throws Exception {
        // startAndWait returns only once App's bar field is set, meaning the dashboard has been
        // built.
        App app = startAndWait(TestSupport.sampleSession(dir.resolve("coverage.log")));
        JFrame frame = field(app, "frame");
        try {
            // Starting from the saved light theme, so one press must give dark both in AppTheme
            // and in settings.json.
            press(frame, "Switch to dark theme");
            assertTrue(AppTheme.isDark());
            assertEquals("dark", savedTheme());

            // The platform's menu-shortcut modifier plus Shift, so the event below is that
            // modifier with Shift and T.
            int keys = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK;
            // processKeyBindings hands the event straight to the root pane's key bindings on the
            // EDT, without going through the focus system.
            onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(frame.getRootPane(), KeyEvent.KEY_PRESSED,
                    0, keys, KeyEvent.VK_T, KeyEvent.CHAR_UNDEFINED)));
            assertFalse(AppTheme.isDark());
            assertEquals("light", savedTheme());
            // Back in light, the bar must again offer a switch to dark, so its button follows the
            // current theme.
            assertTrue(onEdt(() -> button(frame, "Switch to dark theme") != null));
        } finally {
            // In finally, so a failed assertion still shuts the session down and disposes its
            // frame before the launcher part runs.
            stop(app);
        }

        // A launcher with no prefill and a callback that ignores the config. Only its theme button
        // is used, and it must switch light to dark and save.
        SessionLauncher launcher = onEdt(() -> new SessionLauncher(null, c -> { }));
        press(field(launcher, "frame"), "Switch theme");
        assertTrue(AppTheme.isDark());
        assertEquals("dark", savedTheme());
    }

    @Test
    void backToSetupStopsTheSessionAndOpensTheSessionWindowFilledIn() throws Exception {
        SessionConfig config = TestSupport.sampleSession(dir.resolve("coverage.log"));
        // From the loading screen: the analysis still running is dropped.
        App loading = onEdt(() -> {
            // start and backToSetup run in the same EDT task, so the session is dropped while its
            // analysis is still running and before any dashboard exists.
            App.start(config);
            call(App.v(), "backToSetup");
            return App.v();
        });
        // Waiting the analysis thread out first means the null bar checked below shows the
        // finished analysis built no dashboard for the dropped session.
        joinAnalysis();
        waitFor("the session window", 20, () -> window(LAUNCHER) != null);
        assertNull(onEdt(() -> field(loading, "bar")));
        assertFalse(loading.isAlive());
        // The session window must come back filled in: its first two text fields hold the APK and
        // log paths of the dropped config.
        assertEquals(List.of(config.apkPath, config.logPath), fields(window(LAUNCHER)));

        // Started again from that window, then back from the running session.
        press((JFrame) window(LAUNCHER), "Start session");
        // App.v() now returns the session started from the reopened window, and assertNotSame
        // shows it is a new App.
        App app = App.v();
        assertNotSame(loading, app);
        waitFor("the dashboard", 60, () -> field(app, "bar") != null);
        // Taken before going back so the monitor thread and ticker can still be checked once the
        // session has stopped.
        Thread monitor = field(field(app, "logMonitor"), "thread");
        Timer ticker = field(app, "ticker");
        onEdt(() -> call(app, "backToSetup"));
        // A bounded join, so a monitor that never ends fails the next assertion instead of hanging
        // the test.
        monitor.join(5000);
        assertFalse(monitor.isAlive());
        assertFalse(ticker.isRunning());
        assertFalse(app.isAlive());
        waitFor("the session window", 20, () -> window(LAUNCHER) != null);
        assertEquals(List.of(config.apkPath, config.logPath), fields(window(LAUNCHER)));
    }

    /**
     * Starts the session on the EDT, takes the App that start made current, then waits up to 60
     * seconds for its dashboard.
     */
    private static App startAndWait(SessionConfig config) throws Exception {
        App app = onEdt(() -> {
            App.start(config);
            return App.v();
        });
        waitFor("the dashboard", 60, () -> field(app, "bar") != null);
        return app;
    }

    /**
     * Shuts the session down and disposes its frame in one EDT task.
     */
    private static void stop(App app) throws Exception {
        onEdt(() -> {
            call(app, "shutdown");
            ((JFrame) field(app, "frame")).dispose();
            return null;
        });
    }

    /**
     * Looks through all live threads for ones named covra-analysis and waits up to 60 seconds for
     * each. It returns at once if none is running.
     */
    private static void joinAnalysis() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("covra-analysis")) {
                t.join(60_000);
            }
        }
    }

    /**
     * Reads the theme from the saved file. (?s) lets .* span the file's newlines, and the group
     * keeps only the word after "theme": with a single space. If that key is missing, replaceAll
     * returns the whole file, so the assertion fails showing its contents.
     */
    private static String savedTheme() throws Exception {
        String json = Files.readString(Path.of(Constants.HOME_FOLDER, "settings.json"));
        return json.replaceAll("(?s).*\"theme\": \"(\\w+)\".*", "$1");
    }

    /** The APK and log file fields of the session window. */
    private static List<String> fields(java.awt.Window w) throws Exception {
        // Takes the first two text fields in component order as APK then log. It throws if the
        // window has fewer than two.
        return onEdt(() -> find(w, JTextField.class).stream().map(JTextField::getText).toList().subList(0, 2));
    }

    /**
     * Returns the first button whose tooltip or text equals tip, or null when none matches, so
     * press then throws a NullPointerException.
     */
    private static AbstractButton button(Container root, String tip) {
        return find(root, AbstractButton.class).stream()
                .filter(b -> tip.equals(b.getToolTipText()) || tip.equals(b.getText())).findFirst().orElse(null);
    }

    private static void press(JFrame frame, String tip) throws Exception {
        onEdt(() -> {
            button(frame, tip).doClick();
            return null;
        });
    }
}
