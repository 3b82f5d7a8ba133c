/*
 * Paints one metric's coverage tile entirely in paintComponent and acts as a button for it. update
 * pulls the counts, the recent gain and the shared timeline from a CoverageModel, then setValue
 * starts a Swing timer that eases the shown percentage toward the new target, repainting on each
 * tick. Mouse clicks and the Enter or Space keys run the open callback, while hover and focus only
 * change the fill and border colors. The accessible name reports the target value rather than the
 * animated one.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * One tile in the overview grid: a metric icon, its label, the coverage percentage with a
 * sparkline, how many elements are covered, and a progress bar. The percentage animates when the
 * value changes, and the whole card is a button that opens the drill-down view.
 */
public class Card extends JComponent {

  private final String metricName;
  private final Icon icon;

  /**
   * currentValue is what gets painted and moves toward targetValue on each animation tick;
   * targetValue is the latest value passed to setValue.
   */
  private double currentValue = 0;
  private double targetValue = 0;
  private int covered;
  private int total;
  private int recent; // newly covered in the recent window
  /**
   * Samples for all metrics over time; paintSparkline reads this card's column by metric index. It
   * starts empty, so no sparkline is drawn before the first update.
   */
  private List<CoverageModel.Sample> timeline = List.of();

  /**
   * Only one animation timer runs at a time: setValue stops the previous one before it creates the
   * next.
   */
  private Timer animationTimer;
  private boolean hover;

