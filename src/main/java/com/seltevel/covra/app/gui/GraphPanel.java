package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;
import com.seltevel.covra.app.utils.WTGParser;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Renders the app's activity transition graph: node-link diagram with a layered (Sugiyama-lite)
 * layout or a basic force-directed layout, pan/zoom, hover & selection highlighting, drag-to-
 * reposition, and image export. Covered activities are shown with a check mark and a
 * coverage-colored border.
 */
public class GraphPanel extends JComponent {

    public enum LayoutMode {
        HIERARCHICAL, FORCE
    }

    private static final double NODE_H = 56;
    private static final double MIN_NODE_W = 160;
    private static final double LAYER_GAP = 120;
    private static final double ROW_GAP = 34;

    private WTGParser.Graph graph = new WTGParser.Graph();
    private CoverageModel model;
    private final Map<String, Rectangle2D.Double> nodes = new LinkedHashMap<>();
    private final Map<String, Integer> layers = new HashMap<>();
    private final Set<String> unreachable = new LinkedHashSet<>();
    private Rectangle2D.Double unreachableArea;
    private LayoutMode layoutMode = LayoutMode.HIERARCHICAL;

    private double scale = 1.0;
    private double offsetX = 0;
    private double offsetY = 0;

    // Interaction state
    private Point dragStart = null;
    private String draggedNode = null;
    private boolean dragged;
    private String hoveredNode = null;
    private String selectedNode = null;
    private boolean fitPending = true;

    private Consumer<String> onSelect = n -> {
    };
    private Consumer<String> onOpen = n -> {
    };

    private final Icon launcherIcon = AppTheme.icon("home", 14, AppTheme::accent);
    private final Icon coveredIcon = AppTheme.icon("check-circle", 18, AppTheme::covered);
    private final Icon uncoveredIcon = AppTheme.icon("circle", 18, AppTheme::textMuted);

    public GraphPanel() {
        setFocusable(true);
        setupMouseListeners();
        setupKeys();
    }

    public void setOnSelect(Consumer<String> onSelect) {
        this.onSelect = onSelect;
    }

    public void setOnOpen(Consumer<String> onOpen) {
        this.onOpen = onOpen;
    }

    /* ---------------------- interaction ---------------------- */

