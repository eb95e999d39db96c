/*
 * Shows error messages to the user. Without a display (a headless run) the message goes to the log
 * instead of a dialog.
 */
package com.renlalio.apps.ui;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import unnamed.Diagnostics;
import unnamed.ErrorLogger;
import unnamed.ParseResult;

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

    /** The same as showConfirm. */
    public static int showConfirmDialog(Component parent, String message, String title, int optionType) {
        return showConfirm(parent, message, title, optionType);
    }

    /**
     * The index of the option chosen; without a screen, that of the initial value.
     */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
            javax.swing.Icon icon, Object[] options, Object initialValue) {
        if (GraphicsEnvironment.isHeadless()) {
            ErrorLogger.logWarning(title + ": " + message);
            return options == null ? JOptionPane.CLOSED_OPTION : java.util.Arrays.asList(options).indexOf(initialValue);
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

    /**
     * A check context for a program module: the project's own, or for a UDI definition one under
     * the current project's.
     */
    public static ParseResult createParseResult(AssignmentTarget module) {
        if (module instanceof AdcProject project) {
            return new ParseResult(project);
        }
        return new ParseResult(new ParseResult(AdcSystem.getProject()), module, new LinkedHashMap<>());
    }

    /**
     * Lists the checker's messages in one error box, each led by where it points: its rung and
     * column in a ladder program, or its line in a text; lines and rungs are counted from 1.
     */
    public static void showErrors(Component parent, List<? extends Diagnostics> errors, boolean rungs, boolean columns,
            boolean lines) {
        String text = errors.stream().map(d -> {
            int[] position = d.getPosition();
            if (position == null || position.length == 0 || !(rungs || lines)) {
                return d.getMessage();
            }
            String place = (rungs ? "Rung " : "Line ") + (position[0] + 1);
            if (columns && position.length > 1) {
                place += ", column " + (position[1] + 1);
            }
            return place + ": " + d.getMessage();
        }).collect(Collectors.joining("\n"));
        showError(parent, "The program contains the following errors.\n" + text, "Errors");
    }
}
