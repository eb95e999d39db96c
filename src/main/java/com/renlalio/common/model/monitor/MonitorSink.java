/*
 * Receives monitor data read from the PLC: the offset of each address within the block, the
 * decoded values of a block and the clearing of the values between monitoring cycles.
 */
package com.renlalio.common.model.monitor;

import java.util.List;

import unnamed.AddressSource;

public interface MonitorSink {

    /**
     * The offset of the address within this sink's data, or -1 when the sink does not hold it.
     */
    int getAddrOffset(AddressSource addr);

    /**
     * Takes the values of the given addresses from data holding len values, the first being value
     * offset; addrKey names the block they belong to.
     */
    void setMonitorValues(List<AddressSource> addrs, AddressSource addrKey, byte[] data, int offset, int len, boolean isStoppedState);

    void clearMonitorValues();
}