    private void setupMouseListeners() {
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                dragStart = e.getPoint();
                dragged = false;
                draggedNode = findNodeAt(e.getPoint());
                setCursor(Cursor.getPredefinedCursor(draggedNode != null ? Cursor.MOVE_CURSOR :
                        Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (!dragged) {
                    select(findNodeAt(e.getPoint()));
                }
                dragStart = null;
                draggedNode = null;
                setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                String node = findNodeAt(e.getPoint());
                if (e.getClickCount() == 2 && node != null) {
                    onOpen.accept(node);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStart == null) return;
                double dx = e.getX() - dragStart.getX();
                double dy = e.getY() - dragStart.getY();
                if (Math.abs(dx) + Math.abs(dy) > 2) dragged = true;
                if (draggedNode != null) {
                    Rectangle2D.Double r = nodes.get(draggedNode);
                    r.x += dx / scale;
                    r.y += dy / scale;
                } else {
                    offsetX += dx;
                    offsetY += dy;
                }
                dragStart = e.getPoint();
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                String prev = hoveredNode;
                hoveredNode = findNodeAt(e.getPoint());
                if (!Objects.equals(prev, hoveredNode)) {
                    setCursor(Cursor.getPredefinedCursor(hoveredNode != null ? Cursor.HAND_CURSOR :
                            Cursor.DEFAULT_CURSOR));
                    setToolTipText(hoveredNode);
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hoveredNode = null;
                repaint();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        addMouseWheelListener(e -> zoomAt(e.getPoint(), Math.pow(1.10, -e.getPreciseWheelRotation())));
    }

    private void setupKeys() {
        bind("EQUALS", this::zoomIn);
        bind("PLUS", this::zoomIn);
        bind("ADD", this::zoomIn);
        bind("MINUS", this::zoomOut);
        bind("SUBTRACT", this::zoomOut);
        bind("0", this::fitToView);
        bind("ESCAPE", () -> select(null));
        bind("ENTER", () -> {
            if (selectedNode != null) onOpen.accept(selectedNode);
        });
    }

    private void bind(String key, Runnable action) {
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), key);
        getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /* ---------------------- data ---------------------- */

    public void setGraph(WTGParser.Graph graph, CoverageModel model) {
        this.graph = graph;
        this.model = model;
        computeLayout();
        fitPending = true;
        repaint();
    }

    public WTGParser.Graph getGraph() {
        return graph;
    }

    public void setLayoutMode(LayoutMode mode) {
        this.layoutMode = mode;
        computeLayout();
        fitToView();
    }

    public void select(String node) {
        if (Objects.equals(selectedNode, node)) return;
        selectedNode = node;
        onSelect.accept(node);
        repaint();
    }

    public String getSelected() {
        return selectedNode;
    }

    public void focusNode(String node) {
        Rectangle2D.Double r = nodes.get(node);
        if (r == null) return;
        select(node);
        offsetX = getWidth() / 2.0 - r.getCenterX() * scale;
        offsetY = getHeight() / 2.0 - r.getCenterY() * scale;
        repaint();
    }

    public void zoomIn() {
        zoomAt(new Point(getWidth() / 2, getHeight() / 2), 1.2);
    }

    public void zoomOut() {
        zoomAt(new Point(getWidth() / 2, getHeight() / 2), 1 / 1.2);
    }

    private void zoomAt(Point p, double factor) {
        double newScale = Math.max(0.15, Math.min(3.0, scale * factor));
        factor = newScale / scale;
        offsetX = p.x - (p.x - offsetX) * factor;
        offsetY = p.y - (p.y - offsetY) * factor;
        scale = newScale;
        repaint();
    }

    public void resetView() {
        computeLayout();
        fitToView();
    }

    public void fitToView() {
        Rectangle2D b = worldBounds();
        if (b == null || getWidth() == 0) {
            fitPending = true;
            return;
        }
        double pad = 60;
        scale = Math.max(0.15, Math.min(1.4, Math.min((getWidth() - pad * 2) / b.getWidth(),
                (getHeight() - pad * 2) / b.getHeight())));
        offsetX = (getWidth() - b.getWidth() * scale) / 2 - b.getX() * scale;
        offsetY = (getHeight() - b.getHeight() * scale) / 2 - b.getY() * scale;
        fitPending = false;
        repaint();
    }

    private Rectangle2D worldBounds() {
        Rectangle2D b = null;
        for (Rectangle2D.Double r : nodes.values()) {
            if (b == null) b = (Rectangle2D) r.clone();
            else b.add(r);
        }
        if (b != null && unreachableArea != null && layoutMode == LayoutMode.HIERARCHICAL) {
            b.add(unreachableArea);
        }
        return b;
    }

    private String findNodeAt(Point point) {
        double wx = (point.x - offsetX) / scale;
        double wy = (point.y - offsetY) / scale;
        List<String> names = new ArrayList<>(nodes.keySet());
        Collections.reverse(names); // later (on top) first
        for (String n : names) {
            if (nodes.get(n).contains(wx, wy)) return n;
        }
        return null;
    }

    /* ---------------------- layout ---------------------- */

    private double nodeWidth(String node) {
        FontMetrics fm = getFontMetrics(AppTheme.semibold(13));
        return Math.max(MIN_NODE_W, Math.min(320, fm.stringWidth(Names.simpleName(node)) + 70));
    }

    private void computeLayout() {
        nodes.clear();
        layers.clear();
        unreachable.clear();
        unreachableArea = null;
        if (graph.nodes.isEmpty()) return;

        Map<String, List<String>> out = graph.adjacency();
        Map<String, List<String>> in = new HashMap<>();
        for (WTGParser.Transition t : graph.transitions) {
            in.computeIfAbsent(t.target, k -> new ArrayList<>()).add(t.source);
        }

        List<String> roots = new ArrayList<>();
        for (String n : graph.nodes) {
            if (graph.launchers.contains(n)) roots.add(n);
        }
        if (roots.isEmpty()) {
            for (String n : graph.nodes) {
                if (!in.containsKey(n) && out.containsKey(n)) roots.add(n);
            }
        }
        Deque<String> queue = new ArrayDeque<>(roots);
        for (String r : roots) layers.put(r, 0);
        while (!queue.isEmpty()) {
            String n = queue.poll();
            for (String m : out.getOrDefault(n, List.of())) {
                if (!layers.containsKey(m)) {
                    layers.put(m, layers.get(n) + 1);
                    queue.add(m);
                }
            }
        }
        for (String n : graph.nodes) {
            if (!layers.containsKey(n)) unreachable.add(n);
        }

        int layerCount = layers.values().stream().mapToInt(i -> i).max().orElse(-1) + 1;
        List<List<String>> columns = new ArrayList<>();
        for (int i = 0; i < layerCount; i++) columns.add(new ArrayList<>());
        for (String n : graph.nodes) {
            if (layers.containsKey(n)) columns.get(layers.get(n)).add(n);
        }
        // Barycenter ordering for fewer crossings
        for (int sweep = 0; sweep < 4; sweep++) {
            for (int l = 1; l < columns.size(); l++) {
                List<String> prev = columns.get(l - 1);
                List<String> col = columns.get(l);
                col.sort(Comparator.comparingDouble(n -> {
                    double sum = 0;
                    int count = 0;
                    for (String p : in.getOrDefault(n, List.of())) {
                        int idx = prev.indexOf(p);
                        if (idx >= 0) {
                            sum += idx;
                            count++;
                        }
                    }
                    return count == 0 ? Double.MAX_VALUE / 2 : sum / count;
                }));
            }
        }

        double colWidth = 0;
        for (String n : graph.nodes) colWidth = Math.max(colWidth, nodeWidth(n));
        double maxHeight = 0;
        for (List<String> col : columns) {
            maxHeight = Math.max(maxHeight, col.size() * (NODE_H + ROW_GAP) - ROW_GAP);
        }
        for (int l = 0; l < columns.size(); l++) {
            List<String> col = columns.get(l);
            double height = col.size() * (NODE_H + ROW_GAP) - ROW_GAP;
            double y = (maxHeight - height) / 2;
            for (String n : col) {
                double w = nodeWidth(n);
                nodes.put(n, new Rectangle2D.Double(l * (colWidth + LAYER_GAP) + (colWidth - w) / 2, y, w,
                        NODE_H));
                y += NODE_H + ROW_GAP;
            }
        }

        // Unreachable cluster: a grid below the main graph, visually separated
        if (!unreachable.isEmpty()) {
            int perRow = Math.max(3, Math.max(layerCount, (int) Math.ceil(Math.sqrt(unreachable.size()))));
            double top = (nodes.isEmpty() ? 0 : maxHeight) + (nodes.isEmpty() ? 40 : 110);
            int i = 0;
            for (String n : unreachable) {
                double w = nodeWidth(n);
                int row = i / perRow, col = i % perRow;
                nodes.put(n, new Rectangle2D.Double(col * (colWidth + 40) + (colWidth - w) / 2, top
                        + row * (NODE_H + ROW_GAP), w, NODE_H));
                i++;
            }
            int rows = (unreachable.size() + perRow - 1) / perRow;
            double width = Math.min(perRow, unreachable.size()) * (colWidth + 40) - 40;
            unreachableArea = new Rectangle2D.Double(-24, top - 46, width + 48, rows * (NODE_H + ROW_GAP)
                    - ROW_GAP + 70);
        }

        if (layoutMode == LayoutMode.FORCE) {
            applyForceDirectedLayout();
        }
    }

    private void applyForceDirectedLayout() {
        List<String> all = new ArrayList<>(nodes.keySet());
        int iterations = 300;
        double k = 280; // ideal edge length
        for (int iter = 0; iter < iterations; iter++) {
            Map<String, double[]> forces = new HashMap<>();
            for (String n : all) forces.put(n, new double[2]);
            // Repulsion between all pairs
            for (int i = 0; i < all.size(); i++) {
                Rectangle2D.Double a = nodes.get(all.get(i));
                for (int j = i + 1; j < all.size(); j++) {
                    Rectangle2D.Double b = nodes.get(all.get(j));
                    double dx = a.getCenterX() - b.getCenterX();
                    double dy = a.getCenterY() - b.getCenterY();
                    double dist = Math.max(Math.hypot(dx, dy), 1);
                    double repulsion = 90000 / (dist * dist);
                    forces.get(all.get(i))[0] += dx / dist * repulsion;
                    forces.get(all.get(i))[1] += dy / dist * repulsion;
                    forces.get(all.get(j))[0] -= dx / dist * repulsion;
                    forces.get(all.get(j))[1] -= dy / dist * repulsion;
                }
            }
            // Attraction along edges
            for (WTGParser.Transition t : graph.transitions) {
                Rectangle2D.Double a = nodes.get(t.source), b = nodes.get(t.target);
                if (a == null || b == null || a == b) continue;
                double dx = b.getCenterX() - a.getCenterX();
                double dy = b.getCenterY() - a.getCenterY();
                double dist = Math.max(Math.hypot(dx, dy), 1);
                double attraction = (dist - k) / 18;
                forces.get(t.source)[0] += dx / dist * attraction;
                forces.get(t.source)[1] += dy / dist * attraction;
                forces.get(t.target)[0] -= dx / dist * attraction;
                forces.get(t.target)[1] -= dy / dist * attraction;
            }
            double damping = 0.5 * (1 - (double) iter / iterations);
            for (String n : all) {
                double[] f = forces.get(n);
                Rectangle2D.Double r = nodes.get(n);
                r.x += Math.max(-40, Math.min(40, f[0] * damping));
                r.y += Math.max(-40, Math.min(40, f[1] * damping));
            }
        }
    }

    /* ---------------------- rendering ---------------------- */

    @Override
    protected void paintComponent(Graphics g) {
        if (fitPending && getWidth() > 0) fitToView();
        Graphics2D g2 = Helper.antialiased(g);
        g2.setColor(AppTheme.surface());
        g2.fillRect(0, 0, getWidth(), getHeight());
        paintDotGrid(g2);

        if (nodes.isEmpty()) {
            paintEmpty(g2);
            g2.dispose();
            return;
        }

        Graphics2D world = (Graphics2D) g2.create();
        world.translate(offsetX, offsetY);
        world.scale(scale, scale);
        paintWorld(world, true);
        world.dispose();

        paintLegend(g2);
        g2.dispose();
    }

    private void paintWorld(Graphics2D g2, boolean interactive) {
        String focus = interactive ? (hoveredNode != null ? hoveredNode : selectedNode) : null;
        Set<String> neighbors = new HashSet<>();
        if (focus != null) {
            neighbors.add(focus);
            for (WTGParser.Transition t : graph.transitions) {
                if (t.source.equals(focus)) neighbors.add(t.target);
                if (t.target.equals(focus)) neighbors.add(t.source);
            }
        }

        // Unreachable cluster background: deliberately separate from the real graph
        if (unreachableArea != null && layoutMode == LayoutMode.HIERARCHICAL) {
            g2.setColor(AppTheme.withAlpha(AppTheme.surfaceAlt(), 160));
            g2.fill(new RoundRectangle2D.Double(unreachableArea.x, unreachableArea.y, unreachableArea.width,
                    unreachableArea.height, 18, 18));
            g2.setColor(AppTheme.border());
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{5f, 5f}, 0));
            g2.draw(new RoundRectangle2D.Double(unreachableArea.x, unreachableArea.y, unreachableArea.width,
                    unreachableArea.height, 18, 18));
            g2.setFont(AppTheme.semibold(12));
            g2.setColor(AppTheme.textMuted());
            g2.drawString("NOT REACHED BY ANY STATIC TRANSITION FROM THE LAUNCHER", (float) unreachableArea.x
                    + 20, (float) unreachableArea.y + 26);
        }

        // Edges first, under nodes
        Set<String> pairs = new HashSet<>();
        for (WTGParser.Transition t : graph.transitions) {
            pairs.add(t.source + "\u0000" + t.target);
        }
        for (WTGParser.Transition t : graph.transitions) {
            boolean highlighted = focus != null && (t.source.equals(focus) || t.target.equals(focus));
            boolean dimmed = focus != null && !highlighted;
            boolean bidirectional = pairs.contains(t.target + "\u0000" + t.source);
            paintEdge(g2, t, highlighted, dimmed, bidirectional);
        }
        // Nodes on top
        for (String n : nodes.keySet()) {
            paintNode(g2, n, focus != null && !neighbors.contains(n), interactive);
        }
    }

