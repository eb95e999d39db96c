/*
 * Identifies a serial port of the PLC: the port itself, the location of the module that carries
 * it and its number on that module, counted from 1. The firmware addresses the port's module by
 * its location packed into one number, group, base and slot one byte each from bit 16 down.
 */
package com.renlalio.common.model.plc;

import com.renlalio.comm.data.ModuleLocation;

public class AdcPortKey extends AdcModuleKey {

    private final AdcSerialPort port;
    private final int portNumber;

    public AdcPortKey(AdcSerialPort port, ModuleLocation location, int portNumber) {
        super(location);
        this.port = port;
        this.portNumber = portNumber;
    }

    public AdcSerialPort getPort() {
        return port;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getFwPortLocation() {
        ModuleLocation location = getLocation();
        return (location.getGroup() & 0xFF) << 16 | (location.getBase() & 0xFF) << 8 | (location.getSlot() & 0xFF);
    }
}
