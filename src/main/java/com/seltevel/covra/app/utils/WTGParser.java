/*
 * Reads a DOT-style graph file line by line into a Graph of node names, launcher nodes and
 * labelled transitions. Each line is tried first as an edge of two quoted ids joined by "->", then
 * as a single quoted node id, each with an optional [key="value"] list; lines of any other shape
 * are ignored, so every statement must fit on one line. Both endpoints of every edge are added to
 * the node set. adjacency reduces transitions to a source-to-targets map, which parseDotFile
 * returns.
 */
package com.seltevel.covra.app.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WTGParser {

    /**
     * Group 1 is the source and group 2 the target, both quoted with backslash escapes allowed;
     * group 3 is everything between the first "[" and the last "]", and the trailing ";" is
     * optional.
     */
    private static final Pattern EDGE = Pattern.compile(
            "^\\s*\"((?:[^\"\\\\]|\\\\.)+)\"\\s*->\\s*\"((?:[^\"\\\\]|\\\\.)+)\"\\s*(?:\\[(.*)])?\\s*;?\\s*$");
    private static final Pattern NODE = Pattern.compile(
            "^\\s*\"((?:[^\"\\\\]|\\\\.)+)\"\\s*(?:\\[(.*)])?\\s*;?\\s*$");
    /**
     * Matches only key="value" pairs, so attributes with unquoted values are skipped.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static class Transition {
        public final String source, target, label;
        public final List<String> triggers;

        Transition(String source, String target, String label, List<String> triggers) {
            this.source = source;
            this.target = target;
            this.label = label;
            this.triggers = triggers;
        }
    }

    /**
     * The LinkedHashSets keep first-seen order and drop repeats, while transitions keeps every
     * edge, duplicates included.
     */
    public static class Graph {
        public final Set<String> nodes = new LinkedHashSet<>();
        public final Set<String> launchers = new LinkedHashSet<>();
        public final List<Transition> transitions = new ArrayList<>();

        /**
         * Built fresh on each call. Targets follow transition order, repeats are kept, and nodes
         * with no outgoing edge have no key: a->b, a->c, b->a give {a=[b, c], b=[a]}.
         */
        public Map<String, List<String>> adjacency() {
            Map<String, List<String>> adjacency = new LinkedHashMap<>();
            for (Transition t : transitions) {
                adjacency.computeIfAbsent(t.source, k -> new ArrayList<>()).add(t.target);
            }
            return adjacency;
        }

        /**
         * Checking nodes alone is enough, because every transition also adds its endpoints to
         * nodes.
         */
        public boolean isEmpty() {
            return nodes.isEmpty();
        }
    }

    private WTGParser() {
    }

    public static Graph parse(Path file) throws IOException {
        Graph graph = new Graph();
        // A null or absent path yields an empty graph rather than an exception.
        if (file == null || !Files.exists(file)) {
            return graph;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            Matcher edge = EDGE.matcher(line);
            if (edge.matches()) {
                Map<String, String> attributes = attributes(edge.group(3));
                String source = unescape(edge.group(1));
                String target = unescape(edge.group(2));
                // A value "a;b" becomes [a, b], while a missing or empty value gives an empty
                // immutable list.
                String triggers = attributes.getOrDefault("triggers", "");
                graph.nodes.add(source);
                graph.nodes.add(target);
                graph.transitions.add(new Transition(source, target,
                        attributes.getOrDefault("label", ""),
                        triggers.isEmpty() ? List.of() : Arrays.asList(triggers.split(";"))));
                continue;
            }
            Matcher node = NODE.matcher(line);
            if (node.matches()) {
                String name = unescape(node.group(1));
                graph.nodes.add(name);
                // A node becomes a launcher only when its launcher attribute is exactly "true".
                if ("true".equals(attributes(node.group(2)).get("launcher"))) {
                    graph.launchers.add(name);
                }
            }
        }
        return graph;
    }

    public static Map<String, List<String>> parseDotFile(String filePath) throws Exception {
        return parse(Path.of(filePath)).adjacency();
    }

    /**
     * With no bracket group the map is empty, and a key that appears twice keeps its last value.
     */
    private static Map<String, String> attributes(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        Matcher m = ATTRIBUTE.matcher(raw);
        while (m.find()) {
            result.put(m.group(1), unescape(m.group(2)));
        }
        return result;
    }

    /**
     * Turns \" into " and then \\ into \, for ids and attribute values alike.
     */
    private static String unescape(String s) {
        return s.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