    private void paintDotGrid(Graphics2D g2) {
        double step = 24 * scale;
        if (step < 8) return;
        g2.setColor(AppTheme.grid());
        double startX = offsetX % step, startY = offsetY % step;
        for (double x = startX; x < getWidth(); x += step) {
            for (double y = startY; y < getHeight(); y += step) {
                g2.fill(new Ellipse2D.Double(x - 1, y - 1, 2, 2));
            }
        }
    }

    private void paintEmpty(Graphics2D g2) {
        String title = "No activities to show";
        String sub = "The manifest declares no activities, or the transition graph is still being computed.";
        g2.setFont(AppTheme.semibold(15));
        FontMetrics fm = g2.getFontMetrics();
        g2.setColor(AppTheme.text());
        g2.drawString(title, (getWidth() - fm.stringWidth(title)) / 2, getHeight() / 2 - 6);
        g2.setFont(AppTheme.font(13));
        fm = g2.getFontMetrics();
        g2.setColor(AppTheme.textMuted());
        g2.drawString(sub, (getWidth() - fm.stringWidth(sub)) / 2, getHeight() / 2 + 18);
    }

    private void paintEdge(Graphics2D g2, WTGParser.Transition t, boolean highlighted, boolean dimmed,
                           boolean bidirectional) {
        Rectangle2D.Double a = nodes.get(t.source), b = nodes.get(t.target);
        if (a == null || b == null) return;
        Color color = highlighted ? AppTheme.accent() : AppTheme.borderStrong();
        if (dimmed) color = AppTheme.withAlpha(color, 70);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(highlighted ? 2.2f : 1.6f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));

