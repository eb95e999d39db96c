/*
 * Control settings a project keeps for its PLC: the scan watchdog timer and the mode of the last
 * transfer, stored as a TransferMode id.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.system.TransferSettings.TransferMode;

import java.io.Serializable;

public class AdcPlcControlData implements Serializable {

    private int watchdogTimer;
    private int lastTransferMode = TransferMode.DEBUG.getId();

    public int getWatchdogTimer() {
        return watchdogTimer;
    }

    public void setWatchdogTimer(int watchdogTimer) {
        this.watchdogTimer = watchdogTimer;
    }

    public int getLastTransferMode() {
        return lastTransferMode;
    }

    public void setLastTransferMode(int lastTransferMode) {
        this.lastTransferMode = lastTransferMode;
    }
}
