/*
 * A module that heads a base group, the CPU in the local group or a remote slave in a remote one,
 * and carries the group's serial ports.
 */
package com.renlalio.common.model.plc;

public interface AdcHubModule {

    AdcSerialPort[] getSerialPorts();
}
