/*
 * Runs one analysis session in a single window. start() records the session and builds the
 * singleton, and show() displays a loading panel while AnalysisPipeline runs on a daemon thread
 * that posts its progress and result back to the Swing event thread. Once the result arrives,
 * analysisDone() builds a CoverageModel, fills a CardLayout with views keyed by id, and starts
 * reading the log file, with optional adb capture. Each coverage change only sets refreshPending,
 * which a 400 ms timer turns into one refreshViews() pass, while a one-second ticker updates
 * elapsed time and log status. New session, back to setup and quit all run shutdown(), which sets
 * closed so callbacks still in the queue do nothing.
 */
package com.seltevel.covra.app;

import com.sydador.androspecter.printers.Writer;
import com.seltevel.covra.androlog.LogParser;
import com.seltevel.covra.app.gui.AppTheme;
import com.seltevel.covra.app.gui.Bar;
import com.seltevel.covra.app.gui.CodeDialog;
import com.seltevel.covra.app.gui.CodeViewer;
import com.seltevel.covra.app.gui.Dashboard;
import com.seltevel.covra.app.gui.DialogHelper;
import com.seltevel.covra.app.gui.GraphPanel;
import com.seltevel.covra.app.gui.GraphViewPanel;
import com.seltevel.covra.app.gui.Helper;
import com.seltevel.covra.app.gui.ListPanel;
import com.seltevel.covra.app.gui.LoadingPanel;
import com.seltevel.covra.app.gui.Navigation;
import com.seltevel.covra.app.gui.SessionLauncher;
import com.seltevel.covra.app.gui.SourceBrowser;
import com.seltevel.covra.app.gui.StatusBar;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.ReportExporter;
import com.seltevel.covra.app.utils.WTGParser;
import com.seltevel.covra.session.AdbLogcat;
import com.seltevel.covra.session.AnalysisPipeline;
import com.seltevel.covra.session.LogMonitor;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.session.Settings;
import com.seltevel.covra.session.ToolLocator;
import com.seltevel.covra.utils.Constants;
import com.seltevel.covra.utils.JADXDecompiler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The single application window: a top bar, a left navigation, a
 * swappable content area and a status bar, all showing the in-memory
 * coverage model.
 */
public class App {

    /**
     * Set by start() and replaced each time start() runs, so v() returns null until the first
     * session opens.
     */
    private static App instance;

    private final JFrame frame;
    private final SessionConfig config;
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Cards are registered under "dashboard", "graph", "source" (only when source is available)
     * and each metric name from Constants.METRICS; handleNavigation() shows them by that id.
     */
    private final JPanel mainContentArea = new JPanel(cardLayout);
    private final CodeManager codeManager = new CodeManager();
    /**
     * One list panel per metric, keyed by metric name; navigation and refresh look panels up here,
     * so ids must match the card names.
     */
    private final Map<String, ListPanel> featurePanels = new HashMap<>();
    /**
     * Pop-out code viewers currently open; each refresh pass updates them, and each dialog's close
     * callback removes its own viewer.
     */
    private final List<CodeViewer> openViewers = new ArrayList<>();

    /**
     * All UI fields below stay null until initializeUI() runs after analysis, which is why tick()
     * checks bar; sourceBrowser stays null for the whole session when no source is available.
     */
    private LoadingPanel loadingPanel;
    private Bar bar;
    private Navigation navigation;
    private StatusBar statusBar;
    private Dashboard dashboard;
    private GraphPanel graphPanel;
    private GraphViewPanel graphView;
    private SourceBrowser sourceBrowser;

    /**
     * Both are null while the analysis runs; exportReport() checks model for that case.
     */
    private CoverageModel model;
    private AnalysisPipeline.Result result;
    private LogMonitor logMonitor;
    private AdbLogcat adbLogcat;
    /**
     * Written directly in the AdbLogcat state callback rather than through onEdt, and read by
     * tick() on the event thread, hence volatile.
     */
    private volatile AdbLogcat.State adbState;

    private Timer refreshTimer;
    private Timer ticker;
    /**
     * Set by the model listener and cleared by refreshTimer, so many model changes within one
     * timer period cause a single refresh.
     */
    private boolean refreshPending;
    private boolean logExists;
    private long logSize;
    /**
     * Set by shutdown(); analysisDone() and the coverage callback check it so work queued before
     * shutdown is dropped.
     */
    private boolean closed;
    /**
     * Counts every tick() call, not only ticker firings, and drives the every-fifth-call dashboard
     * refresh.
     */
    private long ticks;

