/*
 * A high-speed module: instructions name it, the CPU sends it commands under its command id, and
 * it may have named input channels that instructions read.
 */
package com.renlalio.common.model.plc.hsio;

import com.renlalio.common.model.plc.AdcConfigurableModule;
import com.renlalio.common.model.plc.HsNamedModuleDictionaryIfc;

import java.util.ArrayList;
import java.util.List;

public class AdcHsModule extends AdcConfigurableModule implements HsNamedModuleDictionaryIfc {

    private String name;
    private int cmdId;
    private final List<String> channelNames = new ArrayList<>();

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

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    /**
     * The live list of the module's input channel names, in channel order.
     */
    public List<String> getChannelNames() {
        return channelNames;
    }
}
