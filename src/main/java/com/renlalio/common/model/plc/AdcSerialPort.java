/*
 * One serial port of a module: the name that instructions use for it, its port type and its duplex
 * and RTS modes, where 0 is the basic mode and a higher value selects full duplex or an RTS mode.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public class AdcSerialPort implements Serializable {

    private String name;
    private int portType;
    private int duplexMode;
    private int rtsMode;

    // the name that instructions use for the port
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPortType() {
        return portType;
    }

    public void setPortType(int portType) {
        this.portType = portType;
    }

    public int getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(int duplexMode) {
        this.duplexMode = duplexMode;
    }

    public int getRtsMode() {
        return rtsMode;
    }

    public void setRtsMode(int rtsMode) {
        this.rtsMode = rtsMode;
    }
}
