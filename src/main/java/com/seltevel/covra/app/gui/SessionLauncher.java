/*
 * Builds the Swing window where a user assembles a SessionConfig for a coverage session and hands
 * it to a callback. The constructor lays out a side column of recent sessions and a scrolling
 * form. It then copies a config into the widgets with fill and starts detectTools, which looks for
 * JADX and adb on a background SwingWorker. fill writes a config into the widgets and collect
 * reads a fresh one back; start runs collect and validate, and only on success saves tool paths,
 * disposes the frame and calls onStart. Loading the device list is asynchronous, so pendingSerial
 * holds a serial that fill asked for until refreshDevices has built the combo model.
 */
package com.seltevel.covra.app.gui;

import com.formdev.flatlaf.FlatClientProperties;
import com.sydador.androspecter.printers.Writer;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.session.ToolLocator;
import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The session launcher window: pick the APK, the log source (file or adb capture), the analysis options and
 * the tool locations, or resume a previous session with its saved setup. Returns a SessionConfig through the
 * callback.
 */
public class SessionLauncher {

    /**
     * The only window; the constructor sets EXIT_ON_CLOSE on it, so closing it ends the process
     * rather than returning to a caller.
     */
    private final JFrame frame = new JFrame("CovRA — New session");
    /**
     * Called by start only after validate returns null and the frame has been disposed; it
     * receives the config that collect built.
     */
    private final Consumer<SessionConfig> onStart;

    /**
     * Restricted to .apk files when browsing. show focuses this field while it is empty, and
     * validate checks it first.
     */
    private final FileField apkField = new FileField("file", "Select the instrumented APK", false,
            new FileNameExtensionFilter("Android packages (*.apk)", "apk"));
    /**
     * logField carries the path for the FILE source and captureField for the ADB source; fill
     * clears the one that does not match the config, and collect reads only the one matching the
     * selected button.
     */
    private final FileField logField = new FileField("log", "Select or create the log file", false, null);
    private final FileField captureField = new FileField("log", "Choose where to save the captured log", false, null);
    /**
     * The only FileField created with directories=true, so its chooser picks folders;
     * createFormPane hooks its edits to validatePlatforms.
     */
    private final FileField platformsField = new FileField("folder", "Select the Android SDK platforms folder", true, null);

    /**
     * fill puts "ANDROLOG" here when the config has no identifier; collect trims the text and
     * validate rejects it when empty.
     */
    private final JTextField logIdField = new JTextField();
    /**
     * Both buttons join one ButtonGroup in createFormPane; fill always selects one of them, and
     * collect treats anything but the adb button being selected as FILE.
     */
    private final JToggleButton fileSourceButton = new JToggleButton("Log file");
    private final JToggleButton adbSourceButton = new JToggleButton("Capture with adb");

    /**
     * Index 0 always holds a placeholder ("Any connected device" or "No adb available"); device
     * entries read "serial  ·  description" or a bare serial, and collect keeps the text before
     * the first whitespace.
     */
    private final JComboBox<String> deviceCombo = new JComboBox<>();
    /**
     * All four switches start on, but fill overwrites them from the config before the window is
     * shown.
     */
    private final ToggleSwitch clearLogcatSwitch = new ToggleSwitch(true);
    private final ToggleSwitch librariesSwitch = new ToggleSwitch(true);
    private final ToggleSwitch jadxSwitch = new ToggleSwitch(true);
    private final ToggleSwitch cacheSwitch = new ToggleSwitch(true);

    /**
     * jadxStatus is rewritten by setJadx, adbStatus by refreshDevices, platformsStatus by
     * validatePlatforms and errorLabel by start; the "Looking for" texts stay until detectTools
     * finishes.
     */
    private final JLabel jadxStatus = Helper.muted("Looking for JADX…");
    private final JLabel adbStatus = Helper.muted("Looking for adb…");
    private final JLabel platformsStatus = Helper.muted(" ");
    private final JLabel errorLabel = Helper.label(" ", AppTheme.font(12.5f), "Covra.danger");

    /**
     * Both panels sit in the logs section at all times; updateSource makes exactly one of them
     * visible, depending on the selected source button.
     */
    private final JPanel fileSourcePanel = Helper.transparent(new BorderLayout());
    private final JPanel adbSourcePanel = Helper.transparent(new BorderLayout());

    /**
     * Refilled from Settings.v().recentSessions by reloadRecent; entries are never edited in
     * place, only reloaded after forget.
     */
    private final DefaultListModel<SessionConfig> recentModel = new DefaultListModel<>();
    private final JList<SessionConfig> recentList = new JList<>(recentModel);
    /**
     * Shown instead of recentList whenever recentModel is empty; reloadRecent switches the two.
     */
    private final JTextArea recentEmpty = Helper.paragraph("No previous sessions yet. Sessions you start are listed here "
                    + "so you can resume them with the same settings in one click.",
            AppTheme.font(12.5f), "Covra.textMuted");

    /**
     * An empty jadxPath means no usable JADX was found; setJadx is its only writer, and start
     * persists it only when non-empty.
     */
    private String jadxPath = "";
    /**
     * Set once detection finishes. While empty, refreshDevices shows the adb warning and validate
     * refuses the ADB source; start writes it to the settings even when empty.
     */
    private String adbPath = "";
    /** The serial fill() asked for before the device list had loaded; refreshDevices selects it. */
    private String pendingSerial;

