/*
 * Renders the sidebar: captioned groups of custom-painted destination items in a scroll area, with
 * an overall coverage ring docked below. Items are registered in a LinkedHashMap keyed by id,
 * whose insertion order drives both the visual list and the menu-shortcut-plus-digit bindings.
 * Every way of choosing an item, whether mouse press, Enter or Space on a focused item, or a
 * shortcut anywhere in the window, funnels into selectItem, which records the shared selected id,
 * repaints all items and forwards the id to the callback. Badges and the overall percentage are
 * pushed in from outside and only trigger repaints.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.utils.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Left sidebar panel with all navigation destinations as clickable items, plus an
 * overall coverage summary.
 */
public class Navigation extends JPanel {

	/** One clickable destination in the sidebar. */
	private class NavItem extends JComponent {
		/** Key used to look the item up in {@link Navigation#navItems}. */
		final String id;
		/** Display label of the item. */
		final String label;
		/** Icon drawn for unselected items; {@link AppTheme#accent()}-recolored when selected. */
		final Icon icon, selectedIcon;
		/** Right-aligned badge, e.g. the coverage percentage. */
		String badge;
		/** Whether the mouse is hovering the item. */
		boolean hover;

		/**
		 * Builds both icon variants up front so painting only picks one; items take keyboard focus
		 * so Enter and Space can select them.
		 */
		NavItem(String id, String label, String iconName) {
			this.id = id;
			this.label = label;
			icon = AppTheme.icon(iconName, 18, AppTheme::textSecondary);
			selectedIcon = AppTheme.icon(iconName, 18, AppTheme::accent);
			setFocusable(true);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
			setPreferredSize(new Dimension(200, 36));
			addMouseListener(new MouseAdapter() {
				// Selection happens on press, not on release or click.
				public void mousePressed(MouseEvent e) { selectItem(id); }
				public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
				public void mouseExited(MouseEvent e) { hover = false; repaint(); }
			});
			addFocusListener(new FocusAdapter() {
				// Repaints on focus change because paintComponent draws the focus outline from
				// isFocusOwner.
				public void focusGained(FocusEvent e) { repaint(); }
				public void focusLost(FocusEvent e) { repaint(); }
			});
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)
						selectItem(id);
				}
			});
		}

		@Override
		public AccessibleContext getAccessibleContext() {
			// Created once and reused; later badge changes still show because the name is computed
			// on each call.
			if (accessibleContext == null) {
				accessibleContext = new AccessibleJComponent() {
					@Override
					public AccessibleRole getAccessibleRole() { return AccessibleRole.PUSH_BUTTON; }

					@Override
					public String getAccessibleName() {
						return label + (badge != null ? ", " + badge + " covered" : "");
					}
				};
			}
			return accessibleContext;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = Helper.antialiased(g);
			// Compares against the enclosing Navigation's selected id, which is why all items must
			// repaint whenever the selection moves.
			boolean isSelected = id.equals(selected);

			if (isSelected || hover) {
				g2.setColor(isSelected ? AppTheme.accentSoft() : AppTheme.surfaceHover());
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
			}
			if (isFocusOwner()) {
				g2.setColor(AppTheme.withAlpha(AppTheme.accent(), 140));
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
			}

			Icon ic = isSelected ? selectedIcon : icon;
			ic.paintIcon(this, g2, 12, (getHeight() - ic.getIconHeight()) / 2);

			// The badge is laid out first so its width can be taken out of the label's room.
			int badgeWidth = 0;
			if (badge != null) {
				g2.setFont(AppTheme.mono(11.5f));
				FontMetrics fm = g2.getFontMetrics();
				// 12 pixels of padding: the text starts 2 pixels into that slot and ends 10 pixels
				// from the right edge; e.g. a 30-pixel-wide badge reserves 42.
				badgeWidth = fm.stringWidth(badge) + 12;
				// accent-tinted badge when selected
				g2.setColor(isSelected ? AppTheme.accent() : AppTheme.textMuted());
				g2.drawString(badge, getWidth() - badgeWidth + 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
			}

			g2.setFont(isSelected ? AppTheme.semibold(13f) : AppTheme.font(13f));
			g2.setColor(isSelected ? AppTheme.text() : AppTheme.textSecondary());
			FontMetrics fm = g2.getFontMetrics();
			// The label starts at x = 40, past the 18-pixel icon at x = 12, and gets the width
			// minus 48 and the badge slot; on a 200-pixel item with a 42-pixel badge it has 110
			// pixels before truncation.
			Helper.drawTruncated(g2, label, 40, (getHeight() - fm.getHeight()) / 2 + fm.getAscent(),
				getWidth() - 48 - badgeWidth);
			g2.dispose();
		}
	}

	/** The coverage ring and percentage summary docked at the bottom of the sidebar. */
	private class OverallSummary extends JComponent {
		OverallSummary() {
			setPreferredSize(new Dimension(200, 74));
			setToolTipText("Statement coverage of the whole application");
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = Helper.antialiased(g);
			g2.setColor(AppTheme.surface());
			// The card starts 8 pixels down, leaving a gap above it inside the component's height.
			g2.fillRoundRect(0, 8, getWidth(), getHeight() - 8, 12, 12);
			g2.setColor(AppTheme.border());
			g2.drawRoundRect(0, 8, getWidth() - 1, getHeight() - 9, 12, 12);

			int ring = 40;
			// Centers the 40-pixel ring in the card area; at the preferred height of 74 that is y
			// = 8 + (66 - 40) / 2 = 21.
			int y = 8 + (getHeight() - 8 - ring) / 2;
			Helper.paintRing(g2, 12, y, ring, overallPercent, AppTheme.covered(), 5f);

			g2.setFont(AppTheme.semibold(15f));
			g2.setColor(AppTheme.text());
			// Text starts at x = 64, 12 pixels right of the ring, which spans x 12 to 52.
			g2.drawString(Helper.percent(overallPercent), 64, y + 18);
			g2.setFont(AppTheme.font(11.5f));
			g2.setColor(AppTheme.textMuted());
			Helper.drawTruncated(g2, overallDetail.isEmpty() ? "Statement coverage" : overallDetail,
				64, y + 35, getWidth() - 72);
			g2.dispose();
		}
	}

	/** Map of all nav items keyed by id. The order is also used to set up the menu-shortcut+number shortcuts. */
	private final Map<String, NavItem> navItems = new LinkedHashMap<>();
	/** Callback fired when an item is selected (id is passed in). */
	private final Consumer<String> onNavigation;

	/** Scrollable list of nav items. */
	private final JPanel items = Helper.transparent(null);

	/** Id of the currently selected item. */
	private String selected;

	/** Most recent overall statement-coverage percentage (drives the summary ring). */
	private double overallPercent;
	/** Short label rendered beside the overall ring; "Statement coverage" is shown when empty. */
	private String overallDetail = "";

	public Navigation(Consumer<String> onNavigation, boolean sourceAvailable) {
		super(new BorderLayout());
		this.onNavigation = onNavigation;
		setOpaque(false);
		// Fixed 244-pixel width; the zero height leaves the vertical size to the parent layout.
		setPreferredSize(new Dimension(244, 0));
		setBorder(Helper.line(0, 0, 0, 1, 14, 10, 12, 10));

		buildNavigation(sourceAvailable);
	}

	/** Builds the Overview / Coverage groups, the overall summary, and the shortcuts. */
	private void buildNavigation(boolean sourceAvailable) {
		items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));

		addCaption("Overview");
		addNavItem("dashboard", "Dashboard", "dashboard");
		addNavItem("graph", "Transition graph", "graph");
		// The source item exists only when source is available, which shifts every later shortcut
		// digit by one.
		if (sourceAvailable) addNavItem("source", "Source code", "source");
		items.add(Box.createVerticalStrut(14));

		addCaption("Coverage");
		for (String metric : Constants.METRICS)
			addNavItem(metric, AppTheme.metricLabel(metric), metric);

		add(Helper.scroll(items), BorderLayout.CENTER);
		add(new OverallSummary(), BorderLayout.SOUTH);

		// Only the first nine items in map order get shortcuts, bound to digits 1 to 9; e.g. with
		// source available the first metric gets digit 4, otherwise 3.
		int index = 1;
		for (String id : navItems.keySet()) {
			if (index > 9) break;
			// Adding index to VK_0 works because the digit key codes are consecutive, so index 1
			// yields VK_1.
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_0 + index, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
			navItems.get(id).setToolTipText(navItems.get(id).label + "  (" + Bar.shortcut(String.valueOf(index)) + ")");
			// WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever focus is in the window, not
			// only inside the sidebar.
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ks, "nav-" + id);
			getActionMap().put("nav-" + id, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) { selectItem(id); }
			});
			index++;
		}
	}

	private void addCaption(String text) {
		JLabel caption = Helper.caption(text);
		caption.setBorder(Helper.padding(4, 12, 6, 0));
		caption.setAlignmentX(LEFT_ALIGNMENT);
		items.add(caption);
	}

	private void addNavItem(String id, String label, String icon) {
		NavItem item = new NavItem(id, label, icon);
		item.setAlignmentX(LEFT_ALIGNMENT);
		navItems.put(id, item);
		items.add(item);
		items.add(Box.createVerticalStrut(2));
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Fills the background itself because the panel is non-opaque; the children are painted on
		// top afterwards.
		g.setColor(AppTheme.sidebar());
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/** Marks {@code id} as selected and notifies the navigation callback; unknown ids are ignored. */
	public void selectItem(String id) {
		// Unknown ids leave both the selection and the callback untouched.
		if (!navItems.containsKey(id)) return;
		selected = id;
		// Every item repaints so the previously selected one loses its highlight.
		navItems.values().forEach(Component::repaint);
		// The callback fires even when id was already the selected item.
		onNavigation.accept(id);
	}

	/** Currently selected item id, or {@code null} if nothing has been chosen yet. */
	public String getSelected() {
		return selected;
	}

	/** Sets (or clears) the right-aligned badge on a nav item and repaints it if it changed. */
	public void setBadge(String id, String text) {
		NavItem item = navItems.get(id);
		// Skips the repaint when the badge text is unchanged; null clears the badge and gives its
		// width back to the label.
		if (item != null && !Objects.equals(item.badge, text)) {
			item.badge = text;
			item.repaint();
		}
	}

	/** Updates the overall summary ring. {@code detail} is the short label
	 * rendered beside it. */
	public void setOverall(double percent, String detail) {
		this.overallPercent = percent;
		this.overallDetail = detail;
		// Repaints the whole sidebar, which includes the summary component.
		repaint();
	}
}
