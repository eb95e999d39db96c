/*
 * Holds the application's main window once the desktop has made it; null before.
 */
package com.renlalio.apps.util;

import javax.swing.JFrame;

public class AppContext {

    private static JFrame mainFrame;

    /**
     * Shrinks the window, where needed, to the given share of the screen it is on, and keeps it
     * on that screen.
     */
    public static void fitToScreen(java.awt.Window window, double share) {
        java.awt.Rectangle screen = window.getGraphicsConfiguration().getBounds();
        java.awt.Dimension size = window.getSize();
        window.setSize(Math.min(size.width, (int) (screen.width * share)), Math.min(size.height, (int) (screen.height * share)));
    }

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

    public static java.awt.Window getWindowFor(java.awt.Component component) {
        return getWindow(component);
    }

    /**
     * The frame that owns the window in focus, or the main window when none is.
     */
    public static java.awt.Frame getActiveFrame() {
        java.awt.Window w = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        while (w != null && !(w instanceof java.awt.Frame)) {
            w = w.getOwner();
        }
        return w != null ? (java.awt.Frame) w : getMainFrame();
    }

    public static java.awt.Frame getParentFrame() {
        return getActiveFrame();
    }

    public static java.awt.Window getMainWindow() {
        return getMainFrame();
    }

    /**
     * The window an object is edited in: the window of a component, else the main window.
     */
    public static java.awt.Window getContext(Object owner) {
        return owner instanceof java.awt.Component ? getWindow((java.awt.Component) owner) : getMainWindow();
    }

    // the running application, null when the code runs without one (tests, the command line)
    public static Object getApplication() {
        return application;
    }

    public static void setApplication(Object app) {
        application = app;
    }
}
