/*
 * Window helpers for dialogs: the main window they belong to is the one AppContext holds.
 */
package com.renlalio.apps.util;

import javax.swing.JFrame;

public class WindowUtils {

    public static JFrame getMainFrame() {
        return AppContext.getMainFrame();
    }

    /** The window a message should be shown over: the active one, else the main window. */
    public static java.awt.Window getDialogParent() {
        java.awt.Window active = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return active != null ? active : getMainFrame();
    }

    /** The window that holds the component, the main window when it is null or in none. */
    public static java.awt.Window getOwner(java.awt.Component component) {
        return AppContext.getWindow(component);
    }
}
