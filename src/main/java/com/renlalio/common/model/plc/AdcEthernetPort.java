/*
 * One Ethernet port of a CPU module and its settings: whether it is the module's external port,
 * whether its address comes from the default settings or from the user's own, a static DNS setting
 * and the mobile-access option. Its web server has a type option (1 for the server the PLC runs
 * itself), a timeout option, a lockout time and a start page, and is watched and steered through
 * tags: the maximum of remote attempts, the page to go to, a tag that disables remote access, and
 * the counts of remote and of failed remote connections.
 */
package com.renlalio.common.model.plc;

import com.renlalio.common.model.instruction.AdcDataOperand;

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
    private int webServerTypeOption;
    private int webServerPort = 80;
    private boolean webTimeoutOption;
    private int webServerLockoutTime;
    private String startPage;
    private AdcDataOperand maxRemoteAttempts;
    private AdcDataOperand goToPage;
    private AdcDataOperand disableRemote;
    private AdcDataOperand remoteConnections;
    private AdcDataOperand failedRemoteConn;

    public int getWebServerPort() {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort) {
        this.webServerPort = webServerPort;
    }

    public boolean isExternal() {
        return external;
    }

    public ConfigurationMode getConfigModeEnum() {
        return configMode;
    }

    public boolean isDnsStatic() {
        return dnsStatic;
    }

    public boolean getMobileOption() {
        return mobileOption;
    }

    public int getWebServerTypeOption() {
        return webServerTypeOption;
    }

    public void setWebServerTypeOption(int webServerTypeOption) {
        this.webServerTypeOption = webServerTypeOption;
    }

    public boolean getWebTimeoutOption() {
        return webTimeoutOption;
    }

    public void setWebTimeoutOption(boolean webTimeoutOption) {
        this.webTimeoutOption = webTimeoutOption;
    }

    public int getWebServerLockoutTime() {
        return webServerLockoutTime;
    }

    public void setWebServerLockoutTime(int webServerLockoutTime) {
        this.webServerLockoutTime = webServerLockoutTime;
    }

    public String getStartPage() {
        return startPage;
    }

    public void setStartPage(String startPage) {
        this.startPage = startPage;
    }

    public AdcDataOperand getMaxRemoteAttempts() {
        return maxRemoteAttempts;
    }

    public void setMaxRemoteAttempts(AdcDataOperand maxRemoteAttempts) {
        this.maxRemoteAttempts = maxRemoteAttempts;
    }

    public AdcDataOperand getGoToPage() {
        return goToPage;
    }

    public void setGoToPage(AdcDataOperand goToPage) {
        this.goToPage = goToPage;
    }

    public AdcDataOperand getDisableRemote() {
        return disableRemote;
    }

    public void setDisableRemote(AdcDataOperand disableRemote) {
        this.disableRemote = disableRemote;
    }

    public AdcDataOperand getRemoteConnections() {
        return remoteConnections;
    }

    public void setRemoteConnections(AdcDataOperand remoteConnections) {
        this.remoteConnections = remoteConnections;
    }

    public AdcDataOperand getFailedRemoteConn() {
        return failedRemoteConn;
    }
}
