/*
 * A module that takes a configuration from the project; it records the version of the
 * configuration it holds, null when that is unknown.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.ftp.AdcVersionId;

import java.util.List;

public class AdcConfigurableModule extends AdcModule {

    private AdcVersionId configVersion;

    public AdcConfigurableModule(String partNumber, List<String> statusBitLabels) {
        super(partNumber, statusBitLabels);
    }

    @Override
    public AdcVersionId getConfigVersion() {
        return configVersion;
    }

    @Override
    public void setConfigVersion(AdcVersionId configVersion) {
        this.configVersion = configVersion;
    }
}
