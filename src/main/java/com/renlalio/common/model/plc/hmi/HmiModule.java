/*
 * An operator panel linked to the PLC, which the CPU serves with the panel's configuration block.
 */
package com.renlalio.common.model.plc.hmi;

import com.renlalio.common.model.CommData;

import java.io.Serializable;

public class HmiModule implements Serializable {

    private CommData configData;

    public HmiModule(CommData configData) {
        this.configData = configData;
    }

    public CommData getConfigData() {
        return configData;
    }

    public void setConfigData(CommData configData) {
        this.configData = configData;
    }
}
