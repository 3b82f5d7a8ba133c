/*
 * Holds the app's shared look: a table of per-metric labels, descriptions and light/dark colors
 * filled once at class load, theme color lookups by UIManager key, font and SVG icon factories,
 * and a list of callbacks for theme switches. font() and bold() derive from the "defaultFont"
 * entry, which install sets up through FlatLaf before the first window is built. setDark swaps the
 * look and feel, updates the component tree and then runs every registered listener in the order
 * it was added, so custom painting reads the new colors.
 */
package com.seltevel.covra.app.gui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.formdev.flatlaf.fonts.inter.FlatInterFont;
import com.formdev.flatlaf.fonts.jetbrains_mono.FlatJetBrainsMonoFont;
import com.seltevel.covra.app.gui.theme.CovraDarkLaf;
import com.seltevel.covra.app.gui.theme.CovraLightLaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.UIManager;

/**
 * Central place for the Covra visual identity, colors, fonts, icons, metric metadata.
 *
 * <p>Colors resolve {@link UIManager} keys prefixed with <code>Covra.</code>, which are provided by
 * the active {@link CovraDarkLaf} / {@link CovraLightLaf}, so every component repaints correctly
 * when the theme changes.
 */
public final class AppTheme {

  /**
   * Four maps keyed by the same metric id, all written together by metric() in the static block
   * and only read afterwards; an id missing from them gets the fallbacks chosen in metricLabel,
   * metricSingular, metricDescription and metricColor.
   */
  private static final Map<String, String> METRIC_LABELS = new HashMap<>();
  private static final Map<String, String> METRIC_SINGULAR = new HashMap<>();
  private static final Map<String, String> METRIC_DESCRIPTIONS = new HashMap<>();
  /**
   * Each value is a two-element array: index 0 holds the light-theme color and index 1 the
   * dark-theme one, picked by metricColor.
   */
  private static final Map<String, Color[]> METRIC_COLORS = new HashMap<>();

  /**
   * Listeners are only appended or cleared all at once, never removed one by one.
   */
  private static final List<Runnable> THEME_LISTENERS = new ArrayList<>();

  static {
    // Seven metrics are registered; the id is the key for every lookup below, and Card also passes
    // it to icon() as the icon file name.
    metric(
        "statements",
        "Statements",
        "statement",
        "Jimple statements executed at least once",
        "#2a78d6",
        "#3987e5");
    metric(
        "methods", "Methods", "method", "Methods entered at least once", "#eb6834", "#d95926");
    metric(
        "classes", "Classes", "class", "Classes with at least one executed method", "#1baf7a",
        "#199e70");
    metric(
        "activities",
        "Activities",
        "activity",
        "Activities (screens) that were opened",
        "#eda100",
        "#c98500");
    metric(
        "services",
        "Services",
        "service",
        "Services that were started or bound",
        "#e87ba4",
        "#d55181");
    metric(
        "broadcast-receivers",
        "Broadcast receivers",
        "receiver",
        "Broadcast receivers that received an intent",
        "#008300",
        "#008300");
    metric(
        "content-providers",
        "Content providers",
        "provider",
        "Content providers that were queried",
        "#6250d6",
        "#9085e9");
  }

  private AppTheme() {}

  /**
   * Registers a metric's presentation, a human label, its singular word, a one-line description,
   * and its accent color for each theme (light, dark).
   */
  private static void metric(
      String id, String label, String singular, String description, String light, String dark) {
    METRIC_LABELS.put(id, label);
    METRIC_SINGULAR.put(id, singular);
    METRIC_DESCRIPTIONS.put(id, description);
    // Color.decode parses the "#rrggbb" strings; a malformed one would throw NumberFormatException
    // while the class initializes.
    METRIC_COLORS.put(id, new Color[] {Color.decode(light), Color.decode(dark)});
  }

