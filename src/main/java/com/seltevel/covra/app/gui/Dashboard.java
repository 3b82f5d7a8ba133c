/*
 * Shows the live coverage home screen as one scrolling column: a getting-started panel, a grid of
 * per-metric cards, a timeline chart, a live feed of events and a sorted list of activities. The
 * constructor builds every widget once and then calls refresh(). refresh() pulls the current state
 * from the shared CoverageModel into the cards, the chart and the two list models, so it must run
 * again whenever the model changes. setSessionInfo only fills in text (subtitle, instructions,
 * command) and can be called after construction. Both renderers also query the model directly each
 * time a row is painted.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;
import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The session home screen: big coverage cards, a coverage timeline, a live
 * feed of newly covered items and the list of discovered screens.
 */
public class Dashboard extends JPanel {

    /**
     * Read by refresh() and by ActivityRenderer on every cell paint, so the activity rows always
     * reflect the model's current state.
     */
    private final CoverageModel model;

    /**
     * Holds one card per entry of Constants.METRICS, in that order; refresh() updates each of them
     * from the model.
     */
    private final List<Card> cards = new ArrayList<>();
    private final TimelineChart timeline = new TimelineChart();
    private final DefaultListModel<CoverageModel.Event> feedModel = new DefaultListModel<>();
    private final DefaultListModel<String> activitiesModel = new DefaultListModel<>();
    private final JLabel activitiesSummary = Helper.muted(" ");
    private final JLabel subtitle = Helper.secondary(" ");
    /**
     * Visible only while model.totalEvents() is 0; refresh() hides it as soon as the first event
     * arrives.
     */
    private final JComponent gettingStarted;
    private final JTextField commandField = new JTextField();
    private final JTextArea gettingStartedText = Helper.paragraph("",
            AppTheme.font(13f), "Covra.textSecondary");

    /**
     * Cache used to skip rebuilding the feed. It starts at -1, and no list size can be -1, so the
     * first refresh() always fills the feed.
     */
    private int lastFeedSize = -1;
    /**
     * Key of the newest event at the last rebuild; refresh() describes how it is derived.
     */
    private long lastFeedTopKey = -1;

