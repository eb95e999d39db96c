/*
 * The CPU module of a PLC, with the method by which it backs up retentive tag values.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcCpuModule extends AdcConfigurableModule {

    private final int retentiveBackupMethod;

    public AdcCpuModule(String partNumber, List<String> statusBitLabels, int retentiveBackupMethod) {
        super(partNumber, statusBitLabels);
        this.retentiveBackupMethod = retentiveBackupMethod;
    }

    public int getRetentiveBackupMethod() {
        return retentiveBackupMethod;
    }
}
