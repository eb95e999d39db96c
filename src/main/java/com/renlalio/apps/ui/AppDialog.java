/*
 * A button dialog owned by the window that holds a component (the main window when it is in
 * none), resizable, with a close button that Escape presses.
 */
package com.renlalio.apps.ui;

import com.renlalio.apps.util.AppContext;

import java.awt.Component;

import javax.swing.JButton;

public class AppDialog extends ButtonDialog {

    public AppDialog(Component owner, String title, boolean modal) {
        super(AppContext.getWindow(owner), title, modal, true);
    }

    public void addCloseButton(JButton button) {
        addButton(button);
        setCancelButton(button);
    }
}