    /**
     * Builds only the frame; layout, listeners and content are set up in show().
     */
    private App(SessionConfig config) {
        this.config = config;
        frame = new JFrame("CovRA — " + config.apkName());
        frame.setIconImages(AppTheme.appIcons());
    }

    /**
     * Returns the most recently started window, or null before start() has run.
     */
    public static App v() {
        return instance;
    }

    /** Opens the main window for {@code config}. */
    public static void start(SessionConfig config) {
        // The session is stored in Settings before the window exists; the JADX executable is
        // replaced only when a non-empty path is configured.
        Settings.v().rememberSession(config);
        if (!Settings.v().jadxPath.isEmpty()) {
            JADXDecompiler.v().setExecutable(Settings.v().jadxPath);
        }

        instance = new App(config);
        instance.show();
    }

    /** Shows the main window and starts the analysis. */
    public void show() {
        // The frame is set up and shown before the analysis starts, so the loading panel can show
        // progress from the first step; its cancel action returns to setup.
        configureFrame();
        loadingPanel = new LoadingPanel(config.apkName(), this::backToSetup);
        frame.setContentPane(wrap(loadingPanel));
        frame.setVisible(true);
        runAnalysis();
    }

    public boolean isAlive() {
        return frame.isVisible();
    }

    private void configureFrame() {
        // Closing the window does nothing by itself; the listener below sends it through quit(),
        // so monitors and timers are stopped before the process exits.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Uses 90% of the usable screen, capped at 1500×960: a 1920×1040 area gives 1728×936,
        // which becomes 1500×936. The minimum size below then keeps the window at 1080×700 or
        // larger.
        frame.setSize(Math.min(1500, (int) (screen.width * 0.90)), Math.min(960, (int) (screen.height * 0.90)));
        frame.setMinimumSize(new Dimension(1080, 700));
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
    }

    /**
     * Puts a view in a panel with the themed background so the loading panel shows on the app's
     * colors.
     */
    private static JPanel wrap(JComponent content) {
        JPanel root = Helper.panel(new BorderLayout(), "Covra.background");
        root.add(content, BorderLayout.CENTER);
        return root;
    }

    // -------------------------------------------------------------------
    // Analysis
    // -------------------------------------------------------------------

