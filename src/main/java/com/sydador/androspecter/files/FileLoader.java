/*
 * Base class for lists read from a classpath resource. The constructor opens the resource the
 * subclass names, adds each non-blank line to a set after trimming it, and reports a missing or
 * unreadable resource as a warning, which leaves the set empty or partly filled. Duplicate lines
 * collapse into one entry.
 */
package com.sydador.androspecter.files;

import com.sydador.androspecter.printers.Writer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the non-empty lines of the classpath resource named by {@link #getFile()} into
 * {@link #items}, once, when the subclass is built.
 */
public abstract class FileLoader {

    protected Set<String> items = new HashSet<>();

    protected FileLoader() {
        // getFile is called from this constructor before the subclass's own fields are
        // initialized, so it must not depend on them; a name without a leading slash resolves
        // against the subclass's package.
        try (InputStream in = getClass().getResourceAsStream(getFile())) {
            if (in == null) {
                Writer.v().pwarning("Resource not found: " + getFile());
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    items.add(line.trim());
                }
            }
        } catch (IOException e) {
            Writer.v().pwarning("Could not read " + getFile() + ": " + e.getMessage());
        }
    }

    /** The classpath resource to load, e.g. "/libraries.txt". */
    protected abstract String getFile();
}
