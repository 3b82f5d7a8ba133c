/*
 * Exercises the three coverage views (the metric list, the transition graph and the source
 * browser) against one shared fixture written into a temporary folder. Each test calls fixture()
 * first, builds its panel on the event thread and places it in a frame through show(), then drives
 * it with synthetic key and mouse events and button clicks. Results are read back through private
 * fields fetched by name with TestSupport.field, so renaming a field in a panel breaks these
 * tests. Colours are checked by painting a component into an image and sampling pixels. Save
 * dialogs are handled by clicking from invokeLater and then polling the open windows.
 */
package com.seltevel.covra.app.gui;

import static com.seltevel.covra.TestSupport.field;
import static com.seltevel.covra.TestSupport.find;
import static com.seltevel.covra.TestSupport.onEdt;
import static com.seltevel.covra.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seltevel.covra.TestSupport;
import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.WTGParser;
import com.seltevel.covra.utils.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.GutterIconInfo;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metric list, the transition graph and the source browser, built with the arguments App passes. */
class ViewsTest {

    /**
     * Method identifiers in the angle-bracket form the coverage summary and the graph triggers
     * use. D is DetailActivity's listener, C1 and C2 are the two anonymous listeners in
     * MainActivity, and OI and OS are the open overload pair.
     */
    static final String D = "<com.example.app.DetailActivity: void onClick(android.view.View)>";
    static final String C1 = "<com.example.app.MainActivity$1: void onClick(android.view.View)>";
    static final String C2 = "<com.example.app.MainActivity$2: void onClick(android.view.View)>";
    static final String CR = "<com.example.app.MainActivity: void onCreate(android.os.Bundle)>";
    static final String OI = "<com.example.app.MainActivity: void open(int)>";
    static final String OS = "<com.example.app.MainActivity: void open(java.lang.String)>";
    /**
     * Activity class names; they are also the node ids in DOT.
     */
    static final String MAIN = "com.example.app.MainActivity";
    static final String DETAIL = "com.example.app.DetailActivity";
    static final String ABOUT = "com.example.app.AboutActivity";

    /** As JADX writes it: two anonymous listeners and an overload pair. */
    static final String MAIN_SRC = String.join("\n",
            "package com.example.app;",
            "",
            "/* loaded from: classes.dex */",
            "public class MainActivity extends Activity {",
            "    @Override // android.app.Activity",
            "    protected void onCreate(Bundle bundle) {",
            "        findViewById(1).setOnClickListener(new View.OnClickListener() {",
            "            @Override // android.view.View.OnClickListener",
            "            public void onClick(View view) {",
            "                MainActivity.this.open(1);",
            "            }",
            "        });",
            "        findViewById(2).setOnClickListener(new View.OnClickListener() {",
            "            @Override // android.view.View.OnClickListener",
            "            public void onClick(View view) {",
            "                MainActivity.this.open(\"x\");",
            "            }",
            "        });",
            "    }",
            "",
            "    public void open(int i) {",
            "    }",
            "",
            "    public void open(String str) {",
            "    }",
            "}",
            "");
    /**
     * DetailActivity has no onClick in its source even though D names one. AboutActivity has no
     * source file at all, so the browser only ever lists two app classes.
     */
    static final String DETAIL_SRC = "package com.example.app;\n\npublic class DetailActivity extends Activity {\n}\n";
    static final String EXTRA_SRC = "package com.example.lib;\n\npublic class Extra {\n}\n";
    static final String MANIFEST_SRC = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest package=\"com.example.app\"/>\n";
    /**
     * Three activities with MainActivity as launcher. The first edge carries three triggers (C1,
     * C2, OI), which the node details shorten to two names and "+1"; the second edge carries D.
     */
    static final String DOT = "digraph WTG {\n"
            + "  \"" + MAIN + "\" [label=\"MainActivity\", launcher=\"true\"];\n"
            + "  \"" + DETAIL + "\" [label=\"DetailActivity\"];\n"
            + "  \"" + ABOUT + "\" [label=\"AboutActivity\"];\n\n"
            + "  \"" + MAIN + "\" -> \"" + DETAIL + "\" [label=\"onClick\", triggers=\"" + C1 + ";" + C2 + ";" + OI + "\"];\n"
            + "  \"" + DETAIL + "\" -> \"" + ABOUT + "\" [label=\"onClick\", triggers=\"" + D + "\"];\n}\n";

