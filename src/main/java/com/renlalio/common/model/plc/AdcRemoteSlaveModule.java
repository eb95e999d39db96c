/*
 * The module that heads a remote base group and links it to the CPU; it carries the group's serial
 * ports. Its I/O update option is 1 when the CPU updates the group's I/O in every scan.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcRemoteSlaveModule extends AdcConfigurableModule implements AdcHubModule {

    private AdcSerialPort[] serialPorts = new AdcSerialPort[0];
    private int scanMessageType;
    private int ioUpdateOption;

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

    @Override
    public int getScanMessageType() {
        return scanMessageType;
    }

    public void setScanMessageType(int scanMessageType) {
        this.scanMessageType = scanMessageType;
    }

    public int getIOUpdateOption() {
        return ioUpdateOption;
    }
}
