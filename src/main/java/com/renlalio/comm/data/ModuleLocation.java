/*
 * Where a module sits in the PLC system: its group, its base within the group and its slot on the
 * base. Locations with the same three numbers are equal.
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

    public ModuleLocation(ModuleLocation location) {
        this(location.group, location.base, location.slot);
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

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModuleLocation other
            && other.group == group && other.base == base && other.slot == slot;
    }

    @Override
    public int hashCode() {
        return (group * 31 + base) * 31 + slot;
    }

    /**
     * The location as "group.base.slot", for example "2.1.4".
     */
    @Override
    public String toString() {
        return group + "." + base + "." + slot;
    }
}
