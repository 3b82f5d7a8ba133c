/*
 * Exercises the shared log parser on a growing temporary log file written in logcat line format.
 * Each parseLogs call must read only what was appended, keep only entries with the configured tag,
 * and report whether anything new was found. The test also checks that reset empties all seven
 * metric sets, that a truncated file is read again from its start, and that a line counts only
 * once its newline has been written. The parser is reset in finally because its single instance is
 * shared with other tests.
 */
package com.seltevel.covra.androlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogParserTest {

    private static String line(String tag, String entry) {
        // Builds a line such as "12-15 10:00:00.103  4242  4242 I COVRA   : CLASS=c.C", with the
        // entry after the colon.
        return "12-15 10:00:00.103  4242  4242 I " + tag + "   : " + entry;
    }

    @Test
    void readsOnlyAppendedLinesOfTheIdentifierAndStartsOverOnResetOrTruncation(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("cov.log");
        String statement = "<a.A: void m()>|$r1 = new a.B|1";
        Files.write(log, List.of("--------- beginning of main", line("COVRA", "METHOD=<a.A: void m()>"),
                line("OTHER", "CLASS=b.B"), line("COVRA", "STATEMENT=" + statement + "  ")));
        LogParser parser = LogParser.v();
        parser.reset();
        parser.setLogIdentifier("COVRA");
        try {
            assertTrue(parser.parseLogs(log.toString()));
            assertEquals(Set.of("<a.A: void m()>"), parser.getLogSummary().get("methods"));
            assertEquals(Set.of(statement), parser.getLogSummary().get("statements"));
            assertEquals(Set.of(), parser.getLogSummary().get("classes"));
            // Parsing again with nothing appended must report false.
            assertFalse(parser.parseLogs(log.toString()));

            Files.write(log, List.of(line("COVRA", "METHOD=<a.A: void m()>")), StandardOpenOption.APPEND);
            // An appended entry that is already known adds nothing, so the result is false again.
            assertFalse(parser.parseLogs(log.toString()));
            Files.write(log, List.of(line("COVRA", "ACTIVITY=a.Main"), line("COVRA", "SERVICE=a.Sync"),
                    line("COVRA", "BROADCASTRECEIVER=a.Boot"), line("COVRA", "CONTENTPROVIDER=a.Notes")),
                    StandardOpenOption.APPEND);
            assertTrue(parser.parseLogs(log.toString()));
            assertEquals(Set.of("a.Main"), parser.getLogSummary().get("activities"));
            assertEquals(Set.of("a.Sync"), parser.getLogSummary().get("services"));
            assertEquals(Set.of("a.Boot"), parser.getLogSummary().get("broadcast-receivers"));
            assertEquals(Set.of("a.Notes"), parser.getLogSummary().get("content-providers"));

            parser.reset();
            assertEquals(7, parser.getLogSummary().size());
            assertTrue(parser.getLogSummary().values().stream().allMatch(Set::isEmpty));
            assertTrue(parser.parseLogs(log.toString()));
            assertEquals(Set.of("a.Main"), parser.getLogSummary().get("activities"));

            // Rewriting the file with a single line leaves it shorter than what was already read,
            // which must make reading restart from the start.
            Files.write(log, List.of(line("COVRA", "CLASS=c.C")));
            assertTrue(parser.parseLogs(log.toString()));
            assertEquals(Set.of("c.C"), parser.getLogSummary().get("classes"));

            // A line written in two parts counts once its newline has arrived.
            String method = line("COVRA", "METHOD=<c.C: void run()>");
            // The first 55 characters end inside the method signature, so this part has no newline
            // and must not be counted yet.
            Files.writeString(log, method.substring(0, 55), StandardOpenOption.APPEND);
            assertFalse(parser.parseLogs(log.toString()));
            Files.writeString(log, method.substring(55) + "\n", StandardOpenOption.APPEND);
            assertTrue(parser.parseLogs(log.toString()));
            assertTrue(parser.getLogSummary().get("methods").contains("<c.C: void run()>"));
        } finally {
            parser.reset();
        }
    }
}
