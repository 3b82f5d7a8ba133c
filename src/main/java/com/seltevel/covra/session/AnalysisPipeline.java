/*
 * Builds a session's Result in a fixed order: app info and components from the manifest, Soot
 * loading of the APK, class, method and statement ids with the app's Log tags, the window
 * transition graph as a dot file, then JADX. run picks the folder and reuses analysis.json from it
 * when caching is on and the file exists; otherwise it runs analyze and writes the file. The
 * transient paths are filled after both branches, so they never come from JSON. Soot's state is
 * global and G.reset discards any earlier scene, so only one pipeline may run at a time.
 */
package com.seltevel.covra.session;

import com.google.gson.Gson;
import com.seltevel.covra.utils.Constants;
import com.seltevel.covra.utils.JADXDecompiler;
import com.seltevel.covra.utils.WTGGenerator;
import com.sydador.androspecter.files.LibrariesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.Body;
import soot.G;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.jimple.infoflow.android.manifest.IAndroidComponent;
import soot.jimple.infoflow.android.manifest.ProcessManifest;
import soot.options.Options;

/**
 * The analysis behind the loading panel: app info and components from the manifest, the coverage
 * universe from Soot, the window transition graph and the JADX sources. With the cache on, the
 * results live in {@code ~/.covra/cache/<key>/}, keyed by the APK's content and the options;
 * otherwise in a fresh folder under {@link Constants#TMP_FOLDER}.
 */
public class AnalysisPipeline {

    /**
     * The reason given for steps skipped because the results came from the cache.
     */
    private static final String CACHED = "Cached analysis";

    /** The steps in run order, with the title the loading panel shows. */
    public enum Step {
        MANIFEST("Reading the manifest"),
        CODE("Loading the app code"),
        UNIVERSE("Collecting classes, methods and statements"),
        WTG("Building the window transition graph"),
        JADX("Decompiling the sources with JADX");

        public final String title;

        Step(String title) {
            this.title = title;
        }
    }

    /** Told about each step; called on the analysis thread. */
    public interface Listener {
        void started(Step step);

        /**
         * percent runs from 1 to 100 and is only sent when it changes.
         */
        void progress(Step step, int percent);

        void finished(Step step, String detail);

        /**
         * The reason is CACHED, "Turned off" or "Failed".
         */
        void skipped(Step step, String reason);
    }

    /** What a session is built from. The transient fields are not part of the cache. */
    public static class Result {
        public AppInfo app = new AppInfo();
        /** Metric id → every item id of that metric. */
        public Map<String, Set<String>> summary = new LinkedHashMap<>();
        /** The tags the app's android.util.Log calls use. */
        Set<String> logTags = new HashSet<>();
        public transient Path decompiled;
        public transient Path wtgFile;
        public transient Path manifestFile;
        public transient String jadxMessage = "";
        public transient boolean fromCache;

        /** A warning when no Log call of the app uses the session's identifier, else null. */
        public String instrumentationWarning(SessionConfig config) {
            // A tag only needs to contain the identifier, so "ANDROLOG_UI" matches "ANDROLOG".
            if (logTags.stream().anyMatch(tag -> tag.contains(config.logIdentifier))) {
                return null;
            }
            return "The app's code never logs with the identifier \"" + config.logIdentifier + "\". "
                    + "Check that the APK was instrumented with AndroLog and that the identifier is the one "
                    + "it was instrumented with, or no coverage will show.";
        }
    }

    private final SessionConfig config;
    private final Listener listener;

    public AnalysisPipeline(SessionConfig config, Listener listener) {
        this.config = config;
        this.listener = listener;
    }

    /** Runs every step; a broken APK ends in an exception. */
    public Result run() throws Exception {
        Path folder;
        // A cache folder is fixed per key, so a later run finds analysis.json and jadx again. A
        // temp folder is new every time, so nothing is reused from it.
        if (config.useCache) {
            folder = Files.createDirectories(Path.of(Constants.HOME_FOLDER, "cache", cacheKey()));
        } else {
            folder = Files.createTempDirectory(Files.createDirectories(Path.of(Constants.TMP_FOLDER)), "analysis-");
        }
        Path cache = folder.resolve("analysis.json");
        Result result;
        if (config.useCache && Files.isRegularFile(cache)) {
            result = new Gson().fromJson(Files.readString(cache), Result.class);
            result.fromCache = true;
            for (Step step : List.of(Step.MANIFEST, Step.CODE, Step.UNIVERSE, Step.WTG)) {
                listener.skipped(step, CACHED);
            }
        } else {
            result = analyze(folder);
            // Written last, so an analysis that failed half way is not reused.
            Files.writeString(cache, new Gson().toJson(result));
        }
        // Set on both paths because the dot file lives in the folder, cached or not.
        result.wtgFile = folder.resolve("wtg.dot");
        decompile(result, folder);
        return result;
    }

