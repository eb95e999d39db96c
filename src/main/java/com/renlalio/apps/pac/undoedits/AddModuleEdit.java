/*
 * Undoable addition of a module to a slot of a base: redo places the module at the group, base
 * and slot and adds it to the PLC's modules, undo takes it out again. apply does the edit
 * directly, outside the undo history; an edit made with undoable false is not significant, so
 * UndoManager neither does nor records it.
 */
package com.renlalio.apps.pac.undoedits;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcPlc;

public class AddModuleEdit extends UndoEditBase {

    private final AdcPlc plc;
    private final AdcBaseGroup group;
    private final AdcBaseChassis chassis;
    private final int slotNumber;
    private final AdcModule module;
    private final boolean undoable;

    public AddModuleEdit(AdcPlc plc, AdcBaseGroup group, AdcBaseChassis chassis, int slotNumber, AdcModule module,
            boolean undoable) {
        this.plc = plc;
        this.group = group;
        this.chassis = chassis;
        this.slotNumber = slotNumber;
        this.module = module;
        this.undoable = undoable;
    }

    public void apply() {
        redo();
    }

    @Override
    public void redo() {
        module.setLocation(new ModuleLocation(group.getGroupNumber(), chassis.getBaseNumber(), slotNumber));
        plc.getPlcSystem().getModules().add(module);
        super.redo();
    }

    @Override
    public void undo() {
        plc.getPlcSystem().getModules().remove(module);
        super.undo();
    }

    @Override
    public boolean isSignificant() {
        return undoable;
    }
}
