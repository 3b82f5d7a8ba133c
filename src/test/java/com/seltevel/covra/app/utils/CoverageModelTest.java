/*
 * Tests how CoverageModel tracks covered items per metric against a summary of all items. apply
 * records new coverage either as restored from an earlier run, with no time and one event for the
 * whole batch, or as live, with a time and one event per item. Items not in the summary never
 * count. One test runs a restore and then a live apply and checks the events, counts, percentages,
 * timeline and listener calls after each.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CoverageModelTest {

    private static final String METHOD = "<a.A: void m()>";

    @Test
    void restoredItemsHaveNoTimeAndOneEventLiveItemsOneEachOutsidersDoNotCount() {
        Map<String, List<String>> summary = new HashMap<>();
        // Every metric gets a list, so an untouched metric such as services has a total of 0
        // rather than no entry.
        for (String metric : Constants.METRICS) {
            summary.put(metric, List.of());
        }
        summary.put("classes", List.of("a.A", "a.B", "a.C", "a.D"));
        summary.put("methods", List.of(METHOD));
        CoverageModel model = new CoverageModel(summary);
        AtomicInteger notified = new AtomicInteger();
        model.addListener(notified::incrementAndGet);

        // a.A and a.B are new and form one restore event with count 2; x.Outside is not in the
        // summary and is dropped.
        model.apply(Map.of("classes", List.of("a.A", "a.B", "x.Outside")), true);
        assertTrue(model.isRestored("classes", "a.A"));
        assertNull(model.firstCoveredAt("classes", "a.A"));
        assertEquals(1, model.events().size());
        assertEquals(2, model.events().iterator().next().count);
        // Restored items carry no time, so none of them falls inside the last 60000 ms.
        assertEquals(0, model.coveredSince("classes", 60_000));
        assertFalse(model.isCovered("classes", "x.Outside"));

        // a.A is already covered, so only a.C and METHOD are new, and a.A keeps its restored mark.
        model.apply(Map.of("classes", List.of("a.C", "a.A", "x.Outside"), "methods", List.of(METHOD)), false);
        assertNotNull(model.firstCoveredAt("classes", "a.C"));
        assertFalse(model.isRestored("classes", "a.C"));
        assertTrue(model.isRestored("classes", "a.A"));
        assertEquals(Set.of("a.C", METHOD), model.events().stream().filter(e -> !e.isRestore())
                .map(e -> e.item).collect(Collectors.toSet()));
        assertEquals(3, model.events().size());
        // There are 3 events, one restore and two live, while totalEvents sums their counts: 2 + 1
        // + 1 = 4.
        assertEquals(4, model.totalEvents());
        assertEquals(3, model.coveredCount("classes"));
        // a.A, a.B and a.C out of four classes: 3 / 4 = 75.0.
        assertEquals(75.0, model.percent("classes"));
        assertEquals(1, model.coveredSince("classes", 60_000));

        assertEquals(0, model.total("services"));
        // An empty metric reports 0 percent instead of dividing by zero.
        assertEquals(0, model.percent("services"));
        assertEquals(3, model.timeline().size());
        assertEquals(75.0, model.timeline().get(2).percents[CoverageModel.metricIndex("classes")]);
        // The listener is called once per apply, not once per event.
        assertEquals(2, notified.get());
    }
}
