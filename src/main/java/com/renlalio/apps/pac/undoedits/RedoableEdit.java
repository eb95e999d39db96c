/*
 * An undo edit whose undo and redo change what the editors show: once it is applied either way it
 * tells the views, which then redraw from the model.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.pac.view.EventBus;
import com.renlalio.apps.pac.view.ViewEvents;

public interface RedoableEdit {

    /**
     * Posts an EDITED event for this edit, to be called at the end of its undo and redo.
     */
    default void notifyEditApplied() {
        EventBus.post(new ViewEvents.EditEvent(ViewEvents.EditEvent.Kind.EDITED, this));
    }
}
