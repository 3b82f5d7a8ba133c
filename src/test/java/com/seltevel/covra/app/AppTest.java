/*
 * Shares one live session across the whole class. Before all tests, the first 60 lines of the
 * sample log go into a temporary cov.log, the App starts on it, and setup waits for the analysis,
 * the restored events and the dashboard. After all tests, the session is shut down and its log
 * monitor thread is given up to five seconds to end. The first test then appends the rest of the
 * log and deletes the file to follow the live and waiting states. The badge test swaps the model
 * only for the length of its EDT task. Helpers read the chrome's fields for the status pill,
 * status labels, navigation badges and feed model, so assertions see the text the user sees.
 */
package com.seltevel.covra.app;

import static com.seltevel.covra.TestSupport.call;
import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.gui.Helper;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.utils.Constants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One session on the sample app as Main starts it, its log file holding the first 60 lines. */
class AppTest {

    /**
     * Activity names from the sample app: MAIN lies in the first 60 log lines and DETAIL only in
     * the lines appended later.
     */
    private static final String MAIN = "com.example.sample.MainActivity";
    private static final String DETAIL = "com.example.sample.DetailActivity";

    @TempDir
    static Path dir;
    private static Path log;
    private static App app;

    @BeforeAll
    static void startSession() throws Exception {
        TestSupport.installTheme();
        log = dir.resolve("cov.log");
        // Only the first 60 lines, so startup reads a partial log that becomes the restore event,
        // and the rest can arrive live later.
        Files.write(log, Files.readAllLines(TestSupport.SAMPLE_LOG).subList(0, 60));
        var config = TestSupport.sampleSession(log);
        TestSupport.onEdt(() -> {
            App.start(config);
            return null;
        });
        app = App.v();
        // Ready once the model exists, has counted at least one event and the dashboard bar is
        // built, with up to 90 seconds allowed for the analysis.
        TestSupport.waitFor("the analysis and the restored log", 90,
                () -> model() != null && model().totalEvents() > 0 && field(app, "bar") != null);
    }

    @AfterAll
    static void stopSession() throws Exception {
        // Shutdown runs on the EDT, then the test thread waits up to five seconds for the log
        // monitor's thread.
        TestSupport.onEdt(() -> call(app, "shutdown"));
        ((Thread) field(field(app, "logMonitor"), "thread")).join(5000);
        TestSupport.closeWindows();
    }

    @Test
    void restoresTheLogThenShowsAppendedLinesLiveAndWaitsWhileTheFileIsMissing() throws Exception {
        CoverageModel model = model();
        int restored = TestSupport.onEdt(() -> {
            // Everything read at startup is folded into one restore event whose count equals the
            // model's total.
            assertEquals(1, model.events().size());
            CoverageModel.Event restore = model.events().iterator().next();
            assertTrue(restore.isRestore());
            assertEquals(model.totalEvents(), restore.count);
            // MAIN counts as restored and DETAIL is still uncovered, since only the first 60 lines
            // have been read.
            assertTrue(model.isRestored("activities", MAIN));
            assertFalse(model.isCovered("activities", DETAIL));
            return restore.count;
        });
        // Polled because the chrome updates on its own timer. The overall detail reads covered
        // statements followed by of 130 statements.
        TestSupport.waitFor("the restored coverage in the chrome", 5, () ->
                pill().equals("Live") && logText().startsWith("Reading cov.log (")
                        && badge("statements").equals(Helper.percent(model.percent("statements")))
                        && field(field(app, "navigation"), "overallDetail").equals(
                                model.coveredCount("statements") + " of 130 statements"));

        List<String> rest = Files.readAllLines(TestSupport.SAMPLE_LOG);
        // Appending to the same file is what the log monitor must notice and apply as live events.
        Files.write(log, rest.subList(60, rest.size()), StandardOpenOption.APPEND);
        TestSupport.waitFor("the appended lines", 5, () -> model.isCovered("activities", DETAIL));
        // Once live items arrive, the feed holds every model event, there is more than the restore
        // event, and the status bar shows the formatted total.
        TestSupport.waitFor("the live items in feed, badges and status bar", 5, () ->
                badge("activities").equals("66.7%")
                        && feedSize() == model.events().size() && model.events().size() > 1
                        && data().equals(Helper.number(model.totalEvents()) + " covered items  ·  last update just now"));
        TestSupport.onEdt(() -> {
            assertNotNull(model.firstCoveredAt("activities", DETAIL));
            assertTrue(model.totalEvents() > restored);
            // Still exactly one restore event, and MAIN has no first-covered time because it was
            // only restored, not seen live.
            assertEquals(1, model.events().stream().filter(CoverageModel.Event::isRestore).count());
            assertNull(model.firstCoveredAt("activities", MAIN));
            return null;
        });
        // The elapsed timer must leave 00:00 within three seconds.
        TestSupport.waitFor("the elapsed timer", 3, () -> !((JLabel) field(field(app, "bar"), "timer")).getText().equals("00:00"));

        // Ten seconds after the newest event the pill no longer says Live.
        TestSupport.waitFor("the Watching pill", 13, () -> pill().equals("Watching · cov.log"));
        // Deleting the file must switch the pill and log label to their waiting texts.
        Files.delete(log);
        TestSupport.waitFor("the missing file", 5, () ->
                pill().equals("Waiting for logs") && logText().equals("Waiting for cov.log to be created"));
    }

