/*
 * Undoable change of one property from an old to a new value. The change itself is either given
 * as a redo and an undo action, or made by a subclass around super.redo and super.undo. The edit
 * is significant only when the two values differ (arrays are compared element by element).
 * The againReDo and retentive flags and the new dimensions that some callers pass describe the
 * change for them; this edit does not act on them.
 */
package com.renlalio.apps.pac.undoedits;

import java.util.Arrays;
import java.util.Objects;

public class PropertyUndoEdit extends UndoEditBase {

    private final Object source;
    private final Object oldValue;
    private final Object newValue;
    private final RedoAction redoAction;
    private final UndoAction undoAction;

    public PropertyUndoEdit(Object source, Object oldValue, Object newValue) {
        this(source, oldValue, newValue, false, false);
    }

    public PropertyUndoEdit(Object source, Object oldValue, Object newValue, boolean againReDo, boolean retentive) {
        this(source, oldValue, newValue, againReDo, retentive, null, null);
    }

    public PropertyUndoEdit(Object source, Object oldValue, Object newValue, boolean againReDo, boolean retentive,
            RedoAction redoAction, UndoAction undoAction, int... dims) {
        this.source = source;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.redoAction = redoAction;
        this.undoAction = undoAction;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public boolean isSignificant() {
        return !Objects.deepEquals(oldValue, newValue);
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

    @Override
    public String toString() {
        return source + ": " + text(oldValue) + " -> " + text(newValue);
    }

    private static String text(Object value) {
        return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
    }
}
