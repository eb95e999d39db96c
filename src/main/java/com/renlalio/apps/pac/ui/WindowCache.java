/*
 * The editor windows of the main window's editor desktop. saveState writes the edits that are
 * pending in their editors into the program sources, e.g. before the project is saved.
 */
package com.renlalio.apps.pac.ui;

import com.renlalio.apps.pac.editor.ladder.EditorFrame;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class WindowCache {

    private final JDesktopPane desktop;

    public WindowCache(JDesktopPane desktop) {
        this.desktop = desktop;
    }

    public void saveState() {
        for (JInternalFrame frame : desktop.getAllFrames()) {
            if (frame instanceof EditorFrame) {
                ((EditorFrame) frame).commit(false);
            }
        }
    }
}
