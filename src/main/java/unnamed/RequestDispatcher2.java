/*
 * Routes debug commands for each project link to the right sender and, where a reply has to be
 * awaited, to a RequestWorker on its own thread. The link is turned into a string key that indexes
 * three shared tables: the reply handler, the compile result registered for that link, and the one
 * long-running worker started by action 7. register must run before handleRequest for a link,
 * since dispatch fails without a stored compile result. Action 13 stops and forgets the worker
 * that action 7 left pending. reset empties all three tables.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProjectLink;

import java.util.Hashtable;

public class RequestDispatcher2
   extends ResettableBase
{
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    private static RequestDispatcher2 instance = null;
    public static synchronized RequestDispatcher2 getInstance()
    {
        if (instance == null)
            instance = new RequestDispatcher2();
        // Runs on every call, not only on creation, so the instance always carries the connection
        // AppContext holds at that moment.
        instance.setConnection(AppContext.getConnection());
        return instance;
    }

    /**
     * All three tables are keyed by LinkUtil.toKey(link). Hashtable rejects null keys and values,
     * so storing a null handler, compile result or worker throws NullPointerException.
     */
    private Hashtable<String, DebugListener> responseHandlers = null;
    private Hashtable<String, CompileResult> moduleInfos = null;
    private Hashtable<String, RequestWorker> pendingRequests = null;

    private RequestDispatcher2()
    {
        responseHandlers = new Hashtable<String, DebugListener>();
        moduleInfos = new Hashtable<String, CompileResult>();
        pendingRequests = new Hashtable<String, RequestWorker>();
    }

    /**
     * Hands out the live table, so changes made by callers are seen by the dispatcher.
     */
    public Hashtable<String, DebugListener> getResponseHandlers()
       { return responseHandlers; }

    public Hashtable<String, CompileResult> getModuleInfos()
       { return moduleInfos; }

    public Hashtable<String, RequestWorker> getPendingRequests()
       { return pendingRequests; }

    /**
     * Returns 1 when the link yields no key and 0 otherwise. The first registration for a key
     * wins: the put helpers only insert when the key is absent, so a second register call for the
     * same link keeps the old handler and compile result.
     */
    public synchronized int register(AdcProjectLink link, CompileResult module_info, DebugListener replyHandler)
    {
        String link_key = LinkUtil.toKey(link);
        if (link_key == null)
            return 1; // error

        putResponseHandler(link_key, replyHandler);
        putModuleInfo(link_key, module_info);

        return 0; // success
    }

    /**
     * Synchronized, so commands for all links are sent one at a time. Returns 1 when the link has
     * no key or was never registered.
     */
    public synchronized int handleRequest(AdcProjectLink link, DebugCommand request)
    {
        String link_key = LinkUtil.toKey(link);
        if (link_key == null)
            return 1; // error

        CompileResult module_info = findModuleInfo(link_key);
        if (module_info == null)
            return 1; // error

        // Starts as error, so an action code not listed below returns 1.
        int status = 1; // error
        switch (request.getAction())
        {
          // Plain writes are sent once through WriteSender, and no worker waits for a reply.
          case 1:
          case 3:
          case 5:
            status = new WriteSender().send(
                                              getConnection(),
                                              link,
                                              request,
                                              module_info);
            break;

          // When the send succeeds, a worker is started and recorded as the pending request for
          // this key. Action 13 later uses that record to stop the worker.
          case 7:
              status = new CommandSender().sendCommand(
                                              getConnection(),
                                              link,
                                              request,
                                              module_info);
              if (status == 0)
              {
                  DebugListener resp_handler = (DebugListener)getResponseHandler(link_key);
                  RequestWorker worker = new RequestWorker(
                                                           getConnection(),
                                                           link,
                                                           request,
                                                           module_info,
                                                           resp_handler);
                  // Stops any worker already pending for the key and records the new one, so the
                  // latest worker is the one that action 13 can reach.
                  RequestWorker previous = removePendingRequest(link_key);
                  if (previous != null)
                      previous.setDone(true);
                  putPendingRequest(link_key, worker);
                  startWorker(worker);
              }
              break;

          // These actions also start a polling worker after a successful send, but the worker is
          // not recorded and so cannot be stopped through the dispatcher.
          case 9:
          case 11:
              status = new CommandSender().sendCommand(
                                              getConnection(),
                                              link,
                                              request,
                                              module_info);
              if (status == 0)
              {
                  DebugListener resp_handler = (DebugListener)getResponseHandler(link_key);
                  startWorker(new RequestWorker(
                                                getConnection(),
                                                link,
                                                request,
                                                module_info,
                                                resp_handler));
              }
              break;

          case 13:
        	  { // scope
	              // The pending worker is told to stop and is dropped before the new command goes
	              // out. Its loop sees done at its next check, so the two workers overlap until
	              // then.
	              RequestWorker worker = findPendingRequest(link_key);
	              if (worker != null)
	                  worker.setDone(true);
	              removePendingRequest(link_key);
	              status = new CommandSender().sendCommand(
	                                              getConnection(),
	                                              link,
	                                              request,
	                                              module_info);
	              if (status == 0)
	              {
	                  DebugListener resp_handler = (DebugListener)getResponseHandler(link_key);
	                  startWorker(new RequestWorker(
	                                                getConnection(),
	                                                link,
	                                                request,
	                                                module_info,
	                                                resp_handler));
	                  status = 0;
	              }
        	  } // scope
              break;

          // Nothing is sent here. Only a worker is started, whose polls carry the answer, so
          // starting it is the success.
          case 17:
              DebugListener resp_handler = (DebugListener)getResponseHandler(link_key);
              startWorker(new RequestWorker(
                              getConnection(),
                              link,
                              request,
                              module_info,
                              resp_handler));
              status = 0;
              break;

          // A query returns the sender's status directly and starts no worker.
          case 19:
              status = new CommandSender().sendQuery(
                                             getConnection(),
                                             link,
                                             request,
                                             module_info);
              break;

          default:
              break;
        }

        return status;
    }

    public CompileResult getModuleInfo(AdcProjectLink link)
    {
        return findModuleInfo(LinkUtil.toKey(link));
    }

    /**
     * Each worker gets a fresh thread that nothing joins or tracks, apart from the pending table.
     */
    private void startWorker(RequestWorker worker)
    {
        Thread task = new Thread(worker);
        task.start();
    }

    /**
     * Returns null for an unknown key. The stored handler must also be a MonitorHost, or this cast
     * throws ClassCastException, and callers then cast the result back to DebugListener.
     */
    private synchronized MonitorHost getResponseHandler(String link_key)
    {
        Object resp_handler = getResponseHandlers().get(link_key);
        if (resp_handler != null)
            return (MonitorHost)resp_handler;
        return null;
    }

    /**
     * Inserts only when the key is absent, and returns the argument even when it was not stored.
     */
    private synchronized MonitorHost putResponseHandler(String link_key, DebugListener resp_handler)
    {
        if (getResponseHandlers().get(link_key) == null)
            getResponseHandlers().put(link_key, resp_handler);
        return resp_handler;
    }

    private synchronized CompileResult findModuleInfo(String link_key)
    {
        CompileResult module_info = (CompileResult)getModuleInfos().get(link_key);
        return module_info;
    }

    /**
     * Same insert-if-absent rule as the handler table, so a link's compile result is fixed by its
     * first register call.
     */
    private synchronized CompileResult putModuleInfo(String link_key, CompileResult module_info)
    {
        if (getModuleInfos().get(link_key) == null)
            getModuleInfos().put(link_key, module_info);
        return module_info;
    }

    private synchronized RequestWorker findPendingRequest(String link_key)
    {
        Object worker = getPendingRequests().get(link_key);
        if (worker != null)
            return (RequestWorker)worker;
        return null;
    }

    private synchronized RequestWorker putPendingRequest(String link_key, RequestWorker request_worker)
    {
        if (getPendingRequests().get(link_key) == null)
            getPendingRequests().put(link_key, request_worker);
        return request_worker;
    }

    /**
     * Returns the removed worker, or null when none was pending for the key.
     */
    private synchronized RequestWorker removePendingRequest(String link_key)
    {
        Object worker = getPendingRequests().remove(link_key);
        if (worker != null)
            return (RequestWorker)worker;
        return null;
    }

    @Override
    public void reset()
    {
        // The base reset runs first. Clearing pendingRequests only drops the references and does
        // not set done on workers that are still running.
        super.reset();
        responseHandlers.clear();
        moduleInfos.clear();
        pendingRequests.clear();
    }
}
