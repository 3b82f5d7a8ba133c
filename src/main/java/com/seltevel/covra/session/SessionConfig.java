/*
 * Holds one session's choices as plain mutable fields, which Gson writes to and reads from the
 * settings file, plus the labels the recent sessions list derives from them.
 */
package com.seltevel.covra.session;

import java.io.File;

/**
 * Everything a session needs: what to analyze, where the coverage log comes from and the
 * analysis options. Saved as is in the recent sessions of {@link Settings}.
 */
public class SessionConfig {

    public enum LogSource {FILE, ADB}

    /**
     * apkPath and logPath together are what Settings uses to decide whether two configs are the
     * same session.
     */
    public String apkPath = "";
    public String logPath = "";
    public String platformsPath = "";
    public String logIdentifier = "";
    public boolean includeLibraries = true;
    public boolean useJadx = true;
    public boolean useCache = true;
    public boolean clearLogcat = true;
    public LogSource logSource = LogSource.FILE;
    /** Empty means any connected device. */
    public String adbSerial = "";
    /** Known once an analysis has read the manifest. */
    public String packageName = "";
    /** When the session was last started, in epoch milliseconds; 0 when never. */
    public long lastUsed;

    public String apkName() {
        return new File(apkPath).getName();
    }

    public String displayName() {
        // Shows the package once an analysis has recorded it; before that, the APK's file name,
        // such as "app-debug.apk".
        return packageName.isEmpty() ? apkName() : packageName;
    }

    /** The short options line of the recent sessions list, e.g. "adb capture  ·  ANDROLOG  ·  JADX". */
    public String optionsSummary() {
        // For example a log file source with identifier X, libraries off and JADX off gives "log
        // file  ·  X  ·  no libraries".
        return (logSource == LogSource.ADB ? "adb capture" : "log file") + "  ·  " + logIdentifier
                + (includeLibraries ? "" : "  ·  no libraries") + (useJadx ? "  ·  JADX" : "");
    }
}
