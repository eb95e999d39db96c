/*
 * One Ethernet port of a CPU module and its settings: whether it is the module's external port,
 * whether its address comes from the default settings or from the user's own, a static DNS setting
 * and the mobile-access option.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public class AdcEthernetPort implements Serializable {

    /**
     * Where the port's address settings come from.
     */
    public enum ConfigurationMode {
        DEFAULT_CONFIG_SETTINGS,
        USER_DEFINED_CONFIG_SETTINGS
    }

    private boolean external;
    private ConfigurationMode configMode = ConfigurationMode.DEFAULT_CONFIG_SETTINGS;
    private boolean dnsStatic;
    private boolean mobileOption;

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public ConfigurationMode getConfigModeEnum() {
        return configMode;
    }

    public void setConfigModeEnum(ConfigurationMode configMode) {
        this.configMode = configMode;
    }

    public boolean isDnsStatic() {
        return dnsStatic;
    }

    public void setDnsStatic(boolean dnsStatic) {
        this.dnsStatic = dnsStatic;
    }

    public boolean getMobileOption() {
        return mobileOption;
    }

    public void setMobileOption(boolean mobileOption) {
        this.mobileOption = mobileOption;
    }
}
