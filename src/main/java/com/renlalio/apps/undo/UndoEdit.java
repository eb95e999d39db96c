/*
 * One step that UndoManager can take back and do again. An edit starts not done; redo does it and
 * undo takes it back, and subclasses do their work around the calls to super. Before a pass over
 * the history UndoManager hands every edit of the step the same two sets through prepareRedo or
 * prepareUndo, so edits that act on the same object can agree on who does what in that pass.
 */
package com.renlalio.apps.undo;

import java.util.Set;

public abstract class UndoEdit {

    /**
     * The forward side of an edit given as a lambda.
     */
    @FunctionalInterface
    public interface RedoAction {
        void redo();
    }

    /**
     * The backward side of an edit given as a lambda.
     */
    @FunctionalInterface
    public interface UndoAction {
        void undo();
    }

    private boolean done = false;

    /**
     * True after redo and false after undo; an edit that is already done when it is added to
     * UndoManager is recorded without being done a second time.
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Does the edit the first time, when it is significant; the caller hands it to UndoManager
     * only when this reports that it was done. Returns false, doing nothing, when it would change
     * nothing.
     */
    public boolean execute() {
        if (!isSignificant()) {
            return false;
        }
        redo();
        return true;
    }

    public void redo() {
        done = true;
    }

    /**
     * Does the edit the first time; UndoManager.addEdit then records it without doing it again.
     */
    public void perform() {
        redo();
    }

    public void undo() {
        done = false;
    }

    /**
     * An edit that changes nothing is not significant; UndoManager.addEdit neither does nor
     * records it.
     */
    public boolean isSignificant() {
        return true;
    }

    /**
     * Called before a redo pass that includes this edit; the sets are shared by all edits of the
     * pass. Edits that have nothing to agree on keep this as it is.
     */
    protected void prepareRedo(Set<Object> statuses, Set<Object> forces) {
    }

    /**
     * Called before an undo pass that includes this edit, like prepareRedo.
     */
    protected void prepareUndo(Set<Object> statuses, Set<Object> forces) {
    }
}
