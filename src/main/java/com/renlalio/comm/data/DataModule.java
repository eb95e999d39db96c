/*
 * The data area of a module in the PLC's memory, read as one block from its start address.
 */
package com.renlalio.comm.data;

public class DataModule {

    private final int address;

    public DataModule(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }
}
