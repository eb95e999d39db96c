/*
 * The request/response channel of one connection, used by the link tasks: send carries a Query or
 * a DataRequest to the PLC and waits for its Response. It returns null when no answer came (timeout
 * or closed connection).
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Link
{
    private final SocketConnection connection;
    private final Map<String, String> settings = new HashMap<>();

    public Link(SocketConnection connection)
    {
        this.connection = connection;
    }

    public SocketConnection getConnection()
    {
        return connection;
    }

    /**
     * Takes the link settings of the user profile (the LAST_LINK_... values) for this link.
     */
    public void applySettings(Map<String, String> newSettings)
    {
        settings.clear();
        settings.putAll(newSettings);
    }

    public Map<String, String> getSettings()
    {
        return settings;
    }

    public Response send(Object request)
    {
        if (request instanceof Query q)
        {
            Vector<Object> args = new Vector<>();
            args.add(q.getCount());
            args.add(new ArrayList<Object>(q.getEntries()));
            Reply reply = connection.call(WireCodec.QUERY, args);
            if (noAnswer(reply))
                return null;
            Vector<?> data = reply.getData() instanceof Vector<?> v ? v : new Vector<>();
            int count = data.size() > 0 ? (Integer) data.get(0) : 0;
            List<?> values = data.size() > 1 ? (List<?>) data.get(1) : List.of();
            return new QueryResult(reply.getStatus(), count, values);
        }
        if (request instanceof DataRequest d)
        {
            Vector<Object> args = new Vector<>();
            args.add(d.getType());
            args.add(d.getOffset());
            Reply reply = connection.call(WireCodec.DATA_REQUEST, args);
            if (noAnswer(reply))
                return null;
            if (reply.getStatus() != 0 || !(reply.getData() instanceof Vector<?> v))
                return new Response(reply.getStatus());
            return new DataResponse((Short) v.get(0), (Integer) v.get(1), (Integer) v.get(2), (byte[]) v.get(3),
                    (Integer) v.get(4), (Integer) v.get(5), (byte[]) v.get(6));
        }
        throw new IllegalArgumentException("not a link request: " + request);
    }

    private static boolean noAnswer(Reply reply)
    {
        return reply.getStatus() == 8 || reply.getStatus() == 903;
    }
}
