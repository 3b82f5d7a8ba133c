/*
 * Shows a transition graph of activities with a header toolbar (find, layout mode, zoom, PNG and
 * DOT export) and a scrollable details column beside it. The GraphPanel selection callback drives
 * showDetails, which rebuilds the details column from the parsed WTGParser.Graph and the
 * CoverageModel's "activities" coverage flags. With no selection it shows summary statistics; with
 * one it shows the node's status plus its outgoing and incoming transitions. graphLoaded fills the
 * find box once a graph has been parsed, and refreshCoverage redraws after coverage changes.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;
import com.seltevel.covra.app.utils.WTGParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The transition-graph screen: a toolbar (find, layout, zoom, export), the graph itself on the
 * left and a details panel on the right describing the selected activity and its transitions.
 */
public class GraphViewPanel extends JPanel {

    /**
     * Every graph read goes through graphPanel.getGraph(), so details always reflect whatever
     * graph the panel currently holds.
     */
    private final GraphPanel graphPanel;
    private final CoverageModel model;
    /**
     * May be null, in which case exportDot returns without doing anything.
     */
    private final Path dotFile;
    /**
     * Index 0 is a placeholder entry; every other entry is a "SimpleName   package" display string
     * that nameFor maps back to a full node name.
     */
    private final JComboBox<String> findCombo = new JComboBox<>();
    /**
     * Cleared and refilled on every showDetails call; nothing else adds to it.
     */
    private final JPanel details = Helper.transparent(null);
    /**
     * Optional: when null, the "View source" button is omitted and double-click falls back to
     * onShowInList, which is invoked without a null check.
     */
    private final Consumer<String> onOpenSource;
    private final Consumer<String> onShowInList;

    public GraphViewPanel(GraphPanel graphPanel, CoverageModel model, Path dotFile,
                          Consumer<String> onOpenSource, Consumer<String> onShowInList) {
        super(new BorderLayout());
        this.graphPanel = graphPanel;
        this.model = model;
        this.dotFile = dotFile;
        this.onOpenSource = onOpenSource;
        this.onShowInList = onShowInList;
        setOpaque(false);

        add(createHeader(), BorderLayout.NORTH);

        JPanel canvas = new Helper.Surface(new BorderLayout());
        canvas.setBorder(Helper.padding(1, 1, 1, 1));
        canvas.add(graphPanel, BorderLayout.CENTER);

        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.setBorder(Helper.padding(18, 18, 18, 18));
        JPanel detailCard = new Helper.Surface(new BorderLayout());
        // Placing details at NORTH gives its rows their preferred heights at the top, instead of
        // stretching them to fill the scroll viewport.
        JPanel detailsHolder = new Helper.ScrollablePanel(new BorderLayout());
        detailsHolder.add(details, BorderLayout.NORTH);
        detailCard.add(Helper.scroll(detailsHolder), BorderLayout.CENTER);
        // Only the 320 width matters, because BorderLayout.EAST uses the preferred width and
        // stretches the height.
        detailCard.setPreferredSize(new Dimension(320, 0));

        JPanel body = Helper.transparent(new BorderLayout(16, 0));
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(canvas, BorderLayout.CENTER);
        body.add(detailCard, BorderLayout.EAST);
        add(body, BorderLayout.CENTER);

        // The callbacks are registered before showDetails(null) so the first render and later
        // clicks use the same path.
        graphPanel.setOnSelect(this::showDetails);
        graphPanel.setOnOpen(node -> {
            if (onOpenSource != null) onOpenSource.accept(node);
            else onShowInList.accept(node);
        });
        showDetails(null);
    }

