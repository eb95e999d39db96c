/*
 * Marks an object that receives the results of requests sent to a PLC.
 */
package unnamed;

public interface MonitorHost
{
}
