/*
 * The display docked in the desktop: one shared instance, which the user can hide while its dock
 * stays shown; redrawn when the profile's settings change.
 */
package unnamed;

import javax.swing.JPanel;

public class DockedDisplay extends JPanel {

    private static DockedDisplay instance;

    private boolean hidden;

    public static DockedDisplay getInstance() {
        if (instance == null) {
            instance = new DockedDisplay();
        }
        return instance;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void refreshDisplay() {
        revalidate();
        repaint();
    }
}
