/*
 * Sends one encoded debug request on its own thread and hands the outcome to the waiting
 * RequestWorker: the result is stored with setConnection before notifyReply wakes the worker. The
 * worker is always answered, with status 1 when the exchange throws, so it never waits forever.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

public class PacketSender
    implements Runnable
{
    private Connection connection = null;
    private AdcProjectLink link = null;
    private byte[] request = null;
    private RequestWorker worker = null;

    public PacketSender(Connection connection, AdcProjectLink link, byte[] request, RequestWorker worker)
    {
        this.connection = connection;
        this.link = link;
        this.request = request;
        this.worker = worker;
    }

    public void run()
    {
        CommResult result = new CommResult(1, null); // error
        try
        {
            result = WriteSender.exchange(connection, link, request);
        }
        catch (RuntimeException e)
        {
            ErrorLogger.log(e);
        }
        finally
        {
            worker.setConnection(result);
            worker.notifyReply();
        }
    }
}
