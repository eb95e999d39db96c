/*
 * A serial communication module placed in a slot, adding serial ports to its base group.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcSerialInterfaceModule extends AdcConfigurableModule implements AdcCommInterfaceModule {

    private AdcSerialPort[] serialPorts = new AdcSerialPort[0];

    public AdcSerialInterfaceModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    public AdcSerialPort[] getSerialPorts() {
        return serialPorts;
    }

    public void setSerialPorts(AdcSerialPort... serialPorts) {
        this.serialPorts = serialPorts;
    }
}
