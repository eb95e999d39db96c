/*
 * Work done once at start-up, before the desktop opens: the user's folder of the application is
 * made when it is missing.
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.system.AdcSystem;

public class StartupTasks {

    public static void execute() {
        AdcSystem.getUserDirectory().mkdirs();
    }
}
