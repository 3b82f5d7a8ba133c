/*
 * Displays one class's Java source, or one raw XML file, in a read-only syntax-highlighted text
 * area and overlays coverage from the CoverageModel: CodeManager locates each method declaration,
 * and each located line gets a coloured highlight and a gutter icon with a tooltip. A card layout
 * switches between the code panel and an empty-state message, and a null sourceClass marks the
 * empty state. showClass loads the text, then refreshCoverage wipes and redraws every highlight,
 * then focus marks and scrolls to the selected method, in that order so the focus mark survives.
 * Theme changes reapply the colours and redraw the coverage highlights.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * Shows the decompiled JADX source of the selected class with line numbers,
 * syntax highlighting and code folding through an RSyntaxTextArea, while each
 * located method declaration is marked with its coverage: a line highlight in
 * a theme colour and an icon in the gutter. The selected method is shown on a
 * focus row.
 */
public class CodeViewer extends JPanel {
    private final CodeManager codeManager;
    private final CoverageModel model;
    private final RSyntaxTextArea textArea = new RSyntaxTextArea();
    private final RTextScrollPane scrollPane = new RTextScrollPane(textArea);
    /**
     * The header's two lines: the source path and, below it, either the coverage summary or a raw
     * file's path; a single space keeps their height when blank.
     */
    private final JLabel fileLabel = Helper.label(" ", AppTheme.semibold(13), "Covra.text");
    private final JLabel coverageLabel = Helper.muted(" ");
    private final JPanel findBar = Helper.transparent(new BorderLayout(6, 0));
    private final JTextField findField = new JTextField();
    private final JCheckBox matchCase = new JCheckBox("Match case");
    private final JPanel cards = Helper.transparent(new CardLayout());
    private final JTextArea emptyMessage = Helper.paragraph("", AppTheme.font(13), "Covra.textMuted");
    /**
     * Receives the signature or class name to open elsewhere; when null the header gets no pop-out
     * button.
     */
    private final Consumer<String> onPopOut;

    private String sourceClass;       // the resolved JADX source class
    private String focusMethod;       // signature to centre on once the text renders
    private int focusLine = -1;       // the marked focus row, kept across coverage refreshes
    /** True while the view shows a raw file (a manifest) rather than decompiled
     *  source: coverage highlighting is then skipped. */
    private boolean xml;

    /** @param onPopOut opens the current source in its own window, or null to hide the button */
    public CodeViewer(CodeManager codeManager, CoverageModel model, Consumer<String> onPopOut) {
        super(new BorderLayout());
        this.codeManager = codeManager;
        this.model = model;
        this.onPopOut = onPopOut;
        setOpaque(false);

        textArea.setEditable(false);
        textArea.setCodeFoldingEnabled(true);
        textArea.setAntiAliasingEnabled(true);
        textArea.setHighlightCurrentLine(true);
        textArea.setTabSize(4);
        textArea.setBorder(Helper.padding(8, 6, 8, 6));
        scrollPane.setLineNumbersEnabled(true);
        scrollPane.setIconRowHeaderEnabled(true);   // coverage markers in the gutter
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);

        add(createHeader(), BorderLayout.NORTH);

        JPanel codePanel = Helper.transparent(new BorderLayout());
        codePanel.add(createFindBar(), BorderLayout.NORTH);
        codePanel.add(scrollPane, BorderLayout.CENTER);

        JPanel emptyPanel = Helper.transparent(new GridBagLayout());
        JPanel emptyInner = Helper.stack(10,
                new JLabel(AppTheme.icon("code", 32, AppTheme::textMuted)),
                emptyMessage);
        emptyMessage.setColumns(34);
        emptyInner.setBorder(Helper.padding(20, 20, 20, 20));
        emptyPanel.add(emptyInner);

        cards.add(codePanel, "code");
        cards.add(emptyPanel, "empty");
        add(cards, BorderLayout.CENTER);

        // Colours are applied now and again on every theme change; the refreshCoverage call inside
        // returns early here because no class is open yet.
        applyTheme();
        AppTheme.addThemeListener(this::applyTheme);

