/*
 * The user's application settings, kept in the user's preferences: whether new projects are put
 * under version control, the folder of the repository they go into, and whether the PLC configures
 * the drives on its network.
 */
package com.renlalio.apps.util;

import java.util.prefs.Preferences;

public class AppDefaults {

    private static final Preferences prefs = Preferences.userNodeForPackage(AppDefaults.class);

    /**
     * Off until the user turns it on.
     */
    public static boolean isVersionControlEnabled() {
        return prefs.getBoolean("versionControlEnabled", false);
    }

    /**
     * Whether drives on the PLC's network are configured by the PLC; off until the user turns it
     * on.
     */
    public static boolean isEdriveEnabled() {
        return prefs.getBoolean("edriveEnabled", false);
    }

    /**
     * Empty until the user chooses a folder.
     */
    public static String getVersionControlDirectory() {
        return prefs.get("versionControlDirectory", "");
    }
}
