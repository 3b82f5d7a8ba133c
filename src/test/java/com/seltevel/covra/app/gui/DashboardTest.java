/*
 * Builds a Dashboard on the EDT around a hand-made model with three activities and checks the
 * parts that follow the model: the getting-started panel, metric cards, timeline chart, event feed
 * and list of unvisited screens. Clicks are reported through two callbacks. The first receives a
 * metric and the second a metric with an item. Both append to one list, so the test checks the
 * order of all calls together.
 */
package com.seltevel.covra.app.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.utils.Constants;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class DashboardTest {

    /**
     * Dispatches a MOUSE_CLICKED straight to the component, so its listeners run at once on the
     * calling EDT task. count is the click count, so 2 means a double click.
     */
    private static void click(Component c, int x, int y, int count) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false));
    }

    @Test
    void cardsChartFeedScreensAndCommandFollowTheModel() throws Exception {
        TestSupport.installTheme();
        Map<String, List<String>> summary = new HashMap<>();
        for (String metric : Constants.METRICS) {
            summary.put(metric, List.of());
        }
        summary.put("activities", List.of("a.Main", "a.Detail", "a.About"));
        CoverageModel model = new CoverageModel(summary);
        List<String> calls = new ArrayList<>();
        TestSupport.onEdt(() -> {
            Dashboard dashboard = new Dashboard(model, calls::add, (metric, item) -> calls.add(metric + " " + item));
            // The log path contains a space, so the copied adb command must quote it.
            dashboard.setSessionInfo("a", "/tmp/my logs/cov.log", "COVRA", false);
            JButton copy = TestSupport.find(dashboard, JButton.class).stream()
                    .filter(b -> "Copy".equals(b.getText())).findFirst().orElseThrow();
            copy.doClick();
            assertEquals("adb logcat -s COVRA > \"/tmp/my logs/cov.log\"",
                    Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            Component gettingStarted = TestSupport.field(dashboard, "gettingStarted");
            assertTrue(gettingStarted.isVisible());

            // The first apply becomes the restore event, which later sits at feed index 1, and the
            // second a live event. That covers 2 of the 3 activities, which is 66.7%.
            model.apply(Map.of("activities", List.of("a.Main")), true);
            model.apply(Map.of("activities", List.of("a.Detail")), false);
            dashboard.refresh();
            // Any coverage hides the getting-started panel after refresh.
            assertFalse(gettingStarted.isVisible());

            List<Card> cards = TestSupport.find(dashboard, Card.class);
            assertEquals(Constants.METRICS.length, cards.size());
            // Cards appear in METRICS order, so metricIndex picks the activities card.
            Card activities = cards.get(CoverageModel.metricIndex("activities"));
            assertEquals("Activities: 66.7% covered, 2 of 3", activities.getAccessibleContext().getAccessibleName());
            // Only one of the two covered items is counted as recent.
            assertEquals(1, (int) TestSupport.field(activities, "recent"));
            click(activities, 5, 5, 1);
            assertEquals(List.of("activities"), calls);

            TimelineChart chart = TestSupport.find(dashboard, TimelineChart.class).get(0);
            // The chart fills legendHits while painting, so it is given a size and painted once
            // onto an offscreen image before its legend is clicked.
            chart.setSize(900, 280);
            chart.paint(new BufferedImage(900, 280, BufferedImage.TYPE_INT_ARGB).createGraphics());
            Rectangle legend = TestSupport.<Map<String, Rectangle>>field(chart, "legendHits").get("activities");
            assertTrue(chart.getAccessibleContext().getAccessibleDescription().contains("Activities 66.7%"));
            // Clicking the activities legend entry hides that series, so the description no longer
            // mentions it.
            click(chart, (int) legend.getCenterX(), (int) legend.getCenterY(), 1);
            assertFalse(chart.getAccessibleContext().getAccessibleDescription().contains("Activities"));

            List<JList> lists = TestSupport.find(dashboard, JList.class);
            // The feed is the first list, with the live Detail event at index 0 and the restore
            // event at index 1.
            JList<?> feed = lists.get(0);
            assertEquals(2, feed.getModel().getSize());
            assertTrue(((CoverageModel.Event) feed.getModel().getElementAt(1)).isRestore());
            feed.setSelectedIndex(1);
            click(feed, 5, 5, 2);
            feed.setSelectedIndex(0);
            click(feed, 5, 5, 2);
            // A double click on the restore event reports only the metric, and a double click on
            // the live event reports the metric and its item.
            assertEquals(List.of("activities", "activities a.Detail"), calls);

            JList<?> screens = lists.get(1);
            // Only a.About is uncovered, so it is the only unvisited screen, and double-clicking
            // it reports activities with that item.
            assertEquals("a.About", screens.getModel().getElementAt(0));
            screens.setSelectedIndex(0);
            click(screens, 5, 5, 2);
            assertEquals("activities a.About", calls.get(2));
            assertTrue(TestSupport.find(dashboard, JLabel.class).stream()
                    .anyMatch(l -> "2 of 3 visited".equals(l.getText())));
            return null;
        });
    }
}
