/*
 * Builds the app's shared Swing pieces: panels, borders, labels, buttons, scroll panes, text
 * formatters, painting routines and a few custom components. No colour is fixed when a component
 * is built. Labels and buttons carry FlatLaf style strings that name Covra.* keys, and painted
 * components ask AppTheme for their colours inside every paint call, so a theme change shows on
 * the next repaint. The painting helpers expect the Graphics2D copy returned by antialiased, and
 * the caller must dispose that copy. Surface, Pill, ScrollablePanel and ResponsiveGrid are
 * independent components that use the same helpers.
 */
package com.seltevel.covra.app.gui;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * Shared factories and small components of the gui. Colours are given as <code>Covra.*</code>
 * UIManager keys or suppliers and resolved when painting, so everything follows a theme switch.
 */
public final class Helper {

    /**
     * Not instantiable; every member is static or a nested class.
     */
    private Helper() {}

    // ---- panels and borders ----

    /** A non-opaque panel: the parent's background shows through. */
    public static JPanel transparent(LayoutManager layout) {
        JPanel p = new JPanel(layout);
        p.setOpaque(false);
        return p;
    }

    /** A panel filled with the colour of the given key. */
    public static JPanel panel(LayoutManager layout, String colorKey) {
        // The colour is looked up on every paint, so the fill follows the current theme, and the
        // whole area is filled here instead of calling super.
        return new JPanel(layout) {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(AppTheme.color(colorKey));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
    }

    public static Border padding(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    /** Border lines of the given widths in the border colour, then the padding inside them. */
    public static Border line(int top, int left, int bottom, int right,
                              int padTop, int padLeft, int padBottom, int padRight) {
        // Color.GRAY only satisfies the constructor; before each paint, paintBorder overwrites the
        // inherited color field with the theme's border colour.
        Border lines = new MatteBorder(top, left, bottom, right, Color.GRAY) {
            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                color = AppTheme.border();
                super.paintBorder(c, g, x, y, width, height);
            }
        };
        // The lines sit outside and the padding inside, so line(0,0,1,0, 8,12,8,12) draws a
        // 1-pixel bottom rule below 8 pixels of bottom padding.
        return BorderFactory.createCompoundBorder(lines, padding(padTop, padLeft, padBottom, padRight));
    }

    /** A transparent vertical stack of left-aligned components, {@code gap} pixels apart. */
    public static JPanel stack(int gap, JComponent... components) {
        // BoxLayout needs its target panel in its constructor, so the panel is created without a
        // layout and given the BoxLayout afterwards.
        JPanel p = transparent(null);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (int i = 0; i < components.length; i++) {
            // Struts go only between components, never before the first one, so three components
            // with gap 8 get two 8-pixel struts.
            if (i > 0 && gap > 0) p.add(Box.createVerticalStrut(gap));
            // BoxLayout aligns children by alignmentX, so every child is set to the left edge;
            // mixed components would otherwise centre against each other. This changes the passed
            // components themselves.
            components[i].setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(components[i]);
        }
        return p;
    }

    // ---- text ----

    public static JLabel label(String text, Font font, String colorKey) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        // The foreground is a FlatLaf style reference to the UIManager key, resolved by the look
        // and feel. colorKey is given without the leading $.
        l.putClientProperty(FlatClientProperties.STYLE, "foreground: $" + colorKey);
        return l;
    }

    public static JLabel muted(String text) {
        return label(text, AppTheme.font(12f), "Covra.textMuted");
    }

    public static JLabel secondary(String text) {
        return label(text, AppTheme.font(13f), "Covra.textSecondary");
    }

    public static JLabel caption(String text) {
        return label(text, AppTheme.semibold(11.5f), "Covra.textMuted");
    }

    public static JLabel heading(String text) {
        return label(text, AppTheme.semibold(15f), "Covra.text");
    }

    public static JLabel title(String text) {
        return label(text, AppTheme.semibold(22f), "Covra.text");
    }

