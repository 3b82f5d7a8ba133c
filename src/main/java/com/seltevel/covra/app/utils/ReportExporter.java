/*
 * Turns a CoverageModel, plus app and session settings, into either a pretty-printed JSON file or
 * a single HTML page that needs nothing else to display. Both exporters walk Constants.METRICS in
 * order and list each metric's items in sorted order, asking the model item by item whether it is
 * covered. The JSON path builds nested LinkedHashMaps and hands them to Gson. The HTML path
 * appends the whole page to one StringBuilder, inlining the CSS constant and a logo read from the
 * classpath, and passes app, config and item strings through esc. The helpers format counts,
 * timestamps and labels, and nothing is kept between calls.
 */
package com.seltevel.covra.app.utils;

import com.google.gson.GsonBuilder;
import com.seltevel.covra.session.AppInfo;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Exports the coverage model to a self-contained HTML report or a structured JSON
 * document. The HTML embeds all data and needs no network access.
 */
public final class ReportExporter {

    /** Cap on items shown inline per list in the HTML report. */
    private static final int MAX_HTML_ITEMS = 20_000;

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private ReportExporter() {
    }

    /** Writes the structured JSON coverage report to {@code file}. */
    public static void exportJson(Path file, CoverageModel m, AppInfo app, SessionConfig config) throws IOException {
        // LinkedHashMap keeps insertion order, so the JSON lists tool, generated, sessionStart,
        // application, options and metrics in the order they are put here.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("tool", "CovRA 1.0.0");
        root.put("generated", iso(System.currentTimeMillis()));
        root.put("sessionStart", iso(m.sessionStart()));

        Map<String, Object> application = new LinkedHashMap<>();
        application.put("package", app.packageName);
        application.put("versionName", app.versionName);
        application.put("versionCode", app.versionCode);
        application.put("apk", config.apkPath);
        root.put("application", application);

        Map<String, Object> options = new LinkedHashMap<>();
        options.put("logIdentifier", config.logIdentifier);
        options.put("includeLibraries", config.includeLibraries);
        options.put("logFile", config.logPath);
        root.put("options", options);

        Map<String, Object> metrics = new LinkedHashMap<>();
        for (String metric : Constants.METRICS) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("covered", m.coveredCount(metric));
            data.put("total", m.total(metric));
            // Rounds to two decimals, for example 66.6666 becomes 6666.66, rounds to 6667 and
            // divides back to 66.67.
            data.put("percent", Math.round(m.percent(metric) * 100.0) / 100.0);
            List<Map<String, Object>> items = new ArrayList<>();
            // Items are copied and sorted by natural string order, so repeated exports of the same
            // model produce the same item order.
            for (String item : sorted(m.all(metric))) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", item);
                boolean covered = m.isCovered(metric, item);
                entry.put("covered", covered);
                // Only covered items get firstCovered; items the model reports as restored carry
                // the literal "previous run" in place of a timestamp.
                if (covered) {
                    entry.put("firstCovered",
                            m.isRestored(metric, item) ? "previous run" : iso(m.firstCoveredAt(metric, item)));
                }
                items.add(entry);
            }
            data.put("items", items);
            metrics.put(metric, data);
        }
        root.put("metrics", metrics);

        Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root),
                StandardCharsets.UTF_8);
    }

    /** Writes a self-contained HTML coverage report to {@code file}. */
    public static void exportHtml(Path file, CoverageModel m, AppInfo app, SessionConfig config) throws IOException {
        // Starts at 64 KiB to cut down regrowth while the page is assembled; the builder still
        // grows as needed.
        StringBuilder h = new StringBuilder(64 * 1024);
        // Falls back to the APK name when the package name is empty; packageName must be non-null
        // because isEmpty is called on it.
        String appName = app.packageName.isEmpty() ? config.apkName() : app.packageName;

        h.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>Coverage report · ").append(esc(appName)).append("</title><style>")
                .append(CSS).append("</style></head><body><main>");

        h.append("<header><div class=\"brand\">").append(logoSvg()).append("<div>")
                .append("<div class=\"tool\">CovRA coverage report</div>")
                .append("<h1>").append(esc(appName)).append("</h1>");
        h.append("<div class=\"meta\">");
        // The "Version … ·" prefix is left out when versionName is empty.
        if (!app.versionName.isEmpty()) {
            h.append("Version ").append(esc(app.versionName)).append(" · ");
        }
        h.append(esc(config.apkName())).append(" · generated ")
                .append(esc(human(System.currentTimeMillis())))
                .append(" · session started ").append(esc(human(m.sessionStart())))
                .append("</div></div></div></header>");

        h.append("<section><h2>Summary</h2><table class=\"summary\"><thead><tr><th>Metric</th>")
                .append("<th class=\"num\">Covered</th><th class=\"num\">Total</th>")
                .append("<th class=\"num\">Coverage</th><th class=\"barcol\"></th></tr></thead><tbody>");
        for (String metric : Constants.METRICS) {
            // p is used both as the displayed percentage and as the bar width in CSS percent, so
            // 42.857 shows as 42.9% and gives width:42.86%. Locale.US keeps a dot decimal
            // separator, so the style value stays valid in locales that use a comma.
            double p = m.percent(metric);
            h.append("<tr><td>").append(label(metric)).append("</td>")
                    .append("<td class=\"num\">").append(fmt(m.coveredCount(metric))).append("</td>")
                    .append("<td class=\"num\">").append(fmt(m.total(metric))).append("</td>")
                    .append("<td class=\"num strong\">").append(String.format(Locale.US, "%.1f%%", p)).append("</td>")
                    .append("<td class=\"barcol\"><div class=\"bar\"><span style=\"width:")
                    .append(String.format(Locale.US, "%.2f", p)).append("%\"></span></div></td></tr>");
        }
        h.append("</tbody></table></section>");

        h.append("<section><h2>Screens</h2><ul class=\"screens\">");
        // Only the "activities" metric feeds this grid, and its yes/no class drives the filled dot
        // and the coloured label in the CSS.
        for (String activity : sorted(m.all("activities"))) {
            boolean covered = m.isCovered("activities", activity);
            h.append("<li class=\"").append(covered ? "yes" : "no").append("\">")
                    .append("<span class=\"dot\"></span><b>").append(esc(Names.simpleName(activity))).append("</b>")
                    .append("<small>").append(esc(Names.packageName(activity))).append("</small>")
                    .append("<em>").append(covered ? "Visited" : "Not visited").append("</em></li>");
        }
        h.append("</ul></section>");

        h.append("<section><h2>Details</h2>");
        for (String metric : Constants.METRICS) {
            // Splits the sorted items into two lists, each of which keeps that sorted order.
            List<String> uncovered = new ArrayList<>();
            List<String> covered = new ArrayList<>();
            for (String item : sorted(m.all(metric))) {
                (m.isCovered(metric, item) ? covered : uncovered).add(item);
            }
            // The heading count is the covered list's size, set against the model's total for the
            // metric.
            h.append("<details><summary>").append(label(metric))
                    .append(" <span>").append(fmt(covered.size())).append(" of ")
                    .append(fmt(m.total(metric))).append(" covered</span></summary>");
            // Uncovered items are listed before covered ones.
            list(h, "Not covered", uncovered, "no");
            list(h, "Covered", covered, "yes");
            h.append("</details>");
        }
        h.append("</section>");

        h.append("<footer>Generated by CovRA 1.0.0 (Coverage Results Analyzer) from AndroLog logs tagged <code>")
                .append(esc(config.logIdentifier)).append("</code>.</footer></main></body></html>");

        Files.writeString(file, h.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Writes a heading with the item count, then either a "None." paragraph for an empty list or a
     * ul whose yes/no class picks the background. The counter is incremented before the check, so
     * items 1 to 20,000 are written and the next one is replaced by a summary line: 20,500 items
     * give 20,000 entries and "… 500 more".
     */
    private static void list(StringBuilder h, String title, List<String> items, String cls) {
        h.append("<h3>").append(title).append(" · ").append(fmt(items.size())).append("</h3>");
        if (items.isEmpty()) {
            h.append("<p class=\"empty\">None.</p>");
            return;
        }
        h.append("<ul class=\"items ").append(cls).append("\">");
        int n = 0;
        for (String item : items) {
            if (++n > MAX_HTML_ITEMS) {
                h.append("<li class=\"more\">… ").append(fmt(items.size() - MAX_HTML_ITEMS))
                        .append(" more (export JSON for the full list)</li>");
                break;
            }
            h.append("<li>").append(esc(item)).append("</li>");
        }
        h.append("</ul>");
    }

    /**
     * Returns the classpath SVG with a logo class added to its first "<svg " tag, so the CSS sizes
     * it to 56px. A missing resource or a read error yields an empty string, and the page then
     * renders without a logo.
     */
    private static String logoSvg() {
        try (InputStream in = ReportExporter.class.getResourceAsStream("/brand/covra-mark.svg")) {
            if (in == null) {
                return "";
            }
            String svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return svg.replaceFirst("<svg ", "<svg class=\"logo\" ");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Copies the set into a new list before sorting, so the model's set is left as it is.
     */
    private static List<String> sorted(Set<String> items) {
        List<String> list = new ArrayList<>(items);
        Collections.sort(list);
        return list;
    }

    /**
     * Replaces hyphens with spaces and upper-cases the first character, so "some-metric" becomes
     * "Some metric"; an empty metric name would throw at charAt(0).
     */
    private static String label(String metric) {
        String s = metric.replace('-', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Groups digits with US commas, for example 20500 becomes "20,500"; int counts widen to long.
     */
    private static String fmt(long n) {
        return String.format(Locale.US, "%,d", n);
    }

    /**
     * A null time passes through as null. The pattern gives seconds precision and a local zone
     * offset such as +02:00, or Z at UTC. A new formatter on each call means no SimpleDateFormat,
     * which is not thread-safe, is ever shared.
     */
    private static String iso(Long t) {
        return t == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date(t));
    }

    /**
     * Minute precision in the default time zone, with no offset, meant for people reading the
     * page.
     */
    private static String human(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    /**
     * Null becomes an empty string. "&" is replaced first so the entities added by the later
     * replacements are not escaped again: "<" becomes "&lt;", not "&amp;lt;".
     */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The light palette comes from custom properties, which a prefers-color-scheme dark block
     * overrides. The class names match the markup built above: yes, no, items, screens, bar, dot,
     * more and empty.
     */
    private static final String CSS =
            ":root{--bg:#f5f6f8;--surface:#fff;--border:#e3e6ea;--text:#14171c;--muted:#7d8592;"
                    + "--sec:#4a5260;--yes:#1e9e55;--track:#e3e6ea;--soft:#e3f3e9}"
                    + "@media (prefers-color-scheme:dark){:root{--bg:#15171b;--surface:#1b1e24;--border:#2a2f37;"
                    + "--text:#e7e9ee;--muted:#8a919c;--sec:#a1a8b3;--yes:#3ddc84;--track:#3a404a;--soft:#193826}}"
                    + "*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--text);"
                    + "font:14px/1.5 -apple-system,BlinkMacSystemFont,'Segoe UI',Inter,Roboto,sans-serif}"
                    + "main{max-width:1040px;margin:0 auto;padding:32px 16px 48px}"
                    + "header{margin-bottom:24px}.brand{display:flex;gap:16px;align-items:center}"
                    + ".logo{width:56px;height:56px;flex:none}.tool{color:var(--muted);font-size:12px;"
                    + "text-transform:uppercase;letter-spacing:.06em;font-weight:600}h1{margin:2px 0;font-size:26px}"
                    + ".meta{color:var(--muted);font-size:13px}h2{font-size:16px;margin:0 0 12px}"
                    + "h3{font-size:13px;color:var(--sec);margin:16px 0 6px}"
                    + "section{background:var(--surface);border:1px solid var(--border);border-radius:14px;"
                    + "padding:20px;margin-bottom:16px;overflow-x:auto}table{width:100%;border-collapse:collapse}"
                    + "th{text-align:left;font-size:12px;color:var(--muted);font-weight:600;padding:8px}"
                    + "td{padding:10px 8px;border-top:1px solid var(--border)}"
                    + ".num{text-align:right;font-variant-numeric:tabular-nums}.strong{font-weight:600}"
                    + ".barcol{width:34%}.bar{height:6px;border-radius:3px;background:var(--track);overflow:hidden}"
                    + ".bar span{display:block;height:100%;background:var(--yes);border-radius:3px}"
                    + ".screens{list-style:none;margin:0;padding:0;display:grid;"
                    + "grid-template-columns:repeat(auto-fill,minmax(280px,1fr));gap:8px}"
                    + ".screens li{display:grid;grid-template-columns:14px 1fr auto;column-gap:10px;"
                    + "align-items:center;padding:10px 12px;border:1px solid var(--border);border-radius:10px}"
                    + ".screens small{grid-column:2;color:var(--muted);font-size:12px;overflow:hidden;"
                    + "text-overflow:ellipsis}.screens em{grid-row:1;grid-column:3;font-style:normal;"
                    + "font-size:12px;color:var(--muted)}"
                    + ".dot{width:10px;height:10px;border-radius:50%;border:2px solid var(--muted)}"
                    + ".yes .dot{background:var(--yes);border-color:var(--yes)}.yes em{color:var(--yes)}"
                    + "details{border-top:1px solid var(--border);padding:12px 0}"
                    + "details:first-of-type{border-top:0}summary{cursor:pointer;font-weight:600}"
                    + "summary span{color:var(--muted);font-weight:400;margin-left:8px}"
                    + ".items{margin:0;padding:0;list-style:none;font:12px/1.6 'JetBrains Mono',ui-monospace,Menlo,monospace;"
                    + "max-height:420px;overflow:auto;border:1px solid var(--border);border-radius:8px}"
                    + ".items li{padding:3px 10px;border-top:1px solid var(--border);word-break:break-all}"
                    + ".items li:first-child{border-top:0}.items.yes li{background:var(--soft)}"
                    + ".empty{color:var(--muted);margin:0}footer{color:var(--muted);font-size:12px;text-align:center;margin-top:24px}"
                    + "code{font-family:'JetBrains Mono',ui-monospace,monospace}";
}
