/*
 * Gathers the edits made between begin and end into one compound undo step.
 */
package com.renlalio.apps.undo;

public class UndoTransaction {

    private UndoTransaction() {
    }

    public static void begin() {
        UndoManager.beginCompound();
    }

    /**
     * Closes the step; it is kept only when allow is true.
     */
    public static void end(boolean allow) {
        UndoManager.endCompound(allow);
    }
}
