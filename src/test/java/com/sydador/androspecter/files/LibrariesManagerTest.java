/*
 * Checks that LibrariesManager.isLibrary matches a listed prefix only at a package boundary:
 * okio.Buffer matches okio, but okiox.Buffer, com.googleapps.Main and the bare name okio do not.
 */
package com.sydador.androspecter.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import soot.SootClass;

class LibrariesManagerTest {

    /** Prefixes from libraries.txt: okio, com.google, android. */
    @Test
    void matchesWholePackagePrefixesOnly() {
        List<String> names = List.of("okio.Buffer", "com.google.gson.Gson", "android.app.Activity",
                "okiox.Buffer", "com.googleapps.Main", "com.example.sample.MainActivity", "okio");
        List<Boolean> expected = List.of(true, true, true, false, false, false, false);
        assertEquals(expected, names.stream().map(n -> LibrariesManager.v().isLibrary(new SootClass(n))).toList());
    }
}