    private void runAnalysis() {
        // The pipeline calls this listener from the worker thread, so each method only forwards
        // the step to the loading panel through onEdt.
        AnalysisPipeline.Listener listener = new AnalysisPipeline.Listener() {
            @Override
            public void started(AnalysisPipeline.Step step) {
                onEdt(() -> loadingPanel.started(step));
            }

            @Override
            public void progress(AnalysisPipeline.Step step, int percent) {
                onEdt(() -> loadingPanel.progress(step, percent));
            }

            @Override
            public void finished(AnalysisPipeline.Step step, String detail) {
                onEdt(() -> loadingPanel.finished(step, detail));
            }

            @Override
            public void skipped(AnalysisPipeline.Step step, String reason) {
                onEdt(() -> loadingPanel.skipped(step, reason));
            }
        };

        // Catching Throwable also covers OutOfMemoryError, so a failed analysis ends with a
        // message in the loading panel; the thread is a daemon so it never keeps the JVM alive.
        Thread worker = new Thread(() -> {
            try {
                AnalysisPipeline.Result outcome = new AnalysisPipeline(config, listener).run();
                onEdt(() -> analysisDone(outcome));
            } catch (Throwable error) {
                Writer.v().perror("Analysis failed: " + error);
                error.printStackTrace();
                onEdt(() -> loadingPanel.failed(describe(error)));
            }
        }, "covra-analysis");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * An OutOfMemoryError gets a memory hint. Other errors use their message, or the simple class
     * name when the message is null, so a bare NullPointerException yields "CovRA could not
     * analyze this APK: NullPointerException" plus the platform hint.
     */
    private static String describe(Throwable error) {
        if (error instanceof OutOfMemoryError) {
            return "CovRA ran out of memory while analyzing this APK. Start CovRA with more memory "
                    + "(e.g. java -Xmx8g -jar covra.jar) or exclude library code.";
        }
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        return "CovRA could not analyze this APK: " + message
                + "\n\nCheck that the APK is valid and that the Android platforms folder contains the "
                + "API level the app targets.";
    }

    /**
     * Always queues with invokeLater, even on the event thread, so the task runs after events
     * already waiting.
     */
    private static void onEdt(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    private void analysisDone(AnalysisPipeline.Result outcome) {
        // The user may have left the loading screen through backToSetup() while the pipeline ran;
        // the finished result is then discarded.
        if (closed) {
            return;
        }
        this.result = outcome;
        loadingPanel.stop();

        // The code manager and model must be ready before initializeUI(), because the views take
        // both in their constructors.
        Settings.v().updatePackageName(config, outcome.app.packageName);
        codeManager.setDecompiledCode(outcome.decompiled);
        this.model = new CoverageModel(outcome.summary);
        model.addListener(this::scheduleRefresh);

        initializeUI();

        // A non-empty jadxMessage means JADX produced no usable source, so the user is told why
        // the source views are missing.
        if (!outcome.jadxMessage.isEmpty()) {
            DialogHelper.showInfo(frame, outcome.jadxMessage + " Source code navigation is disabled for this session.");
        }
        String instrumentationWarning = outcome.instrumentationWarning(config);
        if (instrumentationWarning != null) {
            DialogHelper.showInfo(frame, instrumentationWarning);
        }

        // Monitoring starts last, so the first coverage callback finds the model and every view in
        // place.
        startMonitoring();
    }

    // -------------------------------------------------------------------
    // UI assembly
    // -------------------------------------------------------------------

    private void initializeUI() {
        // This one flag decides whether the source view, its menu item and the open-source
        // callbacks exist this session.
        boolean source = codeManager.isAvailable();

        bar = new Bar(this::exportReport, this::toggleTheme, this::newSession);
        bar.setApp(result.app, config.apkName());

        navigation = new Navigation(this::handleNavigation, source);
        statusBar = new StatusBar();
        statusBar.setOptions(source, config.includeLibraries, result.fromCache);

        mainContentArea.setOpaque(false);
        createAllViews(source);

        JPanel root = Helper.panel(new BorderLayout(0, 0), "Covra.background");
        root.add(bar, BorderLayout.NORTH);
        JPanel mainContainer = Helper.transparent(new BorderLayout(0, 0));
        mainContainer.add(navigation, BorderLayout.WEST);
        mainContainer.add(mainContentArea, BorderLayout.CENTER);
        root.add(mainContainer, BorderLayout.CENTER);
        root.add(statusBar, BorderLayout.SOUTH);

        frame.setContentPane(root);
        frame.setJMenuBar(createMenuBar(source));
        frame.revalidate();

        navigation.selectItem("dashboard");
        updateNavigationBadges();
        // Queued so focus is requested after the event thread has handled the new content pane.
        SwingUtilities.invokeLater(mainContentArea::requestFocusInWindow);

        // Coalesces refreshes: ten model changes within 400 ms produce a single refreshViews()
        // call.
        refreshTimer = new Timer(400, e -> {
            if (refreshPending) {
                refreshPending = false;
                refreshViews();
            }
        });
        refreshTimer.start();

        ticker = new Timer(1000, e -> tick());
        ticker.start();
        // Called once right away so elapsed time and log status show without waiting a full
        // second.
        tick();
    }

    private void createAllViews(boolean source) {
        dashboard = new Dashboard(model, navigation::selectItem, this::openItem);
        // Falls back to the APK name when the pipeline found no package name.
        dashboard.setSessionInfo(
                result.app.packageName.isEmpty() ? config.apkName() : result.app.packageName,
                config.logPath, config.logIdentifier, config.logSource == SessionConfig.LogSource.ADB);
        mainContentArea.add(dashboard, "dashboard");

        graphPanel = new GraphPanel();
        // Without source the graph view gets null instead of a source-opening callback.
        graphView = new GraphViewPanel(graphPanel, model, result.wtgFile,
                source ? this::openSource : null, activity -> openItem("activities", activity));
        mainContentArea.add(graphView, "graph");
        // Needs graphPanel and model, so it runs after both exist.
        loadWTGGraph();

        if (source) {
            sourceBrowser = new SourceBrowser(codeManager, model, result.manifestFile, this::popOut);
            mainContentArea.add(sourceBrowser, "source");
        }

        // One card per metric, in the order of Constants.METRICS.
        for (String metric : Constants.METRICS) {
            createFeatureView(metric, source);
        }
    }

    private void createFeatureView(String featureName, boolean source) {
        // Without source the list gets a null code manager and a null open-source callback.
        ListPanel featurePanel = new ListPanel(featureName, model, source ? codeManager : null,
                this::popOut, source ? this::openSource : null);
        featurePanels.put(featureName, featurePanel);
        mainContentArea.add(featurePanel, featureName);
    }

    /**
     * A parse failure only logs a warning; the graph panel then gets no graph and graphLoaded() is
     * not called.
     */
    private void loadWTGGraph() {
        try {
            WTGParser.Graph graph = WTGParser.parse(result.wtgFile);
            if (graph.isEmpty()) {
                // Fall back to a graph made of all known activities.
                graph.nodes.addAll(model.all("activities"));
            }
            graphPanel.setGraph(graph, model);
            graphView.graphLoaded();
        } catch (Exception e) {
            Writer.v().pwarning("Could not load the WTG: " + e.getMessage());
        }
    }

    private JMenuBar createMenuBar(boolean source) {
        // The platform's menu shortcut modifier, used by every accelerator below.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        JMenuBar menuBar = new JMenuBar();

        JMenu file = new JMenu("File");
        file.add(item("New session…", KeyStroke.getKeyStroke(KeyEvent.VK_N, menu), this::newSession));
        file.add(item("Export report…", KeyStroke.getKeyStroke(KeyEvent.VK_E, menu), this::exportReport));
        file.addSeparator();
        file.add(item("Open CovRA data folder", null, () -> openFolder(Path.of(Constants.HOME_FOLDER))));
        // The Quit item is left out when os.name contains "mac"; closing the window still goes
        // through quit().
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
            file.addSeparator();
            file.add(item("Quit", KeyStroke.getKeyStroke(KeyEvent.VK_Q, menu), this::quit));
        }
        menuBar.add(file);

        JMenu view = new JMenu("View");
        view.add(item("Dashboard", null, () -> navigation.selectItem("dashboard")));
        view.add(item("Transition graph", null, () -> navigation.selectItem("graph")));
        if (source) {
            view.add(item("Source code", null, () -> navigation.selectItem("source")));
        }
        view.addSeparator();
        for (String metric : Constants.METRICS) {
            view.add(item(AppTheme.metricLabel(metric), null, () -> navigation.selectItem(metric)));
        }
        view.addSeparator();
        view.add(item("Toggle dark / light theme",
                KeyStroke.getKeyStroke(KeyEvent.VK_T, menu | KeyEvent.SHIFT_DOWN_MASK), this::toggleTheme));
        menuBar.add(view);

        JMenu help = new JMenu("Help");
        help.add(item("Capturing coverage logs", null, this::showLogHelp));
        help.add(item("Keyboard shortcuts", null, this::showShortcuts));
        // The About item is added only where the desktop has no APP_ABOUT action.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
            help.addSeparator();
            help.add(item("About CovRA", null, () -> showAbout(frame)));
        }
        menuBar.add(help);

        return menuBar;
    }

