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
     * The number of cells the ladder editor gives a rung that holds nothing yet; a whole rung
     * (every cell up to the last column) until the user sets another.
     */
    public static int getDefaultRungLength() {
        return prefs.getInt("defaultRungLength", com.renlalio.common.model.system.AdcSystem.getMaxColumn() + 1);
    }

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

    public static void setConnectTarget(String address) {
        prefs.put("connectTarget", address);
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

    /**
     * Whether a project saved outside its repository is handled by the default choice
     * (getDefaultRepoChoice, a RepoLocationOptions.Choice code) without asking; off until the user
     * turns it on.
     */
    public static boolean isUseDefaultRepoChoice() {
        return prefs.getBoolean("useDefaultRepoChoice", false);
    }

    /**
     * Create a repository (RepoLocationOptions.Choice.CREATE_REPO) until the user chooses another.
     */
    public static int getDefaultRepoChoice() {
        return prefs.getInt("defaultRepoChoice", 0);
    }

    public static void setLastSaveDirectory(String dir) {
        prefs.put("lastSaveDirectory", dir);
    }

    /**
     * Whether a save also writes the project's tags to its _Basic.csv and _Extended.csv files;
     * off until the user turns it on.
     */
    public static boolean isAutoExportCsv() {
        return prefs.getBoolean("autoExportCsv", false);
    }

    /**
     * Whether new tags start retentive; off until the user turns it on.
     */
    public static boolean isRetentiveDefault() {
        return prefs.getBoolean("retentiveDefault", false);
    }

    /**
     * Whether new tags are marked for export; on until the user turns it off.
     */
    public static boolean isIncludeInExportDefault() {
        return prefs.getBoolean("includeInExportDefault", true);
    }

    /**
     * Whether tag values are listed for confirmation before they are written to the CPU; on until
     * the user asks not to see the list again.
     */
    public static boolean showWriteConfirmation() {
        return prefs.getBoolean("show.write.tag.values.confirm", true);
    }

    /** Turns a confirmation, named by its preference key, on or off. */
    public static void setConfirmationShown(String key, boolean show) {
        prefs.putBoolean(key, show);
    }
}
