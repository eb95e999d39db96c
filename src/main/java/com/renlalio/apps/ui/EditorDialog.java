/*
 * A modal dialog around an editing panel that brings its own buttons: the panel registers its
 * default and cancel buttons here, and marks the dialog applied when its changes were taken, so
 * the opener can tell OK from Cancel after showDialog returns.
 */
package com.renlalio.apps.ui;

import com.renlalio.apps.util.AppContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JComponent;

public class EditorDialog extends BaseDialog {

    private boolean applied;

    /**
     * The panel is made by the function, which is handed this dialog.
     */
    public EditorDialog(Component owner, String title, Function<EditorDialog, JComponent> panelFactory) {
        super(AppContext.getWindow(owner), title, true, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(panelFactory.apply(this), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Enter presses the button.
     */
    public void registerButton(JButton button) {
        registerDefaultButton(button);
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
