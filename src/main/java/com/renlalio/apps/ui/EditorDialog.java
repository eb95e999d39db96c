/*
 * A modal dialog around an editing panel that brings its own buttons: the panel registers its
 * default and cancel buttons here, and marks the dialog applied when its changes were taken, so
 * the opener can tell OK from Cancel after showDialog returns.
 */
package com.renlalio.apps.ui;

import com.renlalio.apps.util.AppContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class EditorDialog extends JDialog {

    private boolean applied;

    /**
     * The panel is made by the function, which is handed this dialog.
     */
    public EditorDialog(Component owner, String title, Function<EditorDialog, JComponent> panelFactory) {
        super(AppContext.getWindow(owner), title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(panelFactory.apply(this), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Enter presses the button.
     */
    public void registerButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    /**
     * Escape presses the button.
     */
    public void registerCancelButton(JButton button) {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button.doClick();
            }
        });
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    /**
     * Shows the dialog until it is closed; true when the panel's changes were applied.
     */
    public boolean showDialog() {
        setVisible(true);
        return applied;
    }
}