    private JComponent createHeader() {
        JPanel header = Helper.transparent(new BorderLayout(0, 16));
        header.setBorder(Helper.padding(26, 30, 16, 30));

        JLabel title = Helper.title("Transition graph");
        title.setIcon(AppTheme.icon("graph", 24, AppTheme::accent));
        title.setIconTextGap(12);
        header.add(Helper.stack(4, title, Helper.paragraph(
                "Activities and the transitions between them, computed statically from the APK. "
                        + "Visited screens light up as you test.",
                AppTheme.font(13), "Covra.textSecondary")), BorderLayout.NORTH);

        JPanel toolbar = Helper.transparent(new BorderLayout(12, 0));

        findCombo.setEditable(false);
        findCombo.putClientProperty("JTextField.placeholderText", "Find an activity…");
        findCombo.setMaximumRowCount(16);
        findCombo.addActionListener(e -> {
            Object v = findCombo.getSelectedItem();
            // Index 0 is the placeholder, so choosing it does not move the graph focus.
            if (v instanceof String && findCombo.getSelectedIndex() > 0) {
                graphPanel.focusNode(nameFor((String) v));
            }
        });
        JPanel findWrap = Helper.transparent(new BorderLayout());
        findWrap.add(findCombo, BorderLayout.WEST);
        // keep the combo compact rather than stretching across the toolbar
        toolbar.add(findWrap, BorderLayout.CENTER);

        JPanel controls = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        // The order of these two items must match the index check below: index 0 maps to
        // HIERARCHICAL, and anything else maps to FORCE.
        JComboBox<String> layout = new JComboBox<>(new String[]{"Layered layout", "Organic layout"});
        layout.setToolTipText("Layered: columns by distance from the launcher. Organic: force-directed.");
        layout.addActionListener(e -> graphPanel.setLayoutMode(layout.getSelectedIndex() == 0
                ? GraphPanel.LayoutMode.HIERARCHICAL : GraphPanel.LayoutMode.FORCE));
        controls.add(layout);
        controls.add(Box.createHorizontalStrut(8));
        controls.add(Helper.iconButton("zoom-out", "Zoom out (−)", e -> graphPanel.zoomOut()));
        controls.add(Helper.iconButton("zoom-in", "Zoom in (+)", e -> graphPanel.zoomIn()));
        controls.add(Helper.iconButton("fit", "Fit to view (0)", e -> graphPanel.fitToView()));
        controls.add(Helper.iconButton("refresh", "Reset layout", e -> graphPanel.resetView()));
        controls.add(Box.createHorizontalStrut(8));
        controls.add(Helper.button("PNG", "image", e -> exportPng()));
        controls.add(Helper.button("DOT", "export", e -> exportDot()));
        toolbar.add(controls, BorderLayout.EAST);

        header.add(toolbar, BorderLayout.CENTER);
        return header;
    }

    /** Called after the graph has been parsed; refreshes the find box and details. */
    public void graphLoaded() {
        // This copy is sorted so the graph's own node list keeps its order.
        List<String> names = new ArrayList<>(graphPanel.getGraph().nodes);
        // List.sort is stable, so nodes with the same simple name in different packages keep their
        // graph order.
        names.sort((a, b) -> Names.simpleName(a).compareToIgnoreCase(Names.simpleName(b)));
        DefaultComboBoxModel<String> m = new DefaultComboBoxModel<>();
        m.addElement("Find an activity…");
        // The three-space separator is the one that nameFor splits on with " {3}".
        for (String n : names) m.addElement(Names.simpleName(n) + "   " + Names.packageName(n));
        findCombo.setModel(m);
        // The prototype fixes the combo's width from a sample string, so a very long activity name
        // cannot widen the toolbar.
        findCombo.setPrototypeDisplayValue("SomeLongActivityName   com.example.app.ui");
        // Re-renders details for whatever was selected before the reload, or shows the summary if
        // nothing was.
        showDetails(graphPanel.getSelected());
    }

    private String nameFor(String display) {
        // Example: "MainActivity   com.example.app" splits into two parts and becomes
        // "com.example.app.MainActivity". An empty package leaves a trailing empty string, which
        // split drops, so the single part is returned as is.
        String[] parts = display.split(" {3}");
        return parts.length == 2 ? parts[1] + "." + parts[0] : parts[0];
    }

    /** Re-renders the details panel (e.g. when coverage changes underneath the selection). */
    public void refreshCoverage() {
        graphPanel.repaint();
        // The details rebuild is skipped while the panel is off screen; the graph repaint still
        // happens.
        if (isShowing()) showDetails(graphPanel.getSelected());
    }

