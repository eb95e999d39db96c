/*
 * Base of the application's own undo edits (UndoEdit.execute does an edit the first time, and the
 * caller hands it to UndoManager only when execute reports that it was done).
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.apps.undo.UndoEdit;

public abstract class UndoEditBase extends UndoEdit {
}
