/*
 * Draws a loading indicator: a faint full ring with a 100-degree accent arc that turns while the
 * component is in a displayed hierarchy. The timer starts in addNotify and stops in removeNotify,
 * so a spinner that is removed from the screen stops its repaints.
 */
package com.seltevel.covra.app.gui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/** Rotating arc spinner. */
public class Spinner extends JComponent {

    private final int size;
    private double angle;
    private final Timer timer;

    public Spinner(int size) {
        this.size = size;
        // Every 16 ms tick adds 7 degrees, so a full turn takes about 52 ticks, or roughly 0.8 s.
        this.timer = new Timer(16, e -> {
            angle = (angle + 7) % 360;
            repaint();
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(size, size);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        // The stroke is an eighth of the size, but never less than 2. For size 32 the stroke is 4
        // and the arc box is 28, inset by 2, so the round caps stay inside the centred
        // size-by-size square.
        float stroke = Math.max(2f, size / 8f);
        double s = size - stroke;
        double x = (getWidth() - size) / 2.0 + stroke / 2f;
        double y = (getHeight() - size) / 2.0 + stroke / 2f;
        g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(AppTheme.uncovered());
        g2.draw(new Arc2D.Double(x, y, s, s, 0, 360, Arc2D.OPEN));
        g2.setColor(AppTheme.accent());
        // Java arc angles run counterclockwise, so a start of -angle that grows each tick turns
        // the arc clockwise.
        g2.draw(new Arc2D.Double(x, y, s, s, -angle, 100, Arc2D.OPEN));
        g2.dispose();
    }
}
