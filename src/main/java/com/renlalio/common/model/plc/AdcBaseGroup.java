/*
 * A group of bases of the PLC's main system: group 0 is the local group around the CPU, higher
 * numbers are remote groups. Its bases are numbered from 1, and the module heading the group sits
 * in slot 0 of base 1. The modules themselves are found by location in the main system, so a
 * module that moves to another location shows in its new slot.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;
import java.util.Vector;
import java.util.function.Consumer;

public class AdcBaseGroup implements Serializable {

    private final AdcPlc.ModuleSystem system;
    private final int groupNumber;
    private final Vector<AdcBaseChassis> chassis = new Vector<>();

    public AdcBaseGroup(AdcPlc.ModuleSystem system, int groupNumber) {
        this.system = system;
        this.groupNumber = groupNumber;
    }

    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * The live list of the group's bases.
     */
    public Vector<AdcBaseChassis> getChassis() {
        return chassis;
    }

    /**
     * The base with that number, or null when the group has none.
     */
    public AdcBaseChassis getBaseChassis(int baseNumber) {
        return chassis.stream().filter(c -> c.getBaseNumber() == baseNumber).findFirst().orElse(null);
    }

    /**
     * The module at that base and slot of this group, or null when none sits there.
     */
    public AdcModule getAdminModule(int baseNumber, int slotNumber) {
        return system.getAdminModule(groupNumber, baseNumber, slotNumber);
    }

    public AdcModule getHeadModule() {
        return getAdminModule(1, 0);
    }

    /**
     * The head module as the carrier of the group's serial ports; null when the group has no head
     * or its head carries none.
     */
    public AdcHubModule getHubModule() {
        return getHeadModule() instanceof AdcHubModule hub ? hub : null;
    }

    /**
     * Runs action on every module of this group that is of the given type.
     */
    public <T> void applyOnModules(Class<T> type, Consumer<? super T> action) {
        system.getModules().stream()
            .filter(m -> m.getLocation() != null && m.getLocation().getGroup() == groupNumber)
            .filter(type::isInstance)
            .map(type::cast)
            .forEach(action);
    }
}
