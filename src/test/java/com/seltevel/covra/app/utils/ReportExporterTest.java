/*
 * Builds a CoverageModel with one restored and one live apply, exports it with ReportExporter as
 * JSON and as HTML into a temporary directory, and checks the output. The JSON checks cover
 * per-metric numbers, item order and the firstCovered values. The HTML checks cover the summary
 * table, escaping of signatures and the app and APK header.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltevel.covra.session.AppInfo;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportExporterTest {

    private static final String INIT = "<a.Main: void <init>()>";

    @Test
    void exportsTheModelAsJsonAndHtml(@TempDir Path dir) throws Exception {
        Map<String, List<String>> summary = new HashMap<>();
        for (String metric : Constants.METRICS) {
            summary.put(metric, List.of());
        }
        summary.put("activities", List.of("a.Main", "a.Detail", "a.About"));
        summary.put("methods", List.of(INIT, "<a.Main: void onCreate(android.os.Bundle)>"));
        CoverageModel model = new CoverageModel(summary);
        // Restored: a.Main and INIT; the next apply adds a.Detail live, giving one item of each
        // kind plus the uncovered a.About.
        model.apply(Map.of("activities", List.of("a.Main"), "methods", List.of(INIT)), true);
        model.apply(Map.of("activities", List.of("a.Detail")), false);
        AppInfo app = new AppInfo();
        app.packageName = "a";
        app.versionName = "1.0";
        SessionConfig config = new SessionConfig();
        config.apkPath = "/x/shop.apk";
        config.logIdentifier = "COVRA";

        Path json = dir.resolve("r.json");
        ReportExporter.exportJson(json, model, app, config);
        JsonObject root = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertEquals("a", root.getAsJsonObject("application").get("package").getAsString());
        JsonObject activities = root.getAsJsonObject("metrics").getAsJsonObject("activities");
        assertEquals(2, activities.get("covered").getAsInt());
        assertEquals(3, activities.get("total").getAsInt());
        // 2 of 3 activities is 66.666..., written to JSON rounded to two places as 66.67.
        assertEquals(66.67, activities.get("percent").getAsDouble());
        JsonArray items = activities.getAsJsonArray("items");
        // Items come sorted by id: a.About, a.Detail, a.Main.
        assertEquals("a.About", items.get(0).getAsJsonObject().get("id").getAsString());
        // a.About is uncovered, so it has no firstCovered at all; a.Detail has an ISO-style time,
        // and the restored a.Main has "previous run".
        assertFalse(items.get(0).getAsJsonObject().has("firstCovered"));
        assertTrue(items.get(1).getAsJsonObject().get("firstCovered").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        assertEquals("previous run", items.get(2).getAsJsonObject().get("firstCovered").getAsString());
        // services has no items, so its percent is 0.0.
        assertEquals(0.0, root.getAsJsonObject("metrics").getAsJsonObject("services").get("percent").getAsDouble());

        Path html = dir.resolve("r.html");
        ReportExporter.exportHtml(html, model, app, config);
        String page = Files.readString(html);
        assertTrue(page.contains("<title>Coverage report · a</title>"));
        // The HTML shows one decimal place, so the same 2 of 3 appears as 66.7%.
        assertTrue(page.contains("<td>Activities</td><td class=\"num\">2</td><td class=\"num\">3</td>"
                + "<td class=\"num strong\">66.7%</td>"));
        // Signatures are HTML-escaped, so both the outer angle brackets and those of <init> become
        // entities.
        assertTrue(page.contains("<li>&lt;a.Main: void &lt;init&gt;()&gt;</li>"));
        // An activity shows its simple name in bold with its package in small text.
        assertTrue(page.contains("<b>About</b><small>a</small><em>Not visited</em>"));
        // Only the file name of apkPath appears, not its directory.
        assertTrue(page.contains("Version 1.0 · shop.apk"));
    }
}
