/*
 * The side of a ladder grid that an instruction's editor works with: where the editor is shown,
 * the tags its operands are looked up in, and the cell the edited instruction goes back into.
 */
package com.renlalio.apps.grid;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.awt.Component;

import unnamed.TagDictionary;

public interface GridEditor {

    /** The component whose window owns the editor. */
    Component getEditorParent();

    /** The tags of the program being edited. */
    TagDictionary getTagDictionary();

    /**
     * Puts the edited instruction in place of the one the editor was opened for, as one undoable
     * edit; false when it is refused.
     */
    boolean replaceInstruction(AdcInstruction original, AdcInstruction edited);
}