    /**
     * Builds both panes before calling fill, because fill's validatePlatforms relies on the
     * onChange hook that createFormPane registers. detectTools comes last so that the device
     * refresh it triggers finds the pendingSerial fill has just recorded.
     */
    public SessionLauncher(SessionConfig prefill, Consumer<SessionConfig> onStart) {
        this.onStart = onStart;
        frame.setIconImages(AppTheme.appIcons());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setMinimumSize(new Dimension(900, 640));
        frame.setSize(1120, 820);

        JPanel root = new JPanel(new BorderLayout());
        root.add(createBrandPane(), BorderLayout.WEST);
        root.add(createFormPane(), BorderLayout.CENTER);
        frame.setContentPane(root);
        frame.setLocationRelativeTo(null);

        // Precedence: the explicit prefill, then the last saved session, then defaults(), which
        // only fills in the detected platforms folder.
        SessionConfig initial = prefill != null ? prefill : Settings.v().lastSession();
        fill(initial != null ? initial : defaults());
        detectTools();
    }

    /**
     * Focus is requested via invokeLater so it runs after the frame has been made visible. With an
     * empty APK path the user lands in that text field, otherwise on the Start button that
     * createFormPane registered as the default button.
     */
    public void show() {
        frame.setVisible(true);
        SwingUtilities.invokeLater(() -> (apkField.getPath().isEmpty() ? apkField.field : frame.getRootPane().getDefaultButton()).requestFocusInWindow());
    }

    // ---- brand column with the recent sessions ----

