/*
 * Draws coverage samples as line series against elapsed session time, with a clickable legend, y
 * gridlines, time ticks, value labels to the right of the plot and a hover crosshair tooltip.
 * setSamples swaps the list and repaints. Every paint rebuilds the legend hit rectangles, which
 * the mouse listener then uses for the hand cursor and for toggling metrics in the shared visible
 * set. The y ceiling comes only from visible metrics, so hiding a series can rescale the others.
 * The x axis runs from the first sample to the wall clock at paint time, so the span widens on
 * each repaint.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.utils.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

/**
 * Custom timeline chart on a real time axis: the x axis is the session, every recorded
 * sample is drawn exactly, with crosshair, a click-to-toggle legend, and end-of-line
 * direct labels.
 */
public class TimelineChart extends JComponent {

    /**
     * Reserved margins: LEGEND_H at the top for the legend pills, AXIS_W on the left for tick
     * labels, AXIS_H at the bottom for time labels and LABEL_W on the right for the end-of-line
     * labels.
     */
    private static final int LEGEND_H = 30;
    private static final int AXIS_W   = 46;
    private static final int AXIS_H   = 24;
    private static final int LABEL_W  = 132;

    /**
     * Index 0 is taken as the session start, the last element as the current values, and the
     * crosshair lookup expects ascending times.
     */
    private List<CoverageModel.Sample> samples = List.of();
    /**
     * Insertion-ordered: a metric toggled off and back on moves to the end, which changes the
     * order of the accessible description. Drawing order follows Constants.METRICS instead.
     */
    private final Set<String> visible = new LinkedHashSet<>(
            List.of("statements", "methods", "classes", "activities"));

    /**
     * Filled only by paintLegend, so clicks do nothing until the first paint.
     */
    private final Map<String, Rectangle> legendHits = new HashMap<>();
    /**
     * Last pointer position inside the component, or null once it leaves; drives the crosshair.
     */
    private Point mouse;

