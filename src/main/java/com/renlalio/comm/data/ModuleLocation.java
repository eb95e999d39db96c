/*
 * Where a module sits in the PLC system: its group, its base within the group and its slot on the
 * base.
 */
package com.renlalio.comm.data;

public class ModuleLocation {

    private final int group;
    private final int base;
    private final int slot;

    public ModuleLocation(int group, int base, int slot) {
        this.group = group;
        this.base = base;
        this.slot = slot;
    }

    public int getGroup() {
        return group;
    }

    public int getBase() {
        return base;
    }

    public int getSlot() {
        return slot;
    }
}
