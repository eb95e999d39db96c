/*
 * The application's name and version.
 */
package unnamed;

import com.renlalio.common.model.ftp.AdcVersionId;

public class VersionInfo {

    /**
     * The application's version, the one its build names.
     */
    private static final AdcVersionId VERSION = new AdcVersionId(1, 0, 0, 0);

    /**
     * From this version on, download files address the module in slot 0 of a base as sitting on
     * base 0; this application has done so from its first version.
     */
    public static final AdcVersionId CPU_LOCATION_VERSION = new AdcVersionId(1, 0, 0, 0);

    /**
     * From this version on, module section files give each record's size and each module's name
     * and data kinds; this application has written them so from its first version.
     */
    public static final AdcVersionId EXTENDED_FORMAT = new AdcVersionId(1, 0, 0, 0);

    /**
     * CPU firmware from this version on sends a data group's values with a poll reply whose status
     * is not 0, and they are read; it is the first firmware that also reads memory in many blocks
     * at once (above 1.3.0.6).
     */
    public static final AdcVersionId MONITOR_REPLY_VERSION = new AdcVersionId(1, 3, 0, 7);

    private static String applicationName;

    public static AdcVersionId getVersion() {
        return VERSION;
    }

    // the version that files written now are stamped with: this application's
    public static AdcVersionId getCurrentVersion() {
        return VERSION;
    }

    private static String licenseKey;

    /**
     * The version as the command line prints it: the product name and the version.
     */
    public static String getFullVersion() {
        return getProductName() + " " + VERSION;
    }

    // the name set at start-up, else the one of the application's labels
    public static String getProductName() {
        return applicationName != null ? applicationName : ResourceLoader.getString("apps/uilabels/AdcApplication", "APP_NAME");
    }

    // the licence key the user entered and that was accepted
    public static void setLicenseKey(String key) {
        licenseKey = key;
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    /**
     * The version project files are written in: this application's.
     */
    public static final AdcVersionId fileVersion = VERSION;

    public static AdcVersionId getAppVersionId() {
        return VERSION;
    }

    // a file can be read when it was written by this version or an older one
    public static boolean isCompatible(AdcVersionId version) {
        return version != null && version.compareTo(fileVersion) <= 0;
    }

    public static final AdcVersionId currentVersionId = VERSION;

    // the parts of the version that name a release: major.minor.patch
    public static int getMajorVersion() {
        return VERSION.getMajorId();
    }

    public static int getMinorVersion() {
        return VERSION.getMinorId();
    }

    public static int getPatchVersion() {
        return VERSION.getBuildId();
    }
}
