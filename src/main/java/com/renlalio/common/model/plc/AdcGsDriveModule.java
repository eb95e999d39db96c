/*
 * A drive that the PLC reaches over its network rather than through a slot. It is known by its
 * node number and drive type; a native drive is one the CPU configures itself, sending it the
 * drive's configuration block.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

import java.util.List;

public class AdcGsDriveModule extends AdcModule {

    private int nodeNumber;
    private boolean isNative;
    private int driveType;
    private CommData configData = new CommData(new byte[0]);

    public AdcGsDriveModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    public int getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(int nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public boolean isNative() {
        return isNative;
    }

    public int getDriveType() {
        return driveType;
    }

    /**
     * Empty until the drive is configured.
     */
    public CommData getConfigData() {
        return configData;
    }

    public void setConfigData(CommData configData) {
        this.configData = configData;
    }

    /**
     * The drive's model as the PLC knows it, the id of its model.
     */
    public int getModelType() {
        return getEffectiveModuleId();
    }
}
