/*
 * Polls a target for the result of a debug command until a good reply, a retry limit, a transport
 * failure or an outside stop ends the loop. Each round encodes the same command, sends it through
 * a PacketSender thread that receives this worker, and then blocks until notifyReply is called. It
 * then reads the outcome from the connection field, decodes it and forwards it to the
 * DebugListener. The reply must be stored with setConnection before notifyReply, because the loop
 * reads that field as soon as it wakes.
 */
package unnamed;

import com.renlalio.common.model.project.AdcProjectLink;

import java.util.Vector;

public class RequestWorker
    implements Runnable
{
    private com.renlalio.comm.data.CommResult connection = null;
    private Object lock = new Object();
    /**
     * Set to false by notifyReply, so a reply that arrives before waitForReply starts waiting is
     * not lost.
     */
    private boolean waiting = true;
    /**
     * execute resets this to false when it starts, so setDone(true) only takes effect once the
     * loop is running.
     */
    private volatile boolean done = false;

    private Connection transport = null;
    private AdcProjectLink link = null;
    private DebugCommand request = null;
    private CompileResult moduleInfo = null;
    private DebugListener handler = null;

    public void setConnection(com.renlalio.comm.data.CommResult value)
       { connection = value; }

    public void setDone(boolean value)
       { done = value; }

    public RequestWorker(Connection transport, AdcProjectLink link, DebugCommand request, CompileResult moduleInfo, DebugListener handler)
    {
        this.transport = transport;
        this.link = link;
        this.request = request;
        this.moduleInfo = moduleInfo;
        this.handler = handler;
    }

    public void run()
    {
        execute(transport, link, request, moduleInfo, handler);
    }

    public synchronized void execute(Connection transport, AdcProjectLink link, DebugCommand request, CompileResult moduleInfo, DebugListener handler)
    {
        // Without a handler nothing is sent and the thread ends at once.
        if (handler == null)
            return;

        this.handler = handler;
        int actionCode = request.getAction();
        // Only actions 9, 11, 13 and 17 use this limit. For those, three non-zero result codes (3
        // to 2 to 1 to 0) end the loop with status 1. Other actions, such as 7, poll until a zero
        // result or setDone(true).
        int attempt = 3;
        // The polling command is the same every round, whatever the original action was.
        byte[] command = RequestEncoder.encode(new DebugCommand(15), moduleInfo);

        for (done = false; !done; )
        {
            PacketSender sender = new PacketSender(transport, link, command, this);
            (new Thread(sender)).start();

            waitForReply();
            // A transport failure reports status 1 under the original action code and ends the
            // worker without retrying.
            if (connection.getStatus() != 0)
            {
                deliverReply(link, new DebugEvent(actionCode, 1));
                return;
            }
            // The reply data must be a Vector whose element at index 1 holds the raw reply bytes.
            DebugEvent response = ReplyDecoder.decode((byte[])((Vector)connection.getData()).get(1), moduleInfo);

            // An undecodable reply is not delivered and does not use up an attempt; the loop just
            // polls again after the pause.
            if (response != null)
            {
                if (response.getResultCode() == 0)
                {
                    done = true;
                }
                else if ((actionCode == 9) ||
                         (actionCode == 11) ||
                         (actionCode == 13) ||
                         (actionCode == 17))
                {
                    --attempt;
                    if (attempt <= 0)
                    {
                        response.setStatus(1);
                        done = true;
                    }
                }

                deliverReply(link, response);
            }
            // Waits 500 ms between polls, unless the round has just finished the loop.
            if (!done)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    private void waitForReply()
    {
        synchronized (lock)
        {
            try
            {
                // Re-arms the flag in finally, so each round needs its own notifyReply.
                if (waiting)
                    lock.wait();
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
            finally
            {
                waiting = true;
            }
        }
    }

    public void notifyReply()
    {
        synchronized (lock)
        {
            try
            {
                waiting = false;
                lock.notifyAll();
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }
        }
    }

    private void deliverReply(AdcProjectLink link, DebugEvent response)
    {
        if ((handler != null) && (response != null))
            handler.onDebugEvent(link, response);
    }
}