  /** Installs the Inter / JetBrains Mono fonts and the initial theme. */
  public static void install(boolean dark) {
    FlatInterFont.install();
    FlatJetBrainsMonoFont.install();
    // These family names must match the fonts registered by the two install calls above;
    // semibold() and mono() use the same names directly.
    FlatLaf.setPreferredFontFamily("Inter");
    FlatLaf.setPreferredLightFontFamily("Inter Light");
    FlatLaf.setPreferredSemiboldFontFamily("Inter SemiBold");
    FlatLaf.setPreferredMonospacedFontFamily("JetBrains Mono");
    FlatLaf.setup(dark ? new CovraDarkLaf() : new CovraLightLaf());
    // Replaces the default font with a 13-point copy of itself, which sets the base that font()
    // and bold() derive their sizes from.
    UIManager.put("defaultFont", UIManager.getFont("defaultFont").deriveFont(13f));
  }

  public static boolean isDark() {
    return FlatLaf.isLafDark();
  }

  /**
   * Switches the look & feel at runtime and notifies listeners so custom-painted components can
   * repaint with the new colors.
   */
  public static void setDark(boolean dark) {
    // Returning early when the requested mode is already active skips the snapshot animation and
    // the listener round.
    if (dark == isDark()) {
      return;
    }
    // The snapshot is taken before the look and feel changes, so the old look can fade into the
    // new one when hideSnapshotWithAnimation runs at the end.
    FlatAnimatedLafChange.showSnapshot();
    FlatLaf.setup(dark ? new CovraDarkLaf() : new CovraLightLaf());
    UIManager.put("defaultFont", UIManager.getFont("defaultFont").deriveFont(13f));
    // Components are updated before the listeners run, so listeners that read AppTheme colors see
    // the new theme's values.
    FlatLaf.updateUI();
    THEME_LISTENERS.forEach(Runnable::run);
    FlatAnimatedLafChange.hideSnapshotWithAnimation();
  }

  public static void addThemeListener(Runnable listener) {
    THEME_LISTENERS.add(listener);
  }

  public static void clearThemeListeners() {
    THEME_LISTENERS.clear();
  }

  // ---------------------------------------------------------------------------------------------
  // Colors
  // ---------------------------------------------------------------------------------------------

  public static Color color(String key) {
    // A key the active theme lacks yields magenta rather than null, so callers never get null and
    // the gap is plain to see on screen.
    Color c = UIManager.getColor(key);
    return c != null ? c : Color.MAGENTA;
  }

  public static Color background() {
    return color("Covra.background");
  }

  public static Color sidebar() {
    return color("Covra.sidebar");
  }

  public static Color surface() {
    return color("Covra.surface");
  }

  public static Color surfaceAlt() {
    return color("Covra.surfaceAlt");
  }

  public static Color surfaceHover() {
    return color("Covra.surfaceHover");
  }

  public static Color border() {
    return color("Covra.border");
  }

  public static Color borderStrong() {
    return color("Covra.borderStrong");
  }

  public static Color text() {
    return color("Covra.text");
  }

  public static Color textSecondary() {
    return color("Covra.textSecondary");
  }

  public static Color textMuted() {
    return color("Covra.textMuted");
  }

  public static Color accent() {
    return color("Covra.accent");
  }

  public static Color accentSoft() {
    return color("Covra.accentSoft");
  }

  public static Color accentText() {
    return color("Covra.accentText");
  }

  public static Color covered() {
    return color("Covra.covered");
  }

  public static Color coveredSoft() {
    return color("Covra.coveredSoft");
  }

  public static Color uncovered() {
    return color("Covra.uncovered");
  }

  public static Color partial() {
    return color("Covra.partial");
  }

  public static Color danger() {
    return color("Covra.danger");
  }

  public static Color warning() {
    return color("Covra.warning");
  }

  public static Color info() {
    return color("Covra.info");
  }

  public static Color grid() {
    return color("Covra.grid");
  }

