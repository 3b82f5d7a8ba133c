/*
 * Checks the four views Names gives of one item id: its class, its method, a primary label and a
 * secondary label. The cases cover class ids with and without a package, method and constructor
 * signatures, statement ids whose text holds '|' or another signature, and a malformed id. All
 * results are collected into two lists and compared in one assertion, so a failure shows every
 * case at once.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NamesTest {

    /** classOf, methodOf, primary and secondary of one item. */
    private static List<String> names(String metric, String item) {
        // Arrays.asList is used because class ids have a null method, and List.of rejects nulls.
        return Arrays.asList(Names.classOf(metric, item), Names.methodOf(metric, item),
                Names.primary(metric, item), Names.secondary(metric, item));
    }

    @Test
    void namesOfEveryIdFormat() {
        List<List<String>> expected = new ArrayList<>();
        List<List<String>> found = new ArrayList<>();

        expected.add(Arrays.asList("a.b.C$D", null, "C$D", "a.b"));
        found.add(names("classes", "a.b.C$D"));
        // A class with no package has an empty secondary label.
        expected.add(Arrays.asList("Main", null, "Main", ""));
        found.add(names("activities", "Main"));

        String method = "<a.b.C$D: void m(int,java.lang.String[])>";
        // The primary label drops packages from parameter types and separates them with ", ".
        expected.add(List.of("a.b.C$D", method, "m(int, String[])", "a.b.C$D"));
        found.add(names("methods", method));
        String constructor = "<a.b.C$Inner: void <init>(a.b.C)>";
        // A constructor's label uses the simple name after '$', and its parameter a.b.C shortens
        // to C.
        expected.add(List.of("a.b.C$Inner", constructor, "Inner(C)", "a.b.C$Inner"));
        found.add(names("methods", constructor));

        // The jimple text may hold signatures, '>' and '|'.
        String owner = "<a.b.C: int f(int,int)>";
        // A statement id is owner|text|number, and here the text holds '|' itself, so only the
        // first and last separators may split it. The secondary label is the simple class name, a
        // dot and the method with its parameters.
        String or = owner + "|$i2 = $i0 | $i1|3";
        expected.add(List.of("a.b.C", owner, "$i2 = $i0 | $i1", "C.f(int, int)"));
        found.add(names("statements", or));
        // The embedded signature's '>' and ':' must not end the owner part.
        String call = owner + "|virtualinvoke r0.<a.b.E: void n(int)>(1)|12";
        expected.add(List.of("a.b.C", owner, "virtualinvoke r0.<a.b.E: void n(int)>(1)", "C.f(int, int)"));
        found.add(names("statements", call));

        // Not a signature: shown as is.
        expected.add(Arrays.asList("garbage", "garbage", "garbage", ""));
        // An id that is not a signature is echoed in the class, method and primary views, with an
        // empty secondary label.
        found.add(names("methods", "garbage"));
        assertEquals(expected, found);
    }
}
