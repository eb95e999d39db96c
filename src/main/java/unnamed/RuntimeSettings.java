/*
 * Settings of the current session with the PLC: the version of the project on the PLC, which
 * debugging starts from.
 */
package unnamed;

public class RuntimeSettings
{
    private static int projectVersion = 0;

    public static void setProjectVersion(int value)
    {
        projectVersion = value;
    }

    public static int getProjectVersion()
    {
        return projectVersion;
    }
}
