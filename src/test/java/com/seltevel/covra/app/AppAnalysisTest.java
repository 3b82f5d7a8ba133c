/*
 * Runs the full analysis of the sample app through App, as Main would, and checks both what the
 * loading panel shows and what the result holds. Before any test, the cache folder is deleted and
 * one fresh run is made with JADX and the cache on, so the first run cannot find a cache and the
 * second-start test is sure to find one. A broken APK exercises the failure path back to session
 * setup. The tests read private fields such as result, loadingPanel, rows, bar, detail and state
 * by reflection, so renaming any of them breaks these tests.
 */
package com.seltevel.covra.app;

import static com.seltevel.covra.TestSupport.call;
import static com.seltevel.covra.TestSupport.closeWindows;
import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.find;
import static com.seltevel.covra.TestSupport.onEdt;
import static com.seltevel.covra.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.gui.Helper;
import com.seltevel.covra.app.utils.WTGParser;
import com.seltevel.covra.session.AnalysisPipeline;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The analysis as App runs it behind the loading panel. */
class AppAnalysisTest {

    /**
     * Static, so the whole class shares one temporary folder, which holds the log path used by
     * every session here.
     */
    @TempDir
    static Path dir;
    private static SessionConfig config;
    /** A first, fresh analysis of the sample app with JADX and the cache on, libraries off. */
    private static App first;

    @BeforeAll
    static void analyzeOnce() throws Exception {
        TestSupport.installTheme();
        // Deleting the cache folder under the home folder forces the first start to analyze from
        // scratch instead of loading an earlier cache.
        deleteTree(Path.of(Constants.HOME_FOLDER, "cache"));
        config = TestSupport.sampleSession(dir.resolve("coverage.log"));
        config.useJadx = true;
        config.useCache = true;
        config.includeLibraries = false;
        // Blocks until the analysis has either produced a result or shown an error.
        first = start(config);
    }

    @AfterAll
    static void close() throws Exception {
        // first stays open across all tests and is shut down only here.
        shutdown(first);
        closeWindows();
    }

