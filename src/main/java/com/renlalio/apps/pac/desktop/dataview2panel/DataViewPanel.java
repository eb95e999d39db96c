/*
 * The data view's panel: one shared instance, which takes the data view settings of the user
 * profile (column settings, the flag, the display format, style and mode) and redraws with them.
 */
package com.renlalio.apps.pac.desktop.dataview2panel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class DataViewPanel extends JPanel {

    private static DataViewPanel panel;

    private final Map<String, String> settings = new HashMap<>();
    private boolean flag;
    private String format;
    private String style;
    private String mode;

    public static JPanel getPanel() {
        if (panel == null) {
            panel = new DataViewPanel();
        }
        return panel;
    }

    public void applySettings(Map<String, String> newSettings) {
        settings.clear();
        settings.putAll(newSettings);
        repaint();
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        repaint();
    }

    public void setFormat(String format) {
        this.format = format;
        repaint();
    }

    public void setStyle(String style) {
        this.style = style;
        repaint();
    }

    public void setMode(String mode) {
        this.mode = mode;
        repaint();
    }
}
