/*
 * Draws a pill-shaped on/off switch and holds a boolean that a mouse click or the space key flips
 * while the component is enabled. Every change goes through setSelected, which ignores repeats,
 * notifies accessibility listeners, starts a Swing Timer that eases the knob toward its end
 * position, and then runs the onChange callback. Painting reads the animated position rather than
 * the state, so the knob lags the state for a few ticks.
 */
package com.seltevel.covra.app.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Self-drawn pill toggle.
 * Exposes {@link #isSelected()} and runs the {@link #setOnChange} callback whenever the state changes.
 */
public class ToggleSwitch extends JComponent {

    private static final int W = 36, H = 20;
    private boolean selected;
    /**
     * Drives both the knob offset and the track colour blend.
     */
    private float position;   // 0 = off, 1 = on, animated
    /**
     * At most one timer runs, because animate stops the previous one first.
     */
    private Timer animation;
    private Runnable onChange;

    public ToggleSwitch(boolean selected) {
        this.selected = selected;
        this.position = selected ? 1f : 0f;
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // Clicking also takes focus, so the focus ring shows and the space key works
                    // next.
                    requestFocusInWindow();
                    setSelected(!ToggleSwitch.this.selected);
                }
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) { repaint(); }
            @Override public void focusLost(FocusEvent e) { repaint(); }
        });
        // The default input map only applies while this component has focus.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        getActionMap().put("toggle", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (ToggleSwitch.this.isEnabled()) setSelected(!ToggleSwitch.this.selected);
            }
        });
    }

    public void setOnChange(Runnable onChange) { this.onChange = onChange; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) {
        // Repeating the current value fires neither the accessibility event nor the callback.
        // Programmatic calls do fire onChange.
        if (this.selected == selected) return;
        this.selected = selected;
        if (accessibleContext != null) {
            accessibleContext.firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                    selected ? null : AccessibleState.CHECKED,
                    selected ? AccessibleState.CHECKED : null);
        }
        animate();
        if (onChange != null) onChange.run();
    }

    private void animate() {
        if (animation != null) animation.stop();
        float target = selected ? 1f : 0f;
        animation = new Timer(12, e -> {
            // Each 12 ms tick covers 35 % of the remaining distance. From 0 to 1 the gap shrinks
            // as 0.65^n and falls below 0.02 after 10 ticks, about 120 ms, after which position
            // snaps to the target.
            position += (target - position) * 0.35f;
            if (Math.abs(target - position) < 0.02f) {
                position = target;
                ((Timer) e.getSource()).stop();
            }
            repaint();
        });
        animation.start();
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleJComponent() {
                @Override public AccessibleRole getAccessibleRole() { return AccessibleRole.TOGGLE_BUTTON; }
                @Override public AccessibleStateSet getAccessibleStateSet() {
                    AccessibleStateSet states = super.getAccessibleStateSet();
                    // CHECKED is added here from the live state, which matches the values sent in
                    // setSelected's property change.
                    if (selected) states.add(AccessibleState.CHECKED);
                    return states;
                }
            };
        }
        return accessibleContext;
    }

    /**
     * The 4 extra pixels leave 2 px on each side for the focus halo.
     */
    @Override public Dimension getPreferredSize() { return new Dimension(W + 4, H + 4); }
    @Override public Dimension getMaximumSize() { return getPreferredSize(); }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Helper.antialiased(g);
        int x = 2, y = (getHeight() - H) / 2;

        Color off = AppTheme.uncovered();
        Color on = AppTheme.accent();
        Color track = blend(off, on, position);
        // When disabled, the track is drawn translucent.
        if (!isEnabled()) track = AppTheme.withAlpha(track, 90);
        if (isFocusOwner()) {
            g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 70));
            g2.fillRoundRect(x - 2, y - 2, W + 4, H + 4, H + 4, H + 4);
        }
        g2.setColor(track);
        g2.fillRoundRect(x, y, W, H, H, H);

        int knob = H - 4;
        // The knob travels W - knob - 4 = 16 px, so kx runs from 4 when off to 20 when on.
        int kx = x + 2 + Math.round((W - knob - 4) * position);
        // The dark disc drawn 1 px lower acts as a drop shadow under the white knob.
        g2.setColor(new Color(0, 0, 0, 40));
        g2.fillOval(kx, y + 3, knob, knob);
        g2.setColor(Color.WHITE);
        g2.fillOval(kx, y + 2, knob, knob);
        g2.dispose();
    }

    /**
     * Linear per-channel mix with alpha dropped: t = 0.5 between (0,0,0) and (200,100,50) gives
     * (100,50,25).
     */
    private static Color blend(Color a, Color b, float t) {
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }
}
