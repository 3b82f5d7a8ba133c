/*
 * Loads one shared Settings instance from settings.json on first use and writes the whole object
 * back after every change to the recent sessions. Recent sessions are matched on APK path and log
 * path only, so two configs that share both but differ in options replace each other. The methods
 * that change the list are synchronized on the instance.
 */
package com.seltevel.covra.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seltevel.covra.utils.Constants;
import com.sydador.androspecter.printers.Writer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings, kept as one JSON file in {@link Constants#HOME_FOLDER}.
 */
public class Settings {

    private static final int MAX_RECENT = 10;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created once by v() under the class lock.
     */
    private static Settings instance;

    /** "dark" or "light". */
    public String theme = "light";
    public String jadxPath = "";
    public String adbPath = "";
    /** Newest first, one per APK and log path. */
    public List<SessionConfig> recentSessions = new ArrayList<>();

    /** Loaded on first use; a missing or unreadable file gives the defaults. */
    public static synchronized Settings v() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static File file() {
        return new File(Constants.HOME_FOLDER, "settings.json");
    }

    private static Settings load() {
        try (Reader reader = Files.newBufferedReader(file().toPath(), StandardCharsets.UTF_8)) {
            // Gson gives null for an empty file, which also falls back to the defaults.
            Settings settings = GSON.fromJson(reader, Settings.class);
            if (settings != null) {
                return settings;
            }
        } catch (Exception e) {
            // Missing or unreadable: the defaults below.
        }
        return new Settings();
    }

    public boolean isDarkTheme() {
        return "dark".equals(theme);
    }

    /** Stamps {@code config} with the current time, puts it first and saves. */
    public synchronized void rememberSession(SessionConfig config) {
        config.lastUsed = System.currentTimeMillis();
        // Removing the old entry first keeps one entry per APK and log path. The caller's object
        // itself is stored, so later changes to it show in the list.
        recentSessions.removeIf(c -> sameSession(c, config));
        recentSessions.add(0, config);
        // Drops the oldest entries from the tail so at most ten remain.
        while (recentSessions.size() > MAX_RECENT) {
            recentSessions.remove(recentSessions.size() - 1);
        }
        save();
    }

    /** The most recently started session, or null when there is none. */
    public synchronized SessionConfig lastSession() {
        return recentSessions.isEmpty() ? null : recentSessions.get(0);
    }

    public synchronized void forgetSession(SessionConfig config) {
        recentSessions.removeIf(c -> sameSession(c, config));
        save();
    }

    /** Records the package name read by the analysis, so the recent list can show it. */
    public synchronized void updatePackageName(SessionConfig config, String packageName) {
        // The caller's config is updated even when it is not in the list.
        config.packageName = packageName;
        for (SessionConfig c : recentSessions) {
            if (sameSession(c, config)) {
                c.packageName = packageName;
            }
        }
        save();
    }

    public synchronized void save() {
        File file = file();
        // Creates the home folder on the first save.
        file.getParentFile().mkdirs();
        try {
            Files.writeString(file.toPath(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write only logs a warning; the values in memory stay as they are.
            Writer.v().pwarning("Could not save the settings to " + file + ": " + e.getMessage());
        }
    }

    private static boolean sameSession(SessionConfig a, SessionConfig b) {
        return a.apkPath.equals(b.apkPath) && a.logPath.equals(b.logPath);
    }
}
