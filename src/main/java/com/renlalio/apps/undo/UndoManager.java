/*
 * The application's undo history. addEdit does an edit that is not done yet and records it; edits
 * made between beginCompound and endCompound are gathered into one step, and compounds nest. A
 * compound ended with false is taken back at once: its edits are undone in reverse order and
 * nothing is recorded. undo and redo walk the history one step at a time. While undo is disabled
 * edits are still done but no step is recorded, and while a step is being undone or redone the
 * edits that its own actions add are done without being recorded.
 */
package com.renlalio.apps.undo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;

public class UndoManager {

    private static boolean enabled = true;
    private static boolean replaying = false;
    private static final Deque<UndoEdit> undoSteps = new ArrayDeque<>();
    private static final Deque<UndoEdit> redoSteps = new ArrayDeque<>();
    private static final Deque<CompoundEdit> openCompounds = new ArrayDeque<>();

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * Does the edit unless it is done already, then records it. Returns false, recording
     * nothing, when the edit is not significant or when its redo refuses with
     * CannotRedoException; in that case the edit is undone again, so a check that fails after
     * the change leaves the old state. Any other exception is passed on.
     */
    public static boolean addEdit(UndoEdit edit) {
        if (!edit.isSignificant()) {
            return false;
        }
        if (!edit.isDone()) {
            try {
                doEdit(edit);
            } catch (CannotRedoException refused) {
                return false;
            }
        }
        record(edit);
        return true;
    }

    /**
     * Like addEdit, for edits that mark a point in the history (such as the start and end of a
     * batch of tag changes): they are recorded whether or not they count as significant.
     */
    public static void postEdit(UndoEdit edit) {
        if (!edit.isDone()) {
            doEdit(edit);
        }
        record(edit);
    }

    /**
     * Adds an edit made of two actions; either may be null, and then that direction does nothing.
     */
    public static void addActionEdit(UndoEdit.RedoAction redoAction, UndoEdit.UndoAction undoAction) {
        addEdit(new ActionEdit(redoAction, undoAction));
    }

    public static void beginCompound() {
        openCompounds.push(new CompoundEdit(null));
    }

    /**
     * The name is what the step is called, e.g. "setIOAddress".
     */
    public static void beginNamedCompound(String name) {
        openCompounds.push(new CompoundEdit(name));
    }

    /**
     * Closes the innermost compound. With allow true its edits become one step of the enclosing
     * compound or of the history (an empty compound is dropped); with false they are undone in
     * reverse order and dropped.
     */
    public static void endCompound(boolean allow) {
        CompoundEdit compound = openCompounds.pop();
        if (!allow) {
            compound.undo();
        } else if (!compound.edits.isEmpty()) {
            record(compound);
        }
    }

    /**
     * Closes the innermost compound and keeps its edits.
     */
    public static void finishCompound() {
        endCompound(true);
    }

    public static void beginCompoundEdit() {
        beginCompound();
    }

    public static void endCompoundEdit() {
        endCompound(true);
    }

    /**
     * Closes the innermost compound, keeping its edits when valid and taking them back otherwise.
     */
    public static void endCompoundEdit(boolean valid) {
        endCompound(valid);
    }

    /**
     * Closes the innermost compound and takes back what was done in it.
     */
    public static void cancelCompoundEdit() {
        endCompound(false);
    }

    /**
     * Opens a named step (e.g. "Compile Project"); endEdit keeps what was done in it and
     * cancelEdit takes it back.
     */
    public static void startEdit(String name) {
        beginNamedCompound(name);
    }

    public static void endEdit() {
        endCompound(true);
    }

    public static void cancelEdit() {
        endCompound(false);
    }

    /**
     * The step the history ends with (the one undo would take back), null when there is none.
     */
    public static Object lastStep() {
        return undoSteps.peek();
    }

    /**
     * Opens a group: what is added until endGroup, commit or rollback becomes one step.
     */
    public static void beginGroup() {
        beginCompound();
    }

    public static void endGroup() {
        endCompound(true);
    }

    public static void startGroup() {
        beginCompound();
    }

    /**
     * Closes the innermost group and takes back what was done in it.
     */
    public static void cancelGroup() {
        endCompound(false);
    }

    /**
     * Closes the innermost group and keeps its edits.
     */
    public static void commit() {
        endCompound(true);
    }

    /**
     * Closes the innermost group and takes back what was done in it.
     */
    public static void rollback() {
        endCompound(false);
    }

    /**
     * As addEdit: does the edit and records it; false when it was not significant or refused.
     */
    public static boolean add(UndoEdit edit) {
        return addEdit(edit);
    }

