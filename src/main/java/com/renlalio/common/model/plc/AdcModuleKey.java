/*
 * Identifies a module of the PLC by its location. The CPU always sits in slot 0 of base 1 of the
 * local group 0.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;

import java.io.Serializable;

public class AdcModuleKey implements Serializable {

    private final ModuleLocation location;

    public AdcModuleKey(ModuleLocation location) {
        this.location = location;
    }

    public static AdcModuleKey getCpuModuleKey() {
        return new AdcModuleKey(new ModuleLocation(0, 1, 0));
    }

    public ModuleLocation getLocation() {
        return location;
    }
}
