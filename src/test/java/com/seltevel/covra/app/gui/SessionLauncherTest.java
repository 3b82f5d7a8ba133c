/*
 * Opens the session window with a prefill and a callback that records each config handed over on
 * Start. It then drives the form checks, the recent sessions list, adb device detection and
 * locating JADX. A stub adb under TestSupport.STUBS is run with fake-connect or fake-disconnect,
 * so detection sees one emulator or none. Before and after each test, the jadx and adb paths are
 * cleared from Settings, the stub is disconnected and all windows are closed. Tests that change
 * recent sessions put the saved list back in finally. Detection runs in the background, so tests
 * poll status labels with waitFor before asserting.
 */
package com.seltevel.covra.app.gui;

import static com.seltevel.covra.TestSupport.closeWindows;
import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.find;
import static com.seltevel.covra.TestSupport.onEdt;
import static com.seltevel.covra.TestSupport.setField;
import static com.seltevel.covra.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatClientProperties;
import com.seltevel.covra.TestSupport;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.utils.Constants;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session window as Main opens it, with a callback that records what Start hands over. */
class SessionLauncherTest {

    /**
     * Static because the configs written across tests point into it.
     */
    @TempDir
    static Path dir;
    /**
     * JUnit makes a new instance per test, so this starts empty each time.
     */
    private final List<SessionConfig> started = new ArrayList<>();

