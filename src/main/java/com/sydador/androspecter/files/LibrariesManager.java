/*
 * Decides whether a Soot class is library code by matching its name against the package prefixes
 * in items, caching positive matches in a concurrent set.
 */
package com.sydador.androspecter.files;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import soot.SootClass;

public class LibrariesManager extends FileLoader {

    private static LibrariesManager instance;
    private Set<SootClass> libraries = ConcurrentHashMap.newKeySet();

    private LibrariesManager() {
    }

    public static LibrariesManager v() {
        if (instance == null) {
            instance = new LibrariesManager();
        }
        return instance;
    }

    @Override
    protected String getFile() {
        return "/libraries.txt";
    }

    public boolean isLibrary(SootClass sc) {
        if (libraries.contains(sc)) {
            return true;
        } else {
            // A prefix matches only at a package boundary, so item com.foo matches com.foo.Bar but
            // not com.foobar.Baz.
            boolean isLibrary = items.parallelStream().anyMatch(item -> sc.getName().startsWith(item + "."));
            if (isLibrary) {
                libraries.add(sc);
            }
            return isLibrary;
        }
    }
}
