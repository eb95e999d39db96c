/*
 * A high-speed module: instructions name it, the CPU sends it commands under its command id, and
 * it may have named input channels that instructions read. Per high-speed function it takes the
 * configuration of its high-speed inputs and outputs, none until they are set.
 */
package com.renlalio.common.model.plc.hsio;

import com.renlalio.common.model.CommData;
import com.renlalio.common.model.plc.AdcConfigurableModule;
import com.renlalio.common.model.plc.AdcHsConfigInterfaceModule;
import com.renlalio.common.model.plc.HsNamedModuleDictionaryIfc;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class AdcHsModule extends AdcConfigurableModule implements HsNamedModuleDictionaryIfc, AdcHsConfigInterfaceModule {

    private String name;
    private int cmdId;
    private final List<String> channelNames = new ArrayList<>();
    private final Map<ModuleFunction, CommData> hsInputConfig = new EnumMap<>(ModuleFunction.class);
    private final Map<ModuleFunction, CommData> hsOutputConfig = new EnumMap<>(ModuleFunction.class);

    public AdcHsModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getCmdId() {
        return cmdId;
    }

    /**
     * The live list of the module's input channel names, in channel order.
     */
    public List<String> getChannelNames() {
        return channelNames;
    }

    @Override
    public CommData getHsInputConfigData(ModuleFunction function) {
        return hsInputConfig.get(function);
    }

    @Override
    public CommData getHsOutputConfigData(ModuleFunction function) {
        return hsOutputConfig.get(function);
    }
}