  public Card(String metricName, Runnable onOpen) {
    this.metricName = metricName;
    // The tint supplier asks for the metric color when the icon is painted, so the icon follows
    // theme switches.
    this.icon = AppTheme.icon(metricName, 18, () -> AppTheme.metricColor(metricName));
    setPreferredSize(new Dimension(240, 148));
    // The card is focusable so keyboard users can reach it, and the focus state drives the accent
    // border.
    setFocusable(true);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    setToolTipText(AppTheme.metricDescription(metricName) + " — click to explore");

    addMouseListener(
        new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e) {
            onOpen.run();
          }

          @Override
          public void mouseEntered(MouseEvent e) {
            hover = true;
            repaint();
          }

          @Override
          public void mouseExited(MouseEvent e) {
            hover = false;
            repaint();
          }
        });
    addKeyListener(
        new KeyAdapter() {
          @Override
          public void keyPressed(KeyEvent e) {
            // Enter and Space both open the drill-down, as they would on a push button.
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
              onOpen.run();
            }
          }
        });
    addFocusListener(
        new FocusAdapter() {
          @Override
          public void focusGained(FocusEvent e) {
            // Focus changes need only a repaint, because the border color is chosen from
            // isFocusOwner() while painting.
            repaint();
          }

          @Override
          public void focusLost(FocusEvent e) {
            repaint();
          }
        });
  }

  public void update(CoverageModel model) {
    this.covered = model.coveredCount(metricName);
    this.total = model.total(metricName);
    // recent is the model's count of elements covered within the last 60 000 ms, which the "/ min"
    // chip shows.
    this.recent = model.coveredSince(metricName, 60_000L);
    this.timeline = model.timeline();
    // setValue runs last, so the counts and timeline above are already in place for the repaints
    // the animation triggers.
    setValue(model.percent(metricName));
  }

  public void setValue(double value) {
    this.targetValue = value;
    if (animationTimer != null && animationTimer.isRunning()) {
      animationTimer.stop();
    }
    animationTimer =
        new Timer(
            15,
            e -> {
              // Each 15 ms tick moves 15% of the remaining gap and snaps once it is under 0.05.
              // Example: from 0 to 50 the shown value goes 7.5, 13.875, 19.29 and so on, and
              // settles after about 43 ticks, roughly 0.65 s.
              double diff = targetValue - currentValue;
              if (Math.abs(diff) < 0.05) {
                currentValue = targetValue;
                ((Timer) e.getSource()).stop();
              } else {
                currentValue += diff * 0.15;
              }
              repaint();
            });
    animationTimer.start();
  }

  @Override
  public AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      // Created once on first request. The name reads targetValue, so assistive tools get the
      // final percentage rather than a value caught mid-animation.
      accessibleContext =
          new AccessibleJComponent() {
            @Override
            public AccessibleRole getAccessibleRole() {
              return AccessibleRole.PUSH_BUTTON;
            }

            @Override
            public String getAccessibleName() {
              return AppTheme.metricLabel(metricName)
                  + ": "
                  + Helper.percent(targetValue)
                  + " covered, "
                  + covered
                  + " of "
                  + total;
            }
          };
    }
    return accessibleContext;
  }

  // ---------------------------------------------------------------------------------------------
  // Painting
  // ---------------------------------------------------------------------------------------------

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = Helper.antialiased(g);
    int w = getWidth();
    int h = getHeight();
    int arc = 14;

    g2.setColor(hover ? AppTheme.surfaceHover() : AppTheme.surface());
    g2.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
    // The border follows a priority: the accent color when the card has focus, otherwise the
    // strong border on hover, otherwise the normal border.
    g2.setColor(isFocusOwner() ? AppTheme.accent() : hover ? AppTheme.borderStrong() : AppTheme.border());
    g2.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);

    int pad = 18;
    // Header: metric icon and label.
    icon.paintIcon(this, g2, pad, pad - 1);
    g2.setFont(AppTheme.semibold(13f));
    g2.setColor(AppTheme.textSecondary());
    FontMetrics fm = g2.getFontMetrics();
    // The label starts 26 px to the right of the padding, which leaves room for the 18 px icon
    // plus a gap.
    g2.drawString(AppTheme.metricLabel(metricName), pad + 26, pad + fm.getAscent() - 1);

    // "new this minute" chip, top-right.
    if (recent > 0) {
      // The chip is the text width plus 14 px (7 px on each side), right-aligned to the padding,
      // with the text vertically centered in the 20 px pill.
      String chip = "+" + Helper.number(recent) + " / min";
      g2.setFont(AppTheme.semibold(11f));
      FontMetrics cfm = g2.getFontMetrics();
      int cw = cfm.stringWidth(chip) + 14;
      int ch = 20;
      g2.setColor(AppTheme.coveredSoft());
      g2.fillRoundRect(w - pad - cw, pad - 2, cw, ch, ch, ch);
      g2.setColor(AppTheme.covered());
      g2.drawString(chip, w - pad - cw + 7, pad - 2 + (ch - cfm.getHeight()) / 2 + cfm.getAscent());
    }

    // Big percentage.
    g2.setFont(AppTheme.semibold(30f));
    g2.setColor(AppTheme.text());
    fm = g2.getFontMetrics();
    int baseline = pad + 30 + fm.getAscent() - 6;
    String pct = Helper.percent(currentValue);
    g2.drawString(pct, pad, baseline);

    // Sparkline of coverage over time, drawn to the right of the percentage.
    int sparkW = Math.min(110, w - pad * 2 - fm.stringWidth(pct) - 16);
    if (sparkW > 40 && timeline.size() > 1) {
      paintSparkline(g2, w - pad - sparkW, baseline - 30, sparkW, 28);
    }

    // Covered / total.
    g2.setFont(AppTheme.font(12f));
    g2.setColor(AppTheme.textMuted());
    FontMetrics sfm = g2.getFontMetrics();
    // A metric with nothing to cover shows a message instead of "0 of 0 covered".
    String counts =
        total == 0
            ? "Nothing to cover"
            : Helper.number(covered) + " of " + Helper.number(total) + " covered";
    g2.drawString(counts, pad, baseline + sfm.getAscent() + 8);

    // Progress bar in the metric's color.
    Helper.paintBar(g2, pad, h - pad - 6, w - pad * 2, 6, currentValue, AppTheme.metricColor(metricName));
    g2.dispose();
  }

  /**
   * A line of coverage over time for this metric, with a dot at the current (latest) value. The X
   * axis spans from the first sample to now; the Y axis is scaled to the metric's own peak so the
   * shape is readable even when coverage is low.
   */
  private void paintSparkline(Graphics2D g2, int x, int y, int w, int h) {
    // This is the metric's position in each sample's percents array.
    int index = CoverageModel.metricIndex(metricName);
    long start = timeline.get(0).time;
    // end is at least start + 1, so the x scaling below never divides by zero, even when the clock
    // reads no later than the first sample.
    long end = Math.max(System.currentTimeMillis(), start + 1);
    double max = 0;
    for (CoverageModel.Sample s : timeline) {
      max = Math.max(max, s.percents[index]);
    }
    // A series that never rises above zero would make the y scaling divide by zero, so nothing is
    // drawn until the metric has some coverage.
    if (max <= 0) {
      return;
    }

    java.awt.geom.Path2D.Double line = new java.awt.geom.Path2D.Double();
    double lastY = 0;
    for (int i = 0; i < timeline.size(); i++) {
      CoverageModel.Sample s = timeline.get(i);
      double px = x + w * (double) (s.time - start) / (end - start);
      // y is scaled to the series peak: with h = 28 and a peak of 40, a sample at 20 sits at y +
      // 14, and the peak itself touches the top edge.
      double py = y + h - h * s.percents[index] / max;
      if (i == 0) {
        line.moveTo(px, py);
      } else {
        line.lineTo(px, py);
      }
      lastY = py;
    }
    // Extend the last value to "now" so the line continues flat to the present.
    line.lineTo(x + w, lastY);

    Color c = AppTheme.metricColor(metricName);
    g2.setStroke(new BasicStroke(1.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g2.setColor(c);
    g2.draw(line);
    g2.setColor(AppTheme.surface());
    // A surface-colored 10 px disc under the 6 px metric dot gives the end marker a ring that sets
    // it apart from the line.
    g2.fillOval(x + w - 5, (int) lastY - 5, 10, 10);
    g2.setColor(c);
    g2.fillOval(x + w - 3, (int) lastY - 3, 6, 6);
  }
}