    /**
     * A fresh folder for each test, so files written by one test never reach another.
     */
    @TempDir
    Path dir;
    CoverageModel model;
    CodeManager codeManager = new CodeManager();
    /**
     * Set by show() and used as the owner of the pop-out CodeDialog.
     */
    JFrame frame;

    @BeforeAll
    static void theme() throws Exception {
        TestSupport.installTheme();
    }

    /**
     * Closing every window keeps dialogs and frames from one test out of the Window.getWindows()
     * searches of the next.
     */
    @AfterEach
    void close() throws Exception {
        TestSupport.closeWindows();
    }

    /** Sources, manifest and WTG in a temp folder; C1, CR and two activities restored, then OI and D live. */
    private void fixture() throws Exception {
        // Each pair is a path relative to the temp folder and the text to write there.
        for (String[] f : new String[][] {{"sources/com/example/app/MainActivity.java", MAIN_SRC},
                {"sources/com/example/app/DetailActivity.java", DETAIL_SRC}, {"sources/com/example/lib/Extra.java", EXTRA_SRC},
                {"AndroidManifest.xml", MANIFEST_SRC}, {"wtg.dot", DOT}}) {
            // Creates the parent folders, because the sources sit several package levels deep.
            Files.createDirectories(dir.resolve(f[0]).getParent());
            Files.writeString(dir.resolve(f[0]), f[1]);
        }
        // Every metric in Constants.METRICS starts out with an empty item set, so a metric this
        // fixture does not fill still exists in the model.
        Map<String, Set<String>> summary = new HashMap<>();
        for (String metric : Constants.METRICS) summary.put(metric, Set.of());
        summary.put("classes", Set.of(MAIN, MAIN + "$1", MAIN + "$2", DETAIL, ABOUT));
        summary.put("activities", Set.of(MAIN, DETAIL, ABOUT));
        summary.put("methods", Set.of(D, C1, C2, CR, OI, OS));
        codeManager.setDecompiledCode(dir.resolve("sources"));
        model = new CoverageModel(summary);
        // The true flag marks C1, CR, MAIN and DETAIL as restored. The list test later expects
        // C1's details to read "before this session".
        model.apply(Map.of("methods", List.of(C1, CR), "activities", List.of(MAIN, DETAIL)), true);
        // OI is covered live, with a first-covered time taken now.
        model.apply(Map.of("methods", List.of(OI)), false);
        // The pause makes D's first-covered time later than OI's. Sort index 3 depends on that and
        // must list D before OI.
        Thread.sleep(5);
        model.apply(Map.of("methods", List.of(D)), false);
    }

    /**
     * The fixed 1400x900 size gives every panel a real width and height, so layout, the graph fit
     * and off-screen painting have pixels to work with.
     */
    private void show(JComponent content) {
        frame = new JFrame("views");
        frame.setContentPane(content);
        frame.setSize(1400, 900);
        frame.setVisible(true);
    }

