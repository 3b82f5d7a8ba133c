/*
 * Tests WTGParser on a DOT window transition graph. It checks that nodes keep the order in which
 * they are first seen, that a node is a launcher only with launcher="true" in quotes, that edge
 * triggers split on ';', and that escaped quotes and backslashes in ids are decoded. parseDotFile
 * is checked to return the plain source-to-targets map.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WTGParserTest {

    @TempDir
    Path dir;

    @Test
    void readsNodesLaunchersTransitionsAndEscapes() throws Exception {
        // After Java unescaping, the file holds the id "a.Q\"x\\y", which the parser must decode
        // to a.Q"x\y.
        Path file = Files.writeString(dir.resolve("wtg.dot"), String.join("\n",
                "digraph WTG {",
                "  \"a.Main\" [label=\"Main\", launcher=\"true\"];",
                "  \"a.Side\" [label=\"Side\", launcher=true];",
                "  \"a.Q\\\"x\\\\y\" [label=\"Q\"];",
                "",
                "  \"a.Main\" -> \"a.Detail\" [label=\"onClick, run\", triggers=\"<a.Main: void onClick()>;<a.R: void run()>\"];",
                "  \"a.Detail\" -> \"a.Q\\\"x\\\\y\" [label=\"go\", triggers=\"\"];",
                "}"));

        WTGParser.Graph graph = WTGParser.parse(file);
        // a.Detail is only ever an edge target, yet it becomes a node, placed after the declared
        // ones.
        assertEquals(List.of("a.Main", "a.Side", "a.Q\"x\\y", "a.Detail"), List.copyOf(graph.nodes));
        // a.Side's unquoted launcher=true is not taken as a launcher.
        assertEquals(Set.of("a.Main"), graph.launchers);
        WTGParser.Transition first = graph.transitions.get(0);
        assertEquals(List.of("a.Main", "a.Detail", "onClick, run"), List.of(first.source, first.target, first.label));
        assertEquals(List.of("<a.Main: void onClick()>", "<a.R: void run()>"), first.triggers);
        // An empty triggers value gives an empty list, not a list holding one empty string.
        assertEquals(List.of(), graph.transitions.get(1).triggers);

        // Only sources with outgoing edges appear as keys, each with its targets in order.
        assertEquals(Map.of("a.Main", List.of("a.Detail"), "a.Detail", List.of("a.Q\"x\\y")),
                WTGParser.parseDotFile(file.toString()));
    }
}