    /**
     * A null key leaves the item without an accelerator.
     */
    private static JMenuItem item(String text, KeyStroke key, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        if (key != null) {
            item.setAccelerator(key);
        }
        item.addActionListener(e -> action.run());
        return item;
    }

    // -------------------------------------------------------------------
    // Navigation
    // -------------------------------------------------------------------

    private void handleNavigation(String viewId) {
        // After the card switch, views that show coverage are refreshed, so a view that was hidden
        // shows current data; only metric ids have a ListPanel.
        cardLayout.show(mainContentArea, viewId);
        ListPanel panel = featurePanels.get(viewId);
        if (panel != null) {
            panel.onShown();
        }
        if ("graph".equals(viewId)) {
            graphView.refreshCoverage();
        }
        if ("source".equals(viewId) && sourceBrowser != null) {
            sourceBrowser.refreshCoverage();
        }
    }

    /**
     * Navigates first, then scrolls the metric's list to the item; an unknown metric only
     * navigates.
     */
    private void openItem(String metric, String item) {
        navigation.selectItem(metric);
        ListPanel panel = featurePanels.get(metric);
        if (panel != null) {
            panel.reveal(item);
        }
    }

    /**
     * Does nothing when no source browser was created this session.
     */
    private void openSource(String className) {
        if (sourceBrowser == null) {
            return;
        }
        navigation.selectItem("source");
        sourceBrowser.open(className);
    }

