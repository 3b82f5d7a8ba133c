/*
 * Renders each string item of a coverage list as one reusable row: the model decides whether the
 * item is covered, which picks the status icon, the time text and the text colour, and Names
 * splits the item into its primary and context lines. The same panel instance is returned for
 * every cell, so each call resets every label before Swing paints it.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A list cell: a row with a coverage status icon, a primary line, a secondary
 * muted line (the qualified context), and a relative timestamp.
 * Colour and icons follow the active theme.
 */
public class CellPanel extends JPanel implements ListCellRenderer<String> {
    private final String metric;
    private final CoverageModel model;
    private final JLabel statusLabel = new JLabel();
    private final JLabel textLabel = Helper.label("", AppTheme.font(13), "Covra.text");
    private final JLabel contextLabel = Helper.muted("");
    private final JLabel timeLabel = Helper.muted("");

    private final Icon coveredIcon = AppTheme.icon("check-circle", 18, AppTheme::covered);
    private final Icon uncoveredIcon = AppTheme.icon("circle", 18, AppTheme::textMuted);

    private final boolean code;

    public CellPanel(String metric, CoverageModel model) {
        super(new BorderLayout(12, 0));
        this.metric = metric;
        this.model = model;
        // Only the methods and statements metrics count as code, which switches the primary line
        // to the monospaced font below; any other metric, including null, keeps the proportional
        // font.
        this.code = "methods".equals(metric) || "statements".equals(metric);
        setBorder(Helper.padding(6, 12, 6, 14));
        add(statusLabel, BorderLayout.WEST);

        JPanel texts = Helper.transparent(new GridLayout(2, 1, 0, 1));
        texts.add(textLabel);
        texts.add(contextLabel);
        add(texts, BorderLayout.CENTER);
        add(timeLabel, BorderLayout.EAST);

        if (code) textLabel.setFont(AppTheme.mono(12.5f));
        else textLabel.setFont(AppTheme.font(13.5f));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends String> list, String value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // The covered state is read once and drives the icon, time text, colour and accessible
        // name, so all four agree.
        boolean isCovered = model.isCovered(metric, value);
        statusLabel.setIcon(isCovered ? coveredIcon : uncoveredIcon);
        textLabel.setText(Names.primary(metric, value));
        contextLabel.setText(Names.secondary(metric, value));

        // Uncovered rows clear the time, since the shared panel may still hold the previous cell's
        // text; restored coverage reads "previous run", and otherwise the first-covered time is
        // shown relative to now, or blank when the model has none.
        if (!isCovered) {
            timeLabel.setText("");
        } else if (model.isRestored(metric, value)) {
            timeLabel.setText("previous run");
        } else {
            Long t = model.firstCoveredAt(metric, value);
            timeLabel.setText(t == null ? "" : Helper.ago(t));
        }

        // Primary line: primary text when covered or selected, otherwise
        // secondary text. Context and time are always muted.
        textLabel.setForeground(isCovered || isSelected ? AppTheme.text() : AppTheme.textSecondary());
        contextLabel.setForeground(AppTheme.textMuted());
        timeLabel.setForeground(AppTheme.textMuted());

        // Only a selected row paints its background; the colour still follows whether the list has
        // focus, choosing the active or inactive selection colour from the look and feel.
        setOpaque(isSelected);
        setBackground(UIManager.getColor(list.hasFocus() ? "List.selectionBackground"
                : "List.selectionInactiveBackground"));
        getAccessibleContext().setAccessibleName(
                (isCovered ? "Covered: " : "Not covered: ") + textLabel.getText());
        return this;
    }
}
