/*
 * Builds the source-browsing pane: a filterable package and class tree on the left and a code
 * viewer on the right. The set of analyzed source names is computed once, in the constructor, from
 * the coverage model. rebuildTree replaces the whole tree model each time the filter text changes,
 * after a short debounce, or the checkbox is toggled. When a tree entry is selected, the viewer
 * shows that class or the manifest. open() clears the filters and rebuilds before it selects a
 * class, so the target row exists in the tree. The tree renderer asks the coverage model, row by
 * row, how many methods are covered and tints each class icon to match.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The Source pane: a package/class tree (root hidden) next
 * to a JADX code viewer with method-level coverage rendering.
 */
public class SourceBrowser extends JPanel {

    /**
     * The tree entry with this name stands for the manifest file and not for a class, and it is
     * also the title passed to the viewer.
     */
    private static final String MANIFEST = "AndroidManifest.xml";
    /** Cap on the classes listed while a filter is active. */
    private static final int MAX_FILTER_RESULTS = 4000;

    private final CodeManager codeManager;
    private final CoverageModel model;
    /**
     * May be null, in which case rebuildTree adds no manifest entry.
     */
    private final Path manifest;

    private final CodeViewer viewer;
    private final JTree tree = new JTree(new DefaultMutableTreeNode("root"));
    private final JTextField filterField = new JTextField();
    private final JCheckBox analyzedOnly = new JCheckBox("Only analyzed classes", true);
    private final JLabel countLabel = Helper.muted(" ");
    /** Top-level source names of the coverage model's classes - the "analyzed" universe. */
    private final Set<String> analyzedFiles = new HashSet<>();
    /**
     * A single-shot timer: each edit to the filter restarts it, so a burst of keystrokes causes
     * only one rebuild, 180 ms after the last one.
     */
    private final Timer debounce;

    public SourceBrowser(CodeManager codeManager, CoverageModel model, Path manifest, Consumer<String> onPopOut) {
        super(new BorderLayout());
        this.codeManager = codeManager;
        this.model = model;
        this.manifest = manifest;
        setOpaque(false);
        // Filled only here, so classes the coverage model gains later do not change what "Only
        // analyzed classes" keeps.
        for (String cls : model.all("classes")) analyzedFiles.add(Names.topLevelClass(cls));

        JPanel header = Helper.transparent(new BorderLayout());
        header.setBorder(Helper.padding(26, 30, 16, 30));
        JLabel title = Helper.title("Source code");
        title.setIcon(AppTheme.icon("source", 24, AppTheme::accent));
        title.setIconTextGap(12);
        header.add(Helper.stack(4, title, Helper.paragraph(
                "Decompiled with JADX. Method declarations are highlighted by coverage: green covered, red not covered, amber partially covered overloads.",
                AppTheme.font(13f), "Covra.textSecondary")), BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        viewer = new CodeViewer(codeManager, model, onPopOut);

        // ---- left: filter + tree ----
        filterField.putClientProperty("JTextField.placeholderText", "Filter classes…");
        filterField.putClientProperty("JTextField.leadingIcon", AppTheme.icon("search", 16, AppTheme::textMuted));
        filterField.putClientProperty("JTextField.showClearButton", true);
        debounce = new Timer(180, e -> rebuildTree());
        debounce.setRepeats(false);
        filterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { debounce.restart(); }
            @Override public void removeUpdate(DocumentEvent e) { debounce.restart(); }
            @Override public void changedUpdate(DocumentEvent e) { debounce.restart(); }
        });

        analyzedOnly.setOpaque(false);
        analyzedOnly.setToolTipText("Hide decompiled classes that are outside the coverage universe (e.g. excluded libraries)");
        // The checkbox rebuilds at once and does not wait for the debounce, because a click is a
        // single change.
        analyzedOnly.addActionListener(e -> rebuildTree());

