/*
 * Tracks which items of each metric are covered in one session. The universe of each metric is
 * fixed at construction. apply adds covered items, records feed events and appends a timeline
 * sample, then notifies listeners. Each covered item maps to the time it was first seen, or to
 * null when it came from the initial read; that null is how restored items are told apart from
 * live ones. Methods are also grouped by top-level class for per-file lookups.
 */
package com.seltevel.covra.app.utils;

import com.seltevel.covra.utils.Constants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coverage of one session: the universe of every metric from the analysis and the items covered
 * so far. Items of the first log read are restored (covered before this session, no time); later
 * ones get the time they were first seen. Not thread-safe: callers use it from the event
 * dispatch thread.
 */
public class CoverageModel {

    /** Feed events kept; older ones drop off while totalEvents keeps counting. */
    private static final int MAX_EVENTS = 500;

    /** A feed row: one newly covered item, or a restore of count items (metric and item null). */
    public static class Event {
        public final String metric, item;
        public final long time;
        public final int count;

        Event(String metric, String item, long time, int count) {
            this.metric = metric;
            this.item = item;
            this.time = time;
            this.count = count;
        }

        /**
         * Restore events carry a null item, and this test relies on that.
         */
        public boolean isRestore() {
            return item == null;
        }
    }

    /** Coverage percentages (0..100) at a time, indexed in Constants.METRICS order. */
    public static class Sample {
        public final long time;
        /**
         * One entry per metric, in Constants.METRICS order; metricIndex gives a metric's position.
         */
        public final double[] percents;

        Sample(long time, double[] percents) {
            this.time = time;
            this.percents = percents;
        }
    }

    /**
     * Metric to every item the analysis knows, read-only and in the summary's order.
     */
    private final Map<String, Set<String>> universe = new HashMap<>();
    /** Metric -> covered item -> first covered time, null for restored items. */
    private final Map<String, Map<String, Long>> covered = new HashMap<>();
    /**
     * Top-level class to the methods declared in it or in its nested classes.
     */
    private final Map<String, List<String>> methodsByFile = new HashMap<>();
    private final Deque<Event> events = new ArrayDeque<>();
    private final List<Sample> timeline = new ArrayList<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private final long sessionStart = System.currentTimeMillis();
    private int totalEvents;
    private long lastEventTime;

    public CoverageModel(Map<String, ? extends Collection<String>> summary) {
        for (String metric : Constants.METRICS) {
            // Copying into an insertion-ordered set collapses duplicates in the summary and keeps
            // its order. Every metric in Constants.METRICS must be present in the summary, or the
            // copy throws.
            universe.put(metric, Collections.unmodifiableSet(new LinkedHashSet<>(summary.get(metric))));
            covered.put(metric, new HashMap<>());
        }
        // Needs "methods" to be one of Constants.METRICS, since its universe is read here.
        for (String method : universe.get("methods")) {
            methodsByFile.computeIfAbsent(Names.topLevelClass(Names.classOf("methods", method)),
                    k -> new ArrayList<>()).add(method);
        }
        // The timeline starts with a sample at session start, before any log is applied.
        timeline.add(sample(sessionStart));
    }

    public static int metricIndex(String metric) {
        // Gives -1 for an unknown metric.
        return Arrays.asList(Constants.METRICS).indexOf(metric);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    /**
     * Marks the items covered. Items outside the universe or already covered are skipped. Items
     * of the initial read are restored and summed into one restore event; others get one event
     * each.
     */
    public void apply(Map<String, List<String>> newlyCovered, boolean initial) {
        // One time for the whole batch, so its events and its sample share it.
        long now = System.currentTimeMillis();
        int restored = 0;
        for (Map.Entry<String, List<String>> e : newlyCovered.entrySet()) {
            Set<String> all = universe.get(e.getKey());
            Map<String, Long> done = covered.get(e.getKey());
            // Unknown metrics are ignored.
            if (all == null) continue;
            for (String item : e.getValue()) {
                // Repeats within one batch are also skipped, because the first occurrence is
                // already in done.
                if (!all.contains(item) || done.containsKey(item)) continue;
                // A null time marks a restored item; firstCoveredAt, isRestored and coveredSince
                // rely on it.
                done.put(item, initial ? null : now);
                if (initial) restored++;
                else addEvent(new Event(e.getKey(), item, now, 1));
            }
        }
        // An initial read of 120 new items gives one restore event with count 120, which adds 120
        // to totalEvents.
        if (restored > 0) addEvent(new Event(null, null, now, restored));
        // A sample is appended on every call, even when nothing new was covered.
        timeline.add(sample(now));
        // Listeners run only after all state, including the timeline, is updated.
        listeners.forEach(Runnable::run);
    }

    private void addEvent(Event event) {
        events.addFirst(event);
        // The newest events sit at the head, so the oldest one drops from the tail once there are
        // more than MAX_EVENTS.
        if (events.size() > MAX_EVENTS) events.removeLast();
        // Adding count means a restore event counts all its items, and events dropped from the
        // feed stay counted.
        totalEvents += event.count;
        lastEventTime = event.time;
    }

    private Sample sample(long time) {
        double[] percents = new double[Constants.METRICS.length];
        for (int i = 0; i < percents.length; i++) percents[i] = percent(Constants.METRICS[i]);
        return new Sample(time, percents);
    }

    public Set<String> all(String metric) {
        return universe.get(metric);
    }

    public boolean isCovered(String metric, String item) {
        return covered.get(metric).containsKey(item);
    }

    public Set<String> coveredSet(String metric) {
        // A read-only live view of the covered items.
        return Collections.unmodifiableSet(covered.get(metric).keySet());
    }

    public int total(String metric) {
        return universe.get(metric).size();
    }

    public int coveredCount(String metric) {
        return covered.get(metric).size();
    }

    /** 0..100, 0 when the metric has no items. */
    public double percent(String metric) {
        int total = total(metric);
        // 3 of 8 covered gives 37.5.
        return total == 0 ? 0 : 100.0 * coveredCount(metric) / total;
    }

    /** Epoch milliseconds, null when not covered or restored. */
    public Long firstCoveredAt(String metric, String item) {
        return covered.get(metric).get(item);
    }

    public boolean isRestored(String metric, String item) {
        Map<String, Long> done = covered.get(metric);
        // containsKey is needed because get returns null both for restored items and for items not
        // covered.
        return done.containsKey(item) && done.get(item) == null;
    }

    /** Newest first, the latest MAX_EVENTS only. */
    public Collection<Event> events() {
        return Collections.unmodifiableCollection(events);
    }

    /** Items covered so far, restored ones included. */
    public int totalEvents() {
        return totalEvents;
    }

    /** Time of the newest event, 0 before any. */
    public long lastEventTime() {
        return lastEventTime;
    }

    public long sessionStart() {
        return sessionStart;
    }

    /** Items first covered within the last ms milliseconds; restored items never count. */
    public int coveredSince(String metric, long ms) {
        // With ms 60000, counts items first covered within the last minute; restored items have
        // null times and are skipped.
        long from = System.currentTimeMillis() - ms;
        int n = 0;
        for (Long t : covered.get(metric).values()) if (t != null && t >= from) n++;
        return n;
    }

    public List<Sample> timeline() {
        return Collections.unmodifiableList(timeline);
    }

    /** Methods of the top-level class and its nested classes. */
    public List<String> methodsOfSourceFile(String topLevelClass) {
        // Gives an empty immutable list for a class with no known methods.
        return methodsByFile.getOrDefault(topLevelClass, List.of());
    }
}
