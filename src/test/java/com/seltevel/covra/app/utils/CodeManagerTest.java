package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

    /** A class as JADX writes it, with calls that look like declarations. */
    private static final String SHOP = String.join("\n",
            "package a.b;",                                                                    // 0
            "",
            "/* loaded from: classes.dex */",
            "public abstract class Shop<T> extends Base implements Runnable {",
            "    private final Map<String, List<Integer>> cache = new HashMap<>();",
            "",                                                                                // 5
            "    public Shop(Context context) {",
            "        this(context, 0);",
            "    }",
            "",
            "    public Shop(Context context, int i) throws IOException, JSONException {",     // 10
            "        super(context);",
            "    }",
            "",
            "    public static <K, V> Map<K, V> merge(Map<K, List<V>> map, @NonNull final String... strArr) {",
            "        return merge(map, strArr);",                                              // 15
            "    }",
            "",
            "    public void add(int i) {",
            "        add((long) i);",
            "    }",                                                                           // 20
            "",
            "    public void add(long j) {",
            "    }",
            "",
            "    public final int[][] grid(byte[] bArr, Item.Sub sub) {",                      // 25
            "        return new int[0][];",
            "    }",
            "",
            "    public abstract void run();",
            "",                                                                                // 30
            "    public static class Inner {",
            "        Inner(Shop shop) {",
            "            shop.add(1);",
            "        }",
            "    }",                                                                           // 35
            "",
            "    public void put(Item item) {",
            "    }",
            "",
            "    public void put(c.Item item) {",                                              // 40
            "    }",
            "",
            "    void listen() {",
            "        a(new View.OnClickListener() { // from class: a.b.Shop.1",
            "            public void onClick(View view) {",                                    // 45
            "            }",
            "        });",
            "        a(new View.OnClickListener() { // from class: a.b.Shop.2",
            "            public void onClick(View view) {",
            "            }",                                                                   // 50
            "        });",
            "    }",
            "}",
            "");

    @Test
    void findMethodLinesMatchesNameAndParameterTypes() {
        CodeManager cm = new CodeManager();
        Map<String, List<Integer>> expected = new TreeMap<>(Map.of(
                "<a.b.Shop: void <init>(android.content.Context)>", List.of(6),
                "<a.b.Shop: void <init>(android.content.Context,int)>", List.of(10),
                "<a.b.Shop: java.util.Map merge(java.util.Map,java.lang.String[])>", List.of(14),
                "<a.b.Shop: void add(int)>", List.of(18),
                "<a.b.Shop: void add(long)>", List.of(22),
                "<a.b.Shop: int[][] grid(byte[],a.b.Item$Sub)>", List.of(25),
                "<a.b.Shop: void run()>", List.of(29),
                "<a.b.Shop$Inner: void <init>(a.b.Shop)>", List.of(32),
                "<a.b.Shop: void add(java.lang.String)>", List.of(),
                "<a.b.Shop: void <clinit>()>", List.of()));
        // Both maps are TreeMaps, so a failing assertion prints the entries sorted by signature;
        // equality does not depend on order.
        Map<String, List<Integer>> found = new TreeMap<>();
        for (String signature : expected.keySet()) found.put(signature, cm.findMethodLines(SHOP, signature));
        assertEquals(expected, found);
        // A bare class name is not a signature and yields an empty list rather than an exception.
        assertEquals(List.of(), cm.findMethodLines(SHOP, "a.b.Shop"));
    }

    @Test
    void methodCoverageIsPartialOnlyWhereCoveredAndUncoveredMethodsShareALine() {
        CodeManager cm = new CodeManager();
        String click1 = "<a.b.Shop$1: void onClick(android.view.View)>";
        String click2 = "<a.b.Shop$2: void onClick(android.view.View)>";
        String putB = "<a.b.Shop: void put(b.Item)>";
        String putC = "<a.b.Shop: void put(c.Item)>";
        String addInt = "<a.b.Shop: void add(int)>";
        String addLong = "<a.b.Shop: void add(long)>";
        String run = "<a.b.Shop: void run()>";
        Map<Integer, CodeManager.LineCoverage> lines = cm.methodCoverage("a.b.Shop", SHOP,
                List.of(click1, click2, putB, putC, addInt, addLong, run), Set.of(click1, putC, addInt, run));
        Map<Integer, String> states = new TreeMap<>();
        lines.forEach((line, lc) -> states.put(line, lc.state() + " " + lc.methods.size()));
        // Only lines that a method maps to appear. add(int), add(long) and run each own one line
        // and keep a plain state. The onClick pair and the put pair each land on both of their
        // lines, so every one of those lines holds one covered and one uncovered method and is
        // PARTIAL with 2.
        assertEquals(Map.of(18, "COVERED 1", 22, "UNCOVERED 1", 29, "COVERED 1", 37, "PARTIAL 2", 40, "PARTIAL 2",
                45, "PARTIAL 2", 49, "PARTIAL 2"), states);
    }
}
