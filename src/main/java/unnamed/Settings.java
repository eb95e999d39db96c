/*
 * The communication settings: the pause between monitor polls, the port the PLC listens on and how
 * long a request waits for its answer. Each can be set with a system property (pac.monitor.interval,
 * pac.port, pac.timeout, in milliseconds where a time).
 */
package unnamed;

public class Settings
{
    /** The port used when no setting names one. */
    public static final int DEFAULT_PORT = 20256;

    public static int getMonitorInterval()
    {
        return Integer.getInteger("pac.monitor.interval", 500);
    }

    public static int getPort()
    {
        return Integer.getInteger("pac.port", DEFAULT_PORT);
    }

    public static int getTimeout()
    {
        return Integer.getInteger("pac.timeout", 3000);
    }
}
