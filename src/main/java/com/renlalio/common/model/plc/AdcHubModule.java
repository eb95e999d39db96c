/*
 * A module that heads a base group, the CPU in the local group or a remote slave in a remote one,
 * and carries the group's serial ports.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

public interface AdcHubModule {

    AdcSerialPort[] getSerialPorts();

    /**
     * The length of the messages the hub scans its group's modules with, as an index into the
     * lengths the PLC knows.
     */
    int getScanMessageType();

    /**
     * The group's serial port settings as the PLC takes them: a byte counting the ports, then
     * each port's type, duplex mode and RTS mode, a byte each.
     */
    default CommData getCommData() {
        return CommData.of(out -> {
            out.writeByte(getSerialPorts().length);
            for (AdcSerialPort port : getSerialPorts()) {
                out.writeByte(port.getPortType());
                out.writeByte(port.getDuplexMode());
                out.writeByte(port.getRtsMode());
            }
        });
    }
}
