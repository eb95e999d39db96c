/*
 * The application's current context as the exporters see it: the open project, the one PacUtils
 * gives.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.project.AdcProject;

public class PacContext {

    public static AdcProject getCurrentProject() {
        return PacUtils.getProject();
    }
}
