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

    /**
     * Off until the user turns it on.
     */
    public static boolean isBackupEnabled() {
        return prefs.getBoolean("backupEnabled", false);
    }

    /**
     * The backup folder, the temp directory until the user chooses one.
     */
    public static String getBackupDir() {
        return prefs.get("backupDir", System.getProperty("java.io.tmpdir"));
    }

    /**
     * The folder projects are saved in by default, the user's home until one is chosen.
     */
    public static String getProjectDirectory() {
        return prefs.get("projectDirectory", System.getProperty("user.home"));
    }

    /**
     * The address of the PLC last connected to; empty until one is.
     */
    public static String getConnectTarget() {
        return prefs.get("connectTarget", "");
    }
}
