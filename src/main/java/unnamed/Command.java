/*
 * A request to a PLC: its type, the object it concerns (the target, handed back with the reply),
 * its arguments and the handler that receives its one reply. Each command gets its own request id.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public class Command implements CommandDefs
{
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final int requestId = nextId.getAndIncrement();
    private CommandType type;
    private Object payload;
    private Object arguments;
    private ConnectionOptions options;

    public int getRequestId()
    {
        return requestId;
    }

    public CommandType getType()
    {
        return type;
    }

    public void setType(CommandType type)
    {
        this.type = type;
    }

    public Object getPayload()
    {
        return payload;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    public Object getArguments()
    {
        return arguments;
    }

    public void setParameters(Object arguments)
    {
        this.arguments = arguments;
    }

    public ConnectionOptions getOptions()
    {
        return options;
    }

    public void setReplyHandler(ConnectionOptions options)
    {
        this.options = options;
    }
}
