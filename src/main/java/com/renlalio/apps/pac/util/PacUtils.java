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

    /** Makes the project the one the model works on while it is set up. */
    public static void prepareProject(AdcProject project) {
        AdcSystem.setProject(project);
    }

    /** Makes a newly built project the current one. */
    public static void initializeProject(AdcProject project) {
        AdcSystem.setProject(project);
    }

    /** Makes the given project the current one and tells the views it is open. */
    public static void openProject(AdcProject project) {
        projectOpened(project);
        com.renlalio.apps.pac.view.EventBus.post(new com.renlalio.apps.pac.view.events.ProjectChangedEvent(
                project, com.renlalio.apps.pac.view.events.ProjectChangedEvent.Type.OPENED));
    }

    /** Makes the opened project the current one. */
    public static void projectOpened(AdcProject project) {
        AdcSystem.setProject(project);
    }
}