    @Test
    void analysisShowsEachStepAndBuildsTheSession() throws Exception {
        AnalysisPipeline.Result result = field(first, "result");
        // A null result means the analysis failed; the error text then appears in the failure
        // message.
        assertNotNull(result, "analysis failed: " + errorText(first));
        Map<String, String> steps = steps(first);
        // Each row must start with these details; steps has already removed the timing suffix.
        assertTrue(steps.get("MANIFEST").startsWith("DONE com.example.sample 1.0"), steps.toString());
        assertTrue(steps.get("CODE").startsWith("DONE 7 classes"), steps.toString());
        assertTrue(steps.get("UNIVERSE").startsWith("DONE 130 statements"), steps.toString());
        assertTrue(steps.get("WTG").startsWith("DONE 2 transitions"), steps.toString());
        assertTrue(steps.get("JADX").startsWith("DONE"), steps.toString());
        // The universe step's progress bar must read 100 once the step is done.
        JProgressBar universe = field(rows(first).get(AnalysisPipeline.Step.UNIVERSE), "bar");
        assertEquals(100, universe.getValue());

        assertEquals("com.example.sample", result.app.packageName);
        assertEquals(List.of("1.0", 1, 16, 28), List.of(result.app.versionName, result.app.versionCode,
                result.app.minSdk, result.app.targetSdk));
        // Turns each metric's set into its size so all seven counts can be compared at once.
        Map<String, Integer> sizes = result.summary.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().size()));
        assertEquals(Map.of("statements", 130, "methods", 21, "classes", 7, "activities", 3, "services", 1,
                "broadcast-receivers", 1, "content-providers", 1), sizes);

        WTGParser.Graph graph = WTGParser.parse(result.wtgFile);
        assertTrue(graph.adjacency().get("com.example.sample.MainActivity").contains("com.example.sample.DetailActivity"));
        assertTrue(Files.isRegularFile(result.decompiled.resolve("com/example/sample/MainActivity.java")));
        // An empty message means JADX reported no problem.
        assertEquals("", result.jadxMessage);

        // The warning must be null when the session's identifier matches, and must name the other
        // identifier in quotes when it does not.
        assertNull(result.instrumentationWarning(config));
        SessionConfig other = TestSupport.sampleSession(dir.resolve("coverage.log"));
        other.logIdentifier = "OTHERTAG";
        assertTrue(result.instrumentationWarning(other).contains("\"OTHERTAG\""));
        // The cached-analysis label must not appear on a fresh run.
        assertFalse(labels(first).contains("Cached analysis"));
    }

    @Test
    void aSecondStartReusesTheCachedAnalysis() throws Exception {
        // Uses the same config as first, so the cache written by the first run is found and every
        // step is skipped.
        App second = start(config);
        try {
            AnalysisPipeline.Result result = field(second, "result");
            assertNotNull(result, "analysis failed: " + errorText(second));
            assertTrue(result.fromCache);
            assertEquals(Map.of("MANIFEST", "SKIPPED Cached analysis", "CODE", "SKIPPED Cached analysis",
                    "UNIVERSE", "SKIPPED Cached analysis", "WTG", "SKIPPED Cached analysis",
                    "JADX", "SKIPPED Cached analysis"), steps(second));
            assertEquals(130, result.summary.get("statements").size());
            assertTrue(Files.isRegularFile(result.wtgFile));
            assertTrue(Files.isRegularFile(result.decompiled.resolve("com/example/sample/MainActivity.java")));
            assertTrue(labels(second).contains("Cached analysis"), labels(second));
        } finally {
            shutdown(second);
            // The second session's frame is disposed here because closeWindows runs only after all
            // tests.
            onEdt(() -> {
                ((JFrame) field(second, "frame")).dispose();
                return null;
            });
        }
    }

    @Test
    void aBrokenApkShowsTheMessageAndLeadsBackToSetup() throws Exception {
        // A text file with an .apk name makes the analysis fail at the first step, the manifest.
        Path apk = Files.writeString(dir.resolve("x.apk"), "not an apk");
        SessionConfig broken = TestSupport.sampleSession(dir.resolve("coverage.log"));
        broken.apkPath = apk.toString();
        App app = start(broken);
        try {
            assertTrue(errorText(app).startsWith("CovRA could not analyze this APK: "), errorText(app));
            assertEquals("FAILED", steps(app).get("MANIFEST"));
            JButton back = find(field(app, "loadingPanel"), JButton.class).stream()
                    .filter(b -> b.getText().equals("Back to session setup")).findFirst().orElseThrow();
            JPanel card = find(field(app, "loadingPanel"), Helper.Surface.class).get(0);
            // Waits until the button has a height and its bounds, converted into the card's
            // coordinates, lie wholly inside the card.
            waitFor("the button to fit in the card", 5, () -> back.getHeight() > 0 && new Rectangle(card.getSize())
                    .contains(SwingUtilities.convertRectangle(back.getParent(), back.getBounds(), card)));
            onEdt(() -> {
                back.doClick();
                return null;
            });
            // Clicking back must open the setup window and end the session.
            waitFor("the session window", 10, () -> TestSupport.window("CovRA — New session") != null);
            assertFalse(onEdt(app::isAlive));
        } finally {
            shutdown(app);
            onEdt(() -> {
                ((JFrame) field(app, "frame")).dispose();
                TestSupport.window("CovRA — New session").dispose();
                return null;
            });
        }
    }

    /** Starts a session as Main does and waits until the analysis has ended, well or not. */
    private static App start(SessionConfig session) throws Exception {
        // App.start runs on the event dispatch thread, and the test takes App.v() right after it
        // as the new session.
        App app = onEdt(() -> {
            App.start(session);
            return App.v();
        });
        // Waits up to 90 seconds for either a result or a non-empty error text.
        waitFor("the analysis", 90, () -> field(app, "result") != null || !errorText(app).isEmpty());
        return app;
    }

    /** Stops the session the way newSession and backToSetup do, without System.exit. */
    private static void shutdown(App app) throws Exception {
        onEdt(() -> call(app, "shutdown"));
    }

    private static String errorText(App app) {
        return ((JTextArea) field(field(app, "loadingPanel"), "errorText")).getText();
    }

    private static Map<AnalysisPipeline.Step, JPanel> rows(App app) {
        return field(field(app, "loadingPanel"), "rows");
    }

    /** Step name → "STATE detail" of each loading panel row, the time left off the detail. */
    private static Map<String, String> steps(App app) throws Exception {
        return onEdt(() -> rows(app).entrySet().stream().collect(Collectors.toMap(e -> e.getKey().name(), e -> {
            // Strips a trailing time together with its optional dot separator, so "DONE 7 classes
            // · 0.4s" becomes "DONE 7 classes"; the trim leaves only the state, such as "FAILED",
            // when the detail is empty.
            String detail = ((JLabel) field(e.getValue(), "detail")).getText().replaceAll("(\\s*·\\s*)?[0-9.]+s$", "");
            return (field(e.getValue(), "state") + " " + detail).trim();
        })));
    }

    /** The texts of every label in the App's window. */
    private static String labels(App app) throws Exception {
        // Joins the label texts of the content pane one per line, for contains checks.
        return onEdt(() -> find(((JFrame) field(app, "frame")).getContentPane(), JLabel.class).stream()
                .map(JLabel::getText).collect(Collectors.joining("\n")));
    }

    private static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts each child before its parent, since a directory can be
                // deleted only once it is empty.
                for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
