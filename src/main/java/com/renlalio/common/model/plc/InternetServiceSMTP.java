/*
 * A mail server account through which the CPU sends mail, with the account's configuration block;
 * none until it is set.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;

public class InternetServiceSMTP extends InternetService {

    private CommData configData;

    public CommData getConfigData() {
        return configData;
    }

    public void setConfigData(CommData configData) {
        this.configData = configData;
    }
}
