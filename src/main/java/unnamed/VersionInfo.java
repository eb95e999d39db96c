/*
 * The application's name and version.
 */
package unnamed;

public class VersionInfo {

    private static String applicationName;

    public static void setApplicationName(String name) {
        applicationName = name;
    }
}
