/*
 * Undoable addition of a base to a base group: redo numbers the base and puts it into the group,
 * undo takes it out again. apply does the edit directly, outside the undo history; an edit made
 * with undoable false is not significant, so UndoManager neither does nor records it.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;

public class AddBaseEdit extends UndoEditBase {

    private final AdcBaseGroup group;
    private final int baseNumber;
    private final AdcBaseChassis chassis;
    private final boolean undoable;

    public AddBaseEdit(AdcBaseGroup group, int baseNumber, AdcBaseChassis chassis, boolean undoable) {
        this.group = group;
        this.baseNumber = baseNumber;
        this.chassis = chassis;
        this.undoable = undoable;
    }

    public void apply() {
        redo();
    }

    @Override
    public void redo() {
        chassis.setBaseNumber(baseNumber);
        chassis.setBaseGroup(group);
        group.getChassis().add(chassis);
        super.redo();
    }

    @Override
    public void undo() {
        group.getChassis().remove(chassis);
        super.undo();
    }

    @Override
    public boolean isSignificant() {
        return undoable;
    }
}