    private void popOut(String target) {
        // The dialog closure needs a handle to the viewer it displays.
        CodeViewer[] holder = new CodeViewer[1];
        holder[0] = CodeDialog.show(frame, codeManager, model, target, () -> openViewers.remove(holder[0]));
        openViewers.add(holder[0]);
    }

    // -------------------------------------------------------------------
    // Monitoring
    // -------------------------------------------------------------------

    private void startMonitoring() {
        // In adb mode the capture writes to config.logPath, the same file LogMonitor reads below.
        if (config.logSource == SessionConfig.LogSource.ADB) {
            String adb = ToolLocator.findAdb(Settings.v().adbPath);
            adbLogcat = new AdbLogcat(adb, config.adbSerial, config.logIdentifier,
                    new File(config.logPath), config.clearLogcat, state -> {
                        // The state is stored at once and tick() is queued to show it on the event
                        // thread.
                        adbState = state;
                        onEdt(this::tick);
                    });
            adbLogcat.start();
        }

        // The log monitor runs for both log sources; in adb mode it reads the file the capture
        // writes.
        logMonitor = new LogMonitor(config.logPath, config.logIdentifier, new LogMonitor.Listener() {
            @Override
            public void onCoverage(Map<String, List<String>> newlyCovered, boolean initial) {
                onEdt(() -> {
                    // Coverage that arrives after shutdown() is dropped, so the model is not
                    // changed after the window closed.
                    if (!closed) {
                        model.apply(newlyCovered, initial);
                    }
                });
            }

            @Override
            public void onStatus(boolean fileExists, long fileSize) {
                onEdt(() -> {
                    logExists = fileExists;
                    logSize = fileSize;
                    tick();
                });
            }
        });
        logMonitor.start();
    }

    /** Marks the views for refresh on the next pass of the refresh timer. */
    private void scheduleRefresh() {
        // Only sets the flag; refreshTimer does the work on its next firing.
        refreshPending = true;
    }

    /**
     * Updates every view that shows coverage, then calls tick() so the status bar counts match.
     */
    private void refreshViews() {
        dashboard.refresh();
        updateNavigationBadges();
        for (ListPanel panel : featurePanels.values()) {
            panel.refreshList();
        }
        graphView.refreshCoverage();
        if (sourceBrowser != null) {
            sourceBrowser.refreshCoverage();
        }
        for (CodeViewer viewer : openViewers) {
            viewer.refreshCoverage();
        }
        tick();
    }

    private void updateNavigationBadges() {
        for (String metric : Constants.METRICS) {
            // A metric with no items shows "—" instead of a percentage.
            navigation.setBadge(metric, model.total(metric) == 0 ? "—" : Helper.percent(model.percent(metric)));
        }
        // The overall figure in the navigation is always the statements metric.
        navigation.setOverall(model.percent("statements"),
                Helper.number(model.coveredCount("statements")) + " of "
                        + Helper.number(model.total("statements")) + " statements");
    }

