/*
 * Edits that mark the two ends of a batch of tag changes in the undo history. Listeners of the tag
 * window are told once that the tag set changed when the batch is complete: on redo at its end
 * (CommitTagsEdit), on undo at its start (ChangeTagsEdit), since undo runs backwards.
 */
package com.renlalio.apps.pac.undoedits;

import unnamed.EventHub;

public class UndoEdits {

    /**
     * Posted before the batch.
     */
    public static class ChangeTagsEdit extends UndoEditBase {
        @Override
        public void undo() {
            EventHub.getInstance().fireTagChangeEvent();
            super.undo();
        }
    }

    /**
     * Posted after the batch.
     */
    public static class CommitTagsEdit extends UndoEditBase {
        @Override
        public void redo() {
            EventHub.getInstance().fireTagChangeEvent();
            super.redo();
        }
    }
}
