/*
 * Tests how Settings keeps recent sessions and how it reads and writes settings.json under
 * HOME_FOLDER. The first test uses a new instance and traces rememberSession and forgetSession
 * through dedup, removal and the size cap. The second writes broken files into the settings file
 * and checks that Settings.v() falls back to defaults, then that it reloads what was stored.
 * restart clears the private static instance field by reflection, so the next Settings.v() must
 * build a new instance.
 */
package com.seltevel.covra.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.utils.Constants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The recent sessions and the settings file; the shared Settings.v() is put back afterwards. */
class SettingsTest {

    /**
     * This is the user's real settings file, not a temporary one; restoreShared saves the kept
     * instance over it, which undoes the corrupt contents and the dark theme written here.
     */
    private static final Path FILE = Path.of(Constants.HOME_FOLDER, "settings.json");
    private Settings shared;

    @BeforeEach
    void keepShared() throws Exception {
        shared = Settings.v();
    }

    @AfterEach
    void restoreShared() throws Exception {
        // The field is static, so set takes null as its target; saving afterwards puts the kept
        // instance's contents back on disk.
        instance().set(null, shared);
        shared.save();
    }

    @Test
    void recentSessionsKeepOnePerApkAndLogNewestFirstAndAtMostTen() throws Exception {
        // A new instance instead of Settings.v(), so these sessions never enter the shared one.
        Settings settings = new Settings();
        settings.rememberSession(session("a.apk", "1.log", "FIRST"));
        settings.rememberSession(session("a.apk", "2.log", "OTHER-LOG"));
        settings.rememberSession(session("b.apk", "1.log", "OTHER-APK"));
        // Same apk and log as FIRST, so this entry replaces it and moves to the front, giving
        // AGAIN, OTHER-APK, OTHER-LOG; a different log or a different apk alone counts as a
        // separate session.
        settings.rememberSession(session("a.apk", "1.log", "AGAIN"));
        assertEquals(List.of("AGAIN", "OTHER-APK", "OTHER-LOG"), ids(settings));
        assertSame(settings.recentSessions.get(0), settings.lastSession());
        assertTrue(settings.lastSession().lastUsed > 0);

        // Only apk and log are matched: the empty identifier still removes OTHER-APK.
        settings.forgetSession(session("b.apk", "1.log", ""));
        assertEquals(List.of("AGAIN", "OTHER-LOG"), ids(settings));

        // Two kept entries plus twelve new ones make fourteen; the cap of ten keeps S11 down to S2
        // and drops S1, S0, AGAIN and OTHER-LOG.
        for (int i = 0; i < 12; i++) {
            settings.rememberSession(session(i + ".apk", "x.log", "S" + i));
        }
        assertEquals(10, settings.recentSessions.size());
        assertEquals("S11", settings.lastSession().logIdentifier);
        assertEquals("S2", settings.recentSessions.get(9).logIdentifier);
    }

    @Test
    void aCorruptFileGivesDefaultsAndWhatIsSavedSurvivesARestart() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A truncated JSON array and an empty file must both give defaults rather than an error.
        for (String corrupt : new String[] {"{\"theme\": [", ""}) {
            Files.writeString(FILE, corrupt);
            Settings loaded = restart();
            assertFalse(loaded.isDarkTheme());
            assertTrue(loaded.recentSessions.isEmpty());
        }

        // No save call comes before restart, so the test expects rememberSession to write the
        // whole settings, theme included.
        Settings settings = Settings.v();
        settings.theme = "dark";
        SessionConfig adb = session("a.apk", "capture.log", "COVRA");
        adb.logSource = SessionConfig.LogSource.ADB;
        adb.adbSerial = "emulator-5554";
        adb.useJadx = false;
        settings.rememberSession(adb);

        Settings reloaded = restart();
        assertTrue(reloaded.isDarkTheme());
        SessionConfig c = reloaded.lastSession();
        // Comparing two lists checks every field in one assertion; lastUsed must come back with
        // the value rememberSession set.
        assertEquals(List.of("a.apk", "capture.log", "COVRA", SessionConfig.LogSource.ADB, "emulator-5554", false,
                adb.lastUsed), List.of(c.apkPath, c.logPath, c.logIdentifier, c.logSource, c.adbSerial, c.useJadx,
                c.lastUsed));
    }

    /** What the next start of CovRA reads. */
    private static Settings restart() throws Exception {
        instance().set(null, null);
        return Settings.v();
    }

    /**
     * Returns the private static instance field with Java access checks turned off, so it can be
     * read and written from outside Settings.
     */
    private static Field instance() throws Exception {
        Field f = Settings.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    private static SessionConfig session(String apk, String log, String id) {
        SessionConfig c = new SessionConfig();
        c.apkPath = apk;
        c.logPath = log;
        c.logIdentifier = id;
        return c;
    }

    private static List<String> ids(Settings settings) {
        return settings.recentSessions.stream().map(c -> c.logIdentifier).toList();
    }
}
