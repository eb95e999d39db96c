/*
 * The one background sampling of monitored values that all monitor panels share: started, the
 * MonitorManager builds its requests for the monitoring targets and keeps sending them; stopped,
 * it drops them and clears the values shown.
 */
package unnamed;

public class MonitorSampler
{
    private static final MonitorSampler instance = new MonitorSampler();

    private boolean running;

    public static MonitorSampler getInstance()
    {
        return instance;
    }

    public synchronized void start()
    {
        running = true;
        MonitorManager.getInstance().refreshMonitors();
    }

    public synchronized void stop()
    {
        if (running)
        {
            running = false;
            MonitorManager.getInstance().clearMonitors();
        }
    }
}
