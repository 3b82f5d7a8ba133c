/*
 * Checks Main's command-line handling for help and for bad options by running it in a separate JVM
 * and reading its exit status and both output streams.
 */
package com.seltevel.covra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainTest {

    /** Runs Main in its own JVM, since bad arguments end it with System.exit. */
    private static String[] run(String... args) throws Exception {
        // The child runs headless with user.home set to target/test-home, so anything it writes
        // under the home folder stays inside the build directory; it uses Surefire's test
        // classpath when that property is set.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + new File("target/test-home").getAbsolutePath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                Main.class.getName()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).start();
        // stdout is read fully before stderr; the result is {exit status, stdout, stderr} as
        // strings.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out, err};
    }

    @Test
    void helpPrintsUsageAndEndsNormally() throws Exception {
        String[] r = run("--help");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("Usage: java -jar covra.jar"));
    }

    @Test
    void badArgumentsPrintTheMessageAndUsageAndExitWith2() throws Exception {
        // A bad option must exit with status 2, with the message on stderr and the usage on
        // stdout.
        String[] unknown = run("--bogus");
        assertEquals("2", unknown[0]);
        assertTrue(unknown[2].contains("Unknown option: --bogus"));
        assertTrue(unknown[1].contains("Usage:"));

        String[] missing = run("--apk");
        assertEquals("2", missing[0]);
        assertTrue(missing[2].contains("Missing value for --apk"));
    }
}
