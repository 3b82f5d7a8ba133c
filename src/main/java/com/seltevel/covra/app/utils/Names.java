/*
 * Turns coverage item ids into the two text lines of a list row and into the method and class that
 * own them. Method and statement ids are split with one regular expression for Soot signatures.
 * methodOf cuts a statement id down to its signature and parseMethod splits that, so classOf and
 * secondary both go through this pair. An id that does not parse falls back to the raw id or an
 * empty string instead of throwing.
 */
package com.seltevel.covra.app.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display names for item ids. Classes and components are qualified class names, methods are
 * Soot signatures {@code <a.b.C: void m(int)>}, statements are
 * {@code <method signature>|<jimple text>|<index>}.
 */
public final class Names {

    /**
     * The groups are the class (no colon), the return type (no spaces), the method name (up to a
     * space or parenthesis) and the raw parameter list. For example "<a.b.C: void
     * m(int,java.lang.String)>" gives a.b.C, void, m and "int,java.lang.String"; matches()
     * requires the whole id to fit.
     */
    private static final Pattern SIGNATURE = Pattern.compile("<([^:]+): (\\S+) ([^ (]+)\\((.*)\\)>");

    private Names() {
    }

    /** A parsed method signature. */
    public static class Method {
        public final String className, name;
        public final List<String> parameters;

        Method(String className, String name, String parameters) {
            this.className = className;
            this.name = name;
            // Parameters are split on bare commas. An empty group becomes an empty list rather
            // than a list holding one empty string.
            this.parameters = parameters.isEmpty() ? List.of() : Arrays.asList(parameters.split(","));
        }

        /** The method name; constructors are named after their class. */
        public String displayName() {
            String simple = simpleName(className);
            // A constructor of "C$D" shows as "D". For "C" the lastIndexOf is -1, so substring(0)
            // keeps the whole name.
            return "<init>".equals(name) ? simple.substring(simple.lastIndexOf('$') + 1) : name;
        }

        /** For example {@code onCreate(Bundle)}. */
        String withParameters() {
            List<String> simple = new ArrayList<>();
            // Each parameter type keeps only its last dotted part, so "android.os.Bundle[]" shows
            // as "Bundle[]".
            for (String p : parameters) simple.add(simpleName(p));
            return displayName() + "(" + String.join(", ", simple) + ")";
        }
    }

    /** "a.b.C$D" gives "C$D". */
    public static String simpleName(String className) {
        // Without a dot, lastIndexOf gives -1 and the whole name is returned.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** "a.b.C" gives "a.b"; "" for the default package. */
    public static String packageName(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }

    /** "a.b.C$D$1" gives "a.b.C". */
    public static String topLevelClass(String className) {
        // The '$' search starts after the last dot, so only the class part counts, and the first
        // '$' ends the top-level name.
        int dollar = className.indexOf('$', className.lastIndexOf('.') + 1);
        return dollar < 0 ? className : className.substring(0, dollar);
    }

    /** The signature, or null when it is not one. */
    public static Method parseMethod(String signature) {
        Matcher m = SIGNATURE.matcher(signature);
        return m.matches() ? new Method(m.group(1), m.group(3), m.group(4)) : null;
    }

    /** The method holding a method or statement item, null for class-level items. */
    public static String methodOf(String metric, String item) {
        if ("methods".equals(metric)) return item;
        // In a statement id the signature's closing '>' is followed by '|'; end + 1 keeps that
        // '>'. Every other metric gets -1 here and so null.
        int end = "statements".equals(metric) ? item.indexOf(">|") : -1;
        return end < 0 ? null : item.substring(0, end + 1);
    }

    /** The class holding the item; class-level items are their own class. */
    public static String classOf(String metric, String item) {
        String method = methodOf(metric, item);
        Method m = method == null ? null : parseMethod(method);
        // Class-level items and signatures that do not parse both give the item itself.
        return m == null ? item : m.className;
    }

    /** The first line of a list row: the simple class name, method, or statement text. */
    public static String primary(String metric, String item) {
        if ("methods".equals(metric)) {
            Method m = parseMethod(item);
            return m == null ? item : m.withParameters();
        }
        if ("statements".equals(metric)) {
            // The jimple text may itself contain '|', so it runs from just after ">|" up to the
            // last '|'. For example "<a.C: void m()>|return|3" gives "return". An id with no
            // second separator is shown raw.
            int start = item.indexOf(">|");
            int end = item.lastIndexOf('|');
            return start < 0 || end <= start + 1 ? item : item.substring(start + 2, end);
        }
        return simpleName(item);
    }

    /** The second line of a list row: where the item lives. */
    public static String secondary(String metric, String item) {
        String method = methodOf(metric, item);
        // Class and component items show their package.
        if (method == null) return packageName(item);
        Method m = parseMethod(method);
        if (m == null) return "";
        // Method rows show the full class name; statement rows show "C.m(int)" with simple names.
        return "methods".equals(metric) ? m.className : simpleName(m.className) + "." + m.withParameters();
    }
}