    @BeforeAll
    static void theme() throws Exception {
        TestSupport.installTheme();
    }

    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        Settings.v().jadxPath = "";
        Settings.v().adbPath = "";
        Settings.v().save();
        // Disconnected by default, so only tests that run fake-connect see a device.
        adb("fake-disconnect");
        closeWindows();
    }

    @Test
    void startChecksEachPieceInOrderAndHandsOverTheSession() throws Exception {
        // An empty config, so every field starts at its default.
        SessionLauncher launcher = open(new SessionConfig());
        // apkField, logField and platformsField are wrappers whose inner text field text() reads.
        JTextField apk = text(launcher, "apkField"), log = text(launcher, "logField");
        JTextField platforms = text(launcher, "platformsField");
        JTextField id = field(launcher, "logIdField");
        JLabel platformsStatus = field(launcher, "platformsStatus");
        set(apk, dir.resolve("missing.apk").toString());
        set(platforms, "");
        // Checks run in a fixed order, and start returns the first error. A missing APK comes
        // first because every other field is still unset.
        assertEquals("Select the instrumented APK to analyze.", start(launcher));
        // The failing field gets FlatLaf's error outline, and the outline is cleared once it
        // passes.
        assertEquals("error", apk.getClientProperty(FlatClientProperties.OUTLINE));

        set(apk, TestSupport.SAMPLE_APK.toString());
        assertEquals("Select the log file coverage is read from.", start(launcher));
        assertNull(apk.getClientProperty(FlatClientProperties.OUTLINE));
        set(log, dir.resolve("no-folder/coverage.log").toString());
        // Only the log's folder must exist. The coverage.log set next is never created, yet it
        // passes.
        assertEquals("The folder of the log file does not exist.", start(launcher));
        set(log, dir.resolve("coverage.log").toString());
        set(id, "");
        // A blank identifier fails. The padded " COVRA " set next reaches the handed config as
        // COVRA.
        assertEquals("Enter the log identifier used during instrumentation.", start(launcher));
        set(id, " COVRA ");
        set(platforms, dir.toString());
        // The platforms status updates as the field changes, before Start is pressed.
        assertEquals("No android-XX/android.jar found in this folder.", platformsStatus.getText());
        assertEquals("Select a valid Android platforms folder.", start(launcher));
        set(platforms, TestSupport.platforms().toString());
        // The message counts the versions found, one in the test platforms folder.
        assertEquals("Found 1 platform versions.", platformsStatus.getText());

        // A capture path in a missing folder passes (adb capture creates it); a missing adb is last.
        waitFor("adb detection", 20, () -> !((JLabel) field(launcher, "adbStatus")).getText().startsWith("Looking"));
        // Kept so it can be put back after the missing-adb case.
        String adbPath = field(launcher, "adbPath");
        // Switching to adb capture with a capture path in a missing folder, and clearing adbPath,
        // leaves adb as the only failing check.
        onEdt(() -> {
            ((AbstractButton) field(launcher, "adbSourceButton")).doClick();
            text(launcher, "captureField").setText(dir.resolve("no-folder/capture.log").toString());
            setField(launcher, "adbPath", "");
            return null;
        });
        assertEquals("adb is required to capture logs from a device.", start(launcher));

        // Restoring adb and switching back to the file source lets the next Start pass every
        // check.
        onEdt(() -> {
            setField(launcher, "adbPath", adbPath);
            ((AbstractButton) field(launcher, "fileSourceButton")).doClick();
            return null;
        });
        // A successful Start hands exactly one config to the callback and disposes the launcher's
        // frame.
        start(launcher);
        assertEquals(1, started.size());
        SessionConfig c = started.get(0);
        assertEquals(List.of(TestSupport.SAMPLE_APK.toString(), dir.resolve("coverage.log").toString(),
                "COVRA", TestSupport.platforms().toString(), SessionConfig.LogSource.FILE),
                List.of(c.apkPath, c.logPath, c.logIdentifier, c.platformsPath, c.logSource));
        assertFalse(frame(launcher).isDisplayable());
        // The detected adb path is saved to Settings as part of a successful start.
        assertEquals(TestSupport.STUBS.resolve("adb").toString(), Settings.v().adbPath);
    }

    @Test
    void findsJadxAndTheAdbDeviceAndCapturesFromTheChosenOne() throws Exception {
        adb("fake-connect");
        SessionConfig prefill = TestSupport.sampleSession(dir.resolve("coverage.log"));
        // An adb source with an empty log path, so the launcher fills in a default capture path.
        prefill.logSource = SessionConfig.LogSource.ADB;
        prefill.logPath = "";
        prefill.useJadx = true;
        SessionLauncher launcher = open(prefill);
        JLabel adbStatus = field(launcher, "adbStatus");
        String adb = TestSupport.STUBS.resolve("adb").toString();
        waitFor("the device list", 20, () -> adbStatus.getText().equals("1 device connected  ·  " + adb));
        waitFor("JADX", 20, () -> ((JLabel) field(launcher, "jadxStatus")).getText()
                .equals("JADX 1.4.7  ·  " + TestSupport.STUBS.resolve("jadx")));
        JComboBox<String> devices = field(launcher, "deviceCombo");
        String capture = text(launcher, "captureField").getText();
        // The default capture path is LOGS_FOLDER/sample- followed by eight digits, a dash, four
        // digits and .log. Dots are escaped because the path is used as a regex.
        assertTrue(capture.matches(Path.of(Constants.LOGS_FOLDER, "sample-").toString().replace(".", "\\.")
                + "\\d{8}-\\d{4}\\.log"), capture);
        // The first entry is the catch-all. Each device follows as its serial, a dot separator and
        // its model name.
        assertEquals(List.of("Any connected device", "emulator-5554  ·  Covra Device"),
                List.of(devices.getItemAt(0), devices.getItemAt(1)));

        onEdt(() -> {
            devices.setSelectedIndex(1);
            ((ToggleSwitch) field(launcher, "clearLogcatSwitch")).setSelected(false);
            return null;
        });
        // Unplugged and refreshed: the chosen device stays selected until it comes back.
        adb("fake-disconnect");
        press(() -> button(frame(launcher), "Refresh devices"));
        waitFor("the empty device list", 20, () -> adbStatus.getText().startsWith("No device connected yet"));
        // After unplugging and refreshing, the list keeps two entries and the chosen device stays
        // selected, now shown as its bare serial.
        assertEquals(2, devices.getItemCount());
        assertEquals("emulator-5554", devices.getSelectedItem());

        // When Start succeeds, the error line holds a single space.
        assertEquals(" ", start(launcher));
        SessionConfig c = started.get(0);
        // The handed config carries the adb source, the chosen serial, the default capture path,
        // the switched-off clearLogcat and useJadx from the prefill.
        assertEquals(List.of(SessionConfig.LogSource.ADB, "emulator-5554", capture, false, true),
                List.of(c.logSource, c.adbSerial, c.logPath, c.clearLogcat, c.useJadx));
    }

    @Test
    void theSavedDeviceIsSelectedOnceTheListHasLoaded() throws Exception {
        adb("fake-connect");
        // Kept so the user's recent sessions are restored whatever happens.
        List<SessionConfig> saved = Settings.v().recentSessions;
        try {
            SessionConfig last = TestSupport.sampleSession(dir.resolve("adb.log"));
            last.logSource = SessionConfig.LogSource.ADB;
            last.adbSerial = "emulator-5554";
            // The newest session has a device serial and the second has none.
            Settings.v().recentSessions = new ArrayList<>(List.of(last, TestSupport.sampleSession(dir.resolve("any.log"))));
            // With no prefill, the launcher fills itself from the newest recent session, including
            // its saved device.
            SessionLauncher launcher = open(null);
            JComboBox<String> devices = field(launcher, "deviceCombo");
            waitFor("the device list", 20, () -> ((JLabel) field(launcher, "adbStatus")).getText().startsWith("1 device"));
            // The saved serial can be selected only once detection has loaded the list, hence the
            // wait above.
            assertEquals("emulator-5554  ·  Covra Device", devices.getSelectedItem());

            // A session saved with no device selects any connected device.
            click(field(launcher, "recentList"), 1, MouseEvent.BUTTON1, 1);
            // Picking the second recent session, which has no serial, selects the catch-all entry.
            assertEquals("Any connected device", devices.getSelectedItem());
        } finally {
            Settings.v().recentSessions = saved;
            Settings.v().save();
        }
    }

    @Test
    void aJadxThatDoesNotRunCanBeLocated() throws Exception {
        // A plain text file saved as the jadx path, so running it fails.
        Path notJadx = Files.writeString(dir.resolve("not-jadx"), "text");
        Settings.v().jadxPath = notJadx.toString();
        SessionLauncher launcher = open(TestSupport.sampleSession(dir.resolve("coverage.log")));
        JLabel status = field(launcher, "jadxStatus");
        ToggleSwitch jadx = field(launcher, "jadxSwitch");
        waitFor("JADX not found", 20, () -> status.getText().contains("JADX not found"));
        // With no working JADX, the switch that enables it is disabled.
        assertFalse(jadx.isEnabled());

        // A file that is no jadx gives an error and changes nothing.
        locate(status, notJadx.toFile());
        // The error dialog's title starts with CovRA, and its message starts as asserted below.
        Dialog error = waitForDialog("CovRA");
        assertTrue(find(error, JOptionPane.class).get(0).getMessage().toString()
                .startsWith("CovRA could not run this file as JADX"));
        onEdt(() -> {
            error.dispose();
            return null;
        });
        // A failed locate leaves the saved jadx path unchanged.
        assertEquals(notJadx.toString(), Settings.v().jadxPath);

        String stub = TestSupport.STUBS.resolve("jadx").toString();
        // Locating the stub runs it, shows its version, enables and selects the switch, and saves
        // the path.
        locate(status, new File(stub));
        waitFor("the located JADX", 20, () -> status.getText().equals("JADX 1.4.7  ·  " + stub));
        assertTrue(jadx.isEnabled() && jadx.isSelected());
        assertEquals(stub, Settings.v().jadxPath);
    }

    @Test
    void recentSessionsFillStartAndForget() throws Exception {
        List<SessionConfig> saved = Settings.v().recentSessions;
        try {
            SessionLauncher launcher = openWithRecent();
            JList<SessionConfig> list = field(launcher, "recentList");
            // A single click on row 1 fills the form from session b but starts nothing.
            click(list, 1, MouseEvent.BUTTON1, 1);
            assertEquals(dir.resolve("b.log").toString(), text(launcher, "logField").getText());
            assertEquals("BBB", ((JTextField) field(launcher, "logIdField")).getText());
            assertTrue(started.isEmpty());

            onEdt(() -> {
                list.setSelectedIndex(1);
                return null;
            });
            // Delete removes the selected row, b, and leaves only AAA saved.
            key(list, KeyEvent.VK_DELETE);
            assertEquals(List.of("AAA"), ids(Settings.v().recentSessions));
            // A right click on the last row opens its menu, and removing it empties the list. The
            // empty placeholder then shows and the list hides.
            click(list, 0, MouseEvent.BUTTON3, 1);
            press(() -> menuItem("Remove from recent sessions"));
            assertTrue(Settings.v().recentSessions.isEmpty());
            assertTrue(((Container) field(launcher, "recentEmpty")).isVisible());
            assertFalse(list.isVisible());

            // Double click, Enter and the menu each start the session clicked.
            click(field(openWithRecent(), "recentList"), 1, MouseEvent.BUTTON1, 2);
            // Each openWithRecent opens a fresh launcher with the same two sessions, so the double
            // click, Enter and the menu all act on row 1, BBB.
            JList<SessionConfig> second = field(openWithRecent(), "recentList");
            onEdt(() -> {
                second.setSelectedIndex(1);
                return null;
            });
            key(second, KeyEvent.VK_ENTER);
            click(field(openWithRecent(), "recentList"), 1, MouseEvent.BUTTON3, 1);
            press(() -> menuItem("Start this session"));
            // Each of the three starts handed over session b, down to its log path.
            assertEquals(List.of("BBB", "BBB", "BBB"), ids(started));
            assertEquals(dir.resolve("b.log").toString(), started.get(2).logPath);
        } finally {
            Settings.v().recentSessions = saved;
            Settings.v().save();
        }
    }

    /**
     * Saves two recent sessions, a.log with AAA and b.log with BBB, then opens an empty launcher.
     */
    private SessionLauncher openWithRecent() throws Exception {
        List<SessionConfig> recent = new ArrayList<>();
        for (String name : new String[] {"a", "b"}) {
            SessionConfig c = TestSupport.sampleSession(dir.resolve(name + ".log"));
            c.logIdentifier = name.toUpperCase().repeat(3);
            recent.add(c);
        }
        Settings.v().recentSessions = recent;
        return open(new SessionConfig());
    }

    /**
     * Builds and shows the launcher on the EDT, with Start recording into started.
     */
    private SessionLauncher open(SessionConfig prefill) throws Exception {
        return onEdt(() -> {
            SessionLauncher launcher = new SessionLauncher(prefill, started::add);
            launcher.show();
            return launcher;
        });
    }

    /** Clicks Start and returns the error line. */
    private static String start(SessionLauncher launcher) throws Exception {
        // Reads the error label in the same EDT task as the click, so it shows the result of this
        // Start.
        return onEdt(() -> {
            button(frame(launcher), "Start session").doClick();
            return ((JLabel) field(launcher, "errorLabel")).getText();
        });
    }

    private static void locate(JLabel status, File file) throws Exception {
        // Uses invokeLater rather than onEdt because the click opens a modal file chooser, whose
        // show does not return until it closes. The test thread instead waits for the dialog and
        // approves the file in a separate EDT task.
        SwingUtilities.invokeLater(() -> status.dispatchEvent(
                new MouseEvent(status, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        Dialog dialog = waitForDialog("Locate the jadx executable");
        onEdt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    private static Dialog waitForDialog(String title) throws Exception {
        // A one-element array because the lambda cannot assign a local. If several showing dialogs
        // match, the last one found wins.
        Dialog[] found = new Dialog[1];
        waitFor("dialog " + title, 20, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(title)) {
                    found[0] = (Dialog) w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(JList<?> list, int row, int button, int count) throws Exception {
        onEdt(() -> {
            // Clicks the centre of the row's cell and sends click counts 1 up to count, as a real
            // double click does.
            Rectangle cell = list.getCellBounds(row, row);
            for (int i = 1; i <= count; i++) {
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0,
                        (int) cell.getCenterX(), (int) cell.getCenterY(), i, false, button));
            }
            return null;
        });
    }

    private static void key(JList<?> list, int code) throws Exception {
        onEdt(() -> {
            // The key press goes straight to the list, without needing focus.
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /**
     * The button is looked up inside the EDT task, so lookup and click see the same component
     * state.
     */
    private static void press(Callable<AbstractButton> button) throws Exception {
        onEdt(() -> {
            button.call().doClick();
            return null;
        });
    }

    /**
     * Searches every window for a showing menu item with this text, so items of an open popup are
     * found. It throws when none matches.
     */
    private static JMenuItem menuItem(String text) {
        for (Window w : Window.getWindows()) {
            for (JMenuItem item : find(w, JMenuItem.class)) {
                if (item.isShowing() && item.getText().equals(text)) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Matches text or tooltip, first in component order, and throws when no button matches.
     */
    private static AbstractButton button(JFrame frame, String textOrTip) {
        return find(frame, AbstractButton.class).stream()
                .filter(b -> textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText()))
                .findFirst().orElseThrow();
    }

    private static List<String> ids(List<SessionConfig> configs) {
        return configs.stream().map(c -> c.logIdentifier).toList();
    }

    private static void set(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            return null;
        });
    }

    private static JFrame frame(SessionLauncher launcher) {
        return field(launcher, "frame");
    }

    private static JTextField text(SessionLauncher launcher, String fileField) {
        // The named field is a wrapper component whose own field holds the JTextField.
        return field(field(launcher, fileField), "field");
    }

    /**
     * Runs the stub adb with the given command and waits for it to exit. Its output goes to the
     * test console.
     */
    private static void adb(String command) throws Exception {
        new ProcessBuilder(TestSupport.STUBS.resolve("adb").toString(), command).inheritIO().start().waitFor();
    }
}
