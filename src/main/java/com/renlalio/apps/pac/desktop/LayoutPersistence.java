/*
 * Saves and restores the layout of the desktop: the main window's position, size and state, as a
 * properties file, in XML when asked to.
 */
package com.renlalio.apps.pac.desktop;

import com.renlalio.apps.util.AppContext;

import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JFrame;

import unnamed.ErrorLogger;

public class LayoutPersistence {

    private final Properties layout = new Properties();
    private boolean xmlFormat;

    public void setXmlFormat(boolean xmlFormat) {
        this.xmlFormat = xmlFormat;
    }

    /**
     * Takes the main window's current layout, when there is a window, and writes the layout.
     */
    public void saveLayoutDataToFile(String path) {
        JFrame frame = AppContext.getMainFrame();
        if (frame != null) {
            Rectangle b = frame.getBounds();
            layout.setProperty("x", String.valueOf(b.x));
            layout.setProperty("y", String.valueOf(b.y));
            layout.setProperty("width", String.valueOf(b.width));
            layout.setProperty("height", String.valueOf(b.height));
            layout.setProperty("state", String.valueOf(frame.getExtendedState()));
        }
        try (OutputStream out = new FileOutputStream(path)) {
            if (xmlFormat) {
                layout.storeToXML(out, "layout");
            } else {
                layout.store(out, "layout");
            }
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reads a layout written by saveLayoutDataToFile, in either format, and gives it to the main
     * window when there is one.
     */
    public void loadLayoutDataFromFile(String path) {
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            if (path.toLowerCase().endsWith(".xml")) {
                read.loadFromXML(in);
            } else {
                read.load(in);
            }
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
            return;
        }
        layout.clear();
        layout.putAll(read);
        JFrame frame = AppContext.getMainFrame();
        if (frame != null && layout.containsKey("width")) {
            frame.setBounds(Integer.parseInt(layout.getProperty("x")), Integer.parseInt(layout.getProperty("y")),
                    Integer.parseInt(layout.getProperty("width")), Integer.parseInt(layout.getProperty("height")));
            frame.setExtendedState(Integer.parseInt(layout.getProperty("state", "0")));
        }
    }
}