  public static Color axis() {
    return color("Covra.axis");
  }

  /** The accent color assigned to a metric for the active theme; unknown metrics use the accent. */
  public static Color metricColor(String metric) {
    Color[] c = METRIC_COLORS.get(metric);
    // Example: "methods" in dark mode returns the second entry, decoded from "#d95926"; an id not
    // in the map falls back to the current accent.
    return c == null ? accent() : c[isDark() ? 1 : 0];
  }

  public static Color withAlpha(Color c, int alpha) {
    // Keeps the RGB of c and replaces its alpha; alpha must lie in 0–255 or the Color constructor
    // throws IllegalArgumentException.
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
  }

  // ---------------------------------------------------------------------------------------------
  // Fonts
  // ---------------------------------------------------------------------------------------------

  public static Font font(float size) {
    return UIManager.getFont("defaultFont").deriveFont(Font.PLAIN, size);
  }

  public static Font semibold(float size) {
    // The font is created by family name at the rounded integer size and then derived to the exact
    // float, so 13.5f yields a 13.5-point face.
    return new Font("Inter SemiBold", Font.PLAIN, Math.round(size)).deriveFont(size);
  }

  public static Font bold(float size) {
    return UIManager.getFont("defaultFont").deriveFont(Font.BOLD, size);
  }

  public static Font mono(float size) {
    return new Font("JetBrains Mono", Font.PLAIN, Math.round(size)).deriveFont(size);
  }

  // ---------------------------------------------------------------------------------------------
  // Icons
  // ---------------------------------------------------------------------------------------------

  /** Loads an icon from the bundled icon set, tinted via the theme-aware supplier. */
  public static FlatSVGIcon icon(String name, int size, Supplier<Color> color) {
    FlatSVGIcon icon = new FlatSVGIcon("icons/" + name + ".svg", size, size);
    // The filter ignores each source color and calls the supplier every time it maps one rather
    // than once here, so a theme-dependent supplier such as AppTheme::textSecondary gives the
    // active theme's color.
    icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> color.get()));
    return icon;
  }

  public static FlatSVGIcon icon(String name, int size) {
    return icon(name, size, AppTheme::textSecondary);
  }

  /** The Covra brand mark. */
  public static FlatSVGIcon logo(int size) {
    return new FlatSVGIcon("brand/covra-mark.svg", size, size);
  }

  /** The brand icon, drawn at several sizes for the taskbar/OS. */
  public static List<Image> appIcons() {
    List<Image> images = new ArrayList<>();
    // Eight square images from 16 to 512 pixels are rendered from the one SVG.
    for (int size : new int[] {16, 24, 32, 48, 64, 128, 256, 512}) {
      images.add(new FlatSVGIcon("brand/covra-icon.svg", size, size).getImage());
    }
    return images;
  }

  // ---------------------------------------------------------------------------------------------
  // Metrics metadata
  // ---------------------------------------------------------------------------------------------

  public static String metricLabel(String metric) {
    // getOrDefault evaluates capitalize even for known ids; for an unknown id such as "user-flows"
    // the label becomes "User Flows".
    return METRIC_LABELS.getOrDefault(metric, capitalize(metric));
  }

  public static String metricSingular(String metric) {
    return METRIC_SINGULAR.getOrDefault(metric, metric);
  }

  public static String metricDescription(String metric) {
    return METRIC_DESCRIPTIONS.getOrDefault(metric, "");
  }

  /** Turns a dash-separated id into space-separated words with capitalized initials. */
  public static String capitalize(String str) {
    StringBuilder result = new StringBuilder();
    // Empty pieces from leading, trailing or doubled dashes are skipped, so "-a--b" gives "A B",
    // and an empty string gives an empty result.
    for (String word : str.split("-")) {
      if (word.isEmpty()) {
        continue;
      }
      // The space goes in only between words, so the result never starts or ends with one.
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return result.toString();
  }
}