    private void showDetails(String node) {
        details.removeAll();
        WTGParser.Graph graph = graphPanel.getGraph();
        if (node == null) {
            details.add(left(Helper.heading("Details")));
            details.add(Box.createVerticalStrut(8));
            details.add(left(Helper.paragraph("Select an activity to see how it can be reached and "
                    + "where it leads. Double-click one to open its source. Drag to pan, scroll to "
                    + "zoom, drag nodes to rearrange.", AppTheme.font(13), "Covra.textSecondary")));
            details.add(Box.createVerticalStrut(18));
            // The visited count checks each node against the "activities" coverage category.
            int covered = 0;
            for (String n : graph.nodes) if (model.isCovered("activities", n)) covered++;
            details.add(left(stat("Activities", Helper.number(graph.nodes.size()))));
            details.add(left(stat("Visited", Helper.number(covered))));
            details.add(left(stat("Transitions", Helper.number(graph.transitions.size()))));
            // Launchers are listed by simple name and joined with commas; an em dash stands in
            // when there are none.
            details.add(left(stat("Launcher", graph.launchers.isEmpty()
                    ? "—" : String.join(", ", graph.launchers.stream().map(Names::simpleName)
                    .toArray(String[]::new)))));
        } else {
            boolean covered = model.isCovered("activities", node);
            JLabel title = Helper.label(Names.simpleName(node), AppTheme.semibold(16), "Covra.text");
            details.add(left(title));
            details.add(Box.createVerticalStrut(2));
            details.add(left(Helper.paragraph(Names.packageName(node), AppTheme.font(12),
                    "Covra.textMuted")));
            details.add(Box.createVerticalStrut(10));
            JPanel pills = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // The pill colours and dot switch together on the covered flag: green-style theme
            // colours when visited, muted ones otherwise.
            pills.add(new Helper.Pill(covered ? "Visited" : "Not visited",
                    covered ? AppTheme::covered : AppTheme::textSecondary,
                    covered ? AppTheme::coveredSoft : AppTheme::surfaceAlt)
                    .withDot(covered ? AppTheme::covered : AppTheme::textMuted));
            if (graph.launchers.contains(node)) {
                pills.add(Box.createHorizontalStrut(6));
                pills.add(new Helper.Pill("Launcher", AppTheme::accent, AppTheme::accentSoft)
                        .withIcon(AppTheme.icon("home", 12, AppTheme::accent)));
            }
            details.add(left(pills));
            details.add(Box.createVerticalStrut(14));

            JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
            // The source button appears only when a handler exists; "Show in list" is always
            // added.
            if (onOpenSource != null) {
                buttons.add(Helper.button("View source", "code", e -> onOpenSource.accept(node)));
                buttons.add(Box.createHorizontalStrut(6));
            }
            buttons.add(Helper.button("Show in list", "list", e -> onShowInList.accept(node)));
            details.add(left(buttons));

            List<WTGParser.Transition> outgoing = new ArrayList<>();
            List<WTGParser.Transition> incoming = new ArrayList<>();
            // A transition whose source and target are both this node is added to both lists.
            for (WTGParser.Transition t : graph.transitions) {
                if (t.source.equals(node)) outgoing.add(t);
                if (t.target.equals(node)) incoming.add(t);
            }
            addTransitions("Leads to", outgoing, true);
            addTransitions("Reached from", incoming, false);
        }
        details.revalidate();
        details.repaint();
    }

    private void addTransitions(String title, List<WTGParser.Transition> transitions, boolean outgoing) {
        details.add(Box.createVerticalStrut(20));
        // The caption carries the count, for example "Leads to  ·  3".
        details.add(left(Helper.caption(title + "  ·  " + transitions.size())));
        details.add(Box.createVerticalStrut(6));
        if (transitions.isEmpty()) {
            details.add(left(Helper.muted(outgoing ? "No outgoing transition found." : "Not started by any other activity.")));
            return;
        }
        for (WTGParser.Transition t : transitions) {
            // For outgoing rows the row names the target; for incoming rows it names the source.
            String other = outgoing ? t.target : t.source;
            boolean covered = model.isCovered("activities", other);
            JButton row = new JButton();
            row.setLayout(new BorderLayout(10, 0));
            row.putClientProperty("JButton.buttonType", "toolBarButton");
            row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            row.setMargin(new Insets(6, 8, 6, 8));
            row.add(new JLabel(covered ? AppTheme.icon("check-circle", 16, AppTheme::covered)
                    : AppTheme.icon("circle", 16, AppTheme::textMuted)), BorderLayout.WEST);
            JLabel name = Helper.label(Names.simpleName(other), AppTheme.font(13), "Covra.text");
            String via = triggersText(t);
            row.add(Helper.stack(1, name, Helper.muted(via)), BorderLayout.CENTER);
            // Each trigger goes on its own tooltip line, with angle brackets escaped so generic
            // signatures are not read as HTML tags.
            row.setToolTipText("<html>" + String.join("<br>", t.triggers.stream()
                    .map(s -> s.replace("<", "&lt;").replace(">", "&gt;")).toArray(String[]::new)) + "</html>");
            // Clicking a row moves the graph focus to the activity at the other end of the
            // transition.
            row.addActionListener(e -> graphPanel.focusNode(other));
            row.setHorizontalAlignment(SwingConstants.LEFT);
            details.add(left(row));
        }
    }