    @Test
    void methodListFiltersSortsShowsDetailsAndExportsCsv() throws Exception {
        fixture();
        List<String> opened = new ArrayList<>();
        // The third callback is ignored. The last one records the class passed by "Open in the
        // source browser".
        ListPanel panel = onEdt(() -> {
            ListPanel p = new ListPanel("methods", model, codeManager, t -> { }, opened::add);
            show(p);
            return p;
        });
        JList<String> list = field(panel, "featureList");
        JTextField search = field(panel, "searchField");
        JComboBox<String> sort = field(panel, "sortCombo");
        AbstractButton covered = field(panel, "coveredButton");
        AbstractButton uncovered = field(panel, "uncoveredButton");
        JLabel meta = field(panel, "detailMeta");
        // Polls for up to 5 seconds because the six methods may reach the list model after
        // construction.
        waitFor("the list", 5, () -> list.getModel().getSize() == 6);

        // The four sort orders; ties keep the name order.
        assertEquals(List.of(D, C1, CR, OI, C2, OS), onEdt(() -> items(list)));
        // Index 1 puts the uncovered C2 and OS first, then the covered items, each group in name
        // order.
        assertEquals(List.of(C2, OS, D, C1, CR, OI), onEdt(() -> { sort.setSelectedIndex(1); return items(list); }));
        // Index 2 is pure name order. '$' sorts before ':', so MainActivity$1 and $2 come before
        // MainActivity's own methods.
        assertEquals(List.of(D, C1, C2, CR, OI, OS), onEdt(() -> { sort.setSelectedIndex(2); return items(list); }));
        // Index 3 puts live items newest first (D, then OI), then the restored and uncovered items
        // tie and fall back to name order.
        assertEquals(List.of(D, OI, C1, C2, CR, OS), onEdt(() -> { sort.setSelectedIndex(3); return items(list); }));

        // Filter text, Ctrl+L selecting it again, the segments counting the matches.
        edt(() -> { sort.setSelectedIndex(2); search.setText("open"); });
        // "open" matches only OI and OS.
        waitFor("the filter", 5, () -> list.getModel().getSize() == 2);
        assertEquals(List.of(OI, OS), onEdt(() -> items(list)));
        // The segment counts follow the filtered set: OI is covered and OS is not.
        assertEquals(List.of("All  2", "Covered  1", "Not covered  1"), onEdt(() -> List.of(
                ((AbstractButton) field(panel, "allButton")).getText(), covered.getText(), uncovered.getText())));
        // The selection is cleared first, so the assertion proves that the menu shortcut plus L,
        // sent to the list, selects the search text again. The shortcut mask is Ctrl or Cmd
        // depending on the platform.
        edt(() -> { search.select(0, 0); key(list, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_L); });
        assertEquals("open", onEdt(search::getSelectedText));
        assertEquals(List.of(OI), onEdt(() -> { covered.doClick(); return items(list); }));
        assertEquals(List.of(OS), onEdt(() -> { uncovered.doClick(); return items(list); }));

        // Details of an uncovered item and its source at the declaration; copy; open in the source browser.
        edt(() -> list.setSelectedIndex(0));
        // The pill's text is read from its own private field, through two field lookups.
        assertEquals("Not covered", onEdt(() -> field(field(panel, "statusPill"), "text")));
        assertTrue(onEdt(meta::getText).contains("Not executed yet"));
        RSyntaxTextArea code = onEdt(() -> find(panel, RSyntaxTextArea.class).get(0));
        assertEquals(MAIN_SRC, onEdt(code::getText));
        // Both lines() and getCaretLineNumber are 0-based, so the caret must sit on the
        // open(String) declaration line.
        assertEquals(lines("void open(String").get(0), onEdt(code::getCaretLineNumber));
        edt(() -> { button(panel, "Copy identifier").doClick(); button(panel, "Open in the source browser").doClick(); });
        // The clipboard is read after both clicks have run on the event thread.
        assertEquals(OS, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // The source callback receives the class of OS, not the method identifier.
        assertEquals(List.of(MAIN), opened);

        // Filtered away, the selection leaves "Nothing selected" with no stale status.
        edt(covered::doClick);
        // Choosing "Covered" filters OS out of the list; the meta label falls back to a single
        // space and the pill is hidden.
        assertEquals(" ", onEdt(meta::getText));
        assertFalse(onEdt(() -> ((JComponent) field(panel, "statusPill")).isVisible()));

        // Covered live, then revealed as App.openItem does; a restored item.
        edt(() -> { model.apply(Map.of("methods", List.of(OS)), false); panel.refreshList(); panel.reveal(OS); });
        assertEquals(List.of(OS, ""), onEdt(() -> List.of(list.getSelectedValue(), search.getText())));
        assertEquals("Covered", onEdt(() -> field(field(panel, "statusPill"), "text")));
        assertTrue(onEdt(meta::getText).contains("First covered at "));
        // C1 was applied as restored in fixture(), so its details report coverage from before this
        // session.
        assertTrue(onEdt(() -> { list.setSelectedValue(C1, false); return meta.getText(); }).contains("before this session"));

        // Export CSV writes what the list shows.
        edt(() -> search.setText("open"));
        // The search is set again because reveal cleared it.
        waitFor("the filter", 5, () -> list.getModel().getSize() == 2);
        File csv = dir.resolve("out.csv").toFile();
        // The export writes only the two filtered rows, not all six.
        assertTrue(save(button(panel, "Export CSV"), csv).startsWith("Exported 2 rows"));
        List<String> rows = Files.readAllLines(csv.toPath());
        assertEquals(3, rows.size());
        assertEquals("metric,item,covered,first_covered", rows.get(0));
        // Each row holds the metric, the quoted identifier, the covered flag and a local timestamp
        // to the second, such as 2024-01-02T03:04:05.
        assertTrue(rows.get(1).matches("methods,\"\\Q" + OI + "\\E\",true,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        // OS is covered by now; only the start of its year is checked.
        assertTrue(rows.get(2).startsWith("methods,\"" + OS + "\",true,20"));
    }

    @Test
    void transitionGraphShowsCoverageDetailsZoomAndExports() throws Exception {
        fixture();
        List<String> sources = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        GraphPanel graph = onEdt(GraphPanel::new);
        // The two callbacks record what "View source" and "Show in list" pass out.
        GraphViewPanel view = onEdt(() -> graphView(graph, sources::add, listed::add));
        Container details = field(view, "details");
        // Waits until the graph has a size and the pending fit has run, because at() needs the
        // final scale and offsets.
        waitFor("the fit", 5, () -> graph.getWidth() > 0 && !(Boolean) field(graph, "fitPending"));

        // Nodes, edges, the overview, and coverage colours that follow the model.
        assertEquals(List.of(MAIN, DETAIL, ABOUT), List.copyOf(graph.getGraph().nodes));
        List<String> overview = onEdt(() -> texts(details));
        assertTrue(overview.containsAll(List.of("Activities", "3", "Visited", "2", "Transitions", "Launcher", "MainActivity")),
                overview.toString());
        // ABOUT is unvisited, so its fill is the plain surface colour.
        assertEquals(AppTheme.surface().getRGB(), (int) onEdt(() -> fill(graph, ABOUT)));
        int visited = onEdt(() -> fill(graph, MAIN));
        assertNotEquals(AppTheme.surface().getRGB(), visited);
        // After ABOUT is visited and the view refreshed, its fill matches MAIN's visited colour.
        edt(() -> { model.apply(Map.of("activities", List.of(ABOUT)), false); view.refreshCoverage(); });
        assertEquals(visited, (int) onEdt(() -> fill(graph, ABOUT)));

        // Find selects the node; its details list the transitions both ways with their triggers.
        edt(() -> ((JComboBox<?>) field(view, "findCombo")).setSelectedItem("DetailActivity   com.example.app"));
        assertEquals(DETAIL, onEdt(graph::getSelected));
        List<String> node = onEdt(() -> texts(details));
        // The incoming edge's three triggers show as two names plus "+1".
        assertTrue(node.containsAll(List.of("DetailActivity", "Leads to  ·  1", "AboutActivity", "via DetailActivity.onClick",
                "Reached from  ·  1", "MainActivity", "via MainActivity$1.onClick, MainActivity$2.onClick +1")), node.toString());

        // View source, Show in list, a transition row, a double click on a node.
        edt(() -> { button(details, "View source").doClick(); button(details, "Show in list").doClick(); });
        // Both buttons pass the selected node, DETAIL, to their callbacks.
        assertEquals(List.of(List.of(DETAIL), List.of(DETAIL)), List.of(sources, listed));
        // A transition row is a button named after its target; clicking it moves the selection
        // there.
        edt(() -> button(details, "AboutActivity").doClick());
        assertEquals(ABOUT, onEdt(graph::getSelected));
        // A double click on a node goes to the source callback, adding MAIN after DETAIL.
        edt(() -> mouse(graph, MouseEvent.MOUSE_CLICKED, centre(graph, MAIN), 2));
        assertEquals(List.of(DETAIL, MAIN), sources);

        // Zoom in and out, fit, and reset after dragging a node.
        double fitted = field(graph, "scale");
        edt(() -> button(view, "Zoom in (+)").doClick());
        // Each zoom step multiplies or divides the scale by 1.2.
        assertEquals(fitted * 1.2, (double) field(graph, "scale"), 1e-9);
        edt(() -> { button(view, "Zoom out (−)").doClick(); button(view, "Zoom out (−)").doClick(); });
        // One step in and two out leave fitted × 1.2 / 1.2 / 1.2, which is fitted / 1.2.
        assertEquals(fitted / 1.2, (double) field(graph, "scale"), 1e-9);
        edt(() -> button(view, "Fit to view (0)").doClick());
        assertEquals(fitted, (double) field(graph, "scale"), 1e-9);
        // Cloned because rect() returns the live rectangle that the drag moves.
        Rectangle2D before = onEdt(() -> (Rectangle2D) rect(graph, DETAIL).clone());
        // Press, drag and release on DETAIL's centre, moving it 60 by 40 screen pixels.
        edt(() -> {
            Point p = centre(graph, DETAIL);
            mouse(graph, MouseEvent.MOUSE_PRESSED, p, 1);
            p.translate(60, 40);
            mouse(graph, MouseEvent.MOUSE_DRAGGED, p, 1);
            mouse(graph, MouseEvent.MOUSE_RELEASED, p, 1);
        });
        assertNotEquals(before, onEdt(() -> rect(graph, DETAIL)));
        edt(() -> { button(view, "Zoom in (+)").doClick(); button(view, "Reset layout").doClick(); });
        // Reset restores the laid-out position and the fitted scale, undoing the zoom that came
        // just before it.
        assertEquals(before, onEdt(() -> rect(graph, DETAIL)));
        assertEquals(fitted, (double) field(graph, "scale"), 1e-9);

        // Export PNG and DOT (the extension is added).
        File png = dir.resolve("graph.png").toFile();
        assertTrue(save(button(view, "PNG"), png).startsWith("Saved the transition graph"));
        assertTrue(ImageIO.read(png).getWidth() > 0);
        // The file is named without an extension; the saved copy appears as copy.dot and matches
        // DOT exactly.
        save(button(view, "DOT"), dir.resolve("copy").toFile());
        assertEquals(DOT, Files.readString(dir.resolve("copy.dot")));
    }

    /** As App.createAllViews and loadWTGGraph build it. */
    private GraphViewPanel graphView(GraphPanel graph, Consumer<String> source, Consumer<String> list) throws Exception {
        // The panel is shown before setGraph so the graph already has a size; graphLoaded() comes
        // last, after the graph and model are set.
        GraphViewPanel view = new GraphViewPanel(graph, model, dir.resolve("wtg.dot"), source, list);
        show(view);
        graph.setGraph(WTGParser.parse(dir.resolve("wtg.dot")), model);
        view.graphLoaded();
        return view;
    }

    /**
     * The nodes field maps a node id to its rectangle in graph coordinates, before scale and
     * offset are applied.
     */
    private static Rectangle2D.Double rect(GraphPanel graph, String node) {
        return TestSupport.<Map<String, Rectangle2D.Double>>field(graph, "nodes").get(node);
    }

    /** Where a point of the node (0..1 of its width and height) is on screen. */
    private static Point at(GraphPanel graph, String node, double fx, double fy) {
        // Screen position is offset + graph coordinate × scale. For example, with offsetX 10, x
        // 100, width 80, fx 0.5 and scale 2, the result is 10 + (100 + 40) × 2 = 290.
        Rectangle2D r = rect(graph, node);
        double scale = field(graph, "scale");
        return new Point((int) ((double) field(graph, "offsetX") + (r.getX() + r.getWidth() * fx) * scale),
                (int) ((double) field(graph, "offsetY") + (r.getY() + r.getHeight() * fy) * scale));
    }

    private static Point centre(GraphPanel graph, String node) {
        return at(graph, node, 0.5, 0.5);
    }

    /** The colour painted inside the node, below its text. */
    private static int fill(GraphPanel graph, String node) {
        // Clears the selection so its highlight does not change the sampled colour.
        graph.select(null);
        BufferedImage img = new BufferedImage(graph.getWidth(), graph.getHeight(), BufferedImage.TYPE_INT_RGB);
        graph.paint(img.getGraphics());
        // 0.93 of the height samples near the bottom edge of the node, below its label text.
        Point p = at(graph, node, 0.5, 0.93);
        return img.getRGB(p.x, p.y);
    }

    private static void mouse(Component c, int id, Point p, int clicks) {
        // Press, drag and release carry the button-1-down mask, while a click carries none; the
        // button is always BUTTON1 and the popup flag is false.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, clicks, false, MouseEvent.BUTTON1));
    }

    @Test
    void sourceBrowserListsClassesHighlightsCoverageFindsCopiesAndPopsOut() throws Exception {
        fixture();
        List<String> closed = new ArrayList<>();
        SourceBrowser browser = onEdt(() -> {
            // App.popOut: a CodeDialog over the same code manager and model.
            SourceBrowser b = new SourceBrowser(codeManager, model, dir.resolve("AndroidManifest.xml"),
                    target -> CodeDialog.show(frame, codeManager, model, target, () -> closed.add(target)));
            show(b);
            return b;
        });
        JTree tree = field(browser, "tree");
        AbstractButton analyzedOnly = field(browser, "analyzedOnly");
        JTextField filter = field(browser, "filterField");

        // The package tree, "Only analyzed classes" and the filter.
        assertEquals(List.of("AndroidManifest.xml", "com.example.app", "DetailActivity", "MainActivity"), onEdt(() -> rows(tree)));
        assertEquals("2 classes in 1 packages", onEdt(() -> ((JLabel) field(browser, "countLabel")).getText()));
        // Turning the option off adds com.example.lib and Extra.
        edt(analyzedOnly::doClick);
        assertEquals(List.of("AndroidManifest.xml", "com.example.app", "DetailActivity", "MainActivity", "com.example.lib",
                "Extra"), onEdt(() -> rows(tree)));
        edt(() -> filter.setText("detail"));
        // The filter keeps only the matching class and its package; the manifest row drops out as
        // well.
        waitFor("the filter", 5, () -> rows(tree).equals(List.of("com.example.app", "DetailActivity")));
        // Clearing the filter and turning the option back on restores the four rows.
        edt(() -> { filter.setText(""); analyzedOnly.doClick(); });
        waitFor("the filter", 5, () -> rows(tree).size() == 4);

        // A class: declaration lines highlighted and marked in the gutter by method coverage.
        CodeViewer viewer = field(browser, "viewer");
        RSyntaxTextArea text = field(viewer, "textArea");
        // Row 3 is MainActivity.
        edt(() -> tree.setSelectionRow(3));
        assertEquals(MAIN_SRC, onEdt(text::getText));
        List<Integer> click = lines("void onClick(");
        int openInt = lines("void open(int").get(0);
        int openString = lines("void open(String").get(0);
        // Only declaration lines get icons. onCreate (CR) and open(int) (OI) are covered and
        // open(String) is not, while both onClick lines are expected as partially covered.
        assertEquals(Map.of(lines("void onCreate(").get(0), "Covered", click.get(0), "Partially covered",
                click.get(1), "Partially covered", openInt, "Covered", openString, "Not covered"), onEdt(() -> gutter(viewer)));
        // The line background, sampled past the end of the text, must use the partial and
        // uncovered theme colours.
        assertEquals(List.of(AppTheme.color("Covra.linePartial").getRGB(), AppTheme.color("Covra.lineUncovered").getRGB()),
                onEdt(() -> List.of(lineColour(text, click.get(1)), lineColour(text, openString))));
        edt(() -> { model.apply(Map.of("methods", List.of(OS)), false); browser.refreshCoverage(); });
        assertEquals("Covered", onEdt(() -> gutter(viewer).get(openString)));

        // Find in file: Ctrl+F, next, previous (wrapping round), match case.
        Container findBar = field(viewer, "findBar");
        JTextField findField = field(viewer, "findField");
        // The menu shortcut plus F on the text area opens the find bar.
        edt(() -> key(text, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_F));
        assertTrue(onEdt(findBar::isVisible));
        // With match case off, "OPEN(" matches the four lines that lines("open(") returns.
        edt(() -> findField.setText("OPEN("));
        List<Integer> found = new ArrayList<>();
        for (String b : List.of("Next", "Next", "Previous", "Previous")) {
            found.add(onEdt(() -> { button(findBar, b).doClick(); return text.getCaretLineNumber(); }));
        }
        List<Integer> opens = lines("open(");
        // Two Nexts reach the first and second matches, Previous goes back to the first, and a
        // second Previous wraps round to the last.
        assertEquals(List.of(opens.get(0), opens.get(1), opens.get(0), opens.get(3)), found);
        // With match case on, "OPEN(" has no match: the field gets the warning outline and the
        // caret stays where it was.
        edt(() -> { ((AbstractButton) field(viewer, "matchCase")).doClick(); button(findBar, "Next").doClick(); });
        assertEquals("warning", onEdt(() -> findField.getClientProperty("JComponent.outline")));
        assertEquals(opens.get(3), onEdt(text::getCaretLineNumber));

        // Copy, then pop out into a window that Escape closes, then one that the close button closes.
        edt(() -> button(viewer, "Copy source").doClick());
        assertEquals(MAIN_SRC, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        edt(() -> button(viewer, "Open in a separate window").doClick());
        JDialog dialog = onEdt(() -> (JDialog) List.of(Window.getWindows()).stream().filter(w -> w.isShowing()
                && w instanceof JDialog d && d.getTitle().equals("MainActivity — decompiled source")).findFirst().get());
        assertEquals(MAIN_SRC, onEdt(() -> find(dialog, RSyntaxTextArea.class).get(0).getText()));
        // Escape sent to the content pane closes the pop-out and runs its close callback.
        edt(() -> key(dialog.getContentPane(), 0, KeyEvent.VK_ESCAPE));
        waitFor("the pop-out to close", 5, () -> closed.equals(List.of(MAIN)));
        edt(() -> button(viewer, "Open in a separate window").doClick());
        // The first dialog is already closed, so any showing JDialog is the new one.
        JDialog again = onEdt(() -> (JDialog) List.of(Window.getWindows()).stream().filter(w -> w.isShowing()
                && w instanceof JDialog).findFirst().get());
        // A WINDOW_CLOSING event stands in for the title-bar close button.
        edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
        waitFor("the pop-out to close", 5, () -> closed.equals(List.of(MAIN, MAIN)));

        // The focus row of an item stays marked across coverage refreshes.
        edt(() -> { viewer.showItem("classes", MAIN); text.setCaretPosition(0); });
        edt(() -> { model.apply(Map.of("methods", List.of(C1)), false); browser.refreshCoverage(); });
        assertEquals(AppTheme.color("Covra.lineSelected").getRGB(), onEdt(() -> lineColour(text, 3)));

        // The manifest, without coverage marks; it has no class to pop out.
        edt(() -> tree.setSelectionRow(0));
        assertEquals(MANIFEST_SRC, onEdt(text::getText));
        // The manifest carries no coverage icons, and popping it out opens no dialog.
        assertEquals(Map.of(), onEdt(() -> gutter(viewer)));
        edt(() -> button(viewer, "Open in a separate window").doClick());
        assertTrue(onEdt(() -> List.of(Window.getWindows()).stream().noneMatch(w -> w.isShowing() && w instanceof JDialog)));

        // App.openSource on a class left out of the analyzed ones.
        edt(() -> browser.open("com.example.lib.Extra"));
        assertFalse(onEdt(analyzedOnly::isSelected));
        assertEquals(List.of("Extra", EXTRA_SRC), onEdt(() -> List.of(tree.getSelectionPath().getLastPathComponent().toString(),
                text.getText())));
    }

    /** Line -> the coverage word of its gutter icon's tooltip. */
    private static Map<Integer, String> gutter(CodeViewer viewer) throws Exception {
        // Walks every line of the text area and collects the icons tracked on it in the gutter.
        RTextScrollPane scroll = field(viewer, "scrollPane");
        IconRowHeader icons = find(scroll.getGutter(), IconRowHeader.class).get(0);
        Map<Integer, String> result = new HashMap<>();
        for (int line = 0; line < scroll.getTextArea().getLineCount(); line++) {
            for (GutterIconInfo info : icons.getTrackingIcons(line)) {
                // The regex keeps the text between <html> and the first <br>, so
                // "<html>Covered<br>…" becomes "Covered". With several icons on one line, the last
                // one wins.
                result.put(line, info.getToolTip().replaceAll("^<html>([^<]*)<br>.*", "$1"));
            }
        }
        return result;
    }

    /** The colour at the right end of a line of the text area. */
    private static int lineColour(RSyntaxTextArea text, int line) throws Exception {
        // Paints the whole text area off screen with an explicit clip covering the full area.
        BufferedImage img = new BufferedImage(text.getWidth(), text.getHeight(), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setClip(0, 0, text.getWidth(), text.getHeight());
        text.paint(g);
        // The rectangle at the line's start offset gives the row's y position and height; the
        // sample is taken at mid-row, 4 pixels in from the right edge, where no text is drawn.
        Rectangle r = text.modelToView2D(text.getLineStartOffset(line)).getBounds();
        return img.getRGB(text.getWidth() - 4, r.y + r.height / 2);
    }

    /**
     * Lists only the visible rows, so collapsed branches do not appear.
     */
    private static List<String> rows(JTree tree) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getRowCount(); i++) rows.add(tree.getPathForRow(i).getLastPathComponent().toString());
        return rows;
    }

    // -- Helpers -----------------------------------------------------------------------------

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step on the event thread through onEdt, discarding the result.
     */
    private static void edt(Step step) throws Exception {
        onEdt(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Only KEY_PRESSED is sent, with no character, so only bindings on key press react to it.
     */
    private static void key(Component c, int modifiers, int code) {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** 0-based lines of MAIN_SRC holding the text, ignoring case. */
    private static List<Integer> lines(String needle) {
        List<Integer> found = new ArrayList<>();
        // Both sides are lowercased, and the split limit of -1 keeps trailing empty lines, so
        // indices match the 0-based lines of the text area.
        String[] lines = MAIN_SRC.toLowerCase().split("\n", -1);
        for (int i = 0; i < lines.length; i++) if (lines[i].contains(needle.toLowerCase())) found.add(i);
        return found;
    }

    /**
     * A snapshot of the list model in its displayed order.
     */
    private static List<String> items(JList<String> list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
        return items;
    }

    /** The button under root whose text, tooltip or a label inside is {@code name}. */
    private static JButton button(Container root, String name) {
        // Takes the first match in component order; a label inside the button covers buttons whose
        // text sits in child labels. Throws an AssertionError when nothing matches.
        return find(root, JButton.class).stream().filter(b -> name.equals(b.getText()) || name.equals(b.getToolTipText())
                        || find(b, JLabel.class).stream().anyMatch(l -> name.equals(l.getText())))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + name));
    }

    /**
     * Label texts first, then button texts, in component order.
     */
    private static List<String> texts(Container root) {
        List<String> texts = new ArrayList<>();
        for (JLabel l : find(root, JLabel.class)) texts.add(l.getText());
        for (AbstractButton b : find(root, AbstractButton.class)) texts.add(b.getText());
        return texts;
    }

    /** Clicks a button that opens a save dialog, saves to {@code file}, and closes and returns the message that follows. */
    private static String save(JButton button, File file) throws Exception {
        // invokeLater is needed because the click opens a modal file chooser, which would block a
        // synchronous call on the event thread until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
        JFileChooser chooser = shown(JFileChooser.class);
        // Approving the selection lets the export go on, which then shows a message in a
        // JOptionPane.
        edt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        JOptionPane pane = shown(JOptionPane.class);
        return onEdt(() -> {
            // Disposes the message dialog's window and returns its message; String.valueOf turns a
            // non-string message into text.
            SwingUtilities.getWindowAncestor(pane).dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /**
     * Polls every window for up to 10 seconds and takes the first component of the type inside a
     * showing JDialog. When several windows match, the last one scanned wins.
     */
    private static <T extends Component> T shown(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a " + type.getSimpleName(), 10, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && !find(w, type).isEmpty()) found.set(find(w, type).get(0));
            }
            return found.get() != null;
        });
        return found.get();
    }
}