    /** Refreshes the clock-driven parts of the chrome. */
    private void tick() {
        // tick() can run before initializeUI() has built the bar, and then returns at once.
        if (bar == null) {
            return;
        }
        bar.setElapsed(System.currentTimeMillis() - model.sessionStart());

        // Counts as recent when the last event is under 10 s old: 8 s ago gives LIVE, 12 s ago
        // gives WATCHING; a time of 0 means no events yet.
        boolean recent = model.lastEventTime() > 0 && System.currentTimeMillis() - model.lastEventTime() < 10_000;
        String logName = new File(config.logPath).getName();

        // In adb mode any state other than CAPTURING takes priority, including null before the
        // first callback, which shows "Waiting for a device…".
        if (adbLogcat != null && adbState != AdbLogcat.State.CAPTURING) {
            boolean disconnected = adbState == AdbLogcat.State.DISCONNECTED;
            bar.setStatus(disconnected ? Bar.Status.DISCONNECTED : Bar.Status.WAITING, disconnected ? null : "device");
            statusBar.setLog(disconnected ? "Device disconnected — reconnecting…" : "Waiting for a device…",
                    "activities", disconnected ? AppTheme::danger : AppTheme::warning,
                    "adb " + (config.adbSerial.isEmpty() ? "(any device)" : config.adbSerial));
        } else if (!logExists) {
            bar.setStatus(Bar.Status.WAITING, null);
            statusBar.setLog("Waiting for " + logName + " to be created", "log", AppTheme::warning, config.logPath);
        } else {
            bar.setStatus(recent ? Bar.Status.LIVE : Bar.Status.WATCHING, recent ? null : logName);
            // The text names the device when capturing with adb, and just says "Reading" for a
            // file the user fills.
            String source = adbLogcat != null
                    ? "Capturing from " + (config.adbSerial.isEmpty() ? "device" : config.adbSerial) + " into "
                    : "Reading ";
            statusBar.setLog(source + logName + " (" + size(logSize) + ")",
                    adbLogcat != null ? "activities" : "log",
                    recent ? AppTheme::covered : AppTheme::textMuted, config.logPath);
        }

        // The last-update part is shown only once an event has arrived.
        statusBar.setData(Helper.number(model.totalEvents()) + " covered items"
                + (model.lastEventTime() > 0 ? "  ·  last update " + Helper.ago(model.lastEventTime()) : ""));

        // Refresh the dashboard every fifth tick while it is visible.
        ticks++;
        // The ticker alone makes this every 5 s, but refreshes and status callbacks also call
        // tick(), so under load it comes sooner.
        if (ticks % 5 == 0 && dashboard.isShowing()) {
            dashboard.refresh();
        }
    }

    /**
     * Examples: 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB"; Locale.US keeps a
     * dot as the decimal mark.
     */
    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // -------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------

    private void exportReport() {
        // Export is a no-op while the analysis is still running.
        if (model == null) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export coverage report");
        FileNameExtensionFilter html = new FileNameExtensionFilter("HTML report (*.html)", "html");
        FileNameExtensionFilter json = new FileNameExtensionFilter("JSON data (*.json)", "json");
        chooser.addChoosableFileFilter(html);
        chooser.addChoosableFileFilter(json);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(html);

        // Package "com.example.app" suggests "com.example.app-coverage.html"; with no package
        // name, "demo.apk" suggests "demo-coverage.html".
        String base = (result.app.packageName.isEmpty() ? config.apkName().replace(".apk", "")
                : result.app.packageName) + "-coverage";
        chooser.setSelectedFile(new File(base + ".html"));

        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // JSON is chosen by the selected filter or by a typed name ending in ".json" in any case.
        // The file gets the matching extension: "report" becomes "report.json", and "report.html"
        // with the JSON filter becomes "report.json".
        boolean asJson = chooser.getFileFilter() == json
                || chooser.getSelectedFile().getName().toLowerCase(Locale.ROOT).endsWith(".json");
        File file = chooser.getSelectedFile();
        String ext = asJson ? ".json" : ".html";
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(ext)) {
            // The regex drops one trailing .html or .json, in any case, before the right extension
            // is added.
            file = new File(file.getPath().replaceAll("(?i)\\.(html|json)$", "") + ext);
        }

        // On failure the error is shown and the success dialog is skipped.
        try {
            if (asJson) {
                ReportExporter.exportJson(file.toPath(), model, result.app, config);
            } else {
                ReportExporter.exportHtml(file.toPath(), model, result.app, config);
            }
        } catch (Exception e) {
            DialogHelper.showError(frame, "Could not export the report: " + e.getMessage());
            return;
        }

