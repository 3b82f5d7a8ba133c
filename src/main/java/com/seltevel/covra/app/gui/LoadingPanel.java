/*
 * Shows analysis progress as a centered card with one row per pipeline step, a running elapsed
 * clock and a hidden error area. The constructor builds a StepRow for every AnalysisPipeline.Step
 * in enum order and keeps them in an EnumMap, so started, progress, finished and skipped can look
 * up any step. Each row moves from pending to running and then to done, skipped or failed,
 * swapping a spinner for a status icon and timing itself from the moment it started. A Swing timer
 * updates the clock until failed or stop halts it; failed also reveals the error text and the back
 * button.
 */
package com.seltevel.covra.app.gui;

import com.seltevel.covra.session.AnalysisPipeline;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Timer;

/** The analysis pipeline view: step statuses with spinners, progress and timings. */
public class LoadingPanel extends JPanel {
	/** Per-step visual state. */
	private enum State { PENDING, RUNNING, DONE, SKIPPED, FAILED }

	/** One of the pipeline rows. */
	private static class StepRow extends JPanel {
		/** Status icon shown whenever the step is not running. */
		private final JLabel icon = new JLabel(AppTheme.icon("circle", 18, AppTheme::uncovered));
		/**
		 * Step title; its color and weight are restyled through the FlatLaf.style client property
		 * as the state changes.
		 */
		private final JLabel label;
		/**
		 * Right-aligned text: the percentage while the step reports progress, then the outcome
		 * text and duration.
		 */
		private final JLabel detail = Helper.muted("");
		/**
		 * Hidden until the first setProgress call, and hidden again by any non-running state.
		 */
		private final JProgressBar bar = new JProgressBar(0, 100);
		/** Container swapped between a spinner and the status icon. */
		private final JPanel iconHolder = Helper.transparent(new BorderLayout());
		/** The spinner shown while the step runs. */
		private Spinner spinner;
		/** When the step started, to report its duration. */
		private long startedAt;
		/** The row's current visual state. */
		State state = State.PENDING;

		StepRow(String title) {
			super(new BorderLayout(14, 0));
			setOpaque(false);
			setBorder(Helper.padding(7, 0, 7, 0));
			label = Helper.label(title, AppTheme.font(13.5f), "Covra.textMuted");
			iconHolder.setPreferredSize(new Dimension(20, 20));
			iconHolder.add(icon);
			add(iconHolder, BorderLayout.WEST);

			JPanel center = Helper.transparent(new BorderLayout(0, 6));
			center.add(label, BorderLayout.NORTH);
			bar.setVisible(false);
			bar.setPreferredSize(new Dimension(100, 4));
			center.add(bar, BorderLayout.SOUTH);
			add(center, BorderLayout.CENTER);
			add(detail, BorderLayout.EAST);
			// Caps the row height so the card's vertical BoxLayout does not stretch rows to fill
			// extra space.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		}

		/**
		 * Shows the bar and percentage without changing the state; the label shows percent exactly
		 * as given.
		 */
		void setProgress(int percent) {
			bar.setVisible(true);
			bar.setValue(percent);
			detail.setText(percent + "%");
		}

		void set(State state, String text) {
			this.state = state;
			iconHolder.removeAll();
			// Entering RUNNING records the start time and puts a fresh spinner in place of the
			// icon; the detail text is left as it was.
			if (state == State.RUNNING) {
				startedAt = System.currentTimeMillis();
				spinner = new Spinner(18);
				iconHolder.add(spinner);
				label.putClientProperty("FlatLaf.style", "foreground: $Covra.text; font: $semibold.font");
			} else {
				switch (state) {
					case DONE -> icon.setIcon(AppTheme.icon("check-circle", 18, AppTheme::covered));
					case FAILED -> icon.setIcon(AppTheme.icon("warning", 18, AppTheme::danger));
					default -> icon.setIcon(AppTheme.icon("circle", 18, AppTheme::textMuted));
				}
				iconHolder.add(icon);
				label.putClientProperty("FlatLaf.style", "foreground: $"
					+ (state == State.SKIPPED ? "Covra.textMuted" : "Covra.text"));
				bar.setVisible(false);
				// startedAt stays 0 for a row that never ran, so its duration counts as 0.
				// Durations under a second are not shown; e.g. 2345 ms becomes "2.3s", and with
				// text "12 classes" the detail reads "12 classes  ·  2.3s".
				long took = startedAt > 0 ? System.currentTimeMillis() - startedAt : 0;
				String time = took >= 1000 ? String.format(Locale.US, "%.1fs", took / 1000.0) : "";
				detail.setText(text == null ? time : (time.isEmpty() ? text : text + "  ·  " + time));
			}
			// Relayout is needed because the icon holder's child was replaced.
			revalidate();
			repaint();
		}
	}

