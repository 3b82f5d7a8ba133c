/*
 * Shows one coverage metric's items as a list with a detail pane, reading the item set from the
 * model once at construction and covered state on every rebuild. Typing, the filter toggles and
 * the sort combo all lead to rebuild, which filters by substring and covered state, reorders,
 * swaps the list model's rows while keeping the prior selection and scroll position, and refreshes
 * counts, the summary ring and the detail status. Selecting a row calls showDetail, which fills
 * the detail header and, when a CodeViewer exists, shows the item there. Coverage changes made
 * while the panel is hidden wait behind a dirty flag until it is showing.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One coverage metric rendered as a list-detail view: a header with search, filters,
 * sort and CSV export; a list pane; and a detail pane with a status pill, a copy action and the
 * decompiled-source viewer for the selected item.
 */
public class ListPanel extends JPanel {

    /**
     * Order matters because rebuild compares the chosen entry with SORTS[0], SORTS[1] and SORTS[3]
     * by index; "Name" at index 2 needs no reordering because items is already alphabetical.
     */
    private static final String[] SORTS = {"Covered first", "Not covered first", "Name", "Recently covered"};

    private final String featureName;
    private final CoverageModel model;
    private final CodeManager codeManager;

    /**
     * Fixed for the panel's life, since model.all is read only in the constructor; later rebuilds
     * re-read covered state but never the set of rows.
     */
    private final String[] items;
    /**
     * Parallel to items and lowercased once with Locale.ROOT, so a search keystroke compares
     * against precomputed keys instead of lowercasing every item again.
     */
    private final String[] searchKeys;
    private final ItemsModel listModel = new ItemsModel();
    private final JList<String> featureList = new JList<>(listModel);

    private final JTextField searchField = new JTextField();
    private final JToggleButton allButton = new JToggleButton();
    private final JToggleButton coveredButton = new JToggleButton();
    private final JToggleButton uncoveredButton = new JToggleButton();
    private final JComboBox<String> sortCombo = new JComboBox<>(SORTS);
    private final JLabel statsLabel = Helper.muted(" ");

    private final SummaryRing ring = new SummaryRing();
    private final JLabel summaryText = Helper.label(" ", AppTheme.semibold(14), "Covra.text");
    private final JLabel summarySub = Helper.muted(" ");

    /**
     * Single-shot timer that every document change restarts, so rebuild runs once, 160 ms after
     * the last keystroke.
     */
    private final Timer searchDebounce;

    private final Helper.Pill statusPill = new Helper.Pill("", AppTheme::text, AppTheme::surfaceAlt);
    private final JTextArea detailTitle = Helper.paragraph("", AppTheme.semibold(15), "Covra.text");
    private final JTextArea detailId = Helper.paragraph("", AppTheme.mono(12), "Covra.textSecondary");
    private final JLabel detailMeta = Helper.muted(" ");
    private final JPanel detailHeader;
    private final CodeViewer codeViewer;

    private Filter filter = Filter.ALL;
    /**
     * Set by refreshList and cleared at the start of rebuild; starts true so the first attach
     * builds the list.
     */
    private boolean dirty = true;
    /**
     * True while rebuild replaces the rows and restores the selection, so the selection listener
     * skips showDetail for those programmatic changes and the viewer is not reloaded.
     */
    private boolean restoringSelection;

    public ListPanel(String featureName, CoverageModel model, CodeManager codeManager,
                     Consumer<String> onPopOut, Consumer<String> onOpenSource) {
        super(new BorderLayout());
        this.featureName = featureName;
        this.model = model;
        this.codeManager = codeManager;
        setOpaque(false);

        // The metric's items are copied and sorted here; "Name" sorting and the stable partitions
        // in rebuild rely on this alphabetical order.
        Set<String> all = model.all(featureName);
        items = all.toArray(new String[0]);
        Arrays.sort(items);
        searchKeys = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            searchKeys[i] = items[i].toLowerCase(Locale.ROOT);
        }

        searchDebounce = new Timer(160, e -> rebuild());
        searchDebounce.setRepeats(false);

