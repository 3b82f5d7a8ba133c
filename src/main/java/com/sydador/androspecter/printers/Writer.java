/*
 * Writes console messages through one shared instance, prefixing info with [*] and warnings with
 * [!] on standard output, and errors with [x] on standard error.
 */
package com.sydador.androspecter.printers;

/**
 * Prints prefixed messages to the console.
 */
public class Writer {

    private static Writer instance;

    private Writer() {
    }

    public static synchronized Writer v() {
        if (instance == null) {
            instance = new Writer();
        }
        return instance;
    }

    public void pinfo(String message) {
        System.out.println("[*] " + message);
    }

    public void pwarning(String message) {
        System.out.println("[!] " + message);
    }

    public void perror(String message) {
        System.err.println("[x] " + message);
    }
}