        // tooltips on the tree (per-class method stats)
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeRenderer());
        tree.putClientProperty("FlatLaf.style", "background: $Covra.surface");
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(e -> {
            Object node = tree.getLastSelectedPathComponent();
            // Selecting a package row, or clearing the selection, does nothing. Only class and
            // manifest entries open something in the viewer.
            if (!(node instanceof DefaultMutableTreeNode n)) return;
            Object v = n.getUserObject();
            if (v instanceof ClassEntry ce) {
                // The manifest opens as a plain file from its path, and every other entry opens by
                // class name.
                if (ce.manifest) viewer.showFile(manifest, MANIFEST);
                else viewer.showClass(ce.name, null);
            }
        });

        JPanel left = new Helper.Surface(new BorderLayout());
        left.setBorder(Helper.padding(1, 1, 1, 1));
        JPanel filterBox = Helper.transparent(new BorderLayout(0, 6));
        filterBox.setBorder(Helper.line(0, 0, 1, 0, 10, 10, 10, 10));
        filterBox.add(filterField, BorderLayout.NORTH);
        filterBox.add(analyzedOnly, BorderLayout.CENTER);
        left.add(filterBox, BorderLayout.NORTH);
        left.add(Helper.scroll(tree), BorderLayout.CENTER);
        JPanel footer = Helper.transparent(new BorderLayout());
        footer.setBorder(Helper.line(1, 0, 0, 0, 7, 12, 7, 12));
        footer.add(countLabel, BorderLayout.WEST);
        left.add(footer, BorderLayout.SOUTH);
        left.setMinimumSize(new Dimension(260, 100));

        JPanel right = new Helper.Surface(new BorderLayout());
        right.setBorder(Helper.padding(1, 1, 1, 1));
        right.add(viewer, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        split.setDividerLocation(340);
        split.setBorder(null);
        split.setOpaque(false);
        split.setContinuousLayout(true);

        JPanel body = Helper.transparent(new BorderLayout());
        body.setBorder(Helper.padding(0, 30, 24, 30));
        body.add(split, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        rebuildTree();
    }

    /** Jump to a class: select it in the tree and show it in the viewer. */
    public void open(String className) {
        // The tree lists source-level class names, so the requested name is first mapped to its
        // source class. If it has none, the class is still shown but nothing in the tree is
        // selected.
        String source = codeManager.sourceClassFor(className);
        if (source == null) {
            viewer.showClass(className, null);
            return;
        }
        // The filter is cleared so the target cannot be hidden by the current query, and the cap
        // on filtered results no longer applies.
        if (!filterField.getText().isEmpty()) filterField.setText("");
        // setSelected does not fire the checkbox's action listener, which is why the explicit
        // rebuildTree on the next line is needed.
        if (analyzedOnly.isSelected() && !analyzedFiles.contains(source)) analyzedOnly.setSelected(false);
        rebuildTree();
        // Clearing the filter restarted the debounce; its rebuild would drop the selection below.
        debounce.stop();
        // Searches the freshly built model. After the two resets above, the path is null only if
        // the source class is not among codeManager's class names.
        TreePath path = find((DefaultMutableTreeNode) tree.getModel().getRoot(), source);
        if (path != null) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
        viewer.showClass(className, null);
    }

    public void refreshCoverage() {
        // Does nothing while the pane is hidden. The repaint makes the renderer count coverage
        // again for each visible row.
        if (!isShowing()) return;
        viewer.refreshCoverage();
        tree.repaint();
    }

    /**
     * A depth-first search that returns the path to the first ClassEntry whose name matches
     * exactly, or null. The root and package nodes never match, since their user objects are not
     * ClassEntry.
     */
    private TreePath find(DefaultMutableTreeNode node, String className) {
        Object v = node.getUserObject();
        if (v instanceof ClassEntry ce && ce.name.equals(className))
            return new TreePath(node.getPath());
        for (int i = 0; i < node.getChildCount(); i++) {
            TreePath p = find((DefaultMutableTreeNode) node.getChildAt(i), className);
            if (p != null) return p;
        }
        return null;
    }

    private void rebuildTree() {
        // The query is trimmed and lowercased with the root locale, so matching is
        // case-insensitive in the same way under any default locale.
        String query = filterField.getText().trim().toLowerCase(Locale.ROOT);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        // The manifest entry is listed first and is filtered by its file name, so a query such as
        // "manifest" keeps it.
        if (manifest != null && (query.isEmpty() || MANIFEST.toLowerCase(Locale.ROOT).contains(query)))
            root.add(new DefaultMutableTreeNode(new ClassEntry(MANIFEST, true)));

        // The TreeMap keeps package nodes in sorted name order. Classes inside a package keep the
        // order in which classNames returns them.
        Map<String, DefaultMutableTreeNode> packages = new TreeMap<>();
        int shown = 0;
        for (String cls : codeManager.classNames()) {
            // If the coverage model listed no classes, the analyzed-only option is ignored, so the
            // tree is not left empty.
            if (analyzedOnly.isSelected() && !analyzedFiles.isEmpty()
                    && !analyzedFiles.contains(cls)) continue;
            if (!query.isEmpty() && !cls.toLowerCase(Locale.ROOT).contains(query)) continue;
            // The cap applies only while filtering. With a query, the 4000th match is still added
            // and the next match stops the loop, so at most 4000 classes appear. With no query,
            // every class is listed.
            if (shown == MAX_FILTER_RESULTS && !query.isEmpty()) break;
            shown++;
            String pkg = Names.packageName(cls);
            DefaultMutableTreeNode pkgNode = packages.computeIfAbsent(
                    pkg.isEmpty() ? "(default package)" : pkg, k -> new DefaultMutableTreeNode(new PackageEntry(k)));
            pkgNode.add(new DefaultMutableTreeNode(new ClassEntry(cls, false)));
        }
        packages.values().forEach(root::add);
        // Setting a new model discards the old selection and expansion state, and open() relies on
        // this when it reselects afterwards.
        tree.setModel(new DefaultTreeModel(root));
        // Everything is expanded when filtering, or when there are at most three packages.
        // Otherwise the packages stay collapsed.
        boolean expand = !query.isEmpty() || packages.size() <= 3;
        if (expand) {
            // The row count grows as package rows expand, so the loop goes on to the class rows
            // they reveal. It stops after 3000 rows, which bounds the cost for large results.
            for (int i = 0; i < tree.getRowCount() && i < 3000; i++) tree.expandRow(i);
        }
        // The count covers the classes added in the loop and leaves out the manifest entry. For
        // example, 12 classes across 3 packages reads "12 classes in 3 packages".
        countLabel.setText(Helper.number(Math.min(shown, codeManager.size())) + " classes"
                + " in " + Helper.number(packages.size()) + " packages");
    }

    private static final class PackageEntry {
        final String name;
        PackageEntry(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    private static final class ClassEntry {
        final String name;
        final boolean manifest;
        ClassEntry(String name, boolean manifest) { this.name = name; this.manifest = manifest; }
        /**
         * The tree shows each entry's toString, so the manifest appears under its full file name
         * and classes under their simple names.
         */
        @Override public String toString() { return manifest ? name : Names.simpleName(name); }
    }

    /** Tree cells: package name, or class with its icon tinted by method coverage + tooltip stats. */
    private class NodeRenderer extends DefaultTreeCellRenderer {
        private final Icon packageIcon = AppTheme.icon("folder", 16, AppTheme::textMuted);
        private final Icon fileIcon = AppTheme.icon("file", 16, AppTheme::textMuted);
        private final Icon coveredIcon = AppTheme.icon("classes", 16, AppTheme::covered);
        private final Icon partialIcon = AppTheme.icon("classes", 16, AppTheme::partial);
        private final Icon uncoveredIcon = AppTheme.icon("classes", 16, AppTheme::textMuted);

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                      boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The base call sets the text and the selection colours first. The lines below then
            // replace the font, the icon and the foreground.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object v = ((DefaultMutableTreeNode) value).getUserObject();
            setFont(AppTheme.font(13f));
            // One renderer component is reused for every row, so the tooltip is cleared here to
            // stop it carrying over from the previous row.
            setToolTipText(null);
            if (v instanceof PackageEntry) {
                setIcon(packageIcon);
                setForeground(AppTheme.textSecondary());
            } else if (v instanceof ClassEntry ce) {
                setForeground(AppTheme.text());
                if (ce.manifest) {
                    setIcon(fileIcon);
                } else {
                    // The count is made again on every paint, so new coverage shows after the
                    // repaint in refreshCoverage without rebuilding the tree.
                    List<String> methods = model.methodsOfSourceFile(ce.name);
                    int covered = 0;
                    for (String m : methods) if (model.isCovered("methods", m)) covered++;
                    // Zero covered is tested first, so a class with no methods gets the uncovered
                    // icon. For example, 3 of 5 gives partial and 5 of 5 gives covered.
                    setIcon(covered == 0 ? uncoveredIcon
                            : covered == methods.size() ? coveredIcon : partialIcon);
                    if (!methods.isEmpty())
                        setToolTipText(covered + " of " + methods.size() + " methods covered");
                }
            }
            return this;
        }
    }
}
