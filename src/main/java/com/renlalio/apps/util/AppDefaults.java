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
     * The part number of the CPU a new project starts with; the last one chosen, P2-622 at first.
     */
    public static String getDefaultCpu() {
        return prefs.get("defaultCpu", "P2-622");
    }

    public static void setDefaultCpu(String partNumber) {
        prefs.put("defaultCpu", partNumber);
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

    /**
     * On until the user asks not to see What's New on startup.
     */
    public static boolean isShowWhatsNewOnStartup() {
        return prefs.getBoolean("showWhatsNewOnStartup", true);
    }

    public static void setShowWhatsNewOnStartup(boolean show) {
        prefs.putBoolean("showWhatsNewOnStartup", show);
    }

    /**
     * The versions whose What's New was seen, '|'-separated; empty until one is.
     */
    public static String getWhatsNewSeenVersions() {
        return prefs.get("whatsNewSeenVersions", "");
    }

    public static void setWhatsNewSeenVersions(String versions) {
        prefs.put("whatsNewSeenVersions", versions);
    }
}
