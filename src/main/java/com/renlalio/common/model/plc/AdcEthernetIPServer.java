/*
 * The EtherNet/IP server inside the CPU, through which other devices exchange data with the PLC
 * while it is enabled.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public class AdcEthernetIPServer implements Serializable {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
