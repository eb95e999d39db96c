/*
 * A run of Modbus addresses in the PLC's Modbus table: its first and last address, the number of
 * addresses it covers, the data type of the tag behind it and that tag's system id.
 */
package com.renlalio.common.model.ftp;

public class AddressRange {

    private int startAddress;
    private int endAddress;
    private int length;
    private long systemId;
    private int dataType;

    public AddressRange() {
    }

    /**
     * The range from start through end, inclusive.
     */
    public AddressRange(int startAddress, int endAddress, long systemId, int dataType) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.length = endAddress - startAddress + 1;
        this.systemId = systemId;
        this.dataType = dataType;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(int startAddress) {
        this.startAddress = startAddress;
    }

    public int getEndAddress() {
        return endAddress;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public int getDataType() {
        return dataType;
    }
}
