package com.seltevel.covra.utils;

import com.sydador.androspecter.files.LibrariesManager;
import com.sydador.androspecter.printers.Writer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import soot.ArrayType;
import soot.Body;
import soot.G;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.CastExpr;
import soot.jimple.ClassConstant;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.NewExpr;
import soot.jimple.ReturnStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.jimple.infoflow.android.axml.AXmlAttribute;
import soot.jimple.infoflow.android.axml.AXmlNode;
import soot.jimple.infoflow.android.manifest.ProcessManifest;
import soot.options.Options;
import soot.tagkit.ConstantValueTag;
import soot.tagkit.Tag;
import soot.toolkits.graph.ExceptionalUnitGraph;
import soot.toolkits.scalar.SimpleLocalDefs;
import soot.toolkits.scalar.SimpleLocalUses;
import soot.toolkits.scalar.UnitValueBoxPair;

/**
 * Builds the Window Transition Graph (WTG) of an Android app.
 *
 * <ul>
 *   <li>Windows (nodes) are the declared Activities of the manifest when it
 *       parses, falling back to a class hierarchy scan otherwise.</li>
 *   <li>Transitions (edges) come from per-method target resolution:
 *       <ul>
 *         <li>intents are resolved through the local definitions and uses
 *             (new Intent, setClass/setClassName, setComponent, setAction,
 *             launch(...), ComponentName construction), following
 *             intent-returning factory methods;</li>
 *         <li>an intent-filter action index from the manifest resolves
 *             action-based intents to the Activities that declare that
 *             action;</li>
 *         <li>each method's outgoing transitions are summarized (through its
 *             callees) and attributed to its owner Activities, found through
 *             enclosing classes, subclasses and instantiating methods.</li>
 *       </ul></li>
 * </ul>
 */
public class WTGGenerator {

    private static final String INTENT_CLASS = "android.content.Intent";
    private static final String COMPONENT_NAME_CLASS = "android.content.ComponentName";
    private static final String ACTIVITY_CLASS = "android.app.Activity";

    /**
     * A transition edge, deduplicated by target.
     */
    private static class Edge {
        final String target;
        final String methodSignature;

