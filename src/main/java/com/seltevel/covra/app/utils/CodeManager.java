/*
 * Indexes the .java files under a sources folder by the dotted class name each path implies, reads
 * their text on request, and finds the lines that declare given methods. Declarations are found
 * one line at a time with a regular expression. They are matched to method signatures by
 * constructor flag, name and simple parameter types. The folder setter must run first; it resets
 * both the file index and the per-class declaration cache. methodCoverage parses each source class
 * once and groups the given methods by declaring line, counting the covered ones.
 */
package com.seltevel.covra.app.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The Java sources JADX wrote, one file per top-level class, and the location of method
 * declarations in them.
 */
public class CodeManager {

    /**
     * One declaration on a line as JADX writes it: modifiers, optional type parameters and return
     * type (absent for constructors), name, parameters, optional throws, then a body or ';'.
     */
    private static final Pattern DECLARATION = Pattern.compile("^(?:/\\*.*?\\*/\\s*)*"
            + "(?:(?:public|protected|private|static|final|synchronized|native|abstract|default|strictfp)\\s+)*"
            + "(?:<.+?>\\s+)?(?:([\\w.$\\[\\]<>?, ]+?)\\s+)?([\\w$]+)\\s*\\(([^()]*)\\)"
            + "\\s*(?:throws\\s+[\\w.$,\\s]+?)?\\s*(\\{.*|;.*)?$");
    /**
     * Rejects lines that the declaration pattern accepts only because a keyword fills the
     * return-type group, such as "return foo(x);" or "new Bar(a);".
     */
    private static final Pattern NOT_A_TYPE = Pattern.compile(".*\\b(return|new|throw|else|case)\\b.*");

    public enum LineState { COVERED, PARTIAL, UNCOVERED }

    /** The methods declared on one line and how many of them are covered. */
    public static class LineCoverage {
        /**
         * Several signatures can land on one line when their simple parameter types coincide, for
         * example parameters of the same simple name from different packages.
         */
        public final List<String> methods = new ArrayList<>();
        private int covered;

        public LineState state() {
            // Zero covered gives UNCOVERED, all covered gives COVERED, and anything between gives
            // PARTIAL. An empty list is also UNCOVERED because it is checked first.
            return covered == 0 ? LineState.UNCOVERED
                    : covered == methods.size() ? LineState.COVERED : LineState.PARTIAL;
        }
    }

    /** A declaration found in the text: 0-based line, name, simple parameter types. */
    private record Declaration(int line, String name, boolean constructor, List<String> parameters) {
    }

    /** Top-level class name -> its source file, sorted by name. */
    private final Map<String, Path> files = new TreeMap<>();
    /** Declarations per source class; a class's text does not change. */
    private final Map<String, List<Declaration>> declarations = new HashMap<>();