        add(createHeader(), BorderLayout.NORTH);

        featureList.setCellRenderer(new CellPanel(featureName, model));
        featureList.setFixedCellHeight(50);
        featureList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        featureList.putClientProperty("FlatLaf.style", "background: $Covra.surface");
        // Skips events fired mid-adjustment and those raised while rebuild restores the selection,
        // so showDetail runs once for each user selection.
        featureList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !restoringSelection) showDetail(featureList.getSelectedValue());
        });
        featureList.getAccessibleContext().setAccessibleName(AppTheme.metricLabel(featureName));
        JScrollPane listScroll = Helper.scroll(featureList);
        listScroll.getVerticalScrollBar().setUnitIncrement(50);

        JPanel listCard = new Helper.Surface(new BorderLayout());
        listCard.setBorder(Helper.padding(1, 1, 1, 1));
        listCard.add(listScroll, BorderLayout.CENTER);
        JPanel listFooter = Helper.transparent(new BorderLayout());
        listFooter.setBorder(Helper.line(1, 0, 0, 0, 7, 14, 7, 14));
        listFooter.add(statsLabel, BorderLayout.WEST);
        listCard.add(listFooter, BorderLayout.SOUTH);

        // Null when there is no CodeManager or it reports unavailable; each later use checks for
        // null, and the detail pane gets a placeholder panel instead.
        codeViewer = (codeManager != null && codeManager.isAvailable())
                ? new CodeViewer(codeManager, model, onPopOut) : null;

        JPanel detail = new Helper.Surface(new BorderLayout());
        detail.setBorder(Helper.padding(1, 1, 1, 1));
        // Must come after codeViewer is assigned, because createDetailHeader reads codeViewer to
        // decide whether to add the open-source button.
        detailHeader = createDetailHeader(onOpenSource);
        detail.add(detailHeader, BorderLayout.NORTH);
        detail.add(codeViewer != null ? codeViewer : createNoSourcePanel(), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listCard, detail);
        split.setResizeWeight(0.48);
        split.setContinuousLayout(true);
        split.setBorder(null);
        split.setOpaque(false);
        listCard.setMinimumSize(new Dimension(320, 100));
        detail.setMinimumSize(new Dimension(320, 100));

        JPanel body = Helper.transparent(new BorderLayout());
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(split, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Puts the detail pane into its empty state; the list itself is still empty until
        // addNotify schedules the first rebuild.
        showDetail(null);
        registerKeys();
    }

    // -- Header -----------------------------------------------------------------------------

    private JComponent createHeader() {
        JPanel header = Helper.transparent(new BorderLayout(0, 16));
        header.setBorder(Helper.padding(26, 30, 16, 30));

        JPanel top = Helper.transparent(new BorderLayout(16, 0));
        JLabel title = Helper.title(AppTheme.metricLabel(featureName));
        title.setIcon(AppTheme.icon(featureName, 24, () -> AppTheme.metricColor(featureName)));
        title.setIconTextGap(12);
        top.add(Helper.stack(4, title, Helper.secondary(AppTheme.metricDescription(featureName) + ".")),
                BorderLayout.CENTER);

        JPanel summary = Helper.transparent(new BorderLayout(12, 0));
        summary.add(ring, BorderLayout.WEST);
        JPanel summaryTextWrap = Helper.transparent(new GridBagLayout());
        summaryTextWrap.add(Helper.stack(2, summaryText, summarySub));
        summary.add(summaryTextWrap, BorderLayout.CENTER);
        top.add(summary, BorderLayout.EAST);
        header.add(top, BorderLayout.NORTH);

        JPanel toolbar = Helper.transparent(new BorderLayout(12, 0));
        searchField.putClientProperty("JTextField.placeholderText",
                "Filter " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + "…");
        searchField.putClientProperty("JTextField.leadingIcon", AppTheme.icon("search", 16, AppTheme::textMuted));
        searchField.putClientProperty("JTextField.showClearButton", true);
        // All three document callbacks only restart the debounce timer, so rebuild runs on the
        // timer rather than on every edit.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { searchDebounce.restart(); }
            @Override public void removeUpdate(DocumentEvent e) { searchDebounce.restart(); }
            @Override public void changedUpdate(DocumentEvent e) { searchDebounce.restart(); }
        });
        searchField.getAccessibleContext().setAccessibleName("Filter " + AppTheme.metricLabel(featureName));
        toolbar.add(searchField, BorderLayout.CENTER);

        JPanel controls = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        ButtonGroup group = new ButtonGroup();
        JPanel segmented = new Helper.Surface(new GridLayout(1, 3, 2, 0), "Covra.surfaceAlt", 10);
        segmented.setBorder(Helper.padding(2, 2, 2, 2));
        for (JToggleButton b : new JToggleButton[]{allButton, coveredButton, uncoveredButton}) {
            group.add(b);
            b.putClientProperty("JButton.buttonType", "toolBarButton");
            b.putClientProperty("FlatLaf.style", "selectedBackground: $Covra.segmentSelected; "
                    + "toolbar.selectedBackground: $Covra.segmentSelected; selectedForeground: $Covra.text; "
                    + "foreground: $Covra.textSecondary; arc: 8; margin: 3,12,3,12");
            b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            segmented.add(b);
        }
        // Matches the initial filter value of ALL; the ButtonGroup keeps exactly one of the three
        // toggles selected afterwards.
        allButton.setSelected(true);
        allButton.addActionListener(e -> setFilter(Filter.ALL));
        coveredButton.addActionListener(e -> setFilter(Filter.COVERED));
        uncoveredButton.addActionListener(e -> setFilter(Filter.UNCOVERED));
        controls.add(segmented);
        // Unlike search, a sort change rebuilds at once with no debounce.
        sortCombo.addActionListener(e -> rebuild());
        sortCombo.setToolTipText("Sort order");
        controls.add(sortCombo);
        controls.add(Helper.button("Export CSV", "export", e -> exportCsv()));
        toolbar.add(controls, BorderLayout.EAST);
        header.add(toolbar, BorderLayout.CENTER);
        return header;
    }

    private JPanel createDetailHeader(Consumer<String> onOpenSource) {
        JPanel p = Helper.transparent(new BorderLayout(0, 8));
        p.setBorder(Helper.line(0, 0, 1, 0, 14, 16, 14, 14));

        JPanel top = Helper.transparent(new BorderLayout(10, 0));
        JPanel pillWrap = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pillWrap.add(statusPill);
        top.add(pillWrap, BorderLayout.WEST);
        JPanel actions = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        actions.add(Helper.iconButton("copy", "Copy identifier", e -> {
            // Copies the raw item identifier; nothing happens when no row is selected.
            String v = featureList.getSelectedValue();
            if (v != null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(v), null);
        }));
        if (codeViewer != null && onOpenSource != null) {
            actions.add(Helper.iconButton("source", "Open in the source browser", e -> {
                String v = featureList.getSelectedValue();
                // Hands the callback the value Names.classOf derives from the metric name and the
                // selected item, not the item itself.
                if (v != null) onOpenSource.accept(Names.classOf(featureName, v));
            }));
        }
        top.add(actions, BorderLayout.EAST);
        p.add(top, BorderLayout.NORTH);

        p.add(Helper.stack(6, detailTitle, detailId, detailMeta), BorderLayout.CENTER);
        return p;
    }

    private JComponent createNoSourcePanel() {
        JPanel p = Helper.transparent(new GridBagLayout());
        JTextArea text = Helper.paragraph("Source code navigation is off for this session. Start a new session with "
                + "\"Decompile with JADX\" enabled to read the decompiled Java code of each item, with coverage highlights.",
                AppTheme.font(13), "Covra.textMuted");
        text.setColumns(30);
        JPanel inner = Helper.stack(10, new JLabel(AppTheme.icon("code", 32, AppTheme::textMuted)),
                Helper.heading("Decompiled sources unavailable"), text);
        inner.setBorder(Helper.padding(20, 24, 20, 24));
        p.add(inner);
        return p;
    }

    private void registerKeys() {
        // The platform's menu shortcut modifier, so the search shortcut follows the usual
        // convention on each system.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Registered for the whole focused window so the shortcut works wherever focus is; the
        // isShowing check stops a panel that is not on screen from taking focus.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_L, menu), "focus-search");
        getActionMap().put("focus-search", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (isShowing()) {
                    searchField.requestFocusInWindow();
                    searchField.selectAll();
                }
            }
        });
        // Down from the search box jumps to the list.
        searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "to-list");
        searchField.getActionMap().put("to-list", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // Does nothing on an empty list; with no current selection it selects row 0, which
                // goes through the selection listener and fills the detail pane.
                if (listModel.getSize() > 0) {
                    featureList.requestFocusInWindow();
                    if (featureList.getSelectedIndex() < 0) featureList.setSelectedIndex(0);
                }
            }
        });
    }

    private void setFilter(Filter f) {
        filter = f;
        rebuild();
    }

    // -- Lifecycle --------------------------------------------------------------------------

    public void refreshList() {
        // Only marks the panel stale when hidden; the rebuild then happens in onShown or
        // addNotify, saving list rebuilds for panels nobody sees.
        dirty = true;
        if (isShowing()) rebuild();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Deferred to a later event so the rebuild runs after the component is attached and the
        // current event has finished.
        if (dirty) SwingUtilities.invokeLater(this::rebuild);
    }

    /** Rebuilds the list if coverage changed while this panel was hidden. */
    public void onShown() {
        if (dirty) rebuild();
    }

    // -- List data --------------------------------------------------------------------------

    private void rebuild() {
        // Cleared first so any later refreshList sets it again and is not lost.
        dirty = false;
        // Trimmed and lowercased to match searchKeys; an empty query matches every item.
        String query = searchField.getText().toLowerCase(Locale.ROOT).trim();
        List<String> result = new ArrayList<>();
        int matching = 0;
        int covered = 0;
        // Counts come from the search alone: matching is every item passing the query and covered
        // is the covered subset, so the toggles show counts regardless of the filter. With 10
        // items, 4 matching and 3 of them covered under the Not covered filter, the result has 1
        // row and the toggles read 4, 3 and 1.
        for (int i = 0; i < items.length; i++) {
            if (!query.isEmpty() && !searchKeys[i].contains(query)) continue;
            matching++;
            boolean itemCovered = model.isCovered(featureName, items[i]);
            if (itemCovered) covered++;
            if (filter == Filter.COVERED && !itemCovered) continue;
            if (filter == Filter.UNCOVERED && itemCovered) continue;
            result.add(items[i]);
        }
        String sort = (String) sortCombo.getSelectedItem();
        // Stable partition: covered and uncovered groups each keep their alphabetical order, and
        // the preferred group is placed first.
        if (SORTS[0].equals(sort) || SORTS[1].equals(sort)) {
            boolean coveredFirst = SORTS[0].equals(sort);
            List<String> first = new ArrayList<>();
            List<String> rest = new ArrayList<>();
            for (String item : result) (model.isCovered(featureName, item) == coveredFirst ? first : rest).add(item);
            first.addAll(rest);
            result = first;
        } else if (SORTS[3].equals(sort)) {
            // Newest first coverage time; uncovered items map to Long.MIN_VALUE and so land last
            // after reversing, and List.sort is stable, so ties stay alphabetical.
            result.sort(Comparator.comparingLong(
                    (String item) -> { Long t = model.firstCoveredAt(featureName, item); return t == null ? Long.MIN_VALUE : t; })
                    .reversed());
        }
        // Captured before the rows are replaced, because set fires a removal that drops the
        // JList's selection and can move the viewport.
        String selected = featureList.getSelectedValue();
        Rectangle visible = featureList.getVisibleRect();
        restoringSelection = true;
        try {
            listModel.set(result);
            // Reselects the old item only if it survived the filter; scrollRectToVisible then
            // restores the previous viewport.
            int index = selected == null ? -1 : result.indexOf(selected);
            if (index >= 0) featureList.setSelectedIndex(index);
            featureList.scrollRectToVisible(visible);
        } finally {
            restoringSelection = false;
        }
        // When the selected item was filtered out, the suppressed listener never cleared the
        // detail pane, so it is cleared here.
        if (selected != null && featureList.getSelectedIndex() < 0) showDetail(null);

        allButton.setText("All  " + Helper.number(matching));
        coveredButton.setText("Covered  " + Helper.number(covered));
        uncoveredButton.setText("Not covered  " + Helper.number(matching - covered));
        // Default footer text; the two cases below replace it, with an empty metric checked before
        // an empty result.
        statsLabel.setText(result.size() == items.length
                ? Helper.number(items.length) + " " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT)
                : "Showing " + Helper.number(result.size()) + " of " + Helper.number(items.length));
        if (items.length == 0) {
            statsLabel.setText("This application has no " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + ".");
        } else if (result.isEmpty()) {
            statsLabel.setText("No " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + " match the current filter.");
        }

        // The summary uses the model's totals for the whole metric, so search and filter never
        // change the ring or its text.
        int total = model.total(featureName);
        ring.setPercent(model.percent(featureName));
        summaryText.setText(Helper.percent(model.percent(featureName)) + " covered");
        summarySub.setText(Helper.number(model.coveredCount(featureName)) + " of " + Helper.number(total) + " "
                + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT));

        // A surviving selection only gets its status refreshed, not a full showDetail, so the
        // viewer is not reloaded on every rebuild.
        if (selected != null && featureList.getSelectedIndex() >= 0) updateDetailStatus(selected);
        if (codeViewer != null) codeViewer.refreshCoverage();
    }

    /** Clears the search and filter, then selects the item and scrolls it into view. */
    public void reveal(String item) {
        searchField.setText("");
        // setSelected does not fire the action listener, so the filter field is reset directly
        // before rebuilding.
        allButton.setSelected(true);
        filter = Filter.ALL;
        rebuild();
        int index = listModel.indexOf(item);
        if (index >= 0) {
            // Fires the selection listener normally, since restoringSelection is false here, so
            // the detail pane shows the item.
            featureList.setSelectedIndex(index);
            // Deferred to a later event so the scroll happens after the list has laid out the new
            // rows.
            SwingUtilities.invokeLater(() -> featureList.ensureIndexIsVisible(index));
        }
    }

    // -- Detail pane ------------------------------------------------------------------------

    private void showDetail(String item) {
        // Null means nothing selected: hides the pill and shows a hint built from the metric's
        // singular name.
        if (item == null) {
            statusPill.setVisible(false);
            detailTitle.setText("Nothing selected");
            detailId.setText("Select " + articleFor(AppTheme.metricSingular(featureName)) + " "
                    + AppTheme.metricSingular(featureName) + " to see its details"
                    + (codeViewer != null ? " and decompiled source." : "."));
            detailMeta.setText(" ");
            if (codeViewer != null) {
                codeViewer.showEmpty("Select an item to see its decompiled source with coverage highlights.");
            }
            return;
        }
        statusPill.setVisible(true);
        detailTitle.setText(Names.primary(featureName, item));
        // Statement and method items are shown in a monospace font; other metrics use the regular
        // semibold title.
        detailTitle.setFont("statements".equals(featureName) || "methods".equals(featureName)
                ? AppTheme.mono(14) : AppTheme.semibold(15));
        detailId.setText(item);
        updateDetailStatus(item);
        if (codeViewer != null) codeViewer.showItem(featureName, item);
    }

    /**
     * Updates the pill and meta line from the current covered state without touching the viewer,
     * so rebuild can call it cheaply.
     */
    private void updateDetailStatus(String item) {
        boolean covered = model.isCovered(featureName, item);
        statusPill.setText(covered ? "Covered" : "Not covered");
        statusPill.setColors(
                covered ? AppTheme::covered : AppTheme::textSecondary,
                covered ? AppTheme::coveredSoft : AppTheme::surfaceAlt,
                covered ? AppTheme::covered : AppTheme::textMuted);
        // Only methods and statements get a second line from Names.secondary; other metrics get
        // none.
        String context = "methods".equals(featureName) || "statements".equals(featureName)
                ? Names.secondary(featureName, item) : "";
        String meta;
        if (!covered) {
            meta = "Not executed yet in this session.";
        } else if (model.isRestored(featureName, item)) {
            meta = "Covered in log content recorded before this session.";
        } else {
            // This branch expects a covered item that was not restored to have a first-covered
            // time, since new Date unboxes it.
            Long t = model.firstCoveredAt(featureName, item);
            meta = "First covered at " + new SimpleDateFormat("HH:mm:ss").format(new Date(t))
                    + " (" + Helper.ago(t) + ").";
        }
        // The label renders HTML, so meta and context are escaped to keep item text from being
        // read as markup.
        detailMeta.setText("<html>" + escape(meta)
                + (context.isEmpty() ? "" : "<br>" + escape(context)) + "</html>");
    }

    // -- Export -----------------------------------------------------------------------------

    private void exportCsv() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export " + AppTheme.metricLabel(featureName).toLowerCase(Locale.ROOT) + " as CSV");
        chooser.setSelectedFile(new File(featureName + "-coverage.csv"));
        // Cancelling the dialog exits without writing anything.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
            out.println("metric,item,covered,first_covered");
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // Exports the rows currently in the list model, so the CSV follows the active search,
            // filter and sort rather than every item.
            for (String item : listModel.items) {
                Long t = model.firstCoveredAt(featureName, item);
                // Only the item column is quoted; covered is written as true or false, and
                // first_covered is left empty when the model has no time.
                out.println(featureName + "," + csv(item) + "," + model.isCovered(featureName, item) + ","
                        + (t == null ? "" : iso.format(new Date(t))));
            }
        } catch (IOException e) {
            DialogHelper.showError(this, "Could not write " + file + ": " + e.getMessage());
            return;
        }
        DialogHelper.showInfo(this, "Exported " + Helper.number(listModel.getSize()) + " rows to " + file + ".");
    }

    // -- Helpers ----------------------------------------------------------------------------

    private enum Filter { ALL, COVERED, UNCOVERED }

    /**
     * Wraps the value in quotes and doubles inner quotes, so a"b becomes "a""b" and commas inside
     * it stay in one field.
     */
    private static String csv(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private static String escape(String s) {
        // The ampersand is replaced first; doing it later would turn the inserted &lt; into
        // &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String articleFor(String word) {
        // Chooses "an" when the first letter is a vowel, so "item" gives "an" and "method" gives
        // "a"; an empty word would throw on charAt(0).
        return "aeiou".indexOf(Character.toLowerCase(word.charAt(0))) >= 0 ? "an" : "a";
    }

    /**
     * Backs the JList with a plain list that set swaps as a whole; indexOf and export read the
     * same list.
     */
    private static final class ItemsModel extends AbstractListModel<String> {
        List<String> items = new ArrayList<>();

        void set(List<String> newItems) {
            int old = items.size();
            // Keeps the caller's list rather than a copy, then reports the whole old range removed
            // and the whole new range added so the JList re-reads every row.
            items = newItems;
            if (old > 0) fireIntervalRemoved(this, 0, old - 1);
            if (!items.isEmpty()) fireIntervalAdded(this, 0, items.size() - 1);
        }

        int indexOf(String item) {
            return items.indexOf(item);
        }

        @Override
        public int getSize() {
            return items.size();
        }

        @Override
        public String getElementAt(int index) {
            return items.get(index);
        }
    }

    /** Compact coverage ring for the summary block of the content header. */
    private static final class SummaryRing extends JComponent {
        /**
         * Value passed straight from model.percent and handed unchanged to Helper.paintRing.
         */
        private double percent;

        SummaryRing() {
            setPreferredSize(new Dimension(48, 48));
        }

        void setPercent(double percent) {
            this.percent = percent;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Helper.antialiased(g);
            // Draws a 44-pixel ring inset 2 pixels inside the 48-pixel preferred size, with a
            // 6-pixel stroke.
            Helper.paintRing(g2, 2, 2, 44, percent, AppTheme.covered(), 6f);
            g2.dispose();
        }
    }
}