        Edge(String target, String methodSignature) {
            this.target = target;
            this.methodSignature = methodSignature;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Edge)) return false;
            Edge edge = (Edge) o;
            // Equality and hash use only the target, so two edges to the same Activity from
            // different methods count as one element in a set.
            return Objects.equals(target, edge.target);
        }

        @Override
        public int hashCode() {
            return Objects.hash(target);
        }
    }

    // ------------------------------------------------------------------
    // Pipeline configuration
    // ------------------------------------------------------------------

    private static final Set<String> TRANSITION_METHODS = new HashSet<>(Arrays.asList(
            "startActivity", "startActivityForResult", "startActivityIfNeeded",
            "startActivities", "startActivityFromFragment", "startActivityFromChild",
            "startNextMatchingActivity", "launch", "getActivity", "getActivities",
            "addNextIntent", "addNextIntentWithParentStack"
    ));

    /**
     * Framework action prefixes; actions starting with them are not resolved
     * through the manifest's intent-filter index.
     */
    private static final Set<String> FRAMEWORK_ACTION_PREFIXES = new HashSet<>(Arrays.asList(
            "android.intent.action.", "android.settings.", "android.media.action."
    ));

    /**
     * Longest chain an intent may follow (through factories and local copies).
     */
    private static final int MAX_DEPTH = 6;

    /**
     * Non-alias Activities of the manifest; null when it could not be parsed.
     */
    private final Set<String> declaredActivities;

    /**
     * Launchable Activities of the manifest (aliases mapped to their target).
     * Nodes in this set get a {@code launcher="true"} attribute.
     */
    private final Set<String> launcherActivities;

    /** Manifest Activities by intent-filter action. */
    private final Map<String, Set<String>> actionToActivities;

    /** Alias name → target class (startActivity to the alias resolves to the target). */
    private final Map<String, String> aliasToTarget;

    /**
     * Windows (nodes): the declared Activities when available, otherwise
     * application classes that subclass android.app.Activity.
     */
    private final Set<String> windows = new LinkedHashSet<>();

    /** Transition targets found at each method's own intent sites. */
    private final Map<SootMethod, Set<String>> directTargets = new HashMap<>();

    /** Application-class callees per method. */
    private final Map<SootMethod, Set<SootMethod>> callees = new HashMap<>();

    /** Application-class instantiations: class → creator methods (new or static factory). */
    private final Map<SootClass, Set<SootMethod>> instantiators = new HashMap<>();

    /** Owner windows per application class. */
    private final Map<SootClass, Set<String>> owners = new HashMap<>();

    /** Memoized transitive summaries per method: target → origin methods. */
    private final Map<SootMethod, Map<String, Set<SootMethod>>> summaries = new HashMap<>();

    /**
     * Depth of each memoized summary that MAX_DEPTH cut short; such a summary serves calls at that
     * depth or deeper.
     */
    private final Map<SootMethod, Integer> summaryDepths = new HashMap<>();

    /** Set by summary when a walk stopped at MAX_DEPTH. */
    private boolean depthCut;

    /** Set by summary to the shallowest call-path depth of a callee skipped as a revisit. */
    private int revisitDepth = Integer.MAX_VALUE;

    /** Memoized factory resolutions (intent-returning methods). */
    private final Map<SootMethod, Set<String>> factoryCache = new HashMap<>();

    /** Final edges: source → target → triggering method signatures. */
    private final Map<String, Map<String, Set<String>>> edges = new TreeMap<>();

    private WTGGenerator(String apkPath) {
        Set<String> declared = null;
        Set<String> launchers = new LinkedHashSet<>();
        Map<String, Set<String>> actions = new HashMap<>();
        Map<String, String> aliases = new HashMap<>();
        if (apkPath != null) {
            // On any exception only declared is reset to null; launchers, actions and aliases keep
            // whatever was collected before the failure.
            try (ProcessManifest manifest = new ProcessManifest(apkPath)) {
                declared = new LinkedHashSet<>();
                for (AXmlNode node : manifest.getAllActivities()) {
                    String name = attribute(node, "name");
                    if (name == null) continue;
                    name = manifest.expandClassName(name);
                    // Aliases are not windows themselves; their intent-filter
                    // actions are mapped to the target Activity.
                    String target = name;
                    if (ProcessManifest.isAliasActivity(node)) {
                        String targetActivity = attribute(node, "targetActivity");
                        // An alias without targetActivity is skipped entirely, including its
                        // intent-filter actions.
                        if (targetActivity == null) continue;
                        target = manifest.expandClassName(targetActivity);
                        aliases.put(name, target);
                    } else {
                        declared.add(name);
                    }
                    // Copied into an effectively final local so the computeIfAbsent lambda below
                    // can capture it.
                    final String finalTarget = target;
                    for (AXmlNode filter : node.getChildrenWithTag("intent-filter")) {
                        for (AXmlNode action : filter.getChildrenWithTag("action")) {
                            String actionName = attribute(action, "name");
                            if (actionName != null) {
                                actions.computeIfAbsent(actionName, k -> new LinkedHashSet<>()).add(finalTarget);
                            }
                        }
                    }
                }
                // Launchable nodes may be aliases; mapping them to their target puts the launcher
                // attribute on a real window node. This relies on the aliases map being complete
                // from the loop above.
                for (AXmlNode node : manifest.getLaunchableActivityNodes()) {
                    String name = attribute(node, "name");
                    if (name == null) continue;
                    name = manifest.expandClassName(name);
                    launchers.add(aliases.getOrDefault(name, name));
                }
            } catch (Exception e) {
                Writer.v().pwarning("Could not read the manifest for the WTG (" + e.getMessage() + "), falling back to class hierarchy.");
                declared = null;
            }
        }
        this.declaredActivities = declared;
        this.launcherActivities = launchers;
        this.actionToActivities = actions;
        this.aliasToTarget = aliases;
    }

    /**
     * Main method to run the WTG generation.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java WTGGenerator <app_classpath> <output_dot_path>");
            System.exit(1);
        }
        String appClassPath = args[0];
        String outputPath = args[1];
        generateWTG(appClassPath, outputPath);
        System.out.println("WTG generated successfully at: " + outputPath);
    }

    /**
     * Generates the WTG with default resources (no manifest).
     *
     * @param appClassPath Path to the app's classpath.
     * @param outputPath   Output path for the DOT file.
     * @throws IOException if an I/O error occurs.
     */
    public static void generateWTG(String appClassPath, String outputPath) throws IOException {
        initializeSoot(appClassPath);
        Scene.v().loadNecessaryClasses();
        generateToDot(outputPath);
    }

    /**
     * Generates the WTG using a previously set up Soot environment
     * (no manifest).
     *
     * @param outputPath Output path for the DOT file.
     * @throws IOException if an I/O error occurs.
     */
    public static void generateToDot(String outputPath) throws IOException {
        generateToDot(outputPath, null);
    }

    /**
     * Generates the WTG using a previously set up Soot environment and the
     * APK's manifest for the Activity list and the entry points.
     *
     * @param outputPath Output path for the DOT file.
     * @param apkPath    Path to the APK (for the manifest); null to fall back.
     * @throws IOException if an I/O error occurs.
     */
    public static void generateToDot(String outputPath, String apkPath) throws IOException {
        WTGGenerator generator = new WTGGenerator(apkPath);
        generator.build();
        generator.writeDot(outputPath);
    }

    // ------------------------------------------------------------------
    // Soot setup
    // ------------------------------------------------------------------

    private static void initializeSoot(String appClassPath) {
        // Clears all previous Soot state, so this entry point discards any earlier setup, unlike
        // generateToDot.
        G.reset();
        Options.v().set_prepend_classpath(true);
        Options.v().set_src_prec(Options.src_prec_class);
        Options.v().set_process_dir(Collections.singletonList(appClassPath));
        // If the variable is unset this passes null.
        Options.v().set_soot_classpath(System.getenv("ANDROID_JAR_PATH"));
        Options.v().set_allow_phantom_refs(true);
        Options.v().set_whole_program(true);
        Options.v().set_output_format(Options.output_format_none);
    }

    // ------------------------------------------------------------------
    // WTG construction
    // ------------------------------------------------------------------

    private void build() {
        collectWindows();
        // Library classes are excluded from the analysis unless they are
        // windows themselves.
        List<SootClass> classes = new ArrayList<>();
        for (SootClass sc : Scene.v().getApplicationClasses()) {
            if (sc.isPhantom()) continue;
            if (isLibrary(sc) && !windows.contains(sc.getName())) continue;
            classes.add(sc);
        }
        // 1. Index code: direct transitions, callees, instantiations
        for (SootClass sc : classes) {
            // Iterates over a copy so the loop does not depend on the class's method list staying
            // unchanged while bodies are retrieved.
            for (SootMethod sm : new ArrayList<>(sc.getMethods())) {
                if (sm.isConcrete()) scanMethod(sm);
            }
        }
        // 2. Attribute class owners (transitively through hosts)
        computeOwners(classes);
        // 3. Attribute each method's transitions to its owners.
        for (SootClass sc : classes) {
            // Classes with no owner contribute no edges, however many transitions their methods
            // reach.
            Set<String> classOwners = owners.getOrDefault(sc, Collections.emptySet());
            if (classOwners.isEmpty()) continue;
            for (SootMethod sm : sc.getMethods()) {
                if (!sm.isConcrete()) continue;
                // Plain static methods are only reached through their callers;
                // lambda bodies (compiled as static methods) are the exception.
                if (sm.isStatic() && !isLambdaBody(sm)) continue;
                // A fresh call path per root; memoized summaries are shared across roots.
                Map<String, Set<SootMethod>> targets = summary(sm, new HashMap<>(), 0);
                for (String owner : classOwners) {
                    for (Map.Entry<String, Set<SootMethod>> target : targets.entrySet()) {
                        Set<String> triggers = edges
                                .computeIfAbsent(owner, k -> new TreeMap<>())
                                .computeIfAbsent(target.getKey(), k -> new TreeSet<>());
                        // The recorded trigger is the method holding the intent site, which may be
                        // a callee of sm rather than sm itself.
                        target.getValue().forEach(site -> triggers.add(site.getSignature()));
                    }
                }
            }
        }
    }

    /**
     * Windows: declared Activities (excluding library ones when the app
     * declares any of its own) when the manifest parsed, application
     * Activity subclasses otherwise.
     */
    private void collectWindows() {
        if (declaredActivities != null && !declaredActivities.isEmpty()) {
            // Library Activities are dropped only when at least one non-library Activity exists;
            // if all are library ones, all are kept.
            boolean anyAppActivity = declaredActivities.stream().anyMatch(a -> !isLibraryName(a));
            for (String activity : declaredActivities) {
                if (anyAppActivity && isLibraryName(activity)) continue;
                windows.add(activity);
            }
            return;
        }
        // Also reached when the manifest parsed but declared no non-alias Activity.
        for (SootClass sc : Scene.v().getApplicationClasses()) {
            if (sc.isAbstract() || sc.isInterface() || isLibrary(sc)) continue;
            if (isActivityClass(sc)) windows.add(sc.getName());
        }
    }

    /**
     * Scans one method: records local transition targets, callees and
     * instantiations.
     */
    private void scanMethod(SootMethod sm) {
        Body body;
        try {
            body = sm.hasActiveBody() ? sm.getActiveBody() : sm.retrieveActiveBody();
        } catch (Exception e) {
            return;
        }

        // A cheap first pass: def/use analysis is built only for methods that call something named
        // like a transition method. Matching is by name alone, whatever the declaring class.
        boolean hasTransition = false;
        for (Unit u : body.getUnits()) {
            Stmt stmt = (Stmt) u;
            // Instantiation of application classes (for the owner rule)
            if (stmt instanceof AssignStmt && ((AssignStmt) stmt).getRightOp() instanceof NewExpr) {
                // With false, an unknown class yields null instead of a new phantom class.
                SootClass created = Scene.v().getSootClassUnsafe(
                        ((NewExpr) ((AssignStmt) stmt).getRightOp()).getBaseType().getClassName(), false);
                if (created != null && created.isApplicationClass()) {
                    instantiators.computeIfAbsent(created, k -> new HashSet<>()).add(sm);
                }
            }
            if (!stmt.containsInvokeExpr()) continue;
            InvokeExpr ie = stmt.getInvokeExpr();
            SootMethod callee = resolve(ie);
            if (callee != null && callee.getDeclaringClass().isApplicationClass() && callee.isConcrete()) {
                callees.computeIfAbsent(sm, k -> new HashSet<>()).add(callee);
                // static factory returning its own class counts as instantiation
                if (callee.isStatic()
                        && callee.getReturnType() instanceof RefType
                        && ((RefType) callee.getReturnType()).getClassName()
                        .equals(callee.getDeclaringClass().getName())) {
                    instantiators.computeIfAbsent(callee.getDeclaringClass(), k -> new HashSet<>()).add(sm);
                }
            }
            if (TRANSITION_METHODS.contains(ie.getMethodRef().getName())) {
                hasTransition = true;
            }
        }

        if (!hasTransition) return;
        MethodContext ctx;
        try {
            ctx = new MethodContext(body);
        } catch (Exception e) {
            return;
        }

        Set<String> targets = new LinkedHashSet<>();
        for (Unit u : body.getUnits()) {
            Stmt stmt = (Stmt) u;
            if (!stmt.containsInvokeExpr()) continue;
            InvokeExpr ie = stmt.getInvokeExpr();
            if (!TRANSITION_METHODS.contains(ie.getMethodRef().getName())) continue;
            // Every argument is examined, so an intent can sit in any position of the call.
            for (Value arg : ie.getArgs()) {
                if (isIntentType(arg.getType())) {
                    targets.addAll(resolveIntent(arg, stmt, ctx, 0));
                } else if (arg.getType() instanceof ArrayType
                        && isIntentType(((ArrayType) arg.getType()).getElementType())) {
                    targets.addAll(resolveIntentArray(arg, ctx));
                } else if (arg instanceof Local && "launch".equals(ie.getMethodRef().getName())) {
                    // launch(...) with a local argument of a non-Intent type
                    targets.addAll(resolveIntent(arg, stmt, ctx, 0));
                }
            }
        }
        // Only window names survive, so directTargets never holds non-window targets, and methods
        // with none are absent from the map.
        targets.removeIf(t -> !windows.contains(t));
        if (!targets.isEmpty()) {
            directTargets.put(sm, targets);
        }
    }

    /**
     * Attributes each application class to window Activities: its enclosing
     * class for nested/anonymous/lambda classes, the windows that subclass it,
     * and the owners of the methods that instantiate it. Propagated to a
     * fixpoint (bounded number of rounds).
     */
    private void computeOwners(List<SootClass> classes) {
        Map<String, SootClass> byName = new HashMap<>();
        for (SootClass sc : classes) byName.put(sc.getName(), sc);

        Map<SootClass, Set<String>> subclassWindows = new HashMap<>();
        for (String w : windows) {
            SootClass sc = byName.get(w);
            if (sc == null) continue;
            // A window always owns itself, and it is skipped in the loop below, so its owner set
            // stays just itself.
            owners.computeIfAbsent(sc, k -> new LinkedHashSet<>()).add(w);
            SootClass parent = sc.hasSuperclass() ? sc.getSuperclassUnsafe() : null;
            // The walk stops at the first non-application superclass.
            while (parent != null && parent.isApplicationClass()) {
                subclassWindows.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(w);
                parent = parent.hasSuperclass() ? parent.getSuperclassUnsafe() : null;
            }
        }

        // At most six rounds; owners that need a longer chain of creators or outer classes may
        // stay incomplete.
        for (int iteration = 0; iteration < 6; iteration++) {
            boolean changed = false;
            for (SootClass sc : classes) {
                if (windows.contains(sc.getName())) continue;
                Set<String> newOwners = new LinkedHashSet<>();
                SootClass outer = outerClass(sc, byName);
                if (outer != null) newOwners.addAll(owners.getOrDefault(outer, Collections.emptySet()));
                // application superclasses of windows are owned by those windows
                newOwners.addAll(subclassWindows.getOrDefault(sc, Collections.emptySet()));
                for (SootMethod creator : instantiators.getOrDefault(sc, Collections.emptySet())) {
                    newOwners.addAll(owners.getOrDefault(creator.getDeclaringClass(), Collections.emptySet()));
                }
                // Short-circuits on an empty set, so no empty owner sets are created; addAll reports
                // whether the set grew.
                if (!newOwners.isEmpty() && owners.computeIfAbsent(sc, k -> new LinkedHashSet<>()).addAll(newOwners)) {
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /**
     * Transitive summary of a method: targets reachable from it (through its
     * callees) and the methods whose intent sites reach them. Memoized once
     * the method's callees have been walked, unless a callee above it on the
     * call path was skipped.
     *
     * @param visiting the methods on the current call path, with their depths
     */
    private Map<String, Set<SootMethod>> summary(SootMethod sm, Map<SootMethod, Integer> visiting, int depth) {
        Map<String, Set<SootMethod>> cached = summaries.get(sm);
        if (cached != null && summaryDepths.getOrDefault(sm, 0) <= depth) {
            depthCut |= summaryDepths.containsKey(sm);
            return cached;
        }
        Map<String, Set<SootMethod>> result = new LinkedHashMap<>();
        for (String target : directTargets.getOrDefault(sm, Collections.emptySet())) {
            result.computeIfAbsent(target, k -> new LinkedHashSet<>()).add(sm);
        }
        // Direct targets are always returned. On the depth limit or a revisit, the partial result
        // is returned without being cached.
        if (depth >= MAX_DEPTH || visiting.putIfAbsent(sm, depth) != null) {
            depthCut = true;
            return result;
        }
        boolean outerCut = depthCut;
        int outerRevisit = revisitDepth;
        depthCut = false;
        revisitDepth = Integer.MAX_VALUE;
        for (SootMethod callee : callees.getOrDefault(sm, Collections.emptySet())) {
            // Callees on the current call path are skipped to break recursion cycles.
            Integer onPath = visiting.get(callee);
            if (onPath != null) {
                revisitDepth = Math.min(revisitDepth, onPath);
                continue;
            }
            summary(callee, visiting, depth + 1).forEach((target, sites) ->
                    result.computeIfAbsent(target, k -> new LinkedHashSet<>()).addAll(sites));
        }
        // Removed so other paths through the call graph can walk this method again.
        visiting.remove(sm);
        // A skipped caller's targets are missing here, so only a summary whose skipped callees
        // are itself or below it is kept.
        if (revisitDepth >= depth) {
            summaries.put(sm, result);
            if (depthCut) summaryDepths.put(sm, depth);
            else summaryDepths.remove(sm);
        }
        depthCut |= outerCut;
        revisitDepth = Math.min(revisitDepth, outerRevisit);
        return result;
    }

    // ------------------------------------------------------------------
    // Intent resolution (intra-method, def-use based)
    // ------------------------------------------------------------------

    /** Per-method analysis context. */
    private static final class MethodContext {
        final Body body;
        final SimpleLocalDefs defs;
        final SimpleLocalUses uses;

        MethodContext(Body body) {
            this.body = body;
            // The exceptional graph makes definitions reaching handlers visible to the def/use
            // lookups. Construction can throw, and callers catch it.
            ExceptionalUnitGraph cfg = new ExceptionalUnitGraph(body);
            this.defs = new SimpleLocalDefs(cfg);
            this.uses = new SimpleLocalUses(cfg, defs);
        }
    }

    /**
     * Resolves an intent-valued {@code value} used at {@code at} to activity
     * class names.
     */
    private Set<String> resolveIntent(Value value, Unit at, MethodContext ctx, int depth) {
        Set<String> result = new LinkedHashSet<>();
        // Depth runs from 0 to MAX_DEPTH inclusive, seven levels. Non-local values such as
        // constants or field reads yield nothing.
        if (depth > MAX_DEPTH || !(value instanceof Local)) return result;
        Local local = (Local) value;
        // All reaching definitions are followed, so targets from different branches are unioned.
        for (Unit def : ctx.defs.getDefsOfAt(local, at)) {
            if (!(def instanceof AssignStmt)) continue;
            Value rhs = ((AssignStmt) def).getRightOp();
            // The constructor call is itself a use of the new local, so targetsFromUses also sees
            // the <init> arguments.
            if (rhs instanceof NewExpr && isIntentType(((NewExpr) rhs).getType())) {
                // Intent built locally: collect target-setter calls on it
                result.addAll(targetsFromUses(def, ctx, depth));
            } else if (rhs instanceof Local) {
                result.addAll(resolveIntent(rhs, def, ctx, depth + 1));
            } else if (rhs instanceof CastExpr) {
                result.addAll(resolveIntent(((CastExpr) rhs).getOp(), def, ctx, depth + 1));
            } else if (rhs instanceof InvokeExpr) {
                InvokeExpr ie = (InvokeExpr) rhs;
                // Example: $r2 = $r1.setClass(ctx, B.class) takes B from this call's arguments,
                // then resolves $r1 for targets set earlier.
                if (isIntentClass(ie.getMethodRef().getDeclaringClass())) {
                    // clone()/setters returning this
                    result.addAll(targetsFromIntentCall(ie, def, ctx, depth));
                    if (ie instanceof InstanceInvokeExpr) {
                        result.addAll(resolveIntent(((InstanceInvokeExpr) ie).getBase(), def, ctx, depth + 1));
                    }
                } else {
                    SootMethod callee = resolve(ie);
                    if (callee != null && callee.getDeclaringClass().isApplicationClass() && callee.isConcrete()) {
                        // Follows an application method returning an Intent into its own body.
                        result.addAll(factoryTargets(callee, depth + 1));
                    }
                }
            }
        }
        return result;
    }

    /** Scans the uses of an intent definition for transition-determining calls. */
    private Set<String> targetsFromUses(Unit def, MethodContext ctx, int depth) {
        Set<String> result = new LinkedHashSet<>();
        for (UnitValueBoxPair use : ctx.uses.getUsesOf(def)) {
            Stmt useStmt = (Stmt) use.getUnit();
            if (useStmt.containsInvokeExpr()) {
                InvokeExpr ie = useStmt.getInvokeExpr();
                // Only calls on the intent itself count; calls that take the intent as an argument
                // are ignored here.
                if (ie instanceof InstanceInvokeExpr
                        && ((InstanceInvokeExpr) ie).getBase() == use.getValueBox().getValue()) {
                    result.addAll(targetsFromIntentCall(ie, useStmt, ctx, depth));
                }
            }
            // plain copy: out = in
            if (useStmt instanceof AssignStmt && ((AssignStmt) useStmt).getRightOp() == use.getValueBox().getValue()
                    && depth < MAX_DEPTH) {
                result.addAll(targetsFromUses(useStmt, ctx, depth + 1));
            }
        }
        return result;
    }

    /** Extracts activity names from one intent-mutating call. */
    private Set<String> targetsFromIntentCall(InvokeExpr ie, Unit at, MethodContext ctx, int depth) {
        Set<String> result = new LinkedHashSet<>();
        // Non-Intent methods contribute nothing, even if named like the cases below.
        if (!isIntentClass(ie.getMethodRef().getDeclaringClass())) return result;
        String name = ie.getMethodRef().getName();
        List<Value> args = ie.getArgs();

        switch (name) {
            case "<init>":
                // Every argument is tried as a class constant, which covers Intent(Context,
                // Class).
                for (Value arg : args) {
                    addIfPresent(result, extractClassNameFromValue(arg));
                }
                // Intent(String action, ...): a custom action is resolved
                // through the manifest's intent-filter index; framework
                // actions resolve to nothing.
                if (!args.isEmpty() && args.get(0).getType() instanceof RefType
                        && ((RefType) args.get(0).getType()).getClassName().equals("java.lang.String")) {
                    result.addAll(activitiesForAction(extractStringConstant(args.get(0))));
                }
                break;
            case "setClass":
            case "setClassName":
                // setClass(Context, Class) / setClassName(Context, String)
                if (args.size() >= 2) {
                    // The second argument is tried both as a class constant and as a string,
                    // covering setClass and setClassName.
                    addIfPresent(result, extractClassNameFromValue(args.get(1)));
                    addIfPresent(result, extractStringConstant(args.get(1)));
                }
                break;
            case "setComponent":
                if (!args.isEmpty()) {
                    result.addAll(resolveComponentName(args.get(0), at, ctx));
                }
                break;
            case "setAction":
                if (!args.isEmpty()) {
                    result.addAll(activitiesForAction(extractStringConstant(args.get(0))));
                }
                break;
            default:
                break;
        }
        // aliases resolve to their targetActivity
        Set<String> resolved = new LinkedHashSet<>();
        for (String r : result) {
            resolved.add(aliasToTarget.getOrDefault(cleanNodeName(r), cleanNodeName(r)));
        }
        return resolved;
    }

    /** Resolves an intent target given as {@code ComponentName} object(s). */
    private Set<String> resolveComponentName(Value value, Unit at, MethodContext ctx) {
        Set<String> result = new LinkedHashSet<>();
        if (!(value instanceof Local)) return result;
        for (Unit def : ctx.defs.getDefsOfAt((Local) value, at)) {
            // Only ComponentName objects created in this method are resolved; ones passed in or
            // returned by calls yield nothing.
            if (!(def instanceof AssignStmt) || !(((AssignStmt) def).getRightOp() instanceof NewExpr)) continue;
            for (UnitValueBoxPair use : ctx.uses.getUsesOf(def)) {
                Stmt useStmt = (Stmt) use.getUnit();
                if (!useStmt.containsInvokeExpr()) continue;
                InvokeExpr ie = useStmt.getInvokeExpr();
                // The class is taken from the second constructor argument, as a class constant or
                // a string.
                if (isComponentNameInit(ie) && ie.getArgCount() >= 2) {
                    addIfPresent(result, extractClassNameFromValue(ie.getArg(1)));
                    addIfPresent(result, extractStringConstant(ie.getArg(1)));
                }
            }
        }
        return result;
    }

    /** Resolves an {@code Intent[]} argument from {@code array[i] = intent} stores. */
    private Set<String> resolveIntentArray(Value array, MethodContext ctx) {
        Set<String> result = new LinkedHashSet<>();
        if (!(array instanceof Local)) return result;
        // Every store into this array local anywhere in the body counts, regardless of where it
        // sits relative to the call.
        for (Unit u : ctx.body.getUnits()) {
            // array[i] = intentValue
            if (u instanceof AssignStmt && ((AssignStmt) u).getLeftOp() instanceof ArrayRef) {
                // Compared by identity with the argument's local.
                if (((ArrayRef) ((AssignStmt) u).getLeftOp()).getBase() == array) {
                    // Starts at depth 1, one level further than a direct intent argument.
                    result.addAll(resolveIntent(((AssignStmt) u).getRightOp(), u, ctx, 1));
                }
            }
        }
        return result;
    }

    /**
     * Targets of a factory callee's intent-returning {@code return}s,
     * resolved inside the callee.
     */
    private Set<String> factoryTargets(SootMethod callee, int depth) {
        Set<String> cached = factoryCache.get(callee);
        if (cached != null) return cached;
        Set<String> result = new LinkedHashSet<>();
        // A call cut short by depth is not cached, so a shallower call resolves the factory.
        if (depth > MAX_DEPTH) return result;
        // The empty set is cached before resolving, so a recursive call on the same callee returns
        // it instead of looping. The same set is filled afterwards, so the cache ends up holding
        // the final result.
        factoryCache.put(callee, result); // guard recursion
        // The cached entry is fixed by the first call, including one with a non-Intent return
        // type.
        if (!isIntentType(callee.getReturnType())) return result;
        try {
            Body body = callee.hasActiveBody() ? callee.getActiveBody() : callee.retrieveActiveBody();
            MethodContext ctx = new MethodContext(body);
            for (Unit u : body.getUnits()) {
                if (u instanceof ReturnStmt) {
                    result.addAll(resolveIntent(((ReturnStmt) u).getOp(), u, ctx, depth));
                }
            }
        } catch (Exception ignored) {
            // stubs / missing bodies
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Action index
    // ------------------------------------------------------------------

    private Set<String> activitiesForAction(String action) {
        // A null action, such as a non-constant string, resolves to nothing.
        if (action == null) return Collections.emptySet();
        for (String prefix : FRAMEWORK_ACTION_PREFIXES) {
            if (action.startsWith(prefix)) return Collections.emptySet();
        }
        // Returns the index's own set; callers only read it or addAll from it.
        return actionToActivities.getOrDefault(action, Collections.emptySet());
    }

    // ------------------------------------------------------------------
    // Export
    // ------------------------------------------------------------------

    /**
     * Writes the WTG as a DOT file: every window is a node (with a `launcher`
     * attribute for the launchable Activities), every resolved transition an
     * edge labeled with the triggering method signature(s).
     */
    private void writeDot(String outputPath) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(outputPath))) {
            writer.println("digraph WTG {");
            for (String node : windows) {
                // Cleaned before the launcher lookup so the attribute matches the stored names.
                String cleanNode = cleanNodeName(node);
                writer.printf("  \"%s\" [label=\"%s\"%s];\n",
                        escapeDotLabel(cleanNode),
                        escapeDotLabel(simpleName(cleanNode)),
                        launcherActivities.contains(cleanNode) ? ", launcher=\"true\"" : "");
            }
            writer.println();
            // Edges are TreeMaps and TreeSets, so edge order in the file is sorted; nodes keep
            // window insertion order.
            for (Map.Entry<String, Map<String, Set<String>>> entry : edges.entrySet()) {
                String src = cleanNodeName(entry.getKey());
                // only edges leaving windows
                if (!windows.contains(src)) continue;
                for (Map.Entry<String, Set<String>> e : entry.getValue().entrySet()) {
                    String dst = cleanNodeName(e.getKey());
                    // Targets that are not windows or look like temporaries are dropped here as
                    // well.
                    if (!windows.contains(dst) || isLikelyTemp(dst)) continue;
                    writer.printf("  \"%s\" -> \"%s\" [label=\"%s\", triggers=\"%s\"];\n",
                            escapeDotLabel(src),
                            escapeDotLabel(dst),
                            escapeDotLabel(triggerLabel(e.getValue())),
                            escapeDotLabel(String.join(";", e.getValue())));
                }
            }
            writer.println("}");
        }
    }

    /** Short edge label built from the triggering method signatures. */
    private static String triggerLabel(Set<String> triggers) {
        Set<String> names = new LinkedHashSet<>();
        for (String t : triggers) {
            // Example: "<com.x.A: void onClick(android.view.View)>" gives paren at "(" and the
            // space before "onClick", so the label is onClick.
            int paren = t.indexOf('(');
            int space = t.lastIndexOf(' ', paren);
            // Without a parenthesis or a preceding space the whole signature is used.
            names.add(paren > 0 && space > 0 ? t.substring(space + 1, paren) : t);
        }
        return String.join(", ", names);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static String attribute(AXmlNode node, String name) {
        AXmlAttribute<?> attr = node.getAttribute(name);
        // Missing attributes and null values both give null.
        return attr == null || attr.getValue() == null ? null : attr.getValue().toString();
    }

    private static SootMethod resolve(InvokeExpr ie) {
        try {
            // An unresolvable reference gives null, and any exception thrown while resolving does
            // too.
            return ie.getMethodRef().tryResolve();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lambda bodies compiled as synthetic methods of the enclosing class. */
    private static boolean isLambdaBody(SootMethod sm) {
        // Matches both "lambda$..." method names and names containing "$lambda".
        return sm.getName().startsWith("lambda$") || sm.getName().contains("$lambda");
    }

    /**
     * The enclosing class of nested/anonymous/lambda classes encoded in the
     * name; none for `$Companion` classes.
     */
    private static SootClass outerClass(SootClass sc, Map<String, SootClass> byName) {
        String name = sc.getName();
        // Example: "pkg.-$$Lambda$Outer$Hash" gives "pkg." + "Outer" = "pkg.Outer".
        int lambda = name.indexOf("-$$Lambda$");
        if (lambda >= 0) {
            // pkg.-$$Lambda$Outer$Hash → pkg.Outer
            String rest = name.substring(lambda + "-$$Lambda$".length());
            int end = rest.indexOf('$');
            String outer = name.substring(0, lambda) + (end > 0 ? rest.substring(0, end) : rest);
            return byName.get(outer);
        }
        // Companion classes get no outer class through their name; they can still gain owners by
        // being instantiated.
        if (name.endsWith("$Companion")) {
            return null;
        }
        // Nested/anonymous: Outer$1, Outer$Inner$1, Outer$Inner
        int dollar = name.lastIndexOf('$');
        // Example: "a.Outer$Inner$1" tries "a.Outer$Inner", then "a.Outer". Only classes in
        // byName, the analyzed classes, can match.
        while (dollar > 0) {
            String outer = name.substring(0, dollar);
            // strip trailing '$' left by names like Outer$$1
            while (outer.endsWith("$")) outer = outer.substring(0, outer.length() - 1);
            SootClass found = byName.get(outer);
            if (found != null) return found;
            dollar = outer.lastIndexOf('$');
        }
        return null;
    }

    private static boolean isLibrary(SootClass sc) {
        try {
            // If the library check throws, the class is treated as application code.
            return LibrariesManager.v().isLibrary(sc);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isLibraryName(String className) {
        // With false, an unknown name yields null instead of a phantom class, and counts as not a
        // library.
        SootClass sc = Scene.v().getSootClassUnsafe(className, false);
        return sc != null && isLibrary(sc);
    }

    private static void addIfPresent(Set<String> set, String value) {
        // Filters null, empty and temporary-looking names such as Jimple locals.
        if (value != null && !isLikelyTemp(value)) set.add(value);
    }

    private static String extractClassNameFromValue(Value v) {
        if (v == null) return null;
        if (v instanceof ClassConstant) {
            // Soot class constants come out as L-format ("Lcom/x/Y;");
            // convert back to the dot format the scene uses
            String internal = ((ClassConstant) v).getValue();
            // Example: "Lcom/x/Y;" becomes "com.x.Y".
            if (internal != null && internal.startsWith("L") && internal.endsWith(";")) {
                return internal.substring(1, internal.length() - 1).replace('/', '.');
            }
        }
        String s = v.toString();
        // Fallback for values whose printed form is "class ..." rather than a ClassConstant.
        if (s.startsWith("class ")) return cleanNodeName(s.substring("class ".length()).trim());
        return null;
    }

    private static String extractStringConstant(Value v) {
        if (v == null) return null;
        if (v instanceof StringConstant) return ((StringConstant) v).value;
        // static final String constants carry their value as a tag
        if (v instanceof StaticFieldRef) {
            SootField sf = ((StaticFieldRef) v).getField();
            // Only static final fields are considered; other field reads yield null.
            if (sf.isFinal() && sf.isStatic()) {
                for (Tag tag : sf.getTags()) {
                    if (tag instanceof ConstantValueTag) {
                        Object val = ((ConstantValueTag) tag).getConstant();
                        if (val instanceof StringConstant) return ((StringConstant) val).value;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isIntentType(Type t) {
        return t instanceof RefType && ((RefType) t).getClassName().equals(INTENT_CLASS);
    }

    private static boolean isIntentClass(SootClass sc) {
        return sc != null && sc.getName().equals(INTENT_CLASS);
    }

    private static boolean isComponentNameInit(InvokeExpr ie) {
        return ie instanceof SpecialInvokeExpr
                && ie.getMethodRef().getDeclaringClass().getName().equals(COMPONENT_NAME_CLASS)
                && ie.getMethodRef().getName().equals("<init>");
    }

    private static boolean isLikelyTemp(String s) {
        if (s == null) return true;
        String t = s.trim();
        // "$"-prefixed names are Jimple temporaries, and "UNKNOWN" is what cleanNodeName returns
        // for null.
        return t.isEmpty() || t.startsWith("$") || t.startsWith("%") || "UNKNOWN".equals(t);
    }

    private static boolean isActivityClass(SootClass sc) {
        try {
            SootClass activity = Scene.v().getSootClass(ACTIVITY_CLASS);
            // Includes Activity itself. If the Activity class or the hierarchy is unavailable, the
            // runtime exception gives false.
            return Scene.v().getActiveHierarchy().isClassSubclassOfIncluding(sc, activity);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String simpleName(String className) {
        int dot = className.lastIndexOf('.');
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    private static String cleanNodeName(String s) {
        if (s == null) return "UNKNOWN";
        s = s.trim();
        // Example: "\"Lcom/x/Y;\"" becomes "com.x.Y". The "/" check leaves dotted names that
        // merely start with L and end with ; untouched.
        if (s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        if (s.startsWith("L") && s.endsWith(";") && s.contains("/")) {
            s = s.substring(1, s.length() - 1).replace('/', '.');
        }
        // Any remaining quotes are removed from inside the name.
        return s.replace("\"", "");
    }

    private static String escapeDotLabel(String s) {
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
