package com.seltevel.covra.app.gui;

import com.seltevel.covra.session.AppInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The window header: on the left the logo, the CovRA name and the target app (its package name,
 * version and APK underneath); on the right the capture status, the session timer, the Export
 * action, the theme toggle and the New session button.
 */
public class Bar extends JPanel {

  /**
   * Colors are suppliers so each repaint resolves them against the active theme.
   */
  public enum Status {
    PREPARING("Preparing", AppTheme::info),
    WAITING("Waiting for logs", AppTheme::warning),
    WATCHING("Watching", AppTheme::textMuted),
    LIVE("Live", AppTheme::covered),
    DISCONNECTED("Device disconnected", AppTheme::danger);

    final String label;
    final Supplier<Color> color;

    Status(String label, Supplier<Color> color) {
      this.label = label;
      this.color = color;
    }
  }

  /**
   * The single-space text keeps the label's height before setApp() fills it in.
   */
  private final JLabel appName = Helper.label(" ", AppTheme.semibold(13.5f), "Covra.text");
  private final JLabel appMeta = Helper.label(" ", AppTheme.font(11.5f), "Covra.textMuted");

  /**
   * The initial text matches the initial PREPARING status.
   */
  private final Helper.Pill statusPill =
      new Helper.Pill("Preparing", AppTheme::text, AppTheme::surfaceAlt);
  private final JLabel timer = Helper.label("00:00", AppTheme.mono(12.5f), "Covra.textSecondary");
  private final JButton themeButton;
  private final JButton exportButton;

  private Status status = Status.PREPARING;
  private boolean pulseOn = true;
  private final Timer pulse;

