/*
 * A program module that instructions are compiled into and that UDI instances assign tags and
 * devices in: the project (the main program) or a UDI definition. It gives its tag dictionary,
 * alias names, memory start address, instructions and the containers of symbol names, and says
 * whether a device assignment is empty or valid in it.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.udi.Peripheral;
import com.renlalio.common.model.udi.UDIDeviceAssignment;

import java.util.HashMap;
import java.util.List;

import unnamed.TagDictionary;

public interface AssignmentTarget {

    public String getName();

    public TagDictionary getActiveTagDictionary();

    public HashMap<String, String> getAliasTagNameMap();

    public long getStartAddress();

    /**
     * A module whose start address is fixed by the PLC, as the project's is, ignores the value.
     */
    public default void setStartAddress(long startAddress) {
    }

    /**
     * The instructions of the given class, leaving out exclude (compared by identity).
     */
    public <T extends AdcInstruction> List<T> getInstructions(Class<T> type, T exclude);

    public List<? extends SymbolNameContainer> getSymbolNameContainers();

    /**
     * True when the module is called by others, as a UDI definition is.
     */
    public boolean isCallableUnit();

    /**
     * The tags that may be given a default value; a module without parameters has none.
     */
    public default List<? extends AdcAbstractTag> getDefaultableTags() {
        return List.of();
    }

    /**
     * The peripherals that instances in this module may use; a module without its own has none.
     */
    public default List<Peripheral> getPeripherals() {
        return List.of();
    }

    public boolean isAssignedEmpty(UDIDeviceAssignment assignment);

    public boolean validate(UDIDeviceAssignment assignment);

    public String getAssignedName(UDIDeviceAssignment assignment);
}
