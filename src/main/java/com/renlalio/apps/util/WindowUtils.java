/*
 * Window helpers for dialogs: the main window they belong to is the one AppContext holds.
 */
package com.renlalio.apps.util;

import javax.swing.JFrame;

public class WindowUtils {

    public static JFrame getMainFrame() {
        return AppContext.getMainFrame();
    }
}