        Shape curve;
        Point2D end, control;
        if (a == b) {
            // Self-loop
            double x = a.getMaxX() - 26, y = a.y;
            curve = new CubicCurve2D.Double(x, y, x + 10, y - 46, x + 56, y - 30, a.getMaxX(), a.y + 16);
            end = new Point2D.Double(a.getMaxX(), a.y + 16);
            control = new Point2D.Double(x + 56, y - 30);
        } else if (layoutMode == LayoutMode.HIERARCHICAL && b.x > a.getMaxX() + 10) {
            // Forward edge: horizontal S-curve
            double dy = bidirectional ? -8 : 0;
            Point2D start = new Point2D.Double(a.getMaxX(), a.getCenterY() + dy);
            end = new Point2D.Double(b.x, b.getCenterY() + dy);
            double cpx = (end.getX() - start.getX()) / 2;
            control = new Point2D.Double(end.getX() - cpx, end.getY());
            curve = new CubicCurve2D.Double(start.getX(), start.getY(), start.getX() + cpx, start.getY(),
                    control.getX(), control.getY(), end.getX(), end.getY());
        } else {
            // Node-center to node-center quadratic with a perpendicular bend so reverse edges
            // stay distinguishable
            Point2D ca = new Point2D.Double(a.getCenterX(), a.getCenterY());
            Point2D cb = new Point2D.Double(b.getCenterX(), b.getCenterY());
            double dx = cb.getX() - ca.getX(), dy = cb.getY() - ca.getY();
            double len = Math.max(1, Math.hypot(dx, dy));
            double bend = bidirectional || layoutMode == LayoutMode.HIERARCHICAL
                    ? Math.min(90, len * 0.25) : 0;
            control = new Point2D.Double((ca.getX() + cb.getX()) / 2 - dy / len * bend,
                    (ca.getY() + cb.getY()) / 2 + dx / len * bend);
            Point2D start = boundaryPoint(a, control);
            end = boundaryPoint(b, control);
            curve = new QuadCurve2D.Double(start.getX(), start.getY(), control.getX(), control.getY(),
                    end.getX(), end.getY());
        }
        g2.draw(curve);
        paintArrowHead(g2, control, end, highlighted ? 9 : 8);

