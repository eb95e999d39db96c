/*
 * What a project is compiled and transferred for; DEBUG builds it for the debugger. A mode says
 * whether the project's tags must fit the PLC's tag memory and whether the compile works out the
 * addresses of the UDI parameters, which the debugger monitors.
 */
package com.renlalio.common.model.system.transfer;

public enum TransferMode {
    DEBUG(true, true);

    private final boolean tagMemCheck;
    private final boolean computeAddresses;

    TransferMode(boolean tagMemCheck, boolean computeAddresses) {
        this.tagMemCheck = tagMemCheck;
        this.computeAddresses = computeAddresses;
    }

    public boolean isTagMemCheck() {
        return tagMemCheck;
    }

    public boolean shouldComputeAddresses() {
        return computeAddresses;
    }
}