    public static boolean canUndo() {
        return openCompounds.isEmpty() && !undoSteps.isEmpty();
    }

    public static boolean canRedo() {
        return openCompounds.isEmpty() && !redoSteps.isEmpty();
    }

    /**
     * Undoes the last step and moves it to the redo side. A step that throws stays where it was.
     */
    public static void undo() {
        if (!canUndo()) {
            return;
        }
        UndoEdit step = undoSteps.peek();
        replaying = true;
        try {
            step.prepareUndo(new HashSet<>(), new HashSet<>());
            step.undo();
        } finally {
            replaying = false;
        }
        undoSteps.pop();
        redoSteps.push(step);
    }

    /**
     * Redoes the last undone step and moves it back to the undo side. A step refused with
     * CannotRedoException is taken back to where it was, stays on the redo side and the
     * exception is passed on.
     */
    public static void redo() {
        if (!canRedo()) {
            return;
        }
        UndoEdit step = redoSteps.peek();
        replaying = true;
        try {
            step.prepareRedo(new HashSet<>(), new HashSet<>());
            doEdit(step);
        } finally {
            replaying = false;
        }
        redoSteps.pop();
        undoSteps.push(step);
    }

    /**
     * Forgets every step, for instance when another project is opened.
     */
    public static void clear() {
        undoSteps.clear();
        redoSteps.clear();
        openCompounds.clear();
    }

    private static void record(UndoEdit edit) {
        if (!openCompounds.isEmpty()) {
            openCompounds.peek().edits.add(edit);
        } else if (enabled && !replaying) {
            undoSteps.push(edit);
            redoSteps.clear();
        }
    }

    /**
     * Redoes one edit; when it refuses with CannotRedoException after part of its change, it is
     * undone before the exception goes on (a compound has undone its edits itself).
     */
    private static void doEdit(UndoEdit edit) {
        try {
            edit.redo();
        } catch (CannotRedoException refused) {
            if (!(edit instanceof CompoundEdit)) {
                edit.undo();
            }
            throw refused;
        }
    }

    // An edit made of a redo and an undo action
    private static class ActionEdit extends UndoEdit {
        private final UndoEdit.RedoAction redoAction;
        private final UndoEdit.UndoAction undoAction;

        ActionEdit(UndoEdit.RedoAction redoAction, UndoEdit.UndoAction undoAction) {
            this.redoAction = redoAction;
            this.undoAction = undoAction;
        }

        @Override
        public void redo() {
            if (redoAction != null) {
                redoAction.redo();
            }
            super.redo();
        }

        @Override
        public void undo() {
            if (undoAction != null) {
                undoAction.undo();
            }
            super.undo();
        }
    }

    // Edits that undo and redo as one step
    private static class CompoundEdit extends UndoEdit {
        private final String name;
        private final List<UndoEdit> edits = new ArrayList<>();

        CompoundEdit(String name) {
            this.name = name;
        }

        /**
         * Redoes the edits in order; if one throws, those already redone are undone again, so the
         * step is done whole or not at all.
         */
        @Override
        public void redo() {
            for (int i = 0; i < edits.size(); i++) {
                try {
                    doEdit(edits.get(i));
                } catch (RuntimeException ex) {
                    for (int j = i - 1; j >= 0; j--) {
                        edits.get(j).undo();
                    }
                    throw ex;
                }
            }
            super.redo();
        }

        @Override
        public void undo() {
            for (int i = edits.size() - 1; i >= 0; i--) {
                edits.get(i).undo();
            }
            super.undo();
        }

        @Override
        protected void prepareRedo(Set<Object> statuses, Set<Object> forces) {
            for (UndoEdit edit : edits) {
                edit.prepareRedo(statuses, forces);
            }
        }

        @Override
        protected void prepareUndo(Set<Object> statuses, Set<Object> forces) {
            for (int i = edits.size() - 1; i >= 0; i--) {
                edits.get(i).prepareUndo(statuses, forces);
            }
        }

        @Override
        public String toString() {
            return name != null ? name : "compound of " + edits.size();
        }
    }

    private static int suspended;
    private static boolean enabledBeforeSuspend;

    /**
     * Stops recording edits until the matching resume; calls nest.
     */
    public static synchronized void suspend() {
        if (suspended++ == 0) {
            enabledBeforeSuspend = enabled;
            enabled = false;
        }
    }

    public static synchronized void resume() {
        if (suspended > 0 && --suspended == 0) {
            enabled = enabledBeforeSuspend;
        }
    }
}
