/*
 * Receives the events of the PLC debugger, each with the link it came from.
 */
package unnamed;

public interface DebugListener
    extends MonitorHost
{
    void onDebugEvent(Object link, DebugEvent event);
}
