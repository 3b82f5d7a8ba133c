/*
 * Checks that AnalysisPipeline leaves classes of listed libraries out of its summary unless
 * includeLibraries is set, and that changing that option alone does not let a cached result be
 * reused. The test empties the cache folder and builds a copy of the sample APK with an extra dex
 * holding okio.Buffer. It then runs the pipeline twice on one SessionConfig with useCache on,
 * first without libraries and then with them. run turns the listener's started, finished and
 * skipped calls into strings in a list, so the second run can be checked for a cache skip.
 */
package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.utils.Constants;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soot.G;
import soot.PackManager;
import soot.Scene;
import soot.options.Options;

class AnalysisPipelineTest {

    @TempDir
    Path dir;

    @Test
    void libraryCodeIsLeftOutUnlessIncludedAndTheOptionsKeyTheCache() throws Exception {
        Path apk = sampleWithLibraryClass();
        // Every entry under HOME_FOLDER/cache is removed first, so neither run can be served from
        // a result cached by an earlier test or session; createDirectories lets the listing
        // succeed when the folder does not exist yet.
        try (Stream<Path> cached = Files.list(Files.createDirectories(Path.of(Constants.HOME_FOLDER, "cache")))) {
            for (Path folder : cached.toList()) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    // Walking in reverse order visits children before their parent, so each folder
                    // is already empty when Files.delete reaches it; a plain file in the cache
                    // folder is walked as itself and deleted too.
                    for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
        }
        SessionConfig config = TestSupport.sampleSession(dir.resolve("coverage.log"));
        config.apkPath = apk.toString();
        // useCache stays on for both runs, so if the first run's result were reused for the
        // second, fromCache would be true and okio.Buffer would be missing.
        config.useCache = true;

        config.includeLibraries = false;
        AnalysisPipeline.Result appOnly = run(config, new ArrayList<>());
        assertFalse(appOnly.summary.get("classes").contains("okio.Buffer"));
        assertEquals(7, appOnly.summary.get("classes").size());
        assertEquals(130, appOnly.summary.get("statements").size());

        config.includeLibraries = true;
        List<String> events = new ArrayList<>();
        AnalysisPipeline.Result withLibraries = run(config, events);
        assertFalse(withLibraries.fromCache);
        // The reason text is part of the recorded string, so this looks for a skip of the CODE
        // step with the cached-analysis reason; the event list doubles as the failure message.
        assertFalse(events.contains("skipped CODE Cached analysis"), events.toString());
        assertTrue(withLibraries.summary.get("classes").contains("okio.Buffer"));
        assertTrue(withLibraries.summary.get("methods").contains("<okio.Buffer: int size()>"));
        // 8 is the app-only count of 7 plus okio.Buffer, so no class other than the added one may
        // enter when libraries are included.
        assertEquals(8, withLibraries.summary.get("classes").size());
    }

    /**
     * Builds a pipeline whose listener appends "started", "finished" and "skipped" entries to
     * events in call order, with the step name and, for skips, the reason; progress calls are
     * dropped.
     */
    private static AnalysisPipeline.Result run(SessionConfig config, List<String> events) throws Exception {
        return new AnalysisPipeline(config, new AnalysisPipeline.Listener() {
            @Override
            public void started(AnalysisPipeline.Step step) {
                events.add("started " + step);
            }

            @Override
            public void progress(AnalysisPipeline.Step step, int percent) {
            }

            @Override
            public void finished(AnalysisPipeline.Step step, String detail) {
                events.add("finished " + step);
            }

            @Override
            public void skipped(AnalysisPipeline.Step step, String reason) {
                events.add("skipped " + step + " " + reason);
            }
        }).run();
    }

    /** The sample APK with a second dex holding okio.Buffer, a class of a listed library. */
    private Path sampleWithLibraryClass() throws Exception {
        Path source = Files.createDirectories(dir.resolve("src/okio")).resolve("Buffer.java");
        Files.writeString(source, "package okio; public class Buffer { public int size() { return 0; } }");
        Path classes = dir.resolve("classes");
        // javac's run returns 0 on success; with -d it writes classes/okio/Buffer.class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", classes.toString(), source.toString()));
        // G.reset clears Soot's global singletons, Options and Scene among them, so this
        // conversion starts from default settings whatever Soot ran before in this JVM.
        G.reset();
        Options.v().set_src_prec(Options.src_prec_only_class);
        Options.v().set_process_dir(List.of(classes.toString()));
        Options.v().set_soot_classpath(TestSupport.platforms().resolve("android-16/android.jar").toString());
        // Phantom references let Soot load Buffer even where a class it refers to cannot be
        // resolved from the given class path.
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_output_format(Options.output_format_dex);
        Options.v().set_output_dir(dir.resolve("dex").toString());
        Scene.v().loadNecessaryClasses();
        // writeOutput emits the loaded application classes as dex into the dex folder; the copy
        // below relies on that being a single classes.dex.
        PackManager.v().writeOutput();
        // The shared sample is copied so it stays unchanged for other tests.
        Path apk = Files.copy(TestSupport.SAMPLE_APK, dir.resolve("with-library.apk"));
        // A jar: URI opens the APK as a zip file system, and closing it at the end of the try
        // writes the new entry back into the archive; Files.copy without REPLACE_EXISTING throws
        // if the sample already has a classes2.dex.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + apk.toUri()), Map.of())) {
            Files.copy(dir.resolve("dex/classes.dex"), zip.getPath("classes2.dex"));
        }
        return apk;
    }
}
