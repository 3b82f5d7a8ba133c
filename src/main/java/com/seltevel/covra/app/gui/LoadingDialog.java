/*
 * Shows a borderless, non-modal dialog with a fixed message and an indeterminate progress bar,
 * centered on the parent frame; callers call show to display it and close to dispose of it.
 */
package com.seltevel.covra.app.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A simple non-modal dialog displaying an indeterminate progress bar and a message.
 */
public class LoadingDialog {
    private final JDialog dialog;

    public LoadingDialog(JFrame parent) {
        // Non-modal, so show returns at once and the caller can carry on with its work while the
        // dialog is visible.
        dialog = new JDialog(parent, "Processing", false);
        // The window close request is ignored, so only close() dismisses the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setSize(350, 150);
        // Centers on the parent using the fixed size set just above, so setSize must come first.
        dialog.setLocationRelativeTo(parent);
        dialog.setUndecorated(true); // No standard OS title bar

        JPanel panel = new JPanel(new BorderLayout(0, 20));
        panel.setBackground(AppTheme.surface());
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(AppTheme.border(), 1),
                new EmptyBorder(30, 40, 30, 40)
        ));

        JLabel label = new JLabel("Analyzing with AI...");
        label.setFont(new Font("Segoe UI", Font.BOLD, 16));
        label.setForeground(AppTheme.text());
        label.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(label, BorderLayout.NORTH);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBackground(AppTheme.surfaceAlt());
        progressBar.setForeground(AppTheme.accent());
        progressBar.setBorderPainted(false);
        panel.add(progressBar, BorderLayout.CENTER);

        dialog.add(panel);
    }

    public void show() {
        dialog.setVisible(true);
    }

    public void close() {
        // Disposes of the dialog instead of just hiding it, releasing its window resources.
        dialog.dispose();
    }
}
