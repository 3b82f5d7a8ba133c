package com.seltevel.covra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.utils.WTGParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WTGGeneratorTest {

    @TempDir
    Path dir;

    /** Runs the main entry point in its own JVM, since ANDROID_JAR_PATH is read from the environment. */
    @Test
    void mainWritesTheGraphOfCompiledClasses() throws Exception {
        String androidJar = TestSupport.platforms().resolve("android-16/android.jar").toString();
        List<String> javac = new ArrayList<>(List.of("--release", "8", "-nowarn", "-cp", androidJar,
                "-d", dir.resolve("classes").toString()));
        try (Stream<Path> sources = Files.walk(TestSupport.STUBS.resolve("sample-app/src"))) {
            sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

        Path dot = dir.resolve("wtg.dot");
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                WTGGenerator.class.getName(), dir.resolve("classes").toString(), dot.toString())
                .redirectErrorStream(true);
        builder.environment().put("ANDROID_JAR_PATH", androidJar);
        Process p = builder.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("WTG generated successfully at: " + dot), out);

        WTGParser.Graph graph = WTGParser.parse(dot);
        assertEquals(List.of("com.example.sample.AboutActivity", "com.example.sample.DetailActivity",
                "com.example.sample.MainActivity"), graph.nodes.stream().sorted().toList());
        assertEquals(2, graph.transitions.size());
        WTGParser.Transition main = graph.transitions.stream()
                .filter(t -> t.source.equals("com.example.sample.MainActivity")).findFirst().orElseThrow();
        assertEquals("com.example.sample.DetailActivity", main.target);
        assertEquals(List.of("<com.example.sample.MainActivity$1: void onClick(android.view.View)>"), main.triggers);
    }
}
