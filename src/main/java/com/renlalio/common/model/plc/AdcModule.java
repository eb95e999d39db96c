/*
 * A module of the PLC: its part number, the labels of its status bits by bit number, its I/O
 * components and the location it sits at.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.ftp.AdcVersionId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdcModule implements Serializable {

    private final String partNumber;
    private final List<String> statusBitLabels;
    private final List<AdcIoComponent> ioComponents = new ArrayList<>();
    private ModuleLocation location;

    public AdcModule(String partNumber, List<String> statusBitLabels) {
        this.partNumber = partNumber;
        this.statusBitLabels = new ArrayList<>(statusBitLabels);
    }

    public String getPartNumber() {
        return partNumber;
    }

    /**
     * The model of this module, found by its part number; null for a part number that no model
     * has.
     */
    public AdcModuleDefine.ModelDef getModelDef() {
        return AdcModuleDefine.getModelDef(partNumber);
    }

    /**
     * The version of the configuration the module holds. Only a configurable module records one,
     * so for any other module it is null and setting it has no effect.
     */
    public AdcVersionId getConfigVersion() {
        return null;
    }

    public void setConfigVersion(AdcVersionId configVersion) {
    }

    /**
     * Null for a bit the module has no label for.
     */
    public String getStatusBitLabel(int bit) {
        return bit >= 0 && bit < statusBitLabels.size() ? statusBitLabels.get(bit) : null;
    }

    /**
     * The live list of the module's components.
     */
    public List<AdcIoComponent> getIoComponents() {
        return ioComponents;
    }

    public ModuleLocation getLocation() {
        return location;
    }

    public void setLocation(ModuleLocation location) {
        this.location = location;
    }
}
