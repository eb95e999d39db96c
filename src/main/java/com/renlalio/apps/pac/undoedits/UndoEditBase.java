/*
 * Base of the application's own undo edits: execute does the edit the first time, and the caller
 * hands it to UndoManager only when execute reports that it was done.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.undo.UndoEdit;

public abstract class UndoEditBase extends UndoEdit {

    /**
     * Does the edit when it is significant. Returns false, doing nothing, when it would change
     * nothing.
     */
    public boolean execute() {
        if (!isSignificant()) {
            return false;
        }
        redo();
        return true;
    }
}
