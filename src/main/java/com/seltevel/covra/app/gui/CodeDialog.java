package com.seltevel.covra.app.gui;

import com.seltevel.covra.app.utils.CodeManager;
import com.seltevel.covra.app.utils.CoverageModel;
import com.seltevel.covra.app.utils.Names;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/** Opens the decompiled source of an item in its own window. */
public class CodeDialog {
    private CodeDialog() {}

    /**
     * @param target a method signature or a qualified class name
     * @return the viewer shown in the dialog
     */
    public static CodeViewer show(JFrame parent, CodeManager codeManager, CoverageModel model,
                                  String target, Runnable onClose) {
        // The title uses the top-level class, so an inner class or a method opens under its outer
        // class's simple name. The false flag makes the dialog non-modal.
        JDialog dialog = new JDialog(parent,
                Names.simpleName(Names.topLevelClass(className(target))) + " — decompiled source", false);
        dialog.setIconImages(AppTheme.appIcons());
        dialog.setSize(1040, 780);
        dialog.setLocationRelativeTo(parent);

        CodeViewer viewer = new CodeViewer(codeManager, model, null);
        // A target starting with "<" is handled as a method signature and becomes the focus
        // method; class names focus nothing.
        viewer.showClass(className(target), target.startsWith("<") ? target : null);
        dialog.setContentPane(viewer);

        // Escape and the window's close button dispose the dialog, which fires windowClosed and
        // runs onClose.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getRootPane().registerKeyboardAction(
                e -> dialog.dispose(),
                KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (onClose != null) onClose.run();
            }
        });
        // The dialog is non-modal, so this returns at once and the caller gets the live viewer.
        dialog.setVisible(true);
        return viewer;
    }

    /**
     * Signatures are resolved to their class as a "methods" item.
     */
    private static String className(String target) {
        return target.startsWith("<") ? Names.classOf("methods", target) : target;
    }
}