    private JComponent createBrandPane() {
        // A preferred width of 340 with height 0 lets the WEST slot of the root BorderLayout keep
        // the column at 340 pixels and stretch it to the window height.
        JPanel pane = Helper.panel(new BorderLayout(), "Covra.sidebar");
        pane.setPreferredSize(new Dimension(340, 0));
        pane.setBorder(Helper.line(0, 0, 0, 1, 32, 28, 20, 24));

        JPanel brand = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel logo = new JLabel(AppTheme.logo(56));
        logo.setBorder(Helper.padding(0, 0, 0, 12));
        brand.add(logo);
        brand.add(Helper.stack(2,
                Helper.label("CovRA", AppTheme.semibold(26f), "Covra.text"),
                Helper.secondary("Coverage Results Analyzer")));

        JTextArea tagline = Helper.paragraph("Live code coverage for Android testing. Point CovRA at an AndroLog-instrumented "
                        + "app, test it, and watch statements, methods, classes and screens light up.",
                AppTheme.font(13f), "Covra.textSecondary");
        tagline.setBorder(Helper.padding(18, 0, 26, 0));

        JPanel top = Helper.stack(0, brand, tagline, Helper.caption("Recent sessions"));

        // One RecentRenderer instance paints every row; the STYLE property gives rounded selection
        // and the sidebar colour as list background.
        recentList.setCellRenderer(new RecentRenderer());
        recentList.setOpaque(false);
        recentList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        recentList.putClientProperty(FlatClientProperties.STYLE, "selectionArc: 10; selectionInsets: 0,0,0,0; background: $Covra.sidebar");
        recentList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex returns the nearest row even for clicks below the last one, so
                // the cell-bounds test makes clicks in the empty area do nothing.
                int index = recentList.locationToIndex(e.getPoint());
                if (index < 0 || !recentList.getCellBounds(index, index).contains(e.getPoint())) {
                    return;
                }
                SessionConfig config = recentModel.get(index);
                // A right click only opens the menu. A left click fills the form; the second click
                // of a double click arrives with click count 2, fills again and starts
                // immediately.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showRecentMenu(config, e);
                } else {
                    fill(config);
                    if (e.getClickCount() == 2) {
                        start();
                    }
                }
            }
        });
        recentList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys act on the current selection: Enter fills and starts like a double click,
                // and Delete or Backspace removes the entry from the recent list.
                SessionConfig config = recentList.getSelectedValue();
                if (config == null) {
                    return;
                }
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    fill(config);
                    start();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    forget(config);
                }
            }
        });

        // The list sits at NORTH so rows stack from the top, and the placeholder text takes
        // CENTER; reloadRecent decides which one is visible.
        Helper.ScrollablePanel recentPanel = new Helper.ScrollablePanel(new BorderLayout());
        recentPanel.add(recentList, BorderLayout.NORTH);
        recentEmpty.setBorder(Helper.padding(8, 0, 0, 0));
        recentPanel.add(recentEmpty, BorderLayout.CENTER);
        reloadRecent();
        JScrollPane recentScroll = Helper.scroll(recentPanel);
        recentScroll.setBorder(Helper.padding(8, 0, 0, 0));

        JPanel bottom = Helper.transparent(new BorderLayout());
        bottom.add(Helper.muted("Version 1.0.0"), BorderLayout.WEST);
        // The icon shows the theme the button switches to: "sun" while dark, "moon" while light.
        JButton theme = Helper.iconButton(AppTheme.isDark() ? "sun" : "moon", "Switch theme", null);
        theme.addActionListener(e -> {
            // The new theme is persisted as "dark" or "light" right away, and both icons are
            // rebuilt afterwards because they depend on the state just changed.
            AppTheme.setDark(!AppTheme.isDark());
            Settings.v().theme = AppTheme.isDark() ? "dark" : "light";
            Settings.v().save();
            theme.setIcon(AppTheme.icon(AppTheme.isDark() ? "sun" : "moon", 18, AppTheme::textSecondary));
            theme.setRolloverIcon(AppTheme.icon(AppTheme.isDark() ? "sun" : "moon", 18, AppTheme::text));
        });
        bottom.add(theme, BorderLayout.EAST);

        pane.add(top, BorderLayout.NORTH);
        pane.add(recentScroll, BorderLayout.CENTER);
        pane.add(bottom, BorderLayout.SOUTH);
        return pane;
    }

    // ---- the form itself ----

    private JComponent createFormPane() {
        // BoxLayout needs the container it lays out, so the panel is created with a null layout
        // and the layout is set once the reference exists; section and rowsPanel do the same.
        Helper.ScrollablePanel form = new Helper.ScrollablePanel(null);
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.setBorder(Helper.padding(32, 36, 24, 36));

        form.add(left(Helper.title("New session")));
        form.add(Box.createVerticalStrut(4));
        form.add(left(Helper.paragraph("Choose what to analyze and where coverage logs come from. Your choices are remembered for next time.",
                AppTheme.font(13f), "Covra.textSecondary")));
        form.add(Box.createVerticalStrut(22));

        // application
        Helper.Surface app = section("Application", "android");
        addRow(app, "Instrumented APK", apkField, "The APK produced by AndroLog's instrumentation.");
        form.add(left(app));
        form.add(Box.createVerticalStrut(14));

        // logs
        Helper.Surface logs = section("Coverage logs", "log");
        // The group keeps the two source buttons mutually exclusive; both call updateSource so the
        // visible panel follows the choice.
        ButtonGroup group = new ButtonGroup();
        group.add(fileSourceButton);
        group.add(adbSourceButton);
        JPanel segmented = segmented(fileSourceButton, adbSourceButton);
        fileSourceButton.addActionListener(e -> updateSource());
        adbSourceButton.addActionListener(e -> updateSource());
        // The cast selects the JComponent overload, since a bare null would match both addRow(…,
        // String) and addRow(…, JComponent).
        addRow(logs, "Log source", segmented, (JComponent) null);

        JPanel fileRows = rowsPanel();
        addRow(fileRows, "Log file", logField, "Where logcat output is written, e.g. adb logcat -s <identifier> > logs.txt. It may be created later.");
        fileSourcePanel.add(fileRows);

        JPanel adbRows = rowsPanel();
        // The prototype fixes the combo's preferred width, so its size does not change when
        // refreshDevices swaps in a model with longer or shorter entries.
        deviceCombo.setPrototypeDisplayValue("emulator-5554  ·  sdk gphone64 arm64 ··········");
        JPanel deviceRow = Helper.transparent(new BorderLayout(8, 0));
        deviceRow.add(deviceCombo, BorderLayout.CENTER);
        JButton refresh = Helper.iconButton("refresh", "Refresh devices", e -> refreshDevices());
        deviceRow.add(refresh, BorderLayout.EAST);
        // adbStatus is passed as the hint component, so the messages refreshDevices writes appear
        // under the device row.
        addRow(adbRows, "Device", deviceRow, adbStatus);
        addRow(adbRows, "Save log to", captureField, "CovRA appends the device's AndroLog output to this file.");
        addSwitchRow(adbRows, clearLogcatSwitch, "Clear the device log first", "Start from an empty logcat buffer on the device.");
        adbSourcePanel.add(adbRows);

        // Both source panels are always added; updateSource hides one of them, so the form shows
        // only the rows for the chosen source.
        logs.add(fullRow(fileSourcePanel));
        logs.add(fullRow(adbSourcePanel));
        addRow(logs, "Log identifier", logIdField, "The tag passed to AndroLog with -l when instrumenting the APK.");
        form.add(left(logs));
        form.add(Box.createVerticalStrut(14));

        // analysis
        Helper.Surface analysis = section("Analysis", "settings");
        addRow(analysis, "Android platforms", platformsField, platformsStatus);
        // Registered before the constructor calls fill, so every later setPath on this field (from
        // fill or Browse) revalidates the folder status.
        platformsField.setOnChange(this::validatePlatforms);
        addSwitchRow(analysis, librariesSwitch, "Include library code", "Count third-party libraries (androidx, Google, Kotlin…) in coverage metrics.");
        // addSwitchRow returns the text stack, which lets the JADX status label sit under the
        // switch description.
        JPanel jadxText = addSwitchRow(analysis, jadxSwitch, "Decompile with JADX", "Browse the decompiled Java sources with coverage highlights.");
        jadxText.add(jadxStatus);
        addSwitchRow(analysis, cacheSwitch, "Reuse previous analysis", "Skip the static analysis when this APK was analyzed before.");
        form.add(left(analysis));

        JScrollPane scroll = Helper.scroll(form);
        // start scrolled to the top once the window is shown
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Deferred again with invokeLater, so the reset runs after events already queued
                // when the window opened.
                SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
            }
        });

        // sticky action bar
        JPanel footer = Helper.panel(new BorderLayout(12, 0), "Covra.background");
        footer.setBorder(Helper.line(1, 0, 0, 0, 14, 36, 14, 36));
        footer.add(errorLabel, BorderLayout.CENTER);
        JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        // Quit ends the JVM directly, like closing the window.
        buttons.add(Helper.createButton("Quit", e -> System.exit(0)));
        JButton start = Helper.primaryButton("Start session", "play", e -> start());
        buttons.add(start);
        footer.add(buttons, BorderLayout.EAST);
        // As default button, Start fires on Enter in the form's text fields; show also gives it
        // focus when an APK is already set.
        frame.getRootPane().setDefaultButton(start);

        JPanel pane = new JPanel(new BorderLayout());
        pane.add(scroll, BorderLayout.CENTER);
        pane.add(footer, BorderLayout.SOUTH);
        return pane;
    }

    /**
     * Each section is a vertical card: a heading with an accent-coloured icon, a 10-pixel gap,
     * then whatever rows the caller appends.
     */
    private Helper.Surface section(String title, String icon) {
        Helper.Surface s = new Helper.Surface(null);
        s.setLayout(new BoxLayout(s, BoxLayout.Y_AXIS));
        s.setBorder(Helper.padding(16, 20, 12, 20));
        JLabel t = Helper.heading(title);
        t.setIcon(AppTheme.icon(icon, 18, AppTheme::accent));
        t.setIconTextGap(10);
        s.add(left(t));
        s.add(Box.createVerticalStrut(10));
        return s;
    }

    /**
     * A transparent vertical stack used for the rows of one log source, so the rows can be shown
     * or hidden as a group.
     */
    private static JPanel rowsPanel() {
        JPanel p = Helper.transparent(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    /**
     * BoxLayout aligns children by alignmentX, so every direct child of the form gets LEFT
     * alignment. Surface cards also get an unbounded maximum size so they stretch to the form's
     * full width.
     */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        if (c instanceof Helper.Surface) {
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        }
        return c;
    }

    /**
     * Unlike left, this only sets the alignment and leaves the component's maximum size as it is.
     */
    private static JComponent fullRow(JComponent c) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * Wraps a text hint in a small muted paragraph; a null hint stays null, so the row is built
     * without a hint line.
     */
    private static void addRow(JPanel parent, String label, JComponent field, String hint) {
        addRow(parent, label, field, hint == null ? null : Helper.paragraph(hint, AppTheme.font(12f), "Covra.textMuted"));
    }

    /**
     * Two-column row: a fixed 150-pixel label on the left, top-aligned with 6 pixels of top
     * padding, and on the right the field with an optional hint stacked under it 4 pixels apart.
     */
    private static void addRow(JPanel parent, String label, JComponent field, JComponent hint) {
        JPanel row = Helper.transparent(new BorderLayout(16, 0));
        JLabel l = Helper.label(label, AppTheme.font(13f), "Covra.textSecondary");
        l.setPreferredSize(new Dimension(150, 30));
        l.setVerticalAlignment(SwingConstants.TOP);
        l.setBorder(Helper.padding(6, 0, 0, 0));
        row.add(l, BorderLayout.WEST);
        JPanel right = Helper.stack(4, field);
        if (hint != null) {
            right.add(Box.createVerticalStrut(4));
            hint.setAlignmentX(JPanel.LEFT_ALIGNMENT);
            right.add(hint);
        }
        row.add(right, BorderLayout.CENTER);
        row.setBorder(Helper.padding(4, 0, 4, 0));
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        parent.add(row);
    }

    /**
     * The 150-pixel spacer and the 16-pixel gap match addRow's label column, so switches line up
     * with the fields above them. Clicking the title or description flips the switch, but only
     * while it is enabled, so a disabled JADX switch cannot be turned on this way.
     */
    private static JPanel addSwitchRow(JPanel parent, ToggleSwitch toggle, String title, String description) {
        JPanel row = Helper.transparent(new BorderLayout(16, 0));
        JPanel spacer = Helper.transparent(null);
        spacer.setPreferredSize(new Dimension(150, 10));
        row.add(spacer, BorderLayout.WEST);
        JPanel text = Helper.stack(2,
                Helper.label(title, AppTheme.font(13f), "Covra.text"),
                Helper.paragraph(description, AppTheme.font(12f), "Covra.textMuted"));
        // keep the switch and its labels horizontally together instead of spreading across the whole width
        JPanel content = Helper.transparent(new BorderLayout(12, 0));
        JPanel toggleWrap = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 2));
        toggleWrap.add(toggle);
        // Screen readers announce the switch by the row title.
        toggle.getAccessibleContext().setAccessibleName(title);
        content.add(toggleWrap, BorderLayout.WEST);
        content.add(text, BorderLayout.CENTER);
        row.add(content, BorderLayout.CENTER);
        row.setBorder(Helper.padding(5, 0, 5, 0));
        row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        text.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (toggle.isEnabled()) {
                    toggle.setSelected(!toggle.isSelected());
                }
            }
        });
        parent.add(row);
        return text;
    }

    /**
     * GridLayout(1, n) gives every segment the same width. The left-aligned FlowLayout wrapper
     * keeps the control at its preferred width instead of letting the row stretch it.
     */
    private static JPanel segmented(JToggleButton... buttons) {
        JPanel p = new Helper.Surface(new GridLayout(1, buttons.length, 2, 0), "Covra.surfaceAlt", 10);
        p.setBorder(Helper.padding(2, 2, 2, 2));
        for (JToggleButton b : buttons) {
            b.putClientProperty("JButton.buttonType", "toolBarButton");
            b.putClientProperty(FlatClientProperties.STYLE,
                    "selectedBackground: $Covra.segmentSelected; selectedForeground: $Covra.text; "
                            + "foreground: $Covra.textSecondary; toolbar.selectedBackground: $Covra.segmentSelected; "
                            + "arc: 8; margin: 4,14,4,14");
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            p.add(b);
        }
        JPanel wrap = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wrap.add(p);
        return wrap;
    }

    // ---- state <-> form ----

    private SessionConfig defaults() {
        // Only the platforms folder is detected; every other setting keeps the value a new
        // SessionConfig starts with.
        SessionConfig c = new SessionConfig();
        c.platformsPath = ToolLocator.findPlatforms();
        return c;
    }

    /**
     * Overwrites every widget from c. The source button is selected before updateSource, so the
     * right panel shows, and pendingSerial is decided before selectDevice. In the constructor the
     * combo is still empty, so selectDevice does nothing and refreshDevices later applies the
     * serial. When a recent session is picked after the devices have loaded, pendingSerial becomes
     * null and the serial is selected at once.
     */
    private void fill(SessionConfig c) {
        apkField.setPath(c.apkPath);
        // The field that does not match the source is cleared, so with an ADB config from a
        // file-based session updateSource proposes a fresh capture path.
        logField.setPath(c.logSource == SessionConfig.LogSource.FILE ? c.logPath : "");
        captureField.setPath(c.logSource == SessionConfig.LogSource.ADB ? c.logPath : "");
        // An empty or missing platforms path falls back to detection each time a config is filled.
        platformsField.setPath(c.platformsPath != null && !c.platformsPath.isEmpty()
                ? c.platformsPath : ToolLocator.findPlatforms());
        // An empty identifier becomes "ANDROLOG".
        logIdField.setText(c.logIdentifier != null && !c.logIdentifier.isEmpty() ? c.logIdentifier : "ANDROLOG");
        librariesSwitch.setSelected(c.includeLibraries);
        jadxSwitch.setSelected(c.useJadx);
        cacheSwitch.setSelected(c.useCache);
        clearLogcatSwitch.setSelected(c.clearLogcat);
        (c.logSource == SessionConfig.LogSource.ADB ? adbSourceButton : fileSourceButton).setSelected(true);
        // Until the device list has loaded (it is empty), refreshDevices selects the serial.
        pendingSerial = deviceCombo.getItemCount() == 0 ? c.adbSerial : null;
        // With an empty serial this selects the placeholder; with a serial not in the list it may
        // append it (see selectDevice).
        selectDevice(c.adbSerial);
        updateSource();
        validatePlatforms();
        errorLabel.setText(" ");
    }

    /**
     * Builds a new config from the widgets and changes nothing; refreshDevices also uses it just
     * to read the current serial.
     */
    private SessionConfig collect() {
        SessionConfig c = new SessionConfig();
        c.apkPath = apkField.getPath();
        c.logSource = adbSourceButton.isSelected() ? SessionConfig.LogSource.ADB : SessionConfig.LogSource.FILE;
        c.logPath = c.logSource == SessionConfig.LogSource.ADB ? captureField.getPath() : logField.getPath();
        c.platformsPath = platformsField.getPath();
        c.logIdentifier = logIdField.getText().trim();
        c.includeLibraries = librariesSwitch.isSelected();
        // The switch is enabled only when setJadx found JADX, so a checked but disabled switch
        // still yields useJadx=false.
        c.useJadx = jadxSwitch.isSelected() && jadxSwitch.isEnabled();
        c.useCache = cacheSwitch.isSelected();
        c.clearLogcat = clearLogcatSwitch.isSelected();
        Object device = deviceCombo.getSelectedItem();
        // Index 0 is the placeholder and maps to "", meaning any device. Otherwise the first
        // whitespace-separated token is kept: "emulator-5554  ·  sdk gphone64" gives
        // "emulator-5554".
        c.adbSerial = device == null || deviceCombo.getSelectedIndex() == 0 ? "" : device.toString().split("\\s")[0];
        return c;
    }

    /**
     * Shows the panel for the selected source. When adb is chosen with no capture path, it
     * proposes one in Constants.LOGS_FOLDER named after the APK: app-debug.apk gives
     * app-debug-<yyyyMMdd-HHmm>.log, and with no APK set the name starts with "capture". The
     * ".apk" strip is case-sensitive.
     */
    private void updateSource() {
        boolean adb = adbSourceButton.isSelected();
        fileSourcePanel.setVisible(!adb);
        adbSourcePanel.setVisible(adb);
        if (adb && captureField.getPath().isEmpty()) {
            String name = apkField.getPath().isEmpty() ? "capture" : new File(apkField.getPath()).getName().replaceAll("\\.apk$", "");
            captureField.setPath(Constants.LOGS_FOLDER + File.separator + name + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date()) + ".log");
        }
    }

    /**
     * Three outcomes: an empty path shows a muted hint; a folder accepted by
     * ToolLocator.isPlatformsFolder shows a muted count; any other path shows a danger-coloured
     * message.
     */
    private void validatePlatforms() {
        String p = platformsField.getPath();
        if (p.isEmpty()) {
            platformsStatus.setText("Usually <Android SDK>/platforms, e.g. ~/Library/Android/sdk/platforms.");
            platformsStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.textMuted");
        } else if (ToolLocator.isPlatformsFolder(new File(p))) {
            // Counts every entry whose name starts with "android-"; listFiles returns null when
            // the folder cannot be listed, and that case is shown as 0.
            File[] versions = new File(p).listFiles(f -> f.getName().startsWith("android-"));
            platformsStatus.setText("Found " + (versions == null ? 0 : versions.length) + " platform versions.");
            platformsStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.textMuted");
        } else {
            platformsStatus.setText("No android-XX/android.jar found in this folder.");
            platformsStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.danger");
        }
    }

    /**
     * The lookups run in doInBackground off the event thread; done runs on the event thread and
     * applies the results. A JADX path whose version check returns null is passed to setJadx as
     * "", so it counts as not found. If get() throws, the labels keep their "Looking for" text and
     * no device refresh happens.
     */
    private void detectTools() {
        new SwingWorker<String[], Void>() {
            @Override
            protected String[] doInBackground() {
                String jadx = ToolLocator.findJadx(Settings.v().jadxPath);
                String version = jadx.isEmpty() ? null : ToolLocator.jadxVersion(jadx);
                String adb = ToolLocator.findAdb(Settings.v().adbPath);
                return new String[]{jadx, version, adb};
            }

            @Override
            protected void done() {
                try {
                    String[] r = get();
                    Writer.v().pinfo("JADX: " + (r[1] != null ? r[0] + " (" + r[1] + ")" : "not found")
                            + ", Java for tools: " + ToolLocator.usableJavaHome() + ", adb: " + (r[2].isEmpty() ? "not found" : r[2]));
                    setJadx(r[1] != null ? r[0] : "", r[1]);
                    adbPath = r[2];
                    refreshDevices();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }.execute();
    }

    /**
     * Enables the switch only when a path is given. The not-found branch forces the switch off and
     * turns the status into a clickable link. Old mouse listeners are removed first, so repeated
     * calls leave one handler and a click opens a single file chooser.
     */
    private void setJadx(String path, String version) {
        jadxPath = path;
        boolean found = !path.isEmpty();
        jadxSwitch.setEnabled(found);
        if (found) {
            jadxStatus.setText("JADX " + version + "  ·  " + path);
            jadxStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.textMuted");
            jadxStatus.setCursor(Cursor.getDefaultCursor());
        } else {
            jadxSwitch.setSelected(false);
            jadxStatus.setText("<html>JADX not found. <a href='#'>Locate the jadx executable…</a></html>");
            jadxStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.warning");
            jadxStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            for (MouseListener l : jadxStatus.getMouseListeners()) {
                jadxStatus.removeMouseListener(l);
            }
            jadxStatus.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    locateJadx();
                }
            });
        }
    }

    /**
     * Cancelling changes nothing. The chosen file is accepted only if ToolLocator.jadxVersion
     * returns a version; the error text depends on whether a usable Java home was found. On
     * success the path is saved to settings at once, the status is updated and the switch is
     * turned on.
     */
    private void locateJadx() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Locate the jadx executable (jadx/bin/jadx)");
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String path = chooser.getSelectedFile().getAbsolutePath();
        String version = ToolLocator.jadxVersion(path);
        if (version == null) {
            DialogHelper.showError(frame, "CovRA could not run this file as JADX (\"jadx --version\" failed).\n\n"
                    + (ToolLocator.usableJavaHome() == null
                    ? "No Java installation was found to run JADX. Install Java 11 or newer, or set JAVA_HOME."
                    : "Select the jadx launcher inside the JADX folder: jadx/bin/jadx (jadx.bat on Windows)."));
            return;
        }
        Settings.v().jadxPath = path;
        Settings.v().save();
        setJadx(path, version);
        jadxSwitch.setSelected(true);
    }

    /**
     * Without adb the combo gets a single "No adb available" entry and pendingSerial is left as it
     * is. Otherwise the current serial is read through collect on the event thread before the
     * worker replaces the model.
     */
    private void refreshDevices() {
        if (adbPath.isEmpty()) {
            adbStatus.setText("adb not found. Install the Android SDK platform-tools or set ANDROID_HOME.");
            adbStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.warning");
            deviceCombo.setModel(new DefaultComboBoxModel<>(new String[]{"No adb available"}));
            return;
        }
        String previous = collect().adbSerial;
        new SwingWorker<List<String[]>, Void>() {
            @Override
            protected List<String[]> doInBackground() {
                return ToolLocator.adbDevices(adbPath);
            }

            @Override
            protected void done() {
                try {
                    List<String[]> devices = get();
                    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
                    model.addElement("Any connected device");
                    for (String[] d : devices) {
                        // The first element is what collect later parses back as the serial; an
                        // empty second element leaves just the serial without the separator.
                        model.addElement(d[0] + (d[1].isEmpty() ? "" : "  ·  " + d[1]));
                    }
                    deviceCombo.setModel(model);
                    // A serial requested by fill takes priority over the previous selection, and
                    // clearing pendingSerial afterwards means later refreshes keep whatever the
                    // user picked.
                    selectDevice(pendingSerial != null ? pendingSerial : previous);
                    pendingSerial = null;
                    // One device gives "1 device connected", three give "3 devices connected"; an
                    // empty list gives a message instead of a count.
                    adbStatus.setText(devices.isEmpty()
                            ? "No device connected yet — capture starts as soon as one is."
                            : devices.size() + " device" + (devices.size() > 1 ? "s" : "") + " connected  ·  " + adbPath);
                    adbStatus.putClientProperty(FlatClientProperties.STYLE, "foreground: $Covra.textMuted");
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }.execute();
    }

    /**
     * Matches on the serial followed by a space, or on the whole entry, so "emulator-555" does not
     * select "emulator-5554  ·  …". The search starts at index 1 to skip the placeholder.
     */
    private void selectDevice(String serial) {
        if (serial == null || serial.isEmpty()) {
            // An empty serial is any connected device, the placeholder at index 0.
            if (deviceCombo.getItemCount() > 0) deviceCombo.setSelectedIndex(0);
            return;
        }
        for (int i = 1; i < deviceCombo.getItemCount(); i++) {
            if (deviceCombo.getItemAt(i).startsWith(serial + " ") || deviceCombo.getItemAt(i).equals(serial)) {
                deviceCombo.setSelectedIndex(i);
                return;
            }
        }
        // A serial not in the list is appended and selected, but only when a device list has
        // loaded (placeholder "Any…"), so a remembered device that is offline stays chosen. With
        // "No adb available" or an empty combo nothing is added.
        if (deviceCombo.getItemCount() > 0 && deviceCombo.getItemAt(0).startsWith("Any")) {
            deviceCombo.addItem(serial);
            deviceCombo.setSelectedItem(serial);
        }
    }

    // ---- launch ----

    private String validate(SessionConfig c) {
        apkField.setError(false);
        logField.setError(false);
        captureField.setError(false);
        platformsField.setError(false);
        logIdField.putClientProperty(FlatClientProperties.OUTLINE, null);
        if (c.apkPath.isEmpty() || !new File(c.apkPath).isFile()) {
            apkField.setError(true);
            return "Select the instrumented APK to analyze.";
        }
        if (c.logPath.isEmpty()) {
            (c.logSource == SessionConfig.LogSource.ADB ? captureField : logField).setError(true);
            return "Select the log file coverage is read from.";
        }
        // getAbsoluteFile gives a relative name like "logs.txt" a parent (the working directory);
        // the folder check applies only to the FILE source, so an ADB capture path with a missing
        // folder passes.
        File logParent = new File(c.logPath).getAbsoluteFile().getParentFile();
        if (logParent != null && !logParent.isDirectory() && c.logSource == SessionConfig.LogSource.FILE) {
            logField.setError(true);
            return "The folder of the log file does not exist.";
        }
        if (c.logIdentifier.isEmpty()) {
            logIdField.putClientProperty(FlatClientProperties.OUTLINE, "error");
            return "Enter the log identifier used during instrumentation.";
        }
        if (!ToolLocator.isPlatformsFolder(new File(c.platformsPath))) {
            platformsField.setError(true);
            return "Select a valid Android platforms folder.";
        }
        if (c.logSource == SessionConfig.LogSource.ADB && adbPath.isEmpty()) {
            return "adb is required to capture logs from a device.";
        }
        return null;
    }

    /**
     * Validation failures leave the window open with the message and a warning icon in the footer.
     * On success the tool paths are saved before the frame is disposed and the config is handed to
     * onStart.
     */
    private void start() {
        SessionConfig c = collect();
        String error = validate(c);
        if (error != null) {
            errorLabel.setText(error);
            errorLabel.setIcon(AppTheme.icon("warning", 16, AppTheme::danger));
            return;
        }
        // An empty jadxPath is not written, so a JADX path already in the settings is kept;
        // adbPath is written even when empty.
        if (!jadxPath.isEmpty()) {
            Settings.v().jadxPath = jadxPath;
        }
        Settings.v().adbPath = adbPath;
        Settings.v().save();
        frame.dispose();
        onStart.accept(c);
    }

    // ---- recent sessions ----

    private void reloadRecent() {
        // Rebuilt from the settings each time, so after forget the list shows exactly what the
        // settings now hold.
        recentModel.clear();
        Settings.v().recentSessions.forEach(recentModel::addElement);
        recentList.setVisible(!recentModel.isEmpty());
        recentEmpty.setVisible(recentModel.isEmpty());
    }

    /**
     * The menu offers the same two actions as Enter and Delete in the key listener.
     */
    private void showRecentMenu(SessionConfig config, MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem open = new JMenuItem("Start this session", AppTheme.icon("play", 16));
        open.addActionListener(a -> {
            fill(config);
            start();
        });
        JMenuItem remove = new JMenuItem("Remove from recent sessions", AppTheme.icon("trash", 16));
        remove.addActionListener(a -> forget(config));
        menu.add(open);
        menu.add(remove);
        menu.show(recentList, e.getX(), e.getY());
    }

    /**
     * Removes the session through the settings, then reloads the list; the model itself is never
     * edited directly.
     */
    private void forget(SessionConfig config) {
        Settings.v().forgetSession(config);
        reloadRecent();
    }

    // ---- components ----

    private class FileField extends JPanel {

        /**
         * Package-visible so show can give this text field focus directly.
         */
        final JTextField field = new JTextField();
        private final boolean directories;
        private final String dialogTitle;
        private final FileNameExtensionFilter filter;
        private Runnable onChange;

        /**
         * The leading icon and placeholder are FlatLaf client properties. Every change to the
         * document, typed, from setPath or from Browse, goes through changed.
         */
        FileField(String icon, String dialogTitle, boolean directories, FileNameExtensionFilter filter) {
            super(new BorderLayout(8, 0));
            setOpaque(false);
            this.directories = directories;
            this.dialogTitle = dialogTitle;
            this.filter = filter;
            field.putClientProperty("JTextField.leadingIcon", AppTheme.icon(icon, 16, AppTheme::textMuted));
            field.putClientProperty("JTextField.placeholderText", directories ? "Choose a folder…" : "Choose a file…");
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    changed();
                }
            });
            add(field, BorderLayout.CENTER);
            add(Helper.createButton("Browse…", e -> browse()), BorderLayout.EAST);
            setAlignmentX(JComponent.LEFT_ALIGNMENT);
            // The 34-pixel maximum height keeps the BoxLayout stacks from stretching the field
            // vertically.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        }

        /**
         * Any edit clears the error outline validate may have set, then runs the optional onChange
         * hook.
         */
        private void changed() {
            setError(false);
            if (onChange != null) {
                onChange.run();
            }
        }

        void setOnChange(Runnable onChange) {
            this.onChange = onChange;
        }

        /**
         * Trimmed, so a path made only of spaces counts as empty in validate and updateSource.
         */
        String getPath() {
            return field.getText().trim();
        }

        void setPath(String path) {
            // null becomes "". Moving the caret to 0 shows the start of a long path rather than
            // its end.
            field.setText(path == null ? "" : path);
            field.setCaretPosition(0);
        }

        void setError(boolean error) {
            field.putClientProperty(FlatClientProperties.OUTLINE, error ? "error" : null);
        }

        /**
         * An existing path is preselected; otherwise the chooser opens in the parent of the typed
         * path, made absolute so a relative name also has a parent.
         */
        private void browse() {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(dialogTitle);
            File current = new File(getPath());
            if (current.exists()) {
                chooser.setSelectedFile(current);
            } else if (current.getAbsoluteFile().getParentFile() != null) {
                chooser.setCurrentDirectory(current.getAbsoluteFile().getParentFile());
            }
            if (directories) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
            if (filter != null) {
                chooser.setFileFilter(filter);
            }
            // plain files without a filter get a neutral "Select" button
            int result = !directories && filter == null
                    ? chooser.showDialog(frame, "Select") : chooser.showOpenDialog(frame);
            // The absolute path is written back through setPath, which fires changed and, for the
            // platforms field, revalidates it.
            if (result == JFileChooser.APPROVE_OPTION) {
                setPath(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    }

    /**
     * Recent sessions in the side column.
     */
    private static class RecentRenderer extends JPanel implements ListCellRenderer<SessionConfig> {

        /**
         * Three lines per row: display name, APK path and a meta line with age and options.
         */
        private final JLabel name = Helper.label("", AppTheme.semibold(13.5f), "Covra.text");
        private final JLabel path = Helper.muted("");
        private final JLabel meta = Helper.muted("");

        RecentRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(9, 10, 9, 10));
            JLabel icon = new JLabel(AppTheme.icon("history", 18, AppTheme::textMuted));
            icon.setVerticalAlignment(SwingConstants.TOP);
            icon.setBorder(Helper.padding(2, 0, 0, 0));
            add(icon, BorderLayout.WEST);
            JPanel texts = Helper.transparent(new GridLayout(3, 1, 0, 1));
            texts.add(name);
            texts.add(path);
            texts.add(meta);
            add(texts, BorderLayout.CENTER);
        }

        /**
         * The same panel is reused for every row, so every label and the opacity are set on each
         * call. Only the selected row is opaque, the others show the sidebar colour. A lastUsed of
         * 0 or less leaves out the "ago" part, so the meta line holds just the options summary.
         */
        @Override
        public Component getListCellRendererComponent(JList<? extends SessionConfig> list, SessionConfig value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            name.setText(value.displayName());
            path.setText(value.apkPath);
            meta.setText((value.lastUsed > 0 ? Helper.ago(value.lastUsed) + "  ·  " : "") + value.optionsSummary());
            setOpaque(isSelected);
            setBackground(UIManager.getColor("List.selectionBackground"));
            setToolTipText(value.apkPath);
            return this;
        }
    }
}
