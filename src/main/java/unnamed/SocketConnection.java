/*
 * The connection to one PLC over a TCP socket, speaking the message format of WireCodec. Every
 * request that is sent gets exactly one reply through its handler: the PLC's answer, status 8 when
 * none comes within the timeout (a later answer is dropped), or 903 when the connection is or
 * becomes closed. Requests whose type is a link task (TASKS) run as that task over this
 * connection's Link instead.
 */
package unnamed;

import com.renlalio.comm.data.CommResult;
import com.renlalio.common.model.project.AdcProjectLink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

public class SocketConnection extends Connection
{
    /** The request types that are carried out by a task over the Link rather than by one frame. */
    public static final Map<Command.CommandType, BiFunction<Command2, Link, Runnable>> TASKS =
            new EnumMap<>(Command.CommandType.class);

    static
    {
        // link tasks
        TASKS.put(Command.CommandType.QUERY_DATA, (request, link) -> new QueryTask().init(request, link));
        TASKS.put(Command.CommandType.GET_USER_ACCOUNTS, UserAccountTask::new);
    }

    private static final int NO_RESPONSE = 8;
    private static final int CONNECTION_CLOSED = 903;

    /** One request waiting for its answer: the command, or a future for a synchronous call. */
    private static class Pending
    {
        final Command2 command;
        final CompletableFuture<Reply> future;

        Pending(Command2 command, CompletableFuture<Reply> future)
        {
            this.command = command;
            this.future = future;
        }
    }

    private final String host;
    private final int port;
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Link link = new Link(this);
    private volatile int timeout = Settings.getTimeout();
    private volatile boolean closed = true;
    private volatile Runnable closeListener;
    private Socket socket;
    private DataOutputStream out;
    private ScheduledExecutorService timer;
    private ExecutorService replies;

    public SocketConnection(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /**
     * Opens a connection to the PLC at the link's address, on the port of the settings.
     */
    public static SocketConnection open(AdcProjectLink link) throws IOException
    {
        SocketConnection conn = new SocketConnection(link.getAddress(), Settings.getPort());
        conn.connect();
        return conn;
    }

    public synchronized void connect() throws IOException
    {
        if (!closed)
            return;
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        s.setTcpNoDelay(true);
        socket = s;
        out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Reply Timer"));
        replies = Executors.newSingleThreadExecutor(r -> daemon(r, "Reply Handler"));
        closed = false;
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        daemon(() -> readReplies(in), "Reply Reader " + host + ":" + port).start();
        addLink(link);
    }

    private static Thread daemon(Runnable r, String name)
    {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void setTimeout(int millis)
    {
        timeout = millis;
    }

    /** The address of the PLC this connection goes to. */
    public String getAddress()
    {
        return host;
    }

    /** Told once, after the connection closed, for whatever reason. */
    public void setCloseListener(Runnable listener)
    {
        closeListener = listener;
    }

    public Link getLink()
    {
        return link;
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public boolean isPending(Command2 request)
    {
        for (Pending p : pending.values())
            if (p.command == request)
                return true;
        return false;
    }

    @Override
    public boolean send(Command2 request)
    {
        BiFunction<Command2, Link, Runnable> task = TASKS.get(request.getType());
        if (task != null && !closed)
        {
            daemon(task.apply(request, link), "Link Task " + request.getType()).start();
            return true;
        }
        Pending p = new Pending(request, null);
        return transmit(request.getType() != null ? request.getType().name() : "", request.getArguments(), p);
    }

    /**
     * Sends one request and waits for its reply (8 after the timeout, 903 when closed).
     */
    public Reply call(String name, Object args)
    {
        CompletableFuture<Reply> future = new CompletableFuture<>();
        transmit(name, args, new Pending(null, future));
        return future.join();
    }

    /**
     * A debug exchange: the encoded request goes out as one DEBUG frame; the result's data is
     * Vector[status, reply bytes].
     */
    @Override
    public CommResult send(AdcProjectLink target, byte[] request)
    {
        Reply reply = call(WireCodec.DEBUG, request);
        Vector<Object> data = new Vector<>();
        data.add(reply.getStatus());
        data.add(reply.getData());
        return new CommResult(reply.getStatus(), data);
    }

    private boolean transmit(String name, Object args, Pending p)
    {
        int id = nextId.getAndIncrement();
        pending.put(id, p);
        if (closed)
        {
            answer(id, new Reply(CONNECTION_CLOSED));
            return false;
        }
        try
        {
            timer.schedule(() -> answer(id, new Reply(NO_RESPONSE)), timeout, TimeUnit.MILLISECONDS);
            WireCodec.writeRequest(out, id, name, args);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            // a request that cannot be written (or a closed socket) closes the connection, which
            // answers everything pending with 903
            if (e instanceof IllegalArgumentException)
            {
                answer(id, new Reply(1));
                return true;
            }
            close();
            answer(id, new Reply(CONNECTION_CLOSED));
            return false;
        }
    }

    /** Hands the reply to the request's handler, once: later replies for the id find nothing. */
    private void answer(int id, Reply reply)
    {
        Pending p = pending.remove(id);
        if (p == null)
            return;
        if (p.future != null)
        {
            p.future.complete(reply);
            return;
        }
        ConnectionOptions handler = p.command.getOptions();
        if (handler == null)
            return;
        Runnable deliver = () -> {
            try
            {
                handler.handleReply(p.command.getPayload(), reply);
            }
            catch (RuntimeException e)
            {
                ErrorLogger.log(e);
            }
        };
        try
        {
            replies.execute(deliver);
        }
        catch (RuntimeException e)
        {
            // the handler thread is gone once the connection is closed
            deliver.run();
        }
    }

    private void readReplies(DataInputStream in)
    {
        try
        {
            while (!closed)
            {
                WireCodec.Answer a = WireCodec.readReply(in);
                answer(a.id, a.reply);
            }
        }
        catch (IOException e)
        {
            // the PLC closed the link or the socket was closed here
        }
        finally
        {
            close();
        }
    }

    /**
     * Closes the socket; every request still waiting is answered with 903.
     */
    public void close()
    {
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            timer.shutdownNow();
        }
        removeLink(link);
        for (Integer id : pending.keySet())
            answer(id, new Reply(CONNECTION_CLOSED));
        replies.shutdown();
        if (closeListener != null)
            closeListener.run();
    }
}
