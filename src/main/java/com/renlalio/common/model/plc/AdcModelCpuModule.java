/*
 * The CPU module of a model that has no class of its own, named by its model's part number. Each
 * family's CPUs are of the nested class that marks their family.
 */
package com.renlalio.common.model.plc;

import java.util.List;

public class AdcModelCpuModule extends AdcCpuModule {

    public AdcModelCpuModule(AdcModuleDefine.ModelDef model, List<String> statusBitLabels, int retentiveBackupMethod) {
        super(model.getPartNumber(), statusBitLabels, retentiveBackupMethod);
    }

    public static class P1 extends AdcModelCpuModule implements AdcP1Module {
        public P1(AdcModuleDefine.ModelDef model, List<String> statusBitLabels, int retentiveBackupMethod) {
            super(model, statusBitLabels, retentiveBackupMethod);
        }
    }

    public static class P2 extends AdcModelCpuModule implements AdcP2Module {
        public P2(AdcModuleDefine.ModelDef model, List<String> statusBitLabels, int retentiveBackupMethod) {
            super(model, statusBitLabels, retentiveBackupMethod);
        }
    }

    public static class P3 extends AdcModelCpuModule implements AdcP3Module {
        public P3(AdcModuleDefine.ModelDef model, List<String> statusBitLabels, int retentiveBackupMethod) {
            super(model, statusBitLabels, retentiveBackupMethod);
        }
    }
}