        if (highlighted && !t.label.isEmpty()) {
            Rectangle2D bounds = curve.getBounds2D();
            String label = t.label.length() > 40 ? t.label.substring(0, 39) + "\u2026" : t.label;
            g2.setFont(AppTheme.font(11));
            FontMetrics fm = g2.getFontMetrics();
            double w = fm.stringWidth(label) + 14, h = 20;
            double x = bounds.getCenterX() - w / 2, y = bounds.getCenterY() - h / 2;
            g2.setColor(AppTheme.surfaceAlt());
            g2.fill(new RoundRectangle2D.Double(x, y, w, h, h, h));
            g2.setColor(AppTheme.accent());
            g2.setStroke(new BasicStroke(1f));
            g2.draw(new RoundRectangle2D.Double(x, y, w, h, h, h));
            g2.setColor(AppTheme.text());
            g2.drawString(label, (float) (x + 7), (float) (y + (h - fm.getHeight()) / 2 + fm.getAscent()));
        }
    }

    /**
     * Point on the rectangle boundary in the direction of {@code toward} from the node center.
     */
    private static Point2D boundaryPoint(Rectangle2D.Double r, Point2D toward) {
        double cx = r.getCenterX(), cy = r.getCenterY();
        double dx = toward.getX() - cx, dy = toward.getY() - cy;
        if (dx == 0 && dy == 0) return new Point2D.Double(cx, cy);
        double sx = dx == 0 ? Double.MAX_VALUE : (r.width / 2) / Math.abs(dx);
        double sy = dy == 0 ? Double.MAX_VALUE : (r.height / 2) / Math.abs(dy);
        double s = Math.min(sx, sy);
        return new Point2D.Double(cx + dx * s, cy + dy * s);
    }

    private static void paintArrowHead(Graphics2D g2, Point2D from, Point2D tip, double size) {
        double angle = Math.atan2(tip.getY() - from.getY(), tip.getX() - from.getX());
        Path2D.Double head = new Path2D.Double();
        head.moveTo(tip.getX(), tip.getY());
        head.lineTo(tip.getX() - size * Math.cos(angle - Math.PI / 7),
                tip.getY() - size * Math.sin(angle - Math.PI / 7));
        head.lineTo(tip.getX() - size * Math.cos(angle + Math.PI / 7),
                tip.getY() - size * Math.sin(angle + Math.PI / 7));
        head.closePath();
        g2.fill(head);
    }

    private void paintNode(Graphics2D g2, String node, boolean dimmed, boolean interactive) {
        Rectangle2D.Double r = nodes.get(node);
        boolean covered = model != null && model.isCovered("activities", node);
        boolean hovered = interactive && node.equals(hoveredNode);
        boolean selected = interactive && node.equals(selectedNode);

        Composite old = g2.getComposite();
        if (dimmed) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));

        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 14, 14);
        // Shadow
        g2.setColor(AppTheme.withAlpha(Color.BLACK, AppTheme.isDark() ? 60 : 18));
        g2.fill(new RoundRectangle2D.Double(r.x, r.y + 2, r.width, r.height, 14, 14));
        // Selection halo
        if (selected) {
            g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 80));
            g2.setStroke(new BasicStroke(6f));
            g2.draw(shape);
        }
        g2.setColor(covered ? blend(AppTheme.surface(), AppTheme.covered(), AppTheme.isDark() ? 0.12f :
                0.08f) : (hovered ? AppTheme.surfaceHover() : AppTheme.surface()));
        g2.fill(shape);
        g2.setStroke(new BasicStroke(selected ? 1.6f : (covered ? 1.6f : 1.2f)));
        g2.setColor(selected ? AppTheme.accent() : (covered ? AppTheme.covered() : (hovered ?
                AppTheme.textMuted() : AppTheme.borderStrong())));
        g2.draw(shape);

        Icon status = covered ? coveredIcon : uncoveredIcon;
        status.paintIcon(this, g2, (int) r.x + 12, (int) (r.getCenterY() - 9));

        int textX = (int) r.x + 40;
        int maxW = (int) r.width - 52 - (graph.launchers.contains(node) ? 18 : 0);
        g2.setFont(AppTheme.semibold(13));
        g2.setColor(AppTheme.text());
        Helper.drawTruncated(g2, Names.simpleName(node), textX, (int) r.y + 24, maxW);
        g2.setFont(AppTheme.font(11));
        g2.setColor(AppTheme.textMuted());
        Helper.drawTruncated(g2, covered ? "Visited" + (model.isRestored("activities", node) ?
                " (previous run)" : "") : "Not visited", textX, (int) r.y + 41, maxW);

        if (graph.launchers.contains(node)) {
            launcherIcon.paintIcon(this, g2, (int) r.getMaxX() - 24, (int) r.y + 11);
        }
        g2.setComposite(old);
    }

    private void paintLegend(Graphics2D g2) {
        int covered = 0;
        for (String n : graph.nodes) if (model != null && model.isCovered("activities", n)) covered++;
        String stats = covered + " of " + graph.nodes.size() + " activities visited  \u00b7  "
                + graph.transitions.size() + " transitions";
        g2.setFont(AppTheme.font(12));
        FontMetrics fm = g2.getFontMetrics();

        String[] labels = {"Visited", "Not visited", "Launcher"};
        Icon[] icons = {AppTheme.icon("check-circle", 16, AppTheme::covered),
                AppTheme.icon("circle", 16, AppTheme::textMuted), launcherIcon};
        int w = 24 + fm.stringWidth(stats);
        int lw = 16;
        for (String l : labels) lw += fm.stringWidth(l) + 40;

        int x = 16, y = getHeight() - 16 - 34;
        g2.setColor(AppTheme.withAlpha(AppTheme.surfaceAlt(), 235));
        g2.fillRoundRect(x, y, lw, 34, 12, 12);
        g2.setColor(AppTheme.border());
        g2.drawRoundRect(x, y, lw - 1, 33, 12, 12);
        int cx = x + 12;
        for (int i = 0; i < labels.length; i++) {
            icons[i].paintIcon(this, g2, cx, y + (34 - icons[i].getIconHeight()) / 2);
            cx += 22;
            g2.setColor(AppTheme.textSecondary());
            g2.drawString(labels[i], cx, y + (34 - fm.getHeight()) / 2 + fm.getAscent());
            cx += fm.stringWidth(labels[i]) + 18;
        }

        int sx = 16, sy = 16;
        g2.setColor(AppTheme.withAlpha(AppTheme.surfaceAlt(), 235));
        g2.fillRoundRect(sx, sy, w, 30, 12, 12);
        g2.setColor(AppTheme.border());
        g2.drawRoundRect(sx, sy, w - 1, 29, 12, 12);
        g2.setColor(AppTheme.textSecondary());
        g2.drawString(stats, sx + 12, sy + (30 - fm.getHeight()) / 2 + fm.getAscent());
    }

    private static Color blend(Color a, Color b, float t) {
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /* ---------------------- export ---------------------- */

    /**
     * Renders the whole graph (not the viewport) into a PNG-ready image.
     */
    public BufferedImage exportImage() {
        Rectangle2D b = worldBounds();
        if (b == null) return null;
        double pad = 40, s = 2.0;
        int w = (int) ((b.getWidth() + pad * 2) * s);
        int h = (int) ((b.getHeight() + pad * 2) * s);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = Helper.antialiased(img.getGraphics());
        g2.setColor(AppTheme.surface());
        g2.fillRect(0, 0, w, h);
        g2.scale(s, s);
        g2.translate(pad - b.getX(), pad - b.getY());
        paintWorld(g2, false);
        g2.dispose();
        return img;
    }
}
