/*
 * A broker connection over which the CPU publishes and subscribes MQTT messages: its id number
 * and its configuration block.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

import java.io.Serializable;

public class AdcMQTTDevice implements Serializable {

    private final int idNumber;
    private CommData configData;

    public AdcMQTTDevice(int idNumber, CommData configData) {
        this.idNumber = idNumber;
        this.configData = configData;
    }

    public int getIdNumber() {
        return idNumber;
    }

    public CommData getConfigData() {
        return configData;
    }

    public void setConfigData(CommData configData) {
        this.configData = configData;
    }
}
