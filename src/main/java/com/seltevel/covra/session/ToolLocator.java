/*
 * Locates the Android platforms folder, the JADX and adb executables and a Java home, trying saved
 * paths, environment variables, fixed SDK folders and the PATH in a fixed order and returning the
 * first hit. The finders give "" when nothing matches. jadxVersion and adbDevices run the tool
 * through output, which collects merged stdout and stderr in a temporary file and gives null on a
 * timeout, a failed start or a non-zero exit. usableJavaHome is also used by callers that launch
 * JADX, which put its result into the child's JAVA_HOME.
 */
package com.seltevel.covra.session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Finds the outside tools and folders a session needs: the Android platforms, JADX, adb and a
 * Java to run JADX with.
 */
public class ToolLocator {

    /**
     * Read once when the class loads; any os.name containing "win", in any case, selects the
     * Windows executable names and PATH suffixes.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /**
     * The platforms folder of ANDROID_HOME or ANDROID_SDK_ROOT, then of the usual SDK folders; ""
     * when none holds a platform.
     */
    public static String findPlatforms() {
        String home = System.getProperty("user.home");
        List<String> sdks = new ArrayList<>();
        // Environment variables come first, so ANDROID_HOME wins over ANDROID_SDK_ROOT and both
        // win over the home-relative and system folders; an unset variable adds null, which the
        // loop skips.
        sdks.add(System.getenv("ANDROID_HOME"));
        sdks.add(System.getenv("ANDROID_SDK_ROOT"));
        sdks.add(home + "/Library/Android/sdk");
        sdks.add(home + "/Android/Sdk");
        // LOCALAPPDATA is checked for null before it is joined, since otherwise the path
        // "null/Android/Sdk" would be tried.
        sdks.add(System.getenv("LOCALAPPDATA") == null ? null : System.getenv("LOCALAPPDATA") + "/Android/Sdk");
        sdks.add("/opt/android-sdk");
        sdks.add("/usr/lib/android-sdk");
        for (String sdk : sdks) {
            // An SDK folder counts only when its platforms subfolder holds a usable platform, so
            // an SDK with no platform installed is passed over for the next candidate.
            if (sdk != null && !sdk.isEmpty() && isPlatformsFolder(new File(sdk, "platforms"))) {
                return new File(sdk, "platforms").getAbsolutePath();
            }
        }
        return "";
    }

    /** True when the folder holds at least one android-NN/android.jar. */
    public static boolean isPlatformsFolder(File folder) {
        // listFiles gives null when the folder is missing or not a directory, which makes the
        // result false; an android-NN folder without android.jar does not count.
        File[] platforms = folder.listFiles(f -> f.getName().startsWith("android-") && new File(f, "android.jar").isFile());
        return platforms != null && platforms.length > 0;
    }

    /** The saved path when it is a file, else jadx on the PATH; "" when none. */
    public static String findJadx(String saved) {
        if (saved != null && !saved.isEmpty() && new File(saved).isFile()) {
            return saved;
        }
        return onPath("jadx");
    }

    /** What {@code <path> --version} prints, or null when that fails. */
    public static String jadxVersion(String path) {
        ProcessBuilder builder = new ProcessBuilder(path, "--version");
        // The child gets the chosen home as JAVA_HOME; when none is found, the inherited
        // environment is left as it is.
        String javaHome = usableJavaHome();
        if (javaHome != null) {
            builder.environment().put("JAVA_HOME", javaHome);
        }
        String output = output(builder);
        if (output == null || output.isBlank()) {
            return null;
        }
        // Only the last line of the trimmed output is kept, so any warning lines printed before
        // the version line are dropped.
        String[] lines = output.trim().split("\\R");
        return lines[lines.length - 1].trim();
    }

    /** The saved path when it is a file, then ANDROID_HOME's platform-tools, then the PATH; "" when none. */
    public static String findAdb(String saved) {
        if (saved != null && !saved.isEmpty() && new File(saved).isFile()) {
            return saved;
        }
        String androidHome = System.getenv("ANDROID_HOME");
        if (androidHome != null && !androidHome.isEmpty()) {
            // Only ANDROID_HOME is consulted at this step; on Windows the file looked for is
            // adb.exe.
            File adb = new File(androidHome, "platform-tools" + File.separator + (WINDOWS ? "adb.exe" : "adb"));
            if (adb.isFile()) {
                return adb.getAbsolutePath();
            }
        }
        return onPath("adb");
    }