    /** Wrapping, read-only, transparent text. */
    public static JTextArea paragraph(String text, Font font, String colorKey) {
        JTextArea a = new JTextArea(text);
        a.setFont(font);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setEditable(false);
        // Not focusable, so the text area is skipped in tab order and shows no caret, which makes
        // it behave like a wrapping label.
        a.setFocusable(false);
        a.setOpaque(false);
        // An empty border replaces the look-and-feel border, so no inset is added around the text.
        a.setBorder(padding(0, 0, 0, 0));
        a.putClientProperty(FlatClientProperties.STYLE, "foreground: $" + colorKey);
        return a;
    }

    // ---- buttons ----

    /** A button with an optional icon (null for none). */
    public static JButton button(String text, String icon, ActionListener listener) {
        JButton b = new JButton(text);
        if (icon != null) b.setIcon(AppTheme.icon(icon, 16));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addActionListener(listener);
        return b;
    }

    public static JButton createButton(String text, ActionListener listener) {
        return button(text, null, listener);
    }

    /** The main action of a view, filled with the accent colour. */
    public static JButton primaryButton(String text, String icon, ActionListener listener) {
        // The icon is not passed to button, so it can be tinted with the accent text colour to
        // match the filled background.
        JButton b = button(text, null, listener);
        if (icon != null) b.setIcon(AppTheme.icon(icon, 16, AppTheme::accentText));
        // Both colours come from theme keys in the style string, so the filled button follows
        // theme switches.
        b.putClientProperty(FlatClientProperties.STYLE, "background: $Covra.accent; foreground: $Covra.accentText");
        return b;
    }

    /** A borderless icon-only button; a null listener adds none. */
    public static JButton iconButton(String icon, String tooltip, ActionListener listener) {
        // The icon has two tints: the secondary text colour at rest and the main text colour as
        // the rollover icon shown while the pointer is over the button.
        JButton b = new JButton(AppTheme.icon(icon, 18, AppTheme::textSecondary));
        b.setRolloverIcon(AppTheme.icon(icon, 18, AppTheme::text));
        b.setToolTipText(tooltip);
        // The button has no text, so the tooltip also serves as its accessible name for screen
        // readers.
        b.getAccessibleContext().setAccessibleName(tooltip);
        // The FlatLaf toolbar button type shows no border or background until the button is
        // hovered.
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (listener != null) b.addActionListener(listener);
        return b;
    }

    /** A borderless button with text and icon. */
    public static JButton toolbarButton(String text, String icon, String tooltip, ActionListener listener) {
        JButton b = button(text, icon, listener);
        b.setToolTipText(tooltip);
        b.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
        return b;
    }

    /** A one-pixel separator line; callers set its length through the preferred size. */
    public static JComponent hairline(boolean vertical) {
        JComponent c = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(AppTheme.border());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // The preferred size is 1x1. The maximum size lets a box layout stretch the line along one
        // axis only, so a horizontal hairline in a vertical stack spans the width and stays one
        // pixel tall.
        c.setPreferredSize(new Dimension(1, 1));
        c.setMaximumSize(vertical ? new Dimension(1, Integer.MAX_VALUE) : new Dimension(Integer.MAX_VALUE, 1));
        return c;
    }

    // ---- scrolling ----

    /** A borderless, transparent scroll pane. */
    public static JScrollPane scroll(Component view) {
        JScrollPane s = new JScrollPane(view);
        // The empty border replaces the scroll pane's default outline.
        s.setBorder(padding(0, 0, 0, 0));
        s.setOpaque(false);
        // The viewport must also be non-opaque, or it paints its own background over the parent's.
        s.getViewport().setOpaque(false);
        styleScrollBar(s);
        return s;
    }

    public static void styleScrollBar(JScrollPane scroll) {
        for (JComponent bar : new JComponent[]{scroll.getVerticalScrollBar(), scroll.getHorizontalScrollBar()}) {
            // thumbArc 999 rounds the thumb fully at any width, and the 2-pixel insets keep the
            // thumb off the track edges.
            bar.putClientProperty(FlatClientProperties.STYLE, "thumbArc: 999; thumbInsets: 2,2,2,2");
        }
        // Wheel and arrow scrolling move in fixed 16-pixel steps, set explicitly on both bars.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
    }