    public TimelineChart() {
        setPreferredSize(new Dimension(600, 280));
        MouseAdapter listener = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                mouse = e.getPoint();
                boolean overLegend = legendHits.values().stream().anyMatch(r -> r.contains(e.getPoint()));
                setCursor(Cursor.getPredefinedCursor(overLegend ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                repaint();
            }
            @Override public void mouseExited(MouseEvent e) { mouse = null; repaint(); }
            @Override public void mouseClicked(MouseEvent e) {
                for (Map.Entry<String, Rectangle> hit : legendHits.entrySet()) {
                    if (hit.getValue().contains(e.getPoint())) {
                        // remove returns false when the metric was hidden, in which case it is
                        // added back, so one click flips it.
                        if (!visible.remove(hit.getKey())) visible.add(hit.getKey());
                        repaint();
                    }
                }
            }
        };
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
                @Override public String getAccessibleName() { return "Coverage over time"; }
                @Override public String getAccessibleDescription() {
                    // The description reports the latest sample's value for each visible metric.
                    if (samples.isEmpty()) return "No data";
                    CoverageModel.Sample last = samples.get(samples.size() - 1);
                    StringBuilder sb = new StringBuilder();
                    for (String metric : visible) {
                        sb.append(AppTheme.metricLabel(metric)).append(' ')
                                .append(Helper.percent(last.percents[CoverageModel.metricIndex(metric)]))
                                .append(". ");
                    }
                    return sb.toString();
                }
            };
        }
        return accessibleContext;
    }

    public void setSamples(List<CoverageModel.Sample> samples) {
        this.samples = samples;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        paintLegend(g2);

        // With the preferred 600x280 size this gives x=46, y=44, width 600-46-132=422 and height
        // 280-30-14-24=212.
        Rectangle plot = new Rectangle(AXIS_W, LEGEND_H + 14,
                getWidth() - AXIS_W - LABEL_W, getHeight() - LEGEND_H - 14 - AXIS_H);
        // Only the legend is drawn when the area is too small or there is no data.
        if (plot.width < 50 || plot.height < 40 || samples.isEmpty()) {
            g2.dispose();
            return;
        }

        long start = samples.get(0).time;
        // Forcing at least one minute keeps duration positive, so the x mappings below never
        // divide by zero.
        long end = Math.max(System.currentTimeMillis(), start + 60_000);
        double yMax = niceMax();
        g2.setFont(AppTheme.font(11f));
        FontMetrics fm = g2.getFontMetrics();

        // Y grid + left axis labels.
        for (int i = 0; i <= 4; i++) {
            // Five lines at 0, 25, 50, 75 and 100 % of yMax; with yMax 40 the ticks are 0, 10, 20,
            // 30 and 40.
            double v = yMax * i / 4.0;
            int y = plot.y + plot.height - (int) Math.round(plot.height * v / yMax);
            // The zero line gets the stronger axis colour.
            g2.setColor(i == 0 ? AppTheme.axis() : AppTheme.grid());
            g2.fillRect(plot.x, y, plot.width, 1);
            g2.setColor(AppTheme.textMuted());
            String label = formatTick(v);
            g2.drawString(label, plot.x - 8 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
        }
        // X time labels.
        long duration = end - start;
        long step = timeStep(duration);
        for (long t = 0; t <= duration; t += step) {
            // Example: a 5-minute session gives a 60 s step, so labels appear at 0 through 5
            // minutes.
            int x = plot.x + (int) Math.round((double) plot.width * t / duration);
            String label = Helper.duration(t);
            g2.setColor(AppTheme.textMuted());
            // Labels are centred on their tick, but pulled left so the last one never runs past
            // the plot's right edge.
            g2.drawString(label, Math.min(x - fm.stringWidth(label) / 2,
                    plot.x + plot.width - fm.stringWidth(label)), plot.y + plot.height + fm.getAscent() + 6);
        }

        // Series.
        List<int[]> endLabels = new ArrayList<>();
        for (String metric : Constants.METRICS) {
            if (!visible.contains(metric)) continue;
            // This index is stored in endLabels, and paintEndLabels reads it back as a position in
            // Constants.METRICS.
            int index = CoverageModel.metricIndex(metric);
            Path2D.Double path = new Path2D.Double();
            double lastY = 0;
            for (int i = 0; i < samples.size(); i++) {
                CoverageModel.Sample s = samples.get(i);
                double x = plot.x + (double) plot.width * (s.time - start) / duration;
                // Example: 20 % with yMax 40, plot.y 44 and height 212 gives y = 44 + 212 - 106 =
                // 150.
                double y = plot.y + plot.height - plot.height * s.percents[index] / yMax;
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                lastY = y;
            }
            // Extend flat to the right edge of the plot.
            path.lineTo(plot.x + plot.width, lastY);

            Color c = AppTheme.metricColor(metric);
            g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(c);
            g2.draw(path);
            g2.setColor(AppTheme.surface());
            // A surface-coloured 12 px disc under the 8 px coloured dot leaves a ring that
            // separates the marker from crossing lines.
            g2.fillOval(plot.x + plot.width - 6, (int) lastY - 6, 12, 12);
            g2.setColor(c);
            g2.fillOval(plot.x + plot.width - 4, (int) lastY - 4, 8, 8);
            endLabels.add(new int[]{index, (int) lastY});
        }
        paintEndLabels(g2, endLabels, plot);

        // The crosshair appears only while the pointer is over the plot area, not over the legend
        // or margins.
        if (mouse != null && plot.contains(mouse)) {
            paintCrosshair(g2, plot, start, duration, yMax);
        }
        g2.dispose();
    }

    private void paintLegend(Graphics2D g2) {
        // Hit areas are recomputed from the current font so clicks match what was drawn.
        legendHits.clear();
        g2.setFont(AppTheme.font(12f));
        FontMetrics fm = g2.getFontMetrics();
        int x = AXIS_W;
        for (String metric : Constants.METRICS) {
            boolean on = visible.contains(metric);
            String label = AppTheme.metricLabel(metric);
            // 30 px covers the 10 px inset, the 8 px dot, the gap before the text at 24 and right
            // padding. Pills are placed 6 px apart in a single row that does not wrap.
            int w = fm.stringWidth(label) + 30;
            Rectangle r = new Rectangle(x, 2, w, 24);
            legendHits.put(metric, r);
            g2.setColor(on ? AppTheme.surfaceAlt() : AppTheme.surface());
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 24, 24);
            g2.setColor(AppTheme.border());
            g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 24, 24);
            Color c = AppTheme.metricColor(metric);
            // Visible metrics get a filled coloured dot; hidden ones get a hollow muted ring.
            if (on) {
                g2.setColor(c);
                g2.fillOval(r.x + 10, r.y + 8, 8, 8);
            } else {
                g2.setColor(AppTheme.textMuted());
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawOval(r.x + 10, r.y + 8, 8, 8);
            }
            g2.setColor(on ? AppTheme.text() : AppTheme.textMuted());
            g2.drawString(label, r.x + 24, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
            x += w + 6;
        }
    }

    private void paintEndLabels(Graphics2D g2, List<int[]> labels, Rectangle plot) {
        // Sorting by y and then pushing each label at least one line below the previous one
        // prevents overlap; y values 100, 105 and 160 with a 15 px line become 100, 115 and 160.
        labels.sort(Comparator.comparingInt(l -> l[1]));
        g2.setFont(AppTheme.semibold(11.5f));
        FontMetrics fm = g2.getFontMetrics();
        int minGap = fm.getHeight();
        int previous = Integer.MIN_VALUE;
        for (int[] entry : labels) {
            int y = Math.max(entry[1], previous + minGap);
            previous = y;
            String metric = Constants.METRICS[entry[0]];
            // The text is always the latest sample's value, even when the label was shifted away
            // from its line.
            double value = samples.get(samples.size() - 1).percents[entry[0]];
            String pct = Helper.percent(value);
            int x = plot.x + plot.width + 12;
            g2.setColor(AppTheme.text());
            g2.drawString(pct, x, y + fm.getAscent() / 2 - 1);
            int nameX = x + fm.stringWidth(pct) + 6;
            g2.setColor(AppTheme.textMuted());
            g2.setFont(AppTheme.font(11f));
            // Only the first word of the metric label is shown, truncated to the space left before
            // the component edge.
            Helper.drawTruncated(g2, AppTheme.metricLabel(metric).split(" ")[0],
                    nameX, y + fm.getAscent() / 2 - 1, getWidth() - nameX - 2);
            // Restores the bold font so the next percentage is measured with the same metrics as
            // minGap.
            g2.setFont(AppTheme.semibold(11.5f));
        }
    }

    private void paintCrosshair(Graphics2D g2, Rectangle plot, long start, long duration, double yMax) {
        // Inverts the x mapping from paintComponent to turn the pointer position back into a
        // timestamp.
        long t = start + (long) ((double) duration * (mouse.x - plot.x) / plot.width);
        CoverageModel.Sample at = samples.get(0);
        // Picks the last sample at or before t, with no interpolation: samples at 0, 10 and 20 s
        // and t = 15 s select the 10 s one. The first sample is the fallback.
        for (CoverageModel.Sample s : samples) if (s.time <= t) at = s;
        g2.setColor(AppTheme.axis());
        g2.setStroke(new BasicStroke(1f));
        g2.draw(new Line2D.Double(mouse.x, plot.y, mouse.x, plot.y + plot.height));

        List<String> lines = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        for (String metric : Constants.METRICS) {
            if (!visible.contains(metric)) continue;
            int index = CoverageModel.metricIndex(metric);
            lines.add(AppTheme.metricLabel(metric) + "   "
                    + Helper.percent(at.percents[index]));
            colors.add(AppTheme.metricColor(metric));
            double y = plot.y + plot.height - plot.height * at.percents[index] / yMax;
            g2.setColor(AppTheme.surface());
            g2.fillOval(mouse.x - 6, (int) y - 6, 12, 12);
            g2.setColor(AppTheme.metricColor(metric));
            g2.fillOval(mouse.x - 4, (int) y - 4, 8, 8);
        }
        // With every metric hidden, only the vertical line is drawn.
        if (lines.isEmpty()) return;

        g2.setFont(AppTheme.font(12f));
        FontMetrics fm = g2.getFontMetrics();
        String header = "At " + Helper.duration(t - start);
        int w = fm.stringWidth(header);
        // The extra 16 px per line leaves room for the colour dot before the text.
        for (String l : lines) w = Math.max(w, fm.stringWidth(l) + 16);
        w += 24;
        // One row for the header plus one per metric, each a line height plus 2 px, and 16 px of
        // padding.
        int h = (lines.size() + 1) * (fm.getHeight() + 2) + 16;
        // The tooltip flips to the left of the pointer when it would overflow the right edge.
        int x = mouse.x + 14 + w > getWidth() ? mouse.x - 14 - w : mouse.x + 14;
        // Clamped to the plot vertically; if the tooltip is taller than the plot, the outer max
        // keeps its top at plot.y.
        int y = Math.max(plot.y, Math.min(mouse.y - h / 2, plot.y + plot.height - h));

        g2.setColor(AppTheme.withAlpha(Color.BLACK, 40));
        g2.fillRoundRect(x + 1, y + 2, w, h, 10, 10);
        g2.setColor(AppTheme.surfaceAlt());
        g2.fillRoundRect(x, y, w, h, 10, 10);
        g2.setColor(AppTheme.borderStrong());
        g2.drawRoundRect(x, y, w - 1, h - 1, 10, 10);

        int ty = y + 8 + fm.getAscent();
        g2.setColor(AppTheme.textMuted());
        g2.drawString(header, x + 12, ty);
        for (int i = 0; i < lines.size(); i++) {
            ty += fm.getHeight() + 2;
            g2.setColor(colors.get(i));
            g2.fillOval(x + 12, ty - fm.getAscent() / 2 - 4, 8, 8);
            g2.setColor(AppTheme.text());
            g2.drawString(lines.get(i), x + 28, ty);
        }
    }

    // ---- helpers ----------------------------------------------------------
    private double niceMax() {
        // The maximum over all samples of the visible metrics is rounded up to the next step; 33.3
        // becomes 40, no visible data gives 1, and anything above 100 gives 100.
        double max = 0;
        for (CoverageModel.Sample s : samples) {
            for (String metric : visible) {
                max = Math.max(max, s.percents[CoverageModel.metricIndex(metric)]);
            }
        }
        for (double candidate : new double[]{1, 2, 5, 10, 20, 25, 40, 50, 60, 80, 100}) {
            if (max <= candidate) return candidate;
        }
        return 100;
    }

    private static String formatTick(double v) {
        // Whole ticks print without decimals; with yMax 2 the ticks read 0%, 0.5%, 1%, 1.5% and
        // 2%.
        return v == Math.floor(v) ? String.format(Locale.US, "%.0f%%", v)
                : String.format(Locale.US, "%.1f%%", v);
    }

    private static long timeStep(long duration) {
        long[] steps = {15_000, 30_000, 60_000, 120_000, 300_000, 600_000, 900_000,
                1_800_000, 3_600_000, 7_200_000};
        // The first step giving at most six intervals is used; beyond 12 hours the step is fixed
        // at 4 hours.
        for (long s : steps) if (duration / s <= 6) return s;
        return 4 * 3_600_000;
    }
}