  /** Builds the header with the Export, theme toggle and New session actions. */
  public Bar(
      Runnable onExport,
      Runnable onToggleTheme,
      Runnable onNewSession) {
    super(new BorderLayout());
    setOpaque(false);
    setBorder(Helper.line(0, 0, 1, 0, 0, 16, 0, 12));
    setPreferredSize(new Dimension(0, 56));

    // Left side, logo, separator, target app with its metadata stacked beneath.
    JPanel left = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
    JLabel logo = new JLabel(AppTheme.logo(30));
    logo.setBorder(Helper.padding(0, 0, 0, 10));
    left.add(logo);

    left.add(Helper.label("CovRA", AppTheme.semibold(16f), "Covra.text"));

    JComponent sep = Helper.hairline(true);
    sep.setPreferredSize(new Dimension(1, 26));
    JPanel sepWrap = Helper.transparent(new FlowLayout(FlowLayout.CENTER, 16, 0));
    sepWrap.add(sep);
    left.add(sepWrap);

    JLabel appIcon = new JLabel(AppTheme.icon("android", 18, AppTheme::accent));
    appIcon.setBorder(Helper.padding(0, 0, 0, 10));
    left.add(appIcon);

    left.add(Helper.stack(1, appName, appMeta));

    add(center(left), BorderLayout.WEST);

    // Right side, status pill, elapsed timer, then the Export, theme and New session actions.
    JPanel right = Helper.transparent(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    // Only LIVE blinks: on the off phase its dot drops to alpha 90. Every other status shows a
    // steady dot.
    statusPill.withDot(
        () -> !pulseOn && status == Status.LIVE
            ? AppTheme.withAlpha(status.color.get(), 90)
            : status.color.get());
    right.add(statusPill);
    JLabel clock = new JLabel(AppTheme.icon("clock", 15, AppTheme::textMuted));
    clock.setBorder(Helper.padding(0, 10, 0, 0));
    right.add(clock);
    timer.setToolTipText("Session duration");
    right.add(timer);

    JComponent sep2 = Helper.hairline(true);
    sep2.setPreferredSize(new Dimension(1, 22));
    JPanel sep2Wrap = Helper.transparent(new FlowLayout(FlowLayout.CENTER, 10, 0));
    sep2Wrap.add(sep2);
    right.add(sep2Wrap);

    exportButton =
        Helper.toolbarButton(
            "Export", "export", "Export a coverage report (" + shortcut("E") + ")", e -> onExport.run());
    right.add(exportButton);

    // The icon shows the theme you would switch to (a sun while dark). themeChanged() keeps this
    // in step after a switch.
    themeButton =
        Helper.iconButton(
            AppTheme.isDark() ? "sun" : "moon",
            "Switch to " + (AppTheme.isDark() ? "light" : "dark") + " theme",
            e -> onToggleTheme.run());
    right.add(themeButton);
    right.add(Helper.button("New session", "plus", e -> onNewSession.run()));

    add(center(right), BorderLayout.EAST);

    // Blinks the "Live" status dot by toggling its alpha.
    pulse =
        new Timer(
            700,
            e -> {
              // The phase flips on every tick regardless of status, but only a LIVE pill needs
              // repainting.
              pulseOn = !pulseOn;
              if (status == Status.LIVE) {
                statusPill.repaint();
              }
            });
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The pulse runs only while the header is displayed. removeNotify() stops it again, so a
    // detached header stops ticking.
    pulse.start();
  }

  @Override
  public void removeNotify() {
    pulse.stop();
    super.removeNotify();
  }

  /** Centers a component vertically in the header. */
  private static JComponent center(JComponent c) {
    JPanel wrap = Helper.transparent(new GridBagLayout());
    wrap.add(c);
    return wrap;
  }

  static String shortcut(String key) {
    // The result is, for example, "⌘E" on macOS and "Ctrl+E" elsewhere.
    return (System.getProperty("os.name", "").toLowerCase().contains("mac") ? "⌘" : "Ctrl+") + key;
  }

  // ---------------------------------------------------------------------------------------------

  @Override
  protected void paintComponent(Graphics g) {
    // The full bounds are filled with the sidebar color without calling super, since the panel is
    // marked non-opaque.
    g.setColor(AppTheme.sidebar());
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  /** Fills in the app identity once the APK has been parsed. */
  public void setApp(AppInfo app, String apkName) {
    // An empty package name falls back to the APK file name.
    appName.setText(app.packageName.isEmpty() ? apkName : app.packageName);
    StringBuilder meta = new StringBuilder();
    if (!app.versionName.isEmpty()) {
      meta.append("v").append(app.versionName).append("  ·  ");
    }
    // The API range appears only when targetSdk is known (greater than 0), for example "v1.2  ·
    // API 21–34  ·  app.apk". minSdk is printed as is.
    if (app.targetSdk > 0) {
      meta.append("API ").append(app.minSdk).append("–").append(app.targetSdk).append("  ·  ");
    }
    meta.append(apkName);
    appMeta.setText(meta.toString());
  }

  /** Updates the session state shown in the status pill. */
  public void setStatus(Status status, String detail) {
    this.status = status;
    // The pill draws the colored dot, so the text carries just the state and its detail, no glyph.
    statusPill.setText(detail == null ? status.label : status.label + " · " + detail);
    // A null detail clears the tooltip and leaves just the status label as text.
    statusPill.setToolTipText(detail);
    statusPill.repaint();
  }

  public void setElapsed(long millis) {
    timer.setText(Helper.duration(millis));
  }

  /** Enables or disables the Export toolbar action. */
  public void setExportEnabled(boolean enabled) {
    exportButton.setEnabled(enabled);
  }

  /** Refreshes the theme-controlled header icon colors after the Look & Feel changes. */
  public void themeChanged() {
    // Call this after the theme switch: the icons and tooltip read isDark() at call time.
    String icon = AppTheme.isDark() ? "sun" : "moon";
    themeButton.setIcon(AppTheme.icon(icon, 18, AppTheme::textSecondary));
    themeButton.setRolloverIcon(AppTheme.icon(icon, 18, AppTheme::text));
    themeButton.setToolTipText(
        "Switch to " + (AppTheme.isDark() ? "light" : "dark") + " theme");
  }
}