    /** Lists the .java files under the folder; null means no sources. */
    public void setDecompiledCode(Path sourcesDir) {
        // Both maps are cleared first, so cached declarations never outlive the files they were
        // parsed from.
        files.clear();
        declarations.clear();
        if (sourcesDir == null) return;
        try (Stream<Path> walk = Files.walk(sourcesDir)) {
            walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> {
                String relative = sourcesDir.relativize(p).toString();
                // The key is the path relative to the folder, without ".java" and with separators
                // turned into dots, so a/b/C.java becomes a.b.C.
                files.put(relative.substring(0, relative.length() - 5)
                        .replace(p.getFileSystem().getSeparator(), "."), p);
            });
        } catch (IOException | UncheckedIOException e) {
            // A failure during the walk leaves no partial index, so isAvailable then reports
            // false. Errors raised while the stream is being iterated arrive as
            // UncheckedIOException.
            files.clear();
        }
    }

    public boolean isAvailable() {
        return !files.isEmpty();
    }

    public Collection<String> classNames() {
        // A live view, sorted by name because files is a TreeMap.
        return files.keySet();
    }

    public int size() {
        return files.size();
    }

    /** The top-level class whose file holds the class, null when JADX wrote none. */
    public String sourceClassFor(String className) {
        String top = Names.topLevelClass(className);
        return files.containsKey(top) ? top : null;
    }

    /** The decompiled text of a top-level class, null when there is none. */
    public String getSource(String sourceClass) {
        Path file = sourceClass == null ? null : files.get(sourceClass);
        try {
            // The file is read fresh on each call, and a read failure gives null, the same as a
            // missing file.
            return file == null ? null : Files.readString(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** 0-based lines declaring the method, matched by name and simple parameter types. */
    public List<Integer> findMethodLines(String text, String signature) {
        // Parses the text on every call, unlike methodCoverage, which caches per class.
        return lines(parse(text), signature);
    }

    private static List<Integer> lines(List<Declaration> declarations, String signature) {
        List<Integer> lines = new ArrayList<>();
        // A signature that does not parse gives no lines.
        Names.Method m = Names.parseMethod(signature);
        if (m == null) return lines;
        // Constructors match only declarations without a return type; the name compared is
        // m.displayName(), not m.name.
        boolean constructor = "<init>".equals(m.name);
        List<String> parameters = new ArrayList<>();
        // Signature types go through the same simpleType as source parameters, so "java.util.Map"
        // and "final Map<K, V> m" both become "Map" and compare equal.
        for (String p : m.parameters) parameters.add(simpleType(p));
        for (Declaration d : declarations) {
            if (d.constructor == constructor && d.name.equals(m.displayName()) && d.parameters.equals(parameters)) {
                lines.add(d.line);
            }
        }
        return lines;
    }

    /** Line -> the methods declared there, for the given methods of the source file. */
    public Map<Integer, LineCoverage> methodCoverage(String sourceClass, String text, List<String> methods,
                                                    Set<String> covered) {
        Map<Integer, LineCoverage> result = new TreeMap<>();
        // Parsed once per source class. Later calls reuse the list and ignore text, so text must
        // be that class's source.
        List<Declaration> found = declarations.computeIfAbsent(sourceClass, k -> parse(text));
        for (String method : methods) {
            // A method with no matching declaration is left out of the result.
            for (int line : lines(found, method)) {
                LineCoverage lc = result.computeIfAbsent(line, k -> new LineCoverage());
                lc.methods.add(method);
                // Covered is tested per signature, so two signatures sharing one line are counted
                // separately.
                if (covered.contains(method)) lc.covered++;
            }
        }
        return result;
    }

    /** The declarations of a decompiled text, one per line at most. */
    private static List<Declaration> parse(String text) {
        List<Declaration> found = new ArrayList<>();
        // Splits on \n only; text with \r\n still works because each line is trimmed before
        // matching. Line indexes are 0-based positions in this split.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher m = DECLARATION.matcher(lines[i].trim());
            // Skips a line that is not one whole declaration, or whose return-type part holds a
            // statement keyword. A match with no return-type part is recorded as a constructor.
            if (!m.matches() || m.group(1) != null && NOT_A_TYPE.matcher(m.group(1)).matches()) continue;
            List<String> parameters = new ArrayList<>();
            // "Map<K, V> a, int b" gives the types [Map, int].
            for (String p : splitParameters(m.group(3))) parameters.add(simpleType(p));
            found.add(new Declaration(i, m.group(2), m.group(1) == null, parameters));
        }
        return found;
    }

    /** Splits "Map<K, V> a, int b" at the commas outside type arguments. */
    private static List<String> splitParameters(String parameters) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < parameters.length(); i++) {
            char c = parameters.charAt(i);
            // depth counts open type-argument brackets, so the comma in Map<K, V> does not split.
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(parameters.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is added after the loop. Blank parameter text gives an empty list, which
        // matches a no-argument signature.
        if (!parameters.isBlank()) parts.add(parameters.substring(start));
        return parts;
    }

    /**
     * The simple type of a Soot type ("a.b.C$D[]" gives "D[]") or of a Java parameter
     * ("final Map<K, V> m" gives "Map", "String... s" gives "String[]").
     */
    private static String simpleType(String s) {
        StringBuilder plain = new StringBuilder();
        int depth = 0;
        // Type arguments are dropped, nested ones included, so "List<Map<K, V>> x" becomes "List
        // x".
        for (char c : s.toCharArray()) {
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (depth == 0) plain.append(c);
        }
        // Removes annotations, with any arguments, and the final modifier. Varargs become arrays
        // and bracket spacing is closed up, so "String... s" becomes "String[] s" and "int [ ] a"
        // becomes "int[] a".
        String type = plain.toString().replaceAll("@[\\w.]+(\\([^)]*\\))?|\\bfinal\\b", "").trim()
                .replace("...", "[] ").replaceAll("\\s*\\[\\s*]", "[]");
        int space = type.lastIndexOf(' ');
        // The last space separates the type from the parameter name; a bare type such as
        // "a.b.C$D[]" has no space and stays whole.
        type = space < 0 ? type : type.substring(0, space).trim();
        // Keeps what follows the last dot or dollar, so "a.b.C$D[]" gives "D[]" and "int" stays
        // "int".
        return type.substring(Math.max(type.lastIndexOf('.'), type.lastIndexOf('$')) + 1);
    }
}
