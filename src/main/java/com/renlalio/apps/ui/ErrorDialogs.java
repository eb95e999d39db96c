/*
 * Shows error messages to the user. Without a display (a headless run) the message goes to the log
 * instead of a dialog.
 */
package com.renlalio.apps.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import unnamed.ErrorLogger;

public class ErrorDialogs {

    public static void showError(Component parent, String message, String title) {
        if (GraphicsEnvironment.isHeadless()) {
            ErrorLogger.logWarning(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
