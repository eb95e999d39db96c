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

    public static void showMessage(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.PLAIN_MESSAGE);
    }

    public static void showWarning(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(Component parent, String message, String title) {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Yes or No; 0 for Yes. Without a screen the answer is No.
     */
    public static int showConfirm(Component parent, String message, String title, int optionType) {
        if (GraphicsEnvironment.isHeadless()) {
            ErrorLogger.logWarning(title + ": " + message);
            return JOptionPane.NO_OPTION;
        }
        return JOptionPane.showConfirmDialog(parent, message, title, optionType == 0 ? JOptionPane.YES_NO_OPTION : optionType);
    }

    /**
     * The index of the option chosen; without a screen, that of the initial value.
     */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
            javax.swing.Icon icon, Object[] options, Object initialValue) {
        if (GraphicsEnvironment.isHeadless()) {
            ErrorLogger.logWarning(title + ": " + message);
            return java.util.Arrays.asList(options).indexOf(initialValue);
        }
        return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
    }

    public static int showOptions(Component parent, String message, String title, int optionType, int messageType,
            javax.swing.Icon icon, String[] options, String initialValue) {
        return showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
    }

    private static void show(Component parent, String message, String title, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            ErrorLogger.logWarning(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, type);
    }
}
