/*
 * Holds the application's main window once the desktop has made it; null before.
 */
package com.renlalio.apps.util;

import javax.swing.JFrame;

public class AppContext {

    private static JFrame mainFrame;

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    public static void setMainFrame(JFrame frame) {
        mainFrame = frame;
    }
}
