/*
 * The application's channel to PLCs. send delivers one encoded request to the PLC of a link and
 * returns its answer as a CommResult. The transport and its frame format are the device side of
 * the communication layer, which implementations provide.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Connection
{
    /** The links of the connections that are open. */
    private static final List<Link> links = new CopyOnWriteArrayList<>();

    public static Iterable<Link> getLinks()
    {
        return links;
    }

    protected static void addLink(Link link)
    {
        links.add(link);
    }

    protected static void removeLink(Link link)
    {
        links.remove(link);
    }

    /**
     * Sends a request; its one reply goes to the request's reply handler, also when no answer
     * comes (status 8) or the connection is closed (903). False when the connection is closed.
     */
    public abstract boolean send(Command2 request);

    public abstract boolean isClosed();

    /** True while the request has been sent and not answered. */
    public abstract boolean isPending(Command2 request);

    /**
     * Must always return a result: status 0 with the answer as data, or a non-zero status when no
     * answer came.
     */
    public abstract CommResult send(AdcProjectLink link, byte[] request);
}
