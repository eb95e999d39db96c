/*
 * The network time service, from which the CPU sets its clock while the service is enabled.
 */
package com.renlalio.common.model.plc;

public class InternetServiceSNTP extends InternetService {

    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
