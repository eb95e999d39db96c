/*
 * Adds a fixed pause between requests: idleWait() sleeps for the monitor interval read from
 * Settings at construction, and an interrupt ends the pause early without an error.
 */
package unnamed;

public class TimedDataMonitor extends DataMonitor {

   private int sleepMillis;

   public TimedDataMonitor() {

   }

   public TimedDataMonitor(Connection connection, Object payload,
           MonitorHost replyListener, String name) {
      super(connection, payload, replyListener, name);
      sleepMillis = Settings.getMonitorInterval();
   }

   public int getSleepMillis() {
      return sleepMillis;
   }

   @Override
   public void idleWait() {
      try {
         Thread.sleep(sleepMillis);
      } catch (InterruptedException ie) {
      } catch (Exception e) {
         ErrorLogger.log(e);
      }
   }
}
