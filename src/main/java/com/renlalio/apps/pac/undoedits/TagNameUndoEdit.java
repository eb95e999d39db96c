/*
 * Undoable rename of a tag. Both directions go through AdcTag.setTagName(name, true), so the
 * duplicate check, the renaming of structure elements and the dictionary update run each time. An
 * IO placeholder counts as a change even under its own name, since the rename clears its
 * placeholder flag; undo sets the flag again.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.common.model.tag.AdcTag;

public class TagNameUndoEdit extends PropertyUndoEdit {

    private final AdcTag tag;
    private final boolean wasPlaceholder;

    public TagNameUndoEdit(AdcTag tag, String newName) {
        super(tag, tag.getTagName(), newName);
        this.tag = tag;
        this.wasPlaceholder = tag.isIOPlaceholder();
    }

    @Override
    public boolean isSignificant() {
        return wasPlaceholder || super.isSignificant();
    }

    @Override
    public void redo() {
        tag.setTagName((String) getNewValue(), true);
        super.redo();
    }

    @Override
    public void undo() {
        tag.setTagName((String) getOldValue(), true);
        if (wasPlaceholder) {
            tag.setIOPlaceholder(true);
        }
        super.undo();
    }
}
