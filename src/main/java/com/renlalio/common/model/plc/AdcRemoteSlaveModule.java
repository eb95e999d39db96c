/*
 * The module that heads a remote base group and links it to the CPU; it carries the group's serial
 * ports.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcRemoteSlaveModule extends AdcConfigurableModule implements AdcHubModule {

    private AdcSerialPort[] serialPorts = new AdcSerialPort[0];

    public AdcRemoteSlaveModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    @Override
    public AdcSerialPort[] getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(AdcSerialPort... serialPorts) {
        this.serialPorts = serialPorts;
    }
}
