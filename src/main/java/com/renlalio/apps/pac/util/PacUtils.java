/*
 * Shortcuts to the application's current state for the editors and model code.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.system.AdcSystem;

public class PacUtils {

    private static final PacUtils instance = new PacUtils();

    public static PacUtils getInstance() {
        return instance;
    }

    /**
     * The PLC configuration of the open project.
     */
    public AdcPlc getPlcConfig() {
        return getProject().getPlcConfig();
    }

    /**
     * The project that is open, as AdcSystem holds it; null when none is.
     */
    public static AdcProject getProject() {
        return AdcSystem.getCurrentProject();
    }

    public static AdcProject getCurrentProject() {
        return getProject();
    }
}
