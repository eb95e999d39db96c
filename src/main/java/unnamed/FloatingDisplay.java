/*
 * The display that floats over the desktop: one shared instance, redrawn when the profile's
 * settings change.
 */
package unnamed;

import javax.swing.JPanel;

public class FloatingDisplay extends JPanel {

    private static FloatingDisplay instance;

    public static FloatingDisplay getInstance() {
        if (instance == null) {
            instance = new FloatingDisplay();
        }
        return instance;
    }

    public void refreshDisplay() {
        revalidate();
        repaint();
    }
}
