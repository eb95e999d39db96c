/*
 * A P1000 brick CPU: a CPU with its I/O built in, its own family in the CPU choice.
 */
package com.renlalio.common.model.plc.p1;

import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcP1Module;

import java.util.List;

public abstract class BrickCpuModule extends AdcCpuModule implements AdcP1Module {

    protected BrickCpuModule(String partNumber, List<String> statusBitLabels, int retentiveBackupMethod) {
        super(partNumber, statusBitLabels, retentiveBackupMethod);
    }
}