	/**
	 * Holds a row for every step, filled in the constructor, so the lookups in the public methods
	 * below never return null.
	 */
	private final Map<AnalysisPipeline.Step, StepRow> rows = new EnumMap<>(AnalysisPipeline.Step.class);
	private final JLabel title = Helper.title("Preparing your session");
	private final JTextArea subtitle = Helper.paragraph("", AppTheme.font(13f), "Covra.textSecondary");
	private final JLabel elapsed = Helper.label("00:00", AppTheme.mono(12.5f), "Covra.textMuted");
	private final JPanel errorPanel = Helper.transparent(new BorderLayout(0, 12));
	private final JTextArea errorText = Helper.paragraph("", AppTheme.font(13f), "Covra.danger");
	/**
	 * Reference point for the elapsed clock, taken when the panel is created rather than when the
	 * first step starts.
	 */
	private final long start = System.currentTimeMillis();
	/** Ticks the elapsed clock every half second. */
	private final Timer timer;

	/** @param onBack called when the user chooses to return after a failure */
	public LoadingPanel(String appName, Runnable onBack) {
		super(new GridBagLayout());
		setOpaque(false);

		Helper.Surface card = new Helper.Surface(null);
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBorder(Helper.padding(28, 32, 28, 32));

		JPanel head = Helper.transparent(new BorderLayout(16, 0));
		head.add(new JLabel(AppTheme.logo(48)), BorderLayout.WEST);
		subtitle.setText("Analyzing " + appName + ". This happens once per APK: "
			+ "later sessions on the same APK reuse the results.");
		head.add(Helper.stack(4, title, subtitle), BorderLayout.CENTER);
		head.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.add(head);
		card.add(Box.createVerticalStrut(22));

		for (AnalysisPipeline.Step step : AnalysisPipeline.Step.values()) {
			StepRow row = new StepRow(step.title);
			rows.put(step, row);
			row.setAlignmentX(Component.LEFT_ALIGNMENT);
			card.add(row);
		}

		card.add(Box.createVerticalStrut(16));
		JPanel footer = Helper.transparent(new BorderLayout());
		footer.add(Helper.muted("Large applications can take a few minutes."), BorderLayout.WEST);
		footer.add(elapsed, BorderLayout.EAST);
		footer.setAlignmentX(Component.LEFT_ALIGNMENT);
		card.add(footer);

		errorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		errorPanel.setBorder(Helper.padding(18, 0, 0, 0));
		errorPanel.add(errorText, BorderLayout.CENTER);
		JPanel buttons = Helper.transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// The button only runs onBack; the panel itself does nothing else on that click.
		buttons.add(Helper.primaryButton("Back to session setup", null, e -> onBack.run()));
		errorPanel.add(buttons, BorderLayout.SOUTH);
		errorPanel.setVisible(false);
		card.add(errorPanel);

		// Pins the width at 620 so the GridBagLayout centers a fixed-width card; the height is the
		// content's own plus 40 pixels of slack.
		card.setPreferredSize(new Dimension(620, card.getPreferredSize().height + 40));
		add(card);
		// Fires on the Swing event thread every 500 ms, showing the time since the panel was
		// created.
		timer = new Timer(500,
			e -> elapsed.setText(Helper.duration(System.currentTimeMillis() - start)));
		timer.start();
	}

	public void started(AnalysisPipeline.Step step) {
		rows.get(step).set(State.RUNNING, null);
	}

	public void progress(AnalysisPipeline.Step step, int percent) {
		rows.get(step).setProgress(percent);
	}

	public void finished(AnalysisPipeline.Step step, String detail) {
		rows.get(step).set(State.DONE, detail);
	}

	public void skipped(AnalysisPipeline.Step step, String reason) {
		rows.get(step).set(State.SKIPPED, reason);
	}

	/** Stops the clock, marks running steps as failed and shows the message with a way back. */
	public void failed(String message) {
		// Halted first so the clock freezes at the moment of failure.
		timer.stop();
		title.setText("The analysis failed");
		// Only running rows turn FAILED; pending rows keep their plain circle and finished or
		// skipped rows keep their result.
		for (StepRow row : rows.values())
			if (row.state == State.RUNNING) row.set(State.FAILED, null);
		errorText.setText(message);
		errorPanel.setVisible(true);
		// The card's height was fixed without the error panel: grow it by the panel, wrapped at the card's width.
		JPanel card = (JPanel) getComponent(0);
		Dimension size = card.getPreferredSize();
		errorText.setSize(size.width - card.getInsets().left - card.getInsets().right, 1);
		card.setPreferredSize(new Dimension(size.width, size.height + errorPanel.getPreferredSize().height));
		revalidate();
	}

	/**
	 * Lets the owner halt the clock when the panel is left without a failure; otherwise the timer
	 * keeps firing.
	 */
	public void stop() { timer.stop(); }
}