        // The first option differs by format: JSON shows the folder, HTML opens the report in the
        // browser.
        Object[] options = {asJson ? "Show in folder" : "Open report", "Close"};
        int choice = JOptionPane.showOptionDialog(frame,
                "The coverage report was saved to " + file + ".",
                "Report exported", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                AppTheme.icon("check-circle", 32, AppTheme::covered), options, options[0]);
        if (choice == 0) {
            try {
                if (asJson) {
                    Desktop.getDesktop().open(file.getParentFile());
                } else {
                    Desktop.getDesktop().browse(file.toURI());
                }
            } catch (Exception ignored) {
                // Opening is best-effort; the file is already saved.
            }
        }
    }

    private void toggleTheme() {
        // The new theme is saved to Settings right away, so the next session starts with it.
        AppTheme.setDark(!AppTheme.isDark());
        Settings.v().theme = AppTheme.isDark() ? "dark" : "light";
        Settings.v().save();
        // The bar exists only after analysis, so a toggle during loading only updates the theme
        // and settings.
        if (bar != null) {
            bar.themeChanged();
        }
    }

    private void newSession() {
        // Confirmation is asked only once a model exists; during loading the session ends at once.
        if (model != null) {
            boolean proceed = DialogHelper.confirm(frame, "Start a new session",
                    "End the current session and configure a new one? "
                            + "Coverage is kept in the log file, so you can resume this session later.",
                    "New session");
            if (!proceed) {
                return;
            }
        }
        shutdown();
        frame.dispose();
        // Queued so the launcher appears after the frame is disposed; the launcher starts the next
        // session through App::start, which builds a new instance.
        SwingUtilities.invokeLater(() -> new SessionLauncher(config, App::start).show());
    }

    /**
     * Called from the loading panel, so it skips the confirmation that newSession() asks for.
     */
    private void backToSetup() {
        shutdown();
        frame.dispose();
        SwingUtilities.invokeLater(() -> new SessionLauncher(config, App::start).show());
    }

    /**
     * shutdown() runs before exit, so the adb capture and log monitor are stopped first.
     */
    private void quit() {
        shutdown();
        frame.dispose();
        System.exit(0);
    }

    /**
     * Safe to reach during loading because each part is null-checked. closed is set first, so
     * callbacks already queued see it. The JADX, LogParser and theme listener state is shared and
     * is reset so the next session starts fresh.
     */
    private void shutdown() {
        closed = true;
        if (logMonitor != null) {
            logMonitor.stop();
        }
        if (adbLogcat != null) {
            adbLogcat.stop();
        }
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        if (ticker != null) {
            ticker.stop();
        }
        if (loadingPanel != null) {
            loadingPanel.stop();
        }
        JADXDecompiler.v().cancel();
        LogParser.v().reset();
        AppTheme.clearThemeListeners();
    }

    // -------------------------------------------------------------------
    // Help
    // -------------------------------------------------------------------

    private void showLogHelp() {
        // The command shown uses this session's log tag and path.
        DialogHelper.showInfo(frame,
                "CovRA reads the log lines that the AndroLog-instrumented app writes with the tag \""
                        + config.logIdentifier + "\".\n\n"
                        + "To capture them yourself, run:\n  adb logcat -s " + config.logIdentifier
                        + " > \"" + config.logPath + "\"\n\n"
                        + "Or choose \"Capture with adb\" when starting a session and CovRA captures the "
                        + "device log for you.\n\n"
                        + "Resuming a session with the same log file restores the coverage recorded so far.");
    }

    private void showShortcuts() {
        // Uses "⌘" where os.name contains "mac", and "Ctrl+" elsewhere.
        String modifier = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac") ? "⌘" : "Ctrl+";
        DialogHelper.showInfo(frame,
                modifier + "1 … " + modifier + "9   switch view\n"
                        + modifier + "L   filter the current list\n"
                        + modifier + "F   find in source\n"
                        + modifier + "E   export report\n"
                        + modifier + "N   new session\n"
                        + modifier + "Shift+T   toggle theme\n\n"
                        + "Transition graph: + / − zoom, 0 fit, Enter open, Esc deselect.");
    }

    /**
     * Static and public, so it needs no App instance and works with any parent component.
     */
    public static void showAbout(Component parent) {
        JPanel panel = new JPanel(new BorderLayout(16, 0));
        panel.add(new JLabel(AppTheme.logo(64)), BorderLayout.WEST);
        panel.add(Helper.stack(4,
                Helper.label("CovRA 1.0.0", AppTheme.semibold(18f), "Covra.text"),
                Helper.secondary("Coverage Results Analyzer"),
                Helper.muted("Live code coverage tracking for Android testing, built on AndroLog."),
                Helper.muted("Java " + System.getProperty("java.version") + "  ·  data in "
                        + Constants.HOME_FOLDER)),
                BorderLayout.CENTER);
        JOptionPane.showMessageDialog(parent, panel, "About CovRA", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * A failure shows an error dialog naming the folder instead of throwing.
     */
    private void openFolder(Path folder) {
        try {
            Desktop.getDesktop().open(folder.toFile());
        } catch (Exception e) {
            DialogHelper.showError(frame, "Could not open " + folder + ".");
        }
    }
}
