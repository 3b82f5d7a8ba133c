/*
 * Gives the tests shared inputs and helpers: paths to the sample app under the stubs folder, a
 * platforms folder built on first use, a ready session config, and utilities that run code on the
 * Swing event dispatch thread, poll for conditions, search component trees and windows, and reach
 * private members by reflection. onEdt and waitFor block the calling thread, so they must be
 * called from a test thread and not from the event dispatch thread.
 */
package com.seltevel.covra;

import com.seltevel.covra.app.gui.AppTheme;
import com.seltevel.covra.session.SessionConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/** Shared inputs of the tests: the stand-ins, the sample app and small Swing helpers. */
public final class TestSupport {

    /**
     * Resolved against the working directory, so the tests must run from the project root, where
     * the stubs folder lives.
     */
    public static final Path STUBS = Path.of("stubs").toAbsolutePath();
    public static final Path SAMPLE_APK = STUBS.resolve("sample-app/sample.apk");
    public static final Path SAMPLE_LOG = STUBS.resolve("sample-app/coverage.log");
    public static final String IDENTIFIER = "COVRA";

    private TestSupport() {}

    /** The platforms folder, laid out once by stubs/make-platforms.sh under target. */
    public static synchronized Path platforms() throws Exception {
        Path dir = Path.of("target/platforms").toAbsolutePath();
        // The presence of android-16's android.jar shows whether the script has already run; the
        // method is synchronized so two tests never run the script at once.
        if (!Files.isRegularFile(dir.resolve("android-16/android.jar"))) {
            // The script's output goes to the test console, and a non-zero exit fails at once with
            // IllegalStateException.
            Process p = new ProcessBuilder(STUBS.resolve("make-platforms.sh").toString(), dir.toString())
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("make-platforms.sh failed");
            }
        }
        return dir;
    }

    /** A session on the sample APK reading {@code log}; no JADX, no cache unless set. */
    public static SessionConfig sampleSession(Path log) throws Exception {
        // includeLibraries keeps SessionConfig's default.
        SessionConfig config = new SessionConfig();
        config.apkPath = SAMPLE_APK.toString();
        config.logPath = log.toString();
        config.platformsPath = platforms().toString();
        config.logIdentifier = IDENTIFIER;
        config.useJadx = false;
        config.useCache = false;
        return config;
    }

    public static void installTheme() throws Exception {
        onEdt(() -> {
            AppTheme.install(false);
            return null;
        });
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the task has run on the event dispatch thread; it throws when
        // called from that thread itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                // Exceptions are caught on the event dispatch thread and rethrown on the caller's
                // thread, so a test sees the task's own exception.
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    /** Waits up to {@code seconds} for the condition, checked on the event dispatch thread. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        // With seconds set to 20 the deadline is 20,000 ms away; the condition is checked every
        // 100 ms and at least once whenever seconds is positive.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        // A timeout is reported as an assertion failure that names what was awaited.
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Every component of type {@code type} under {@code root}, depth first. */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            // Each match is added before its own children, and nested containers are searched as
            // well, so a component inside a panel inside root is found.
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The showing window whose title starts with {@code title}, or null. */
    public static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // Only showing frames count, and the title is matched as a prefix, so window("A") also
            // returns a frame titled "AB".
            if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().startsWith(title)) {
                return w;
            }
        }
        return null;
    }

    /** The value of the private field {@code name} declared on {@code owner}'s own class. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class and not its superclasses; a missing
            // field becomes an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the private field {@code name} declared on {@code owner}'s own class. */
    public static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Calls the private no-argument method {@code name} declared on {@code owner}'s own class. */
    public static Object call(Object owner, String name) throws Exception {
        try {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (InvocationTargetException e) {
            // The target's own exception or error is taken out of InvocationTargetException so the
            // test sees it directly; any other cause becomes an AssertionError.
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new AssertionError(e);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Disposes every window, so the next test starts with none. */
    public static void closeWindows() throws Exception {
        onEdt(() -> {
            // Window.getWindows also returns hidden windows, so every window this JVM created is
            // disposed.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }
}
