/*
 * A module that takes a configuration from the project: per function a block of configuration
 * data, none until one is set. It records the version of the configuration it holds, null when
 * that is unknown.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.CommData;
import com.renlalio.common.model.ftp.AdcVersionId;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class AdcConfigurableModule extends AdcModule implements AdcConfigInterfaceModule {

    private AdcVersionId configVersion;
    private final Map<ModuleFunction, CommData> configData = new EnumMap<>(ModuleFunction.class);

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

    @Override
    public CommData getConfigData(ModuleFunction function) {
        return configData.get(function);
    }

    public void setConfigData(ModuleFunction function, CommData data) {
        configData.put(function, data);
    }
}