    /**
     * navigate is handed to each Card together with that card's metric. openItem receives (metric,
     * item) from feed double-clicks and ("activities", name) from the screens list.
     */
    public Dashboard(CoverageModel model, Consumer<String> navigate, BiConsumer<String, String> openItem) {
        super(new BorderLayout());
        this.model = model;
        setOpaque(false);

        JPanel content = new Helper.ScrollablePanel(null);
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(Helper.padding(26, 30, 30, 30));

        content.add(left(Helper.title("Overview")));
        content.add(Box.createVerticalStrut(4));
        content.add(left(subtitle));
        content.add(Box.createVerticalStrut(20));

        gettingStarted = createGettingStarted();
        content.add(left(gettingStarted));
        content.add(Box.createVerticalStrut(16));

        JPanel grid = Helper.transparent(new Helper.ResponsiveGrid(230, 14));
        for (String metric : Constants.METRICS) {
            // The lambda captures this iteration's metric, so each card reports its own metric
            // name.
            Card card = new Card(metric, () -> navigate.accept(metric));
            cards.add(card);
            grid.add(card);
        }
        content.add(left(grid));
        content.add(Box.createVerticalStrut(16));

        Helper.Surface chartCard = section("Coverage over time", "pulse",
                "Toggle metrics in the legend \u00b7 hover for values");
        timeline.setPreferredSize(new Dimension(600, 270));
        chartCard.add(timeline, BorderLayout.CENTER);
        content.add(left(chartCard));
        content.add(Box.createVerticalStrut(16));

        JPanel bottom = Helper.transparent(new Helper.ResponsiveGrid(420, 16));
        bottom.add(createFeed(openItem));
        bottom.add(createActivities(openItem));
        content.add(left(bottom));

        JScrollPane scroll = Helper.scroll(content);
        add(scroll, BorderLayout.CENTER);
        // Each time the dashboard becomes showing, the scroll position is reset to the top. The
        // call is queued with invokeLater so it runs after the events already pending from the
        // show.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                SwingUtilities.invokeLater(() -> scroll.getVerticalScrollBar().setValue(0));
            }
        });
        // The first refresh fills the cards, the chart and both lists before setSessionInfo has
        // been called.
        refresh();
    }

    /**
     * A vertical BoxLayout lines children up by alignmentX, so every child must be left-aligned.
     * The unbounded maximum size lets each child stretch to the full content width.
     */
    private static JComponent left(JComponent c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return c;
    }

    /**
     * Puts the title in the header's WEST slot and the optional hint in EAST. With a null hint,
     * EAST stays empty, and createActivities fills it later.
     */
    private static Helper.Surface section(String title, String icon, String hint) {
        Helper.Surface s = new Helper.Surface(new BorderLayout(0, 12));
        s.setBorder(Helper.padding(16, 18, 16, 18));
        JPanel header = Helper.transparent(new BorderLayout());
        JLabel titleLabel = Helper.heading(title);
        titleLabel.setIcon(AppTheme.icon(icon, 17, AppTheme::textSecondary));
        titleLabel.setIconTextGap(9);
        header.add(titleLabel, BorderLayout.WEST);
        if (hint != null) header.add(Helper.muted(hint), BorderLayout.EAST);
        s.add(header, BorderLayout.NORTH);
        return s;
    }

    /** Fills the context-dependent bits once the session info is known. */
    public void setSessionInfo(String appName, String logPath, String logIdentifier, boolean adbCapture) {
        // The subtitle shows only the file name and the tooltip keeps the full path. For example,
        // a logPath of /tmp/run/app.log without capture gives "reading app.log".
        subtitle.setText("Live coverage of " + appName + "  \u00b7  "
                + (adbCapture ? "capturing into " : "reading ") + new File(logPath).getName());
        subtitle.setToolTipText(logPath);
        if (adbCapture) {
            gettingStartedText.setText("CovRA is capturing the device log for you. Launch the instrumented app on "
                    + "the device or emulator and start testing: coverage appears here as soon as entries tagged "
                    + logIdentifier + " arrive.");
            commandField.setText("adb install -r <instrumented.apk>");
        } else {
            gettingStartedText.setText("Install and launch the instrumented app, then write its log to the session's "
                    + "log file. CovRA updates live as soon as entries tagged " + logIdentifier + " appear:");
            // The path is quoted so that a log path containing spaces still works when the command
            // is pasted into a shell.
            commandField.setText("adb logcat -s " + logIdentifier + " > \"" + logPath + "\"");
        }
        // Moving the caret to the start keeps the beginning of a long command visible in the
        // field.
        commandField.setCaretPosition(0);
    }

    private JComponent createGettingStarted() {
        Helper.Surface s = new Helper.Surface(new BorderLayout(16, 0), "Covra.surface", 14);
        s.setBorder(Helper.padding(18, 20, 18, 20));

        JLabel icon = new JLabel(AppTheme.icon("terminal", 22, AppTheme::accent));
        icon.setVerticalAlignment(SwingConstants.TOP);
        s.add(icon, BorderLayout.WEST);

        // Read-only, so the user can select and copy the command but cannot change it.
        commandField.setEditable(false);
        commandField.setFont(AppTheme.mono(12.5f));
        commandField.putClientProperty("FlatLaf.style", "background: $Covra.surfaceAlt");

        JPanel commandRow = Helper.transparent(new BorderLayout(8, 0));
        commandRow.add(commandField, BorderLayout.CENTER);
        // The field text is read when the button is clicked, so the copy reflects the latest
        // setSessionInfo call.
        commandRow.add(Helper.button("Copy", "copy", e ->
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(commandField.getText()), null)), BorderLayout.EAST);

        JPanel text = Helper.stack(6, Helper.heading("Waiting for coverage data"),
                gettingStartedText, commandRow);
        s.add(text, BorderLayout.CENTER);
        return s;
    }

    private JComponent createFeed(BiConsumer<String, String> openItem) {
        Helper.Surface s = section("Live feed", "history", "Newly covered code, newest first");
        JList<CoverageModel.Event> list = new JList<>(feedModel);
        list.setCellRenderer(new FeedRenderer());
        list.setFixedCellHeight(46);
        list.putClientProperty("FlatLaf.style", "background: $Covra.surface");
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                CoverageModel.Event ev = list.getSelectedValue();
                // Only double-clicks open an item. Restore events are skipped because they stand
                // for a count of items rather than a single metric/item pair.
                if (e.getClickCount() == 2 && ev != null && !ev.isRestore()) {
                    openItem.accept(ev.metric, ev.item);
                }
            }
        });
        JScrollPane scroll = Helper.scroll(list);
        scroll.setPreferredSize(new Dimension(400, 320));
        s.add(emptyAware(scroll, feedModel,
                "No live coverage yet. Interact with the app: newly covered methods, classes and screens appear here as they run."),
                BorderLayout.CENTER);
        return s;
    }

    private JComponent createActivities(BiConsumer<String, String> openItem) {
        Helper.Surface s = section("Screens", "activities", null);
        // The summary takes the header's east slot, left free by the null hint
        JPanel header = (JPanel) s.getComponent(0);
        header.add(activitiesSummary, BorderLayout.EAST);

        JList<String> list = new JList<>(activitiesModel);
        list.setCellRenderer(new ActivityRenderer());
        list.setFixedCellHeight(46);
        list.putClientProperty("FlatLaf.style", "background: $Covra.surface");
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String name = list.getSelectedValue();
                if (e.getClickCount() == 2 && name != null) {
                    openItem.accept("activities", name);
                }
            }
        });
        list.setToolTipText("Double-click to inspect an activity");
        JScrollPane scroll = Helper.scroll(list);
        scroll.setPreferredSize(new Dimension(400, 320));
        s.add(emptyAware(scroll, activitiesModel, "No activities found in this application."), BorderLayout.CENTER);
        return s;
    }

    /**
     * Wraps the list in a CardLayout that switches between the scroll pane and the message. It
     * switches to "empty" whenever the list model has zero rows, and back to "list" otherwise. The
     * listener keeps this in sync on every add, remove or change. The direct update.run() sets the
     * right card for the contents the model already holds.
     */
    private static JComponent emptyAware(JScrollPane scroll, ListModel<?> listModel, String message) {
        JPanel cards = Helper.transparent(new CardLayout());
        JTextArea empty = Helper.paragraph(message, AppTheme.font(13f), "Covra.textMuted");
        JPanel emptyWrap = Helper.transparent(new BorderLayout());
        emptyWrap.setBorder(Helper.padding(12, 2, 0, 20));
        emptyWrap.add(empty, BorderLayout.NORTH);
        cards.add(scroll, "list");
        cards.add(emptyWrap, "empty");
        Runnable update = () -> ((CardLayout) cards.getLayout())
                .show(cards, listModel.getSize() == 0 ? "empty" : "list");
        listModel.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { update.run(); }
            @Override public void intervalRemoved(ListDataEvent e) { update.run(); }
            @Override public void contentsChanged(ListDataEvent e) { update.run(); }
        });
        update.run();
        return cards;
    }

    /**
     * Must run on the Swing event thread, since it changes list models and labels.
     */
    public void refresh() {
        for (Card card : cards) card.update(model);
        timeline.setSamples(model.timeline());
        gettingStarted.setVisible(model.totalEvents() == 0);

        // Rebuild the live feed only when it changed (size or newest event)
        CoverageModel.Event top = model.events().isEmpty() ? null : model.events().iterator().next();
        long topKey = top == null ? -1 : top.time ^ (top.item == null ? 0 : top.item.hashCode());
        if (model.events().size() != lastFeedSize || topKey != lastFeedTopKey) {
            lastFeedSize = model.events().size();
            lastFeedTopKey = topKey;
            feedModel.clear();
            // Copies the model's events into a List so they can be passed to addAll.
            List<CoverageModel.Event> events = new ArrayList<>(model.events());
            feedModel.addAll(events);
        }

        List<String> activities = new ArrayList<>(model.all("activities"));
        // Boolean ordering puts false before true, so activities not yet visited come first, then
        // each group is sorted by simple name. For example, an uncovered a.Login sorts before a
        // covered b.Main.
        activities.sort(Comparator
                .comparing((String name) -> model.isCovered("activities", name))
                .thenComparing(Names::simpleName));
        // Rebuilds only when the content or order differs. Clearing on every call would drop the
        // user's selection on each refresh.
        if (!activities.equals(Collections.list(activitiesModel.elements()))) {
            activitiesModel.clear();
            activitiesModel.addAll(activities);
        }
        int visited = model.coveredCount("activities");
        activitiesSummary.setText(visited + " of " + model.total("activities") + " visited");

        // Repaints even when no list model changed, so rows re-read the model and relative times
        // such as "Visited … ago" advance.
        repaint();
    }

    /**
     * Stacks the two labels in equal-height rows: the primary text on top and the muted secondary
     * text below.
     */
    private static JPanel texts(JLabel primary, JLabel secondary) {
        JPanel p = Helper.transparent(new GridLayout(2, 1, 0, 1));
        p.add(primary);
        p.add(secondary);
        return p;
    }

    /**
     * A single panel is reused for every row, so each call must reset every label. Otherwise
     * values from the previously painted row would show through.
     */
    private class FeedRenderer extends JPanel implements ListCellRenderer<CoverageModel.Event> {
        private final JLabel icon = new JLabel();
        private final JLabel primary = Helper.label("", AppTheme.font(13f), "Covra.text");
        private final JLabel secondary = Helper.muted("");
        private final JLabel time = Helper.muted("");

        FeedRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(6, 8, 6, 10));
            add(icon, BorderLayout.WEST);
            add(texts(primary, secondary), BorderLayout.CENTER);
            add(time, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends CoverageModel.Event> list,
                CoverageModel.Event ev, int index, boolean isSelected, boolean cellHasFocus) {
            // A restore event represents many items, so it shows their count instead of a single
            // metric and item name.
            if (ev.isRestore()) {
                icon.setIcon(AppTheme.icon("history", 18, AppTheme::info));
                primary.setText("Restored " + Helper.number(ev.count) + " covered items");
                secondary.setText("From log content recorded before this session");
            } else {
                icon.setIcon(AppTheme.icon(ev.metric, 18, () -> AppTheme.metricColor(ev.metric)));
                primary.setText(Names.primary(ev.metric, ev.item));
                String context = Names.secondary(ev.metric, ev.item);
                secondary.setText(AppTheme.capitalize(AppTheme.metricSingular(ev.metric))
                        + (context.isEmpty() ? "" : "  \u00b7  " + context));
            }
            // Method names use the monospace font. The font is set in both branches because the
            // reused label would otherwise keep the previous row's font.
            primary.setFont("methods".equals(ev.metric)
                    ? AppTheme.mono(12.5f) : AppTheme.font(13f));
            time.setText(Helper.ago(ev.time));
            // The cell is opaque only when selected, so unselected rows let the list's own
            // background show. The selection color is always set but is painted only when opaque.
            setOpaque(isSelected);
            setBackground(UIManager.getColor("List.selectionBackground"));
            return this;
        }
    }

    /**
     * Works like FeedRenderer, but the coverage state is read from the model at paint time rather
     * than stored in the list. This is why refresh() repaints even when the activity list is
     * unchanged.
     */
    private class ActivityRenderer extends JPanel implements ListCellRenderer<String> {
        private final JLabel icon = new JLabel();
        private final JLabel primary = Helper.label("", AppTheme.font(13f), "Covra.text");
        private final JLabel secondary = Helper.muted("");
        private final JLabel state = Helper.muted("");

        ActivityRenderer() {
            super(new BorderLayout(12, 0));
            setBorder(Helper.padding(6, 8, 6, 10));
            add(icon, BorderLayout.WEST);
            add(texts(primary, secondary), BorderLayout.CENTER);
            add(state, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String activity, int index,
                boolean isSelected, boolean cellHasFocus) {
            boolean covered = model.isCovered("activities", activity);
            icon.setIcon(covered ? AppTheme.icon("check-circle", 18, AppTheme::covered)
                    : AppTheme.icon("circle", 18, AppTheme::textMuted));
            primary.setText(Names.simpleName(activity));
            secondary.setText(Names.packageName(activity));
            // t is used only in the last branch below, which is reached only for covered
            // activities that were not restored.
            Long t = model.firstCoveredAt("activities", activity);
            // The checks run in order: an uncovered activity is "Not visited", a covered activity
            // restored from earlier log content is "Previous run", and any other covered activity
            // shows how long ago it was first covered.
            state.setText(!covered ? "Not visited"
                    : model.isRestored("activities", activity) ? "Previous run"
                    : "Visited " + Helper.ago(t));
            setOpaque(isSelected);
            setBackground(UIManager.getColor("List.selectionBackground"));
            return this;
        }
    }
}
