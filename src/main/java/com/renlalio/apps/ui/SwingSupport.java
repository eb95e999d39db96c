/*
 * Swing support that the start loads ahead of the desktop.
 */
package com.renlalio.apps.ui;

public class SwingSupport {
}
