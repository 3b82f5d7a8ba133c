/*
 * Compiles Java sources against the android-16 android.jar and runs WTGGenerator's main in a
 * separate JVM on the compiled classes. It then parses the DOT file that main writes, using
 * WTGParser. The first test uses the sample app sources and expects three activity nodes and two
 * transitions, with MainActivity's transition triggered by its anonymous listener's onClick. The
 * second writes a small app whose startActivity calls sit in mutually recursive helpers, or take
 * an intent from a factory through a chain of addFlags calls, and expects every
 * activity-to-activity edge.
 */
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
        List<Path> sources;
        try (Stream<Path> files = Files.walk(TestSupport.STUBS.resolve("sample-app/src"))) {
            // Only the .java files under sample-app/src are compiled.
            sources = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        WTGParser.Graph graph = generate(sources);
        // Sorted before comparing, since the graph's node order is not checked; BootReceiver,
        // NotesProvider and SyncService are not activities and must not appear.
        assertEquals(List.of("com.example.sample.AboutActivity", "com.example.sample.DetailActivity",
                "com.example.sample.MainActivity"), graph.nodes.stream().sorted().toList());
        // The two edges are MainActivity to DetailActivity and DetailActivity to AboutActivity;
        // the startService calls to SyncService add none.
        assertEquals(2, graph.transitions.size());
        WTGParser.Transition main = graph.transitions.stream()
                .filter(t -> t.source.equals("com.example.sample.MainActivity")).findFirst().orElseThrow();
        assertEquals("com.example.sample.DetailActivity", main.target);
        // The trigger is the onClick of the anonymous listener, which javac names MainActivity$1
        // and which is where startActivity is called, rather than onCreate, which only installs
        // the listener.
        assertEquals(List.of("<com.example.sample.MainActivity$1: void onClick(android.view.View)>"), main.triggers);
    }

    /** Transitions reached through mutually recursive helpers, and an intent factory first met past the depth limit. */
    @Test
    void recursiveHelpersAndAFactoryReachedDeepFirstKeepTheirEdges() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        // a and b call each other, so Main.go reaches a and then b, while Detail.go reaches b and
        // then a; each activity's edges to About and Far must be found through this cycle of
        // calls.
        Files.writeString(src.resolve("Nav.java"), String.join("\n",
                "package w;",
                "import android.app.Activity;",
                "import android.content.Intent;",
                "class Nav {",
                "    static void a(Activity x) { x.startActivity(new Intent(x, About.class)); if (x.isFinishing()) b(x); }",
                "    static void b(Activity x) { x.startActivity(new Intent(x, Far.class)); if (x.isChild()) a(x); }",
                "    static Intent make(Activity x) { return new Intent(x, Made.class); }",
                "}"));
        Files.writeString(src.resolve("Main.java"), String.join("\n",
                "package w;",
                "public class Main extends android.app.Activity {",
                "    public void go() { Nav.a(this); }",
                "    public void open() {",
                "        startActivity(Nav.make(this).addFlags(1).addFlags(2).addFlags(3).addFlags(4).addFlags(5).addFlags(6));",
                "        startActivity(Nav.make(this));",
                "    }",
                "}"));
        Files.writeString(src.resolve("Detail.java"),
                "package w; public class Detail extends android.app.Activity { public void go() { Nav.b(this); } }");
        // Empty Activity subclasses, so About, Far and Made are activities the graph can target.
        for (String name : List.of("About", "Far", "Made")) {
            Files.writeString(src.resolve(name + ".java"), "package w; public class " + name + " extends android.app.Activity {}");
        }
        List<Path> sources;
        try (Stream<Path> files = Files.list(src)) {
            sources = files.toList();
        }
        WTGParser.Graph graph = generate(sources);
        // Nav is not an activity, so each edge is expected from the activity whose method enters
        // Nav; Detail has no edge to Made because it never calls make.
        assertEquals(List.of("w.Detail -> w.About", "w.Detail -> w.Far", "w.Main -> w.About", "w.Main -> w.Far", "w.Main -> w.Made"),
                graph.transitions.stream().map(t -> t.source + " -> " + t.target).sorted().toList());
    }

    /** Compiles the sources against android.jar and reads back the graph that the main entry point writes of them. */
    private WTGParser.Graph generate(List<Path> sources) throws Exception {
        String androidJar = TestSupport.platforms().resolve("android-16/android.jar").toString();
        List<String> javac = new ArrayList<>(List.of("--release", "8", "-nowarn", "-cp", androidJar,
                "-d", dir.resolve("classes").toString()));
        sources.forEach(p -> javac.add(p.toString()));
        // All sources are compiled in one javac call into the classes folder; a result of 0 means
        // success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));

        Path dot = dir.resolve("wtg.dot");
        // The child JVM uses the running JVM's java, with Surefire's test class path when that
        // property is set, since under Surefire java.class.path can name only its booter jar;
        // outside Surefire java.class.path is used.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                WTGGenerator.class.getName(), dir.resolve("classes").toString(), dot.toString())
                .redirectErrorStream(true);
        // Points the generator at the same android.jar the sources were compiled against.
        builder.environment().put("ANDROID_JAR_PATH", androidJar);
        Process p = builder.start();
        // Standard error is merged into this stream, and reading it to the end before waitFor
        // keeps the child from blocking on a full pipe; the text then serves as the failure
        // message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // The success line must name the same DOT path passed as the second argument.
        assertTrue(out.contains("WTG generated successfully at: " + dot), out);
        return WTGParser.parse(dot);
    }
}
