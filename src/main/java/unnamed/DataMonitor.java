/*
 * Base for monitors that talk to a connection from their own thread. The constructor creates the
 * thread, start() runs run() on it, and stop() sets a flag and interrupts it. The default run()
 * sends the request from nextRequest() repeatedly and calls idleWait() between sends. Subclasses
 * hook in through nextRequest(), idleWait(), canRun(), handleSuccess() and onReply(). release()
 * drops the connection, payload and thread references.
 */
package unnamed;

public class DataMonitor implements Runnable, ConnectionOptions {

   /**
    * Volatile, so a loop on the monitor thread sees a stop() called from another thread.
    */
   private volatile boolean stopRequested = false;
   private Thread thread;
   private final Object lock = new Object();
   /**
    * Gate for awaitResume(): while it is true, the next awaitResume() blocks until resume() is
    * called.
    */
   private boolean resumePending = true;
   @SuppressWarnings("unused")
   private int priority = Thread.MIN_PRIORITY;
   private Connection connection;
   private Object payload;
   private MonitorHost replyListener;
   private volatile boolean paused;

   public DataMonitor() {

   }

   public DataMonitor(Connection connection, Object payload, String name) {
      this(connection, payload, null, name);
   }

   public DataMonitor(Connection connection, Object payload,
           MonitorHost replyListener, String name) {
      this.connection = connection;
      this.payload = payload;
      this.replyListener = replyListener;
      thread = new Thread(this, (name != null ? name : "Data Monitor"));
   }

   public Connection getConnection() {
      return connection;
   }

   public Object getPayload() {
      return payload;
   }

   public MonitorHost getReplyListener() {
      return replyListener;
   }

   public boolean isPaused() {
      return paused;
   }

   public boolean isActive() {
      return !isPaused();
   }

   public void setPaused(boolean paused) {
      this.paused = paused;
   }

   public void start() {
      thread.start();
   }

   public synchronized void release() {
      connection = null;
      payload = null;
      thread = null;
   }

   public void run() {
      if (connection == null || !canRun()) {
         return;
      }
      Command2 request = nextRequest();
      setPaused(false);
      // nextRequest() is called once, so the same request is resent each round; the loop ends when
      // stop() is called, when the monitor is paused, when no request is given, or when send()
      // returns false.
      while (!stopRequested && isActive() && request != null && connection.send(request)) {
         idleWait();
      }
   }

   public synchronized void stop() {
      stopRequested = true;
      if (thread != null) {
         thread.interrupt();
      }
   }

   public boolean isStopRequested() {
      return stopRequested;
   }

   public void awaitResume() {
      synchronized (lock) {
         try {
            // A resume() that came first is used up without blocking; either way the gate closes
            // again, so the next call waits.
            if (resumePending) {
               lock.wait();
            }
         } catch (InterruptedException ie) {
         } catch (Exception e) {
            ErrorLogger.log(e);
         } finally {
            resumePending = true;
         }
      }
   }

   public void resume() {
      synchronized (lock) {
         try {
            resumePending = false;
            lock.notifyAll();
         } catch (Exception e) {
            ErrorLogger.log(e);
         }
      }
   }

   public Command2 nextRequest() {
      return null;
   }

   public void idleWait() {

   }

   public void handleReply(Object payload, Reply reply) {
      if (reply.getStatus() == 0) {
         handleSuccess(reply);
      }
      // onReply() runs for every reply, after handleSuccess() when the status is 0.
      onReply(reply);
   }

   public void onReply(Reply reply) {

   }

   public boolean canRun() {
      return true;
   }

   public boolean handleSuccess(Reply reply) {
      return true;
   }
}