    private static String triggersText(WTGParser.Transition t) {
        // With no triggers, the edge label is used; an empty label yields an empty line.
        if (t.triggers.isEmpty()) return t.label.isEmpty() ? "" : "via " + t.label;
        List<String> parts = new ArrayList<>();
        for (String trigger : t.triggers) {
            Names.Method m = Names.parseMethod(trigger);
            // Triggers that Names.parseMethod cannot parse are shown raw; parsed ones show as
            // SimpleClass.method.
            parts.add(m == null ? trigger : Names.simpleName(m.className) + "." + m.displayName());
            // At most two triggers are spelled out. For five triggers the result is "via A.x, B.y
            // +3".
            if (parts.size() == 2) break;
        }
        String s = "via " + String.join(", ", parts);
        return t.triggers.size() > 2 ? s + " +" + (t.triggers.size() - 2) : s;
    }

    private static JComponent stat(String label, String value) {
        JPanel row = Helper.transparent(new BorderLayout());
        // A bottom divider line separates consecutive stat rows.
        row.setBorder(Helper.line(0, 0, 1, 0, 8, 0, 8, 0));
        row.add(Helper.secondary(label), BorderLayout.WEST);
        row.add(Helper.label(value, AppTheme.semibold(13), "Covra.text"), BorderLayout.EAST);
        // Capping the height at 36 stops the vertical BoxLayout from stretching stat rows to share
        // spare space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        return row;
    }

    private static JComponent left(JComponent c) {
        // Every child of the vertical BoxLayout gets the same X alignment; mixed alignments would
        // offset rows from each other.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Buttons get unlimited width but their preferred height, so transition rows fill the
        // column width.
        if (c instanceof JButton) c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        return c;
    }

    private void exportPng() {
        BufferedImage img = graphPanel.exportImage();
        // A null image ends the export before any dialog is shown.
        if (img == null) return;
        File file = chooseFile("transition-graph.png", "PNG images", "png");
        if (file == null) return;
        try {
            javax.imageio.ImageIO.write(img, "png", file);
            DialogHelper.showInfo(this, "Saved the transition graph to " + file + ".");
        } catch (Exception e) {
            DialogHelper.showError(this, "Could not save the image: " + e.getMessage());
        }
    }

    private void exportDot() {
        // Without a DOT file on disk there is nothing to copy, so the method returns silently.
        if (dotFile == null || !java.nio.file.Files.exists(dotFile)) {
            return;
        }
        File file = chooseFile("transition-graph.dot", "Graphviz DOT files", "dot");
        if (file == null) return;
        try {
            // The source DOT file is copied unchanged, and an existing file at the chosen path is
            // replaced.
            java.nio.file.Files.copy(dotFile, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            DialogHelper.showInfo(this, "Saved the transition graph to " + file
                    + ". Render it with: dot -Tsvg " + file.getName() + " -o graph.svg");
        } catch (Exception e) {
            DialogHelper.showError(this, "Could not save the graph: " + e.getMessage());
        }
    }

    private File chooseFile(String name, String description, String extension) {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(name));
        chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        // Cancel or close returns null, and both callers treat that as "do nothing".
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File f = chooser.getSelectedFile();
        // The extension check ignores case: "graph.PNG" is kept as is, while "graph" becomes
        // "graph.png".
        return f.getName().toLowerCase(java.util.Locale.ROOT).endsWith("." + extension)
                ? f : new File(f.getPath() + "." + extension);
    }
}
