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

    private static Object application;

    /**
     * The window that holds the component, or the main window when it is in none.
     */
    public static java.awt.Window getWindow(java.awt.Component component) {
        java.awt.Window w = component == null ? null
                : component instanceof java.awt.Window ? (java.awt.Window) component
                : javax.swing.SwingUtilities.getWindowAncestor(component);
        return w != null ? w : getMainWindow();
    }

    public static java.awt.Window getMainWindow() {
        return getMainFrame();
    }

    // the running application, null when the code runs without one (tests, the command line)
    public static Object getApplication() {
        return application;
    }

    public static void setApplication(Object app) {
        application = app;
    }
}