        // The menu shortcut mask is Ctrl on most platforms and Command on macOS; the binding is
        // registered for focused descendants, so it fires while the text area or any other child
        // has focus.
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menu), "find");
        getActionMap().put("find", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) { showFind(); }
        });

        // Starting empty leaves sourceClass null, so find and the pop-out button do nothing until
        // something is shown.
        showEmpty("Select an item to see its decompiled source.");
    }

    /**
     * Builds the top strip: file and coverage labels in the centre and the find, copy and optional
     * pop-out buttons on the right. Copy puts the whole text, not the selection, on the system
     * clipboard.
     */
    private JComponent createHeader() {
        JPanel header = Helper.panel(new BorderLayout(10, 0), "Covra.surface");
        header.setBorder(Helper.line(0, 0, 1, 0, 8, 14, 8, 8));
        JPanel text = Helper.stack(1, fileLabel, coverageLabel);
        header.add(text, BorderLayout.CENTER);

        JPanel actions = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        actions.add(Helper.iconButton("search", "Find in file (" + Bar.shortcut("F") + ")",
                e -> showFind()));
        actions.add(Helper.iconButton("copy", "Copy source",
                e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(textArea.getText()), null)));
        if (onPopOut != null) {
            actions.add(Helper.iconButton("external", "Open in a separate window",
                    e -> {
                        // Bring the item shown right now: the focus method, when
                        // the view is centred on one. A raw file has no class to bring.
                        if (sourceClass != null && !xml)
                            onPopOut.accept(focusMethod != null ? focusMethod : sourceClass);
                    }));
        }
        header.add(actions, BorderLayout.EAST);
        return header;
    }

    /**
     * Builds the find bar, hidden at first: Enter searches forward, Shift+Enter and Previous
     * search backward, and Escape or the close button hide it, Escape also returning focus to the
     * text.
     */
    private JComponent createFindBar() {
        findBar.setBorder(Helper.line(0, 0, 1, 0, 6, 10, 6, 8));
        findBar.setOpaque(true);

        findField.putClientProperty("JTextField.placeholderText", "Find in file");
        findField.putClientProperty("JTextField.leadingIcon", AppTheme.icon("search", 15, AppTheme::textMuted));
        findField.addActionListener(e -> find(true));
        findField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        findField.getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                findBar.setVisible(false);
                textArea.requestFocusInWindow();
            }
        });
        findField.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "previous");
        findField.getActionMap().put("previous", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) { find(false); }
        });
        findBar.add(findField, BorderLayout.CENTER);

        JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        matchCase.setOpaque(false);
        buttons.add(matchCase);
        buttons.add(Helper.createButton("Previous", e -> find(false)));
        buttons.add(Helper.createButton("Next", e -> find(true)));
        buttons.add(Helper.iconButton("close", "Close", e -> findBar.setVisible(false)));
        findBar.add(buttons, BorderLayout.EAST);

        findBar.setVisible(false);
        return findBar;
    }

    /**
     * JPanel's constructor calls updateUI before this class's field initialisers run, so findBar
     * is null on that first call; later look-and-feel changes reset the find bar's background to
     * the theme colour.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (findBar != null) findBar.setBackground(AppTheme.surfaceAlt());
    }

    private void showFind() {
        if (!isCodeShown()) return;   // nothing to search inside the empty state
        findBar.setVisible(true);
        // A one-line selection seeds the query; a multi-line or empty selection leaves the
        // previous query in place.
        String selection = textArea.getSelectedText();
        if (selection != null && !selection.contains("\n")) findField.setText(selection);
        findField.selectAll();
        findField.requestFocusInWindow();
    }

    /**
     * Searches from the caret with every match marked; when nothing is found in that direction it
     * retries once from the start (forward) or end (backward) of the document, and puts the caret
     * back if the retry also fails.
     */
    private void find(boolean forward) {
        SearchContext context = new SearchContext(findField.getText(), matchCase.isSelected());
        context.setSearchForward(forward);
        context.setMarkAll(true);
        boolean found = SearchEngine.find(textArea, context).wasFound();
        if (!found) {   // wrap around the file
            int caret = textArea.getCaretPosition();
            textArea.setCaretPosition(forward ? 0 : textArea.getDocument().getLength());
            found = SearchEngine.find(textArea, context).wasFound();
            if (!found) textArea.setCaretPosition(caret);
        }
        // The warning outline appears only for a non-empty query with no match anywhere; an empty
        // query clears it.
        findField.putClientProperty("JComponent.outline",
                found || findField.getText().isEmpty() ? null : "warning");
    }

    /** True when a source file or a raw file is open (i.e. the empty state is
     *  not shown). */
    private boolean isCodeShown() {
        return sourceClass != null;
    }

    /** Clears the viewer and shows a hint. */
    public void showEmpty(String message) {
        // The rest of the class reads a null sourceClass as the empty state; the text area keeps
        // its old content behind the hidden card.
        sourceClass = null;
        focusMethod = null;
        fileLabel.setText(" ");
        coverageLabel.setText(" ");
        emptyMessage.setText(message);
        ((CardLayout) cards.getLayout()).show(cards, "empty");
    }

    /**
     * Shows the class that contains the item. Method signatures focus, and new
     * signatures on the already open class only move the selection.
     *
     * @return true when the class source was found
     */
    public boolean showClass(String className, String methodSignature) {
        // The requested name is first resolved to the source class CodeManager keeps text under; a
        // null text means no source exists, and the message depends on whether sources are
        // available in this session at all.
        String source = codeManager.sourceClassFor(className);
        String code = codeManager.getSource(source);
        if (code == null) {
            showEmpty(codeManager.isAvailable()
                    ? "JADX produced no source for " + className
                    + ". It may be a synthetic class, or one that failed to decompile."
                    : "Decompiled sources are not available for this session. "
                    + "Start a new session with \"Decompile with JADX\" enabled to browse the code.");
            return false;
        }

        // Reopening the class already shown skips reloading the text so the scroll position stays;
        // after a raw file it always reloads, even if the title equals the class name, because the
        // text area holds XML.
        boolean sameFile = source.equals(sourceClass) && !xml;
        sourceClass = source;
        focusMethod = methodSignature;
        // Resetting focusLine before refreshCoverage stops the previous method's row from being
        // marked again; focus sets it anew when the new target is found.
        focusLine = -1;

        xml = false;
        if (!sameFile) {
            textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
            textArea.setText(code);
            // Clears the undo history so it cannot reach back into the previous file's text.
            textArea.discardAllEdits();
        }
        // Example: source a.b.Foo is labelled a/b/Foo.java.
        fileLabel.setText(source.replace('.', '/') + ".java");
        fileLabel.setIcon(AppTheme.icon("file", 15, AppTheme::textMuted));
        ((CardLayout) cards.getLayout()).show(cards, "code");

        // Coverage is redrawn before focus because refreshCoverage removes all line highlights,
        // which would otherwise wipe the new focus mark.
        refreshCoverage();
        focus(methodSignature, className, sameFile);
        return true;
    }

    /** Shows a raw file (e.g. AndroidManifest.xml) in the viewer. */
    public void showFile(Path file, String title) {
        // Any failure, such as an unreadable file or text that is not valid UTF-8, falls through
        // to the empty state with the path in the message.
        try {
            String content = Files.readString(file);
            // The title fills sourceClass so the view counts as showing code, while xml set to
            // true makes refreshCoverage and the pop-out skip it.
            sourceClass = title;
            focusMethod = null;
            xml = true;

            textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
            textArea.setText(content);
            textArea.setCaretPosition(0);
            // Coverage marks from the previous class are cleared here, since refreshCoverage does
            // nothing for raw files.
            textArea.removeAllLineHighlights();
            scrollPane.getGutter().removeAllTrackingIcons();
            fileLabel.setText(title);
            fileLabel.setIcon(AppTheme.icon("file", 15, AppTheme::textMuted));
            coverageLabel.setText(file.toString());
            ((CardLayout) cards.getLayout()).show(cards, "code");
        } catch (Exception e) {
            showEmpty("Could not read " + file + ".");
        }
    }

    /**
     * Rebuilds the coverage highlighting of the open class with the current
     * model.
     */
    public void refreshCoverage() {
        if (sourceClass == null || xml) return;
        textArea.removeAllLineHighlights();
        Gutter gutter = scrollPane.getGutter();
        gutter.removeAllTrackingIcons();

        // CodeManager matches this file's model methods against the current text and returns the
        // located declaration rows, keyed by the same line index addLineHighlight takes, each with
        // a state and the methods on that row.
        List<String> methods = model.methodsOfSourceFile(sourceClass);
        Map<Integer, CodeManager.LineCoverage> lines =
                codeManager.methodCoverage(sourceClass, textArea.getText(), methods, model.coveredSet("methods"));

        // The summary counts the methods the model reports as covered, whatever number of
        // declarations were located; for example 3 covered of 4 gives 100.0 * 3 / 4 = 75.0 for
        // Helper.percent.
        int covered = 0;
        for (String m : methods) if (model.isCovered("methods", m)) covered++;

        // COVERED and PARTIAL rows get a check icon in the covered or partial colour, and any
        // other state gets a plain circle in the danger colour, each with the matching line
        // highlight key.
        for (Map.Entry<Integer, CodeManager.LineCoverage> e : lines.entrySet()) {
            CodeManager.LineState state = e.getValue().state();
            String key = state == CodeManager.LineState.COVERED ? "Covra.lineCovered"
                    : state == CodeManager.LineState.PARTIAL ? "Covra.linePartial" : "Covra.lineUncovered";
            // A line index outside the current document makes these calls throw; that entry is
            // skipped and the others still draw.
            try {
                textArea.addLineHighlight(e.getKey(), AppTheme.color(key));
                Icon icon = state == CodeManager.LineState.COVERED
                        ? AppTheme.icon("check-circle", 13, AppTheme::covered)
                        : state == CodeManager.LineState.PARTIAL
                        ? AppTheme.icon("check-circle", 13, AppTheme::partial)
                        : AppTheme.icon("circle", 13, AppTheme::danger);
                gutter.addLineTrackingIcon(e.getKey(), icon, tooltip(e.getValue()));
            } catch (Exception ignored) {
            }
        }
        // The focus row is marked again.
        try {
            if (focusLine >= 0) textArea.addLineHighlight(focusLine, AppTheme.color("Covra.lineSelected"));
        } catch (Exception ignored) {
        }

        // The empty check also keeps the percentage below from dividing by zero.
        if (methods.isEmpty())
            coverageLabel.setText("No analyzed methods in this file");
        else
            coverageLabel.setText(covered + " of " + methods.size() + " methods covered ("
                    + Helper.percent(100.0 * covered / methods.size()) + ")  ·  "
                    + lines.size() + " declarations located");
    }

    /**
     * Tooltip HTML: the state word, then one code line per method on that row, with angle brackets
     * escaped so signatures starting with '<' show literally instead of being read as tags.
     */
    private static String tooltip(CodeManager.LineCoverage lc) {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(lc.state() == CodeManager.LineState.COVERED ? "Covered"
                : lc.state() == CodeManager.LineState.PARTIAL ? "Partially covered" : "Not covered");
        for (String m : lc.methods)
            sb.append("<br><code>").append(m.replace("<", "&lt;").replace(">", "&gt;")).append("</code>");
        return sb.append("</html>").toString();
    }

    /**
     * Picks the row to centre on: the first line CodeManager reports for the signature or, failing
     * that, the declaration line of a named inner class; with neither, a newly loaded file goes to
     * the top and a reused file keeps its place.
     */
    private void focus(String methodSignature, String className, boolean keepPosition) {
        int line = -1;
        if (methodSignature != null) {
            List<Integer> candidates = codeManager.findMethodLines(textArea.getText(), methodSignature);
            if (!candidates.isEmpty()) line = candidates.get(0);
        }
        if (line < 0 && className != null) {
            // For inner classes without a method, centre on their declaration.
            String simple = Names.simpleName(className);
            // Takes the text after the last '$'; with no '$', lastIndexOf gives -1 and the whole
            // simple name is used. Example: Outer$Inner yields Inner, while Outer$1 yields 1,
            // which the digit check skips.
            String inner = simple.substring(simple.lastIndexOf('$') + 1);
            if (!inner.matches("\\d+")) {   // skip anonymous ($1, $2, ...)
                String[] lines = textArea.getText().split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    // Word boundaries stop "class Inner" from matching "class InnerImpl"; the
                    // first matching line wins, so an earlier declaration with the same name is
                    // taken.
                    if (lines[i].matches(".*\\b(class|interface|enum)\\s+" + Pattern.quote(inner) + "\\b.*")) {
                        line = i;
                        break;
                    }
                }
            }
        }
        if (line < 0) {
            // No target: a newly loaded file starts at the top, the same file
            // keeps its position.
            if (!keepPosition) {
                textArea.setCaretPosition(0);
                // The scrollbar is set again on a later event cycle, after the pending work from
                // the text change has run.
                SwingUtilities.invokeLater(() -> scrollPane.getVerticalScrollBar().setValue(0));
            }
            return;
        }

        try {
            // Mark the focus row; coverage refreshes mark it again.
            textArea.addLineHighlight(line, AppTheme.color("Covra.lineSelected"));
            // Stored so that refreshCoverage, which clears every highlight, can mark this row
            // again.
            focusLine = line;
            int offset = textArea.getLineStartOffset(line);
            textArea.setCaretPosition(offset);
            final int target = line;
            // After the document and layout settle, place the target a fourth
            // down the viewport.
            SwingUtilities.invokeLater(() -> {
                try {
                    Rectangle r = textArea.modelToView2D(textArea.getLineStartOffset(target)).getBounds();
                    int viewHeight = scrollPane.getViewport().getHeight();
                    scrollPane.getViewport().setViewPosition(
                            new Point(0, Math.max(0, r.y - viewHeight / 4)));
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** Applies the active theme's syntax palette and component colours. */
    private void applyTheme() {
        // Loads the bundled dark or light palette from the classpath; if the resource fails to
        // load, the current colours stay and the overrides below still run.
        String theme = AppTheme.isDark() ? "/org/fife/ui/rsyntaxtextarea/themes/dark.xml"
                : "/org/fife/ui/rsyntaxtextarea/themes/idea.xml";
        try {
            Theme.load(CodeViewer.class.getResourceAsStream(theme)).apply(textArea);
        } catch (Exception ignored) {
            // Keep the default colours.
        }
        textArea.setFont(AppTheme.mono(13));
        textArea.setBackground(AppTheme.color("Covra.codeBackground"));
        textArea.setCurrentLineHighlightColor(AppTheme.surfaceAlt());
        textArea.setFadeCurrentLineHighlight(false);
        textArea.setSelectionColor(AppTheme.withAlpha(AppTheme.info(), 70));
        textArea.setMarkAllHighlightColor(AppTheme.withAlpha(AppTheme.warning(), 80));

        Gutter gutter = scrollPane.getGutter();
        gutter.setBackground(AppTheme.color("Covra.codeGutter"));
        gutter.setBorderColor(AppTheme.border());
        gutter.setLineNumberColor(AppTheme.textMuted());
        gutter.setLineNumberFont(AppTheme.mono(12));
        gutter.setCurrentLineNumberColor(AppTheme.text());
        gutter.setFoldIndicatorForeground(AppTheme.textMuted());
        gutter.setFoldBackground(AppTheme.color("Covra.codeGutter"));
        scrollPane.getViewport().setBackground(AppTheme.color("Covra.codeBackground"));
        findBar.setBackground(AppTheme.surfaceAlt());

        refreshCoverage();   // the highlights are theme colours and must follow
    }

    /**
     * Splits a metric item into its class and method parts with Names and opens it, returning
     * false when no source exists.
     */
    public boolean showItem(String metric, String item) {
        String cls = Names.classOf(metric, item);
        return showClass(cls, Names.methodOf(metric, item));
    }
}
