/*
 * Shows a modeless dialog that reports the progress of a long-running operation and lets the user
 * ask to cancel it. The constructor builds the header, the scrolling log and the progress bar, and
 * stores the labels, text area and bar in fields that the update methods later change.
 * updateProgress, setProgress, setStatus and the show methods can be called from a worker thread,
 * because each one queues its Swing work to the event dispatch thread. Cancelling only sets a
 * flag, which the worker must poll through isCancelled and then stop on its own.
 */
package com.seltevel.covra.app.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ProgressDialog {
    
    /**
     * Every component field below is assigned while the constructor builds the panels, so it is
     * non-null by the time any public method runs.
     */
    private final JDialog dialog;
    private JTextArea progressArea;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JLabel emojiLabel;
    /**
     * Written on the event dispatch thread by the close button and read by worker threads through
     * isCancelled, so volatile is needed for the worker to see the change.
     */
    private volatile boolean cancelled = false;
    
    public ProgressDialog(JFrame parent, String title) {
        // The false makes the dialog modeless, so show() returns at once and the caller's thread
        // can go on with the work.
        dialog = new JDialog(parent, title, false);
        // The window's own close control does nothing, so the header ✕ button, with its
        // confirmation, is the only way for the user to cancel.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setSize(700, 500);
        dialog.setLocationRelativeTo(parent);
        
        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setBackground(AppTheme.background());
        
        mainPanel.add(createHeader(title), BorderLayout.NORTH);
        mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);
        
        dialog.setContentPane(mainPanel);
    }
    
    private JPanel createHeader(String title) {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(AppTheme.surface());
        header.setBorder(new EmptyBorder(20, 25, 20, 25));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        leftPanel.setBackground(AppTheme.surface());
        
        // The emoji label starts as the robot and is later swapped by updateEmoji as messages
        // arrive.
        emojiLabel = new JLabel("🤖");
        emojiLabel.setFont(AppTheme.font(28f));
        leftPanel.add(emojiLabel);
        
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(AppTheme.semibold(18f));
        titleLabel.setForeground(AppTheme.text());
        leftPanel.add(titleLabel);
        
        header.add(leftPanel, BorderLayout.WEST);
        
        JButton closeBtn = new JButton("✕");
        closeBtn.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        closeBtn.setBackground(AppTheme.surface());
        closeBtn.setForeground(AppTheme.textSecondary());
        closeBtn.setFocusPainted(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        closeBtn.setToolTipText("Cancel operation");
        closeBtn.addActionListener(e -> {
            // The dialog is the parent so the confirmation is centred over it; answering No or
            // closing the prompt leaves the operation running.
            int result = JOptionPane.showConfirmDialog(dialog,
                "Are you sure you want to cancel the operation?",
                "Confirm Cancel",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                // The flag is set before close() so a worker that polls isCancelled after the
                // dialog goes away still sees the cancellation.
                cancelled = true;
                close();
            }
        });
        closeBtn.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                closeBtn.setForeground(AppTheme.danger());
            }
            @Override
            public void mouseExited(MouseEvent e) {
                closeBtn.setForeground(AppTheme.textSecondary());
            }
        });
        header.add(closeBtn, BorderLayout.EAST);
        
        return header;
    }
    
    private JPanel createCenterPanel() {
        JPanel centerPanel = new JPanel(new BorderLayout(0, 15));
        centerPanel.setBackground(AppTheme.background());
        centerPanel.setBorder(new EmptyBorder(20, 25, 10, 25));
        
        statusLabel = new JLabel("Initializing...");
        statusLabel.setFont(AppTheme.font(14f));
        statusLabel.setForeground(AppTheme.accent());
        centerPanel.add(statusLabel, BorderLayout.NORTH);
        
        // A read-only log: each updateProgress call appends one timestamped line to it.
        progressArea = new JTextArea();
        progressArea.setEditable(false);
        progressArea.setFont(AppTheme.font(12.5f));
        progressArea.setBackground(AppTheme.surface());
        progressArea.setForeground(AppTheme.text());
        progressArea.setCaretColor(AppTheme.accent());
        progressArea.setLineWrap(true);
        progressArea.setWrapStyleWord(true);
        progressArea.setBorder(new EmptyBorder(15, 15, 15, 15));
        
        JScrollPane scrollPane = new JScrollPane(progressArea);
        scrollPane.setBorder(BorderFactory.createLineBorder(AppTheme.border(), 1));
        scrollPane.getViewport().setBackground(AppTheme.surface());
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        Helper.styleScrollBar(scrollPane);
        
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        
        return centerPanel;
    }
    
    private JPanel createBottomPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout(0, 15));
        bottomPanel.setBackground(AppTheme.background());
        bottomPanel.setBorder(new EmptyBorder(10, 25, 20, 25));
        
        progressBar = new JProgressBar();
        // The bar stays indeterminate until the first setProgress or showSuccess call gives it a
        // value.
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(false);
        progressBar.setPreferredSize(new Dimension(0, 8));
        progressBar.setBackground(AppTheme.surfaceAlt());
        progressBar.setForeground(AppTheme.accent());
        progressBar.setBorderPainted(false);
        bottomPanel.add(progressBar, BorderLayout.CENTER);
        
        return bottomPanel;
    }
    
    public void show() {
        dialog.setVisible(true);
    }
    
    /**
     * Only hides and releases the window. It does not set the cancelled flag, so a close triggered
     * by the caller is not treated as a cancellation.
     */
    public void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Does three things for each message: the status label gets a short phrase, the header emoji
     * is picked from keywords, and the full message is appended to the log with the local time,
     * for example "[14:03:07] Executing tap".
     */
    public void updateProgress(String message) {
        SwingUtilities.invokeLater(() -> {
            String shortStatus = extractStatusLabel(message);
            statusLabel.setText(shortStatus);
            updateEmoji(message);
            
            String timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            String formattedMessage = formatMessage(message);
            
            progressArea.append(String.format("[%s] %s\n", timestamp, formattedMessage));
            
            // Moving the caret to the end of the document scrolls the log so the newest line stays
            // in view.
            progressArea.setCaretPosition(progressArea.getDocument().getLength());
        });
    }
    
    /**
     * The first matching keyword wins, so the order of the checks matters: "Capturing state for
     * AI" gives the observing phrase and not the AI one. When nothing matches, a message longer
     * than 60 characters is cut to its first 57 plus "...", which is 60 in all.
     */
    private String extractStatusLabel(String message) {
        if (message.contains("Getting") || message.contains("Capturing")) {
            return "📸 Observing device state...";
        } else if (message.contains("Sending") && message.contains("AI")) {
            return "🧠 AI analyzing...";
        } else if (message.contains("Executing")) {
            return "⚡ Executing action...";
        } else if (message.contains("Waiting") || message.contains("settle")) {
            return "⏳ Waiting for response...";
        } else if (message.contains("Verifying")) {
            return "✓ Verifying action...";
        } else if (message.contains("Initializing")) {
            return "🚀 Initializing...";
        } else if (message.contains("Analysis") || message.contains("Analyzing")) {
            return "🔍 Analyzing code...";
        } else {
            return message.length() > 60 ? message.substring(0, 57) + "..." : message;
        }
    }
    
    /**
     * The checks are case-sensitive and the first match wins. Success beats error, so "Verifying
     * success" gives ✅, and "action failed" gives ❌ because "fail" is tested before "action". A
     * message with no keyword resets the emoji to the robot.
     */
    private void updateEmoji(String message) {
        String emoji = "🤖";
        
        if (message.contains("success") || message.contains("Success") || message.contains("✓")) {
            emoji = "✅";
        } else if (message.contains("error") || message.contains("Error") || message.contains("fail")) {
            emoji = "❌";
        } else if (message.contains("warning") || message.contains("Warning")) {
            emoji = "⚠️";
        } else if (message.contains("Executing") || message.contains("action")) {
            emoji = "⚡";
        } else if (message.contains("AI") || message.contains("decision")) {
            emoji = "🧠";
        } else if (message.contains("state") || message.contains("Observing")) {
            emoji = "👁️";
        }
        
        emojiLabel.setText(emoji);
    }
    
    private String formatMessage(String message) {
        return message;
    }
    
    /**
     * Leaves indeterminate mode and colours the bar by bands: 80 gives covered, 60 gives accent,
     * 30 gives warning and 10 gives danger. The bands use the raw argument, so a value below 0
     * still falls in the danger band.
     */
    public void setProgress(int percentage) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
            progressBar.setValue(percentage);
            
            if (percentage >= 75) {
                progressBar.setForeground(AppTheme.covered());
            } else if (percentage >= 50) {
                progressBar.setForeground(AppTheme.accent());
            } else if (percentage >= 25) {
                progressBar.setForeground(AppTheme.warning());
            } else {
                progressBar.setForeground(AppTheme.danger());
            }
        });
    }
    
    /**
     * Sets both the text and the colour of the status label. Later updateProgress calls replace
     * the text with their own phrase but keep this colour.
     */
    public void setStatus(String message, Color color) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(message);
            statusLabel.setForeground(color);
        });
    }
    
    /**
     * The ❌ prefix appears in the status text, and the emoji is set by passing a keyword that
     * updateEmoji maps to the same symbol. Like the other show methods, the UI work is queued to
     * the EDT after any progress updates queued before it.
     */
    public void showError(String message) {
        setStatus("❌ " + message, AppTheme.danger());
        SwingUtilities.invokeLater(() -> updateEmoji("error"));
    }
    
    /**
     * Besides the status text, this forces the bar to a full determinate 100 in the covered
     * colour, whatever setProgress last set.
     */
    public void showSuccess(String message) {
        setStatus("✅ " + message, AppTheme.covered());
        SwingUtilities.invokeLater(() -> {
            updateEmoji("success");
            progressBar.setIndeterminate(false);
            progressBar.setValue(100);
            progressBar.setForeground(AppTheme.covered());
        });
    }
    
    /**
     * The "warning" keyword makes updateEmoji choose the ⚠️ symbol, which matches the prefix in
     * the status text.
     */
    public void showWarning(String message) {
        setStatus("⚠️ " + message, AppTheme.warning());
        SwingUtilities.invokeLater(() -> updateEmoji("warning"));
    }
}
