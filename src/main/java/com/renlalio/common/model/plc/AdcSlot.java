/*
 * One slot of a base.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public class AdcSlot implements Serializable {

    private final AdcBaseChassis chassis;
    private final int slotNumber;

    public AdcSlot(AdcBaseChassis chassis, int slotNumber) {
        this.chassis = chassis;
        this.slotNumber = slotNumber;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    /**
     * The module in this slot, or null when it is empty.
     */
    public AdcModule getAdminModule() {
        return chassis.getAdminModule(slotNumber);
    }

    /**
     * The slot's place on its base, its slot number.
     */
    public int getPosition() {
        return slotNumber;
    }

    public boolean containsModule() {
        return getAdminModule() != null;
    }
}
