/*
 * Shows modal JOptionPane dialogs titled "CovRA": plain information and error messages, and a
 * two-button confirmation that reports whether the first button was chosen.
 */
package com.seltevel.covra.app.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Modal message and confirmation dialogs centred on a parent component. */
public final class DialogHelper {

    private DialogHelper() {}

    public static void showInfo(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "CovRA", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "CovRA", JOptionPane.ERROR_MESSAGE);
    }

    /** Asks with an action button and Cancel; true when the user picks the action. */
    public static boolean confirm(Component parent, String title, String message, String actionLabel) {
        Object[] options = {actionLabel, "Cancel"};
        // The action button is option 0 and the default choice; Cancel returns 1 and closing the
        // window returns -1, so both of those give false.
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
    }
}
