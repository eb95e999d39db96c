/*
 * The P1-540 CPU module, which also sits in slot 0 of its base.
 */
package com.renlalio.common.model.plc.p1;

import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcP1Module;

import java.util.List;

public class AdcModule_P1_540 extends AdcCpuModule implements AdcP1Module {

    public AdcModule_P1_540(List<String> statusBitLabels, int retentiveBackupMethod) {
        super("P1-540", statusBitLabels, retentiveBackupMethod);
    }
}