    /**
     * The devices that {@code adb devices -l} lists as ready, each as {serial, model}; the model is
     * "" when adb does not tell it. Empty when adb fails.
     */
    public static List<String[]> adbDevices(String adb) {
        List<String[]> devices = new ArrayList<>();
        String output = output(new ProcessBuilder(adb, "devices", "-l"));
        if (output == null) {
            return devices;
        }
        for (String line : output.split("\\R")) {
            String[] tokens = line.trim().split("\\s+");
            // The header "List of devices attached" and blank lines fail this test, and so do
            // devices in states such as unauthorized or offline, because the second token must be
            // exactly "device"; "emulator-5554 device model:My_Phone" gives {"emulator-5554", "My
            // Phone"}.
            if (tokens.length < 2 || !tokens[1].equals("device")) {
                continue;
            }
            String model = "";
            for (String token : tokens) {
                if (token.startsWith("model:")) {
                    // Underscores become spaces; if several model: tokens appear, the last one
                    // wins.
                    model = token.substring("model:".length()).replace('_', ' ');
                }
            }
            devices.add(new String[]{tokens[0], model});
        }
        return devices;
    }

    /**
     * A Java 11 or newer home to run JADX with: JAVA_HOME when it is one, else the Java running
     * CovRA; null when neither has a java launcher.
     */
    public static String usableJavaHome() {
        String javaHome = System.getenv("JAVA_HOME");
        // JAVA_HOME is taken only when it has a java launcher and its release file names major
        // version 11 or more; an unreadable release file gives 0 and so rejects it.
        if (javaHome != null && !javaHome.isEmpty() && hasJava(javaHome) && majorVersion(javaHome) >= 11) {
            return javaHome;
        }
        String running = System.getProperty("java.home");
        // The fallback is the home of the JVM running this code, checked only for a java launcher.
        return running != null && hasJava(running) ? running : null;
    }

    private static boolean hasJava(String home) {
        return new File(home, "bin" + File.separator + (WINDOWS ? "java.exe" : "java")).isFile();
    }

    /** The major version named by the home's release file ("1.8.0_292" gives 8), or 0 when unknown. */
    private static int majorVersion(String home) {
        // A missing release file throws IOException, and an empty or non-numeric value makes
        // parseInt throw NumberFormatException; both fall through to 0.
        try {
            for (String line : Files.readAllLines(new File(home, "release").toPath())) {
                if (line.startsWith("JAVA_VERSION=")) {
                    // Quotes are stripped and a leading "1." is removed, then the digits before
                    // the first non-digit are parsed: "17.0.2" gives 17, and "1.8.0_292" becomes
                    // "8.0_292" and gives 8.
                    String version = line.substring("JAVA_VERSION=".length()).replace("\"", "");
                    if (version.startsWith("1.")) {
                        version = version.substring(2);
                    }
                    return Integer.parseInt(version.split("[^0-9]")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // unknown version
        }
        return 0;
    }

    private static String onPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) {
            return "";
        }
        for (String dir : path.split(File.pathSeparator)) {
            // Directories are searched in PATH order and the first match wins; on Windows each
            // directory is tried with .exe, then .bat, then .cmd, and elsewhere with the bare name
            // only.
            for (String suffix : WINDOWS ? new String[]{".exe", ".bat", ".cmd"} : new String[]{""}) {
                File file = new File(dir, name + suffix);
                // canExecute excludes files that exist but lack execute permission.
                if (file.isFile() && file.canExecute()) {
                    return file.getAbsolutePath();
                }
            }
        }
        return "";
    }

    /** The output (stdout and stderr) of a command that exits with 0 within 30 s, else null. */
    private static String output(ProcessBuilder builder) {
        try {
            // Output goes to a temporary file rather than a pipe, so a tool that writes a lot
            // cannot block on a full pipe buffer while this thread sits in waitFor.
            File out = File.createTempFile("covra-tool", ".txt");
            try {
                Process process = builder.redirectErrorStream(true).redirectOutput(out).start();
                // A tool still running after 30 seconds is killed and treated as a failure.
                if (!process.waitFor(30, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
                // Any non-zero exit gives null, even when the tool wrote output.
                return process.exitValue() == 0 ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : null;
            } finally {
                // The temporary file is removed on every path, including the early return after a
                // timeout.
                out.delete();
            }
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