    /** SHA-256 of the APK, then the options that change the results. */
    private String cacheKey() throws Exception {
        // The APK is streamed through the digest rather than read into memory.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(Files.newInputStream(Path.of(config.apkPath)), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        // For example "<hex>-libraries-jadx" when both options are on, so the same APK with other
        // options gets its own folder.
        return HexFormat.of().formatHex(digest.digest()) + (config.includeLibraries ? "-libraries" : "")
                + (config.useJadx ? "-jadx" : "");
    }

    private Result analyze(Path folder) throws IOException {
        Result result = new Result();
        // The get calls below for classes, methods, statements and the component kinds rely on
        // these names being among the metrics.
        for (String metric : Constants.METRICS) {
            result.summary.put(metric, new LinkedHashSet<>());
        }

        listener.started(Step.MANIFEST);
        Map<String, Set<String>> components = new LinkedHashMap<>();
        // try-with-resources closes the manifest before Soot loads the APK.
        try (ProcessManifest manifest = new ProcessManifest(config.apkPath)) {
            AppInfo app = result.app;
            app.packageName = manifest.getPackageName() == null ? "" : manifest.getPackageName();
            app.versionName = manifest.getVersionName() == null ? "" : manifest.getVersionName();
            // The manifest gives -1 for missing values; AppInfo uses 0.
            app.versionCode = Math.max(0, manifest.getVersionCode());
            app.minSdk = Math.max(0, manifest.getMinSdkVersion());
            app.targetSdk = Math.max(0, manifest.getTargetSdkVersion());
            // Component names are keyed by the metric id they are later added under.
            components.put("activities", names(manifest, manifest.getActivities()));
            components.put("services", names(manifest, manifest.getServices()));
            components.put("broadcast-receivers", names(manifest, manifest.getBroadcastReceivers()));
            components.put("content-providers", names(manifest, manifest.getContentProviders()));
        }
        listener.finished(Step.MANIFEST, (result.app.packageName + " " + result.app.versionName).trim());

        listener.started(Step.CODE);
        // Clears Soot's singletons, including Options and Scene, left by an earlier analysis; the
        // options below must be set after this call.
        G.reset();
        Options.v().set_src_prec(Options.src_prec_apk);
        Options.v().set_process_dir(Collections.singletonList(config.apkPath));
        Options.v().set_android_jars(config.platformsPath);
        // Phantom references let classes that refer to framework or missing classes still load.
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_whole_program(true);
        Options.v().set_output_format(Options.output_format_none);
        Options.v().set_process_multiple_dex(true);
        Scene.v().loadNecessaryClasses();
        List<SootClass> classes = new ArrayList<>();
        for (SootClass sc : Scene.v().getApplicationClasses()) {
            // Phantom classes have no code, and library classes are dropped unless
            // includeLibraries is on.
            if (!sc.isPhantom() && (config.includeLibraries || !LibrariesManager.v().isLibrary(sc))) {
                classes.add(sc);
            }
        }
        listener.finished(Step.CODE, classes.size() + " classes");

        listener.started(Step.UNIVERSE);
        Set<String> statements = result.summary.get("statements");
        // Starting at -1 makes sure the first percentage is always sent.
        int reported = -1;
        for (int i = 0; i < classes.size(); i++) {
            SootClass sc = classes.get(i);
            result.summary.get("classes").add(sc.getName());
            for (SootMethod sm : new ArrayList<>(sc.getMethods())) {
                // Abstract and native methods have no body and are not counted as methods.
                if (!sm.isConcrete()) continue;
                result.summary.get("methods").add(sm.getSignature());
                Body body;
                try {
                    // A body that cannot be built drops only this method's statements; the method
                    // itself stays counted.
                    body = sm.retrieveActiveBody();
                } catch (RuntimeException e) {
                    continue;
                }
                // Statement ids: <signature>|<jimple statement>|<index in the body's units>.
                int index = 0;
                // Locals belong to one body, so the constant map starts empty for each method.
                Map<Value, String> strings = new HashMap<>();
                for (Unit unit : body.getUnits()) {
                    // The index tells apart identical jimple text in one method, such as two
                    // "return" units at 3 and 7.
                    statements.add(sm.getSignature() + "|" + unit + "|" + index++);
                    // Every unit of a jimple body is a Stmt.
                    recordLogTag((Stmt) unit, strings, result.logTags);
                }
            }
            // For example, after 3 of 7 classes this gives 300 / 7 = 42. With no classes the loop
            // does not run, so there is no division by zero.
            int percent = (i + 1) * 100 / classes.size();
            if (percent != reported) {
                reported = percent;
                listener.progress(Step.UNIVERSE, percent);
            }
        }
        for (Map.Entry<String, Set<String>> entry : components.entrySet()) {
            for (String name : entry.getValue()) {
                // A component whose class was not loaded gives null here and is kept, since it
                // cannot be checked as a library.
                SootClass sc = Scene.v().getSootClassUnsafe(name, false);
                if (config.includeLibraries || sc == null || !LibrariesManager.v().isLibrary(sc)) {
                    result.summary.get(entry.getKey()).add(name);
                }
            }
        }
        listener.finished(Step.UNIVERSE, statements.size() + " statements");

        listener.started(Step.WTG);
        Path wtg = folder.resolve("wtg.dot");
        WTGGenerator.generateToDot(wtg.toString(), config.apkPath);
        // Counts transitions as the dot lines holding an "->" edge.
        long edges = Files.readAllLines(wtg).stream().filter(line -> line.contains("->")).count();
        listener.finished(Step.WTG, edges + " transitions");
        return result;
    }