    @Test
    void anEmptyMetricHasNoPercentAndADashBadge() throws Exception {
        // Every metric is empty except classes with one item. So services has a percent of 0 but
        // shows a dash, while classes has 0 of 1 covered and shows 0.0%.
        Map<String, Set<String>> summary = new HashMap<>();
        for (String metric : Constants.METRICS) {
            summary.put(metric, Set.of());
        }
        summary.put("classes", Set.of("a.A"));
        CoverageModel empty = new CoverageModel(summary);
        assertEquals(0, empty.percent("services"));
        CoverageModel real = model();
        TestSupport.onEdt(() -> {
            // The swap and restore happen in one EDT task, with the restore in finally, so the
            // shared session gets back its real model and badges even if an assertion fails.
            setField(app, "model", empty);
            try {
                call(app, "updateNavigationBadges");
                assertEquals("—", badge("services"));
                assertEquals("0.0%", badge("classes"));
            } finally {
                setField(app, "model", real);
                call(app, "updateNavigationBadges");
            }
            return null;
        });
    }

    @Test
    void viewMenuItemsSwitchTheView() throws Exception {
        TestSupport.onEdt(() -> {
            JFrame frame = (JFrame) field(app, "frame");
            // Takes the second menu as View, and the next assertion confirms it.
            JMenu view = frame.getJMenuBar().getMenu(1);
            assertEquals("View", view.getText());
            Object navigation = field(app, "navigation");
            // Each pair holds a menu label and the key navigation must report afterwards.
            // Dashboard comes last, so the shared session ends back on the dashboard.
            for (String[] entry : new String[][] {{"Transition graph", "graph"}, {"Broadcast receivers",
                    "broadcast-receivers"}, {"Dashboard", "dashboard"}}) {
                for (int i = 0; i < view.getItemCount(); i++) {
                    JMenuItem item = view.getItem(i);
                    // JMenu.getItem returns null for entries that are not menu items, such as
                    // separators, so those are skipped.
                    if (item != null && item.getText().equals(entry[0])) {
                        item.doClick();
                    }
                }
                assertEquals(entry[1], call(navigation, "getSelected"));
            }
            // Opening broadcast receivers from the menu must also have created its feature panel.
            assertTrue(((Map<?, ?>) field(app, "featurePanels")).get("broadcast-receivers") != null);
            return null;
        });
    }

    private static CoverageModel model() {
        return (CoverageModel) field(app, "model");
    }

    /**
     * The pill's text is read from its text field, not from a label.
     */
    private static String pill() {
        return (String) field(field(field(app, "bar"), "statusPill"), "text");
    }

    private static String logText() {
        return ((JLabel) field(field(app, "statusBar"), "logLabel")).getText();
    }

    private static String data() {
        return ((JLabel) field(field(app, "statusBar"), "dataLabel")).getText();
    }

    /**
     * navItems maps a metric key to its navigation item, whose badge field holds the shown text.
     */
    private static String badge(String metric) {
        return (String) field(((Map<?, ?>) field(field(app, "navigation"), "navItems")).get(metric), "badge");
    }

    /**
     * Number of entries in the dashboard's activity feed.
     */
    private static int feedSize() {
        return ((javax.swing.DefaultListModel<?>) field(field(app, "dashboard"), "feedModel")).getSize();
    }
}
