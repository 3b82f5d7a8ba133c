/*
 * Lays out three text labels in a strip, with the log and data labels flowing from the left and
 * the options label pinned to the right, and fills its own background with the sidebar colour.
 * Callers update each label on its own through the three setters.
 */
package com.seltevel.covra.app.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Bottom status bar: log state, latest data, and current options. */
public class StatusBar extends JPanel {

    private final JLabel logLabel     = Helper.label(" ", AppTheme.font(12f), "Covra.textSecondary");
    private final JLabel dataLabel    = Helper.label(" ", AppTheme.font(12f), "Covra.textMuted");
    private final JLabel optionsLabel = Helper.label(" ", AppTheme.font(12f), "Covra.textMuted");

    public StatusBar() {
        // The 16 px horizontal gap separates the left group from the options label when the bar is
        // narrow.
        super(new BorderLayout(16, 0));
        setOpaque(false);
        setBorder(Helper.line(1, 0, 0, 0, 5, 14, 5, 14));

        JPanel left = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 16, 0));
        left.add(logLabel);
        left.add(dataLabel);
        add(left, BorderLayout.WEST);
        add(optionsLabel, BorderLayout.EAST);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Super is not called, so each repaint fills the whole bounds here and the child labels
        // are painted on top afterwards.
        g.setColor(AppTheme.sidebar());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void setLog(String text, String icon, Supplier<Color> color, String tooltip) {
        logLabel.setText(text);
        logLabel.setIcon(AppTheme.icon(icon, 14, color));
        logLabel.setToolTipText(tooltip);
    }

    public void setData(String text) {
        dataLabel.setText(text);
    }

    /**
     * For example, setOptions(true, false, true) yields "JADX on  ·  App code only  ·  Cached
     * analysis  ·  CovRA 1.0.0"; the cache part is omitted entirely when fromCache is false.
     */
    public void setOptions(boolean jadx, boolean libraries, boolean fromCache) {
        optionsLabel.setText((jadx ? "JADX on" : "JADX off") + "  ·  "
                + (libraries ? "Libraries included" : "App code only")
                + (fromCache ? "  ·  Cached analysis" : "")
                + "  ·  CovRA 1.0.0");
    }
}
