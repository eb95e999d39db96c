/*
 * An editor shown in an editor frame: it redraws itself from its program source (update, repaint)
 * and writes its pending edits back to it (commit).
 */
package com.renlalio.apps.pac.editor;

import com.renlalio.apps.pac.desktop.DesktopPanel;

public interface CommittableEditor {

    void update();

    void repaint();

    /**
     * Writes pending edits into the program source; false when they could not be taken.
     */
    boolean commit(Boolean simulate);

    /**
     * The strip of tool buttons and notices the editor shows across its top.
     */
    DesktopPanel getDesktopPanel();

    /**
     * Takes back the editor's registrations when it is closed for good.
     */
    void destruct();
}
