/*
 * One base of a base group, with a fixed number of slots numbered from 0.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;
import java.util.Vector;

public class AdcBaseChassis implements Serializable {

    private AdcBaseGroup group;
    private int baseNumber;
    private final Vector<AdcSlot> slots = new Vector<>();

    public AdcBaseChassis(AdcBaseGroup group, int baseNumber, int slotCount) {
        this.group = group;
        this.baseNumber = baseNumber;
        for (int i = 0; i < slotCount; i++) {
            slots.add(new AdcSlot(this, i));
        }
    }

    public int getBaseNumber() {
        return baseNumber;
    }

    public void setBaseNumber(int baseNumber) {
        this.baseNumber = baseNumber;
    }

    /**
     * Puts the base into a group, as when a base made from its model is added to one.
     */
    public void setBaseGroup(AdcBaseGroup group) {
        this.group = group;
    }

    public Vector<AdcSlot> getSlots() {
        return slots;
    }

    /**
     * The module in that slot of this base, or null when the slot is empty.
     */
    public AdcModule getAdminModule(int slotNumber) {
        return group.getAdminModule(baseNumber, slotNumber);
    }

    /**
     * How many of the base's slots hold a module.
     */
    public int getNumModules() {
        return (int) slots.stream().filter(s -> s.getAdminModule() != null).count();
    }

    /**
     * The number of the base's last slot.
     */
    public int getLastSlotNumber() {
        return slots.size() - 1;
    }
}