    private static Set<String> names(ProcessManifest manifest, Iterable<? extends IAndroidComponent> components) {
        Set<String> names = new LinkedHashSet<>();
        for (IAndroidComponent component : components) {
            // Components without a name are skipped. expandClassName turns the manifest's name,
            // which may be relative to the package, into the class name used in the summary.
            if (component.getNameString() != null) {
                names.add(manifest.expandClassName(component.getNameString()));
            }
        }
        return names;
    }

    /**
     * Adds the tag of an android.util.Log call, given as a constant or as a local that was last
     * assigned one ({@code strings} holds those locals).
     */
    private static void recordLogTag(Stmt stmt, Map<Value, String> strings, Set<String> tags) {
        // Only assignments of string constants are recorded, so a local maps to the last constant
        // assigned to it in unit order.
        if (stmt instanceof AssignStmt && ((AssignStmt) stmt).getRightOp() instanceof StringConstant) {
            strings.put(((AssignStmt) stmt).getLeftOp(), ((StringConstant) ((AssignStmt) stmt).getRightOp()).value);
        } else if (stmt.containsInvokeExpr()) {
            InvokeExpr ie = stmt.getInvokeExpr();
            // Any Log method with at least one argument counts, and its first argument is taken as
            // the tag.
            if (ie.getArgCount() > 0 && ie.getMethodRef().getDeclaringClass().getName().equals("android.util.Log")) {
                Value tag = ie.getArg(0);
                String value = tag instanceof StringConstant ? ((StringConstant) tag).value : strings.get(tag);
                if (value != null) tags.add(value);
            }
        }
    }

    /**
     * Runs JADX into {@code folder/jadx} unless an earlier start already did. A failure only
     * fills {@code jadxMessage}: the session goes on without sources.
     */
    private void decompile(Result result, Path folder) {
        if (!config.useJadx) {
            listener.skipped(Step.JADX, "Turned off");
            return;
        }
        Path out = folder.resolve("jadx");
        // An existing jadx folder can only be found in a cache folder, since a temp folder is
        // always new.
        if (Files.isDirectory(out)) {
            listener.skipped(Step.JADX, CACHED);
        } else {
            listener.started(Step.JADX);
            // Moved into place once complete, so a failed run is never taken for a cached one.
            Path partial = folder.resolve("jadx.partial");
            try {
                JADXDecompiler.v().decompile(config.apkPath, partial.toFile());
                // Only reached after JADX succeeds, so the jadx folder never holds a partial run.
                Files.move(partial, out);
            } catch (IOException e) {
                // Only an IOException is turned into a message; other exceptions leave run().
                result.jadxMessage = e.getMessage();
                listener.skipped(Step.JADX, "Failed");
                return;
            }
            listener.finished(Step.JADX, null);
        }
        // Set both after a fresh run and for cached output.
        result.decompiled = out.resolve("sources");
        Path manifest = out.resolve("resources").resolve("AndroidManifest.xml");
        // Null when JADX wrote no decoded manifest.
        result.manifestFile = Files.isRegularFile(manifest) ? manifest : null;
    }
}