    // ---- formatting ----

    /** 12345 gives "12,345". */
    public static String number(long n) {
        // Locale.ROOT keeps comma grouping and ASCII digits whatever the user's locale; negatives
        // keep their sign, so -1234 gives "-1,234".
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** 42.345 gives "42.3%". */
    public static String percent(double percent) {
        // Rounds to one decimal, and the doubled sign prints a literal %. Values outside 0..100
        // are printed as they are.
        return String.format(Locale.ROOT, "%.1f%%", percent);
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String duration(long millis) {
        // Negative input shows as 00:00, and integer division drops the milliseconds, so 59999 ms
        // gives "00:59".
        long s = Math.max(0, millis) / 1000;
        // For 3723000 ms, s is 3723, which splits into 1 h, 2 min and 3 s and prints as "1:02:03".
        // Below 3600 s the minutes need no modulo, so 3599 s gives "59:59".
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** How long ago an epoch-millisecond time was, e.g. "just now", "12s ago", "3 min ago". */
    public static String ago(long time) {
        // Times in the future clamp to zero and show "just now". Every branch truncates, so 119
        // seconds gives "1 min ago" and 7199 seconds gives "1 h ago".
        long s = Math.max(0, System.currentTimeMillis() - time) / 1000;
        if (s < 5) return "just now";
        if (s < 60) return s + "s ago";
        if (s < 3600) return s / 60 + " min ago";
        if (s < 86400) return s / 3600 + " h ago";
        return s / 86400 + " d ago";
    }

    // ---- painting ----

    /** A copy of {@code g} with antialiasing on; the caller disposes it. */
    public static Graphics2D antialiased(Graphics g) {
        // create() returns a separate Graphics, so the hints, colours and strokes the caller sets
        // do not leak into the component's own Graphics; that is why the copy must be disposed.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // STROKE_PURE stops strokes being snapped to pixel positions, which keeps thin arcs and
        // rounded outlines smooth.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    /** Draws the text at the baseline, cut with an ellipsis to fit {@code maxWidth}. */
    public static void drawTruncated(Graphics2D g2, String text, int x, int y, int maxWidth) {
        FontMetrics fm = g2.getFontMetrics();
        if (fm.stringWidth(text) > maxWidth) {
            // Characters are dropped from the end one at a time, and each try is measured with the
            // ellipsis attached, until it fits. When nothing fits, only the ellipsis is drawn.
            int end = text.length();
            while (end > 0 && fm.stringWidth(text.substring(0, end) + "…") > maxWidth) end--;
            text = text.substring(0, end) + "…";
        }
        g2.drawString(text, x, y);
    }

    /** A coverage ring: the track, then the percentage clockwise from the top. */
    public static void paintRing(Graphics2D g2, int x, int y, int size, double percent, Color color, float stroke) {
        // A stroke is centred on its path, so the circle is inset by half a stroke and shrunk by a
        // whole stroke to stay inside size. With size 40 and stroke 4, the circle is 36 across and
        // starts 2 pixels in.
        double d = size - stroke;
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The full track is drawn in the uncovered colour first, and the covered arc is drawn over
        // it.
        g2.setColor(AppTheme.uncovered());
        g2.draw(new Ellipse2D.Double(x + stroke / 2.0, y + stroke / 2.0, d, d));
        if (percent > 0) {
            g2.setColor(color);
            // A start angle of 90 is twelve o'clock, and a negative extent runs clockwise at 3.6
            // degrees per percent, capped at 100. So 25% draws -90 degrees and ends at three
            // o'clock; zero or negative percentages draw no arc.
            g2.draw(new Arc2D.Double(x + stroke / 2.0, y + stroke / 2.0, d, d, 90,
                    -3.6 * Math.min(percent, 100), Arc2D.OPEN));
        }
    }

    /** A rounded progress bar filled to the percentage. */
    public static void paintBar(Graphics2D g2, int x, int y, int width, int height, double percent, Color color) {
        g2.setColor(AppTheme.uncovered());
        // Arcs equal to the height give the bar fully round ends.
        g2.fillRoundRect(x, y, width, height, height, height);
        // The percentage is clamped to 0..100 before scaling, so width 200 at 42.3% fills
        // round(84.6) = 85 pixels.
        int filled = (int) Math.round(width * Math.max(0, Math.min(percent, 100)) / 100);
        if (filled > 0) {
            g2.setColor(color);
            // A rounded rect narrower than its height would distort, so a non-empty fill is
            // widened to at least the height; a 2-pixel fill on an 8-pixel bar draws 8 pixels.
            g2.fillRoundRect(x, y, Math.max(filled, height), height, height, height);
        }
    }

    // ---- components ----

    /** A rounded, outlined panel painted in a Covra colour. */
    public static class Surface extends JPanel {
        /**
         * The key is resolved through AppTheme.color at paint time.
         */
        private final String colorKey;
        private final int arc;

        public Surface(LayoutManager layout) {
            this(layout, "Covra.surface", 14);
        }

        public Surface(LayoutManager layout, String colorKey, int arc) {
            super(layout);
            this.colorKey = colorKey;
            this.arc = arc;
            // Non-opaque because the area outside the rounded corners is left unpainted, so the
            // parent shows through there.
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = antialiased(g);
            g2.setColor(AppTheme.color(colorKey));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
            g2.setColor(AppTheme.border());
            // drawRoundRect covers one pixel more than its size, so width-1 and height-1 keep the
            // right and bottom edges inside the component.
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.dispose();
        }
    }

    /** A rounded label with an optional dot or icon before the text. */
    public static class Pill extends JComponent {
        private String text;
        /**
         * Colours are suppliers evaluated at each paint; a null dot means no dot is drawn.
         */
        private Supplier<Color> textColor, fill, dot;
        private Icon icon;

        public Pill(String text, Supplier<Color> textColor, Supplier<Color> fill) {
            this.text = text;
            this.textColor = textColor;
            this.fill = fill;
            setFont(AppTheme.semibold(12f));
        }

        public Pill withDot(Supplier<Color> dot) {
            this.dot = dot;
            // Revalidates because the dot changes lead() and so the preferred size.
            revalidate();
            return this;
        }

        public Pill withIcon(Icon icon) {
            this.icon = icon;
            revalidate();
            return this;
        }

        public void setText(String text) {
            this.text = text;
            revalidate();
            repaint();
        }

        public void setColors(Supplier<Color> textColor, Supplier<Color> fill, Supplier<Color> dot) {
            this.textColor = textColor;
            this.fill = fill;
            // Goes through withDot so the layout is refreshed when the dot appears or disappears;
            // a null dot removes it.
            withDot(dot);
            repaint();
        }

        /** Width taken before the text by the dot or icon. */
        private int lead() {
            // Matches the x steps in paintComponent: a dot takes its 6-pixel circle plus 6 of
            // spacing, and an icon takes its width plus 5. Both come after the 10-pixel left
            // padding.
            return (dot != null ? 12 : 0) + (icon != null ? icon.getIconWidth() + 5 : 0);
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // The width is 10 pixels of padding on each side plus the lead and the text, and the
            // height is the font height plus 4 above and 4 below. Text 40 wide with a dot gives 40
            // + 12 + 20 = 72.
            return new Dimension(fm.stringWidth(text) + lead() + 20, fm.getHeight() + 8);
        }

        @Override
        public Dimension getMaximumSize() {
            // The maximum equals the preferred size, so box layouts never stretch the pill.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = antialiased(g);
            int h = getHeight();
            g2.setColor(fill.get());
            // An arc equal to the height gives semicircular ends.
            g2.fillRoundRect(0, 0, getWidth(), h, h, h);
            int x = 10;
            if (dot != null) {
                g2.setColor(dot.get());
                // The 6-pixel dot is centred vertically, with its top 3 pixels above the middle.
                g2.fillOval(x, h / 2 - 3, 6, 6);
                x += 12;
            }
            if (icon != null) {
                icon.paintIcon(this, g2, x, (h - icon.getIconHeight()) / 2);
                x += icon.getIconWidth() + 5;
            }
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(textColor.get());
            // Centres the font's line box. With height 24, font height 16 and ascent 12, the
            // baseline lands at 4 + 12 = 16.
            g2.drawString(text, x, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** A transparent panel that takes the viewport's width, so its content wraps instead of scrolling sideways. */
    public static class ScrollablePanel extends JPanel implements Scrollable {
        public ScrollablePanel(LayoutManager layout) {
            super(layout);
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport takes the panel's own preferred size; because the panel tracks the
            // viewport width, only its height drives scrolling.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step is one full visible height, or one full width.
            return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width holds the panel to the viewport's width, so no
            // horizontal bar appears and layouts that depend on width reflow.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The height is not tracked, so taller content scrolls vertically.
            return false;
        }
    }

    /**
     * As many equal columns of at least {@code minWidth} as fit the width, {@code gap} apart; each
     * row is as tall as its tallest component.
     */
    public static class ResponsiveGrid implements LayoutManager {
        /**
         * These are fixed for the grid's life; every measurement reads the components from the
         * parent.
         */
        private final int minWidth, gap;
        /** The parent width the last preferred height was computed for. */
        private int measuredWidth = -1;

        public ResponsiveGrid(int minWidth, int gap) {
            this.minWidth = minWidth;
            this.gap = gap;
        }

        /**
         * Components are read from the parent at each layout, so there is nothing to register or
         * forget.
         */
        @Override
        public void addLayoutComponent(String name, Component comp) {}

        @Override
        public void removeLayoutComponent(Component comp) {}

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Insets in = parent.getInsets();
            // Records the width this height was computed for, so layoutContainer can tell whether
            // a new measurement is needed.
            measuredWidth = parent.getWidth();
            // The preferred width is a single column, so the grid never forces its parent wider.
            // The height is for the current width; before the first layout a width of 0 usually
            // gives one column.
            return new Dimension(minWidth + in.left + in.right, arrange(parent, false) + in.top + in.bottom);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            // The minimum is the same as the preferred size, height included.
            return preferredLayoutSize(parent);
        }

        @Override
        public void layoutContainer(Container parent) {
            arrange(parent, true);
            // The preferred height depends on the width, known only now: ask for a new layout
            // when it was computed for another width.
            if (parent.getWidth() != measuredWidth) SwingUtilities.invokeLater(parent::revalidate);
        }

        /** Lays the components out (when {@code place}) and returns the height they need. */
        private int arrange(Container parent, boolean place) {
            Insets in = parent.getInsets();
            // The width available inside the insets.
            int width = parent.getWidth() - in.left - in.right;
            int n = parent.getComponentCount();
            // Counts how many minWidth cells plus gaps fit, with at least one column and never
            // more columns than components. Width 700, minWidth 200 and gap 16 give 716 / 216 = 3
            // columns.
            int cols = Math.max(1, Math.min(n, (width + gap) / (minWidth + gap)));
            // The spare width is shared out: (700 - 32) / 3 = 222 pixels per cell, and the integer
            // remainder stays empty at the right.
            int cellWidth = (width - gap * (cols - 1)) / cols;
            int y = 0;
            // Rows are walked cols components at a time; a partial last row keeps the same cell
            // width.
            for (int first = 0; first < n; first += cols) {
                int rowHeight = 0;
                for (int i = first; i < Math.min(n, first + cols); i++) {
                    // A first pass finds the tallest preferred height, so every cell in the row
                    // gets that height.
                    rowHeight = Math.max(rowHeight, parent.getComponent(i).getPreferredSize().height);
                }
                if (place) {
                    for (int i = first; i < Math.min(n, first + cols); i++) {
                        parent.getComponent(i).setBounds(in.left + (i - first) * (cellWidth + gap),
                                in.top + y, cellWidth, rowHeight);
                    }
                }
                // A gap is added only between rows, so the result has no trailing gap and is 0
                // when there are no components.
                y += rowHeight + (first + cols < n ? gap : 0);
            }
            return y;
        }
    }
}
