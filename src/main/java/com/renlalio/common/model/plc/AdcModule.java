/*
 * A module of the PLC: its part number, the labels of its status bits by bit number, its I/O
 * components and the location it sits at. A plain module has its general function only, at its own
 * location, takes no configuration and reports as many bytes of status as it has status bits
 * (rounded up to whole bytes).
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.CommData;
import com.renlalio.common.model.ftp.AdcVersionId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CompileResult;
import unnamed.IoModel;
import unnamed.IoTag;

public class AdcModule implements Serializable, FunctionalModule {

    /**
     * The kind of values a module's I/O data holds.
     */
    public enum IODataType {
        DISCRETE, INTEGER, FLOAT
    }

    private final String partNumber;
    private final List<String> statusBitLabels;
    private final List<AdcIoComponent> ioComponents = new ArrayList<>();
    private ModuleLocation location;
    private int autoVerifyOption;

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

    /**
     * The functions the module has.
     */
    public Set<ModuleFunction> getFunctions() {
        return EnumSet.of(ModuleFunction.general);
    }

    /**
     * Every function of the module sits at the module's own location.
     */
    @Override
    public Map<ModuleFunction, ModuleLocation> getFunctionLocations(ModuleLocation location) {
        Map<ModuleFunction, ModuleLocation> locations = new EnumMap<>(ModuleFunction.class);
        getFunctions().forEach(f -> locations.put(f, location));
        return locations;
    }

    /**
     * The configuration data of one function; none for a module that takes no configuration.
     */
    public CommData getConfigData(ModuleFunction function) {
        return null;
    }

    /**
     * The bytes of status the module reports for a function: one bit per status bit label, for
     * its general function.
     */
    public int getStatusDataSize(ModuleFunction function) {
        return function == ModuleFunction.general ? (statusBitLabels.size() + 7) / 8 : 0;
    }

    /**
     * The model of one of the module's functions: the module's own model.
     */
    public AdcModuleDefine.ModelDef getModelDef(ModuleFunction function) {
        return getModelDef();
    }

    /**
     * The id the PLC knows the module's model by: its model's id, 0 for a part number that no
     * model has.
     */
    public int getEffectiveModuleId() {
        AdcModuleDefine.ModelDef model = getModelDef();
        return model == null ? 0 : model.getId();
    }

    /**
     * Whether the CPU checks at start that this module is in place, 0 when it does.
     */
    public int getAutoVerifyOption() {
        return autoVerifyOption;
    }

    public void setAutoVerifyOption(int autoVerifyOption) {
        this.autoVerifyOption = autoVerifyOption;
    }

    /**
     * The kind of the input data of a function: discrete for discrete I/O, integer for analog,
     * null for a function without input data.
     */
    public IODataType getInDataTypeOption(ModuleFunction function) {
        return function == ModuleFunction.dio ? IODataType.DISCRETE : function == ModuleFunction.aio ? IODataType.INTEGER : null;
    }

    /**
     * The kind of the output data of a function, as for the input data.
     */
    public IODataType getOutDataTypeOption(ModuleFunction function) {
        return getInDataTypeOption(function);
    }

    /**
     * Where the CPU keeps a function's I/O data, as the compile result places it for the module at
     * location: for each kind of the function's data there (discrete inputs and outputs for
     * discrete I/O, analog ones for analog I/O) a byte with the kind's number (IoModel.Kind order),
     * the address as an int and the byte size as a short. Null when the function has no I/O data
     * there.
     */
    public CommData getLocalConfigData(ModuleFunction function, CompileResult result, ModuleLocation location) {
        Set<IoModel.Kind> kinds = function == ModuleFunction.dio ? EnumSet.of(IoModel.Kind.DI, IoModel.Kind.DO)
                : function == ModuleFunction.aio ? EnumSet.of(IoModel.Kind.AI, IoModel.Kind.AO) : EnumSet.noneOf(IoModel.Kind.class);
        List<IoTag> data = new ArrayList<>();
        for (IoTag ioTag : result.getIoTags(location.getGroup(), location.getBase(), location.getSlot())) {
            if (kinds.contains(ioTag.getKind())) {
                data.add(ioTag);
            }
        }
        return data.isEmpty() ? null : CommData.of(out -> {
            for (IoTag ioTag : data) {
                out.writeByte(ioTag.getKind().ordinal());
                out.writeInt(ioTag.getAddress());
                out.writeShort(ioTag.getByteSize());
            }
        });
    }
}
