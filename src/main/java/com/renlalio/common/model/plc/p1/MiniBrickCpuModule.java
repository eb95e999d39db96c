/*
 * A P1000 mini PLC: the smallest brick CPU, its own family in the CPU choice.
 */
package com.renlalio.common.model.plc.p1;

import java.util.List;

public abstract class MiniBrickCpuModule extends BrickCpuModule {

    protected MiniBrickCpuModule(String partNumber, List<String> statusBitLabels, int retentiveBackupMethod) {
        super(partNumber, statusBitLabels, retentiveBackupMethod);
    }
}
