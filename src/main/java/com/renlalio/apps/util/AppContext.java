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
