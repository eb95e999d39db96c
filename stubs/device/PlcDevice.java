/*
 * Stand-in device (not the real PLC): a plain program that listens on a TCP port of this machine
 * (the loopback interface) and answers the application's message format (unnamed.WireCodec) from
 * its own DeviceState. Each request name is answered by the DeviceHandler registered for it;
 * an unknown name or a handler that fails answers status 1. A reply delay makes it a busy device
 * that answers late. Start: java device.PlcDevice [port] (else the pac.port setting).
 */
package device;

import unnamed.Reply;
import unnamed.Settings;
import unnamed.WireCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlcDevice
{
    private final DeviceState state = new DeviceState();
    private final Map<String, DeviceHandler> handlers = new ConcurrentHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile long replyDelay = 0;
    private ServerSocket server;

    public PlcDevice()
    {
        registerHandlers();
    }

    private void registerHandlers()
    {
        TagHandlers.register(this);
        // handlers of the other parts
        MonitorHandlers.register(this);
        DebugHandler.register(this);
        TransferHandlers.register(this);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Settings.getPort();
        PlcDevice device = new PlcDevice().start(port);
        System.out.println("Stand-in PLC listening on " + device.getAddress() + ":" + device.getPort());
    }

    public void register(String name, DeviceHandler handler)
    {
        handlers.put(name, handler);
    }

    public DeviceState getState()
    {
        return state;
    }

    /** Makes the device busy: each request is answered only after this many milliseconds. */
    public void setReplyDelay(long millis)
    {
        replyDelay = millis;
    }

    /**
     * Listens on the port of the loopback interface (0: a free one) and serves every client that
     * connects on a thread of its own.
     */
    public PlcDevice start(int port) throws IOException
    {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::accept, "Stand-in PLC " + server.getLocalPort());
        t.start();
        return this;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** The address the device listens on. */
    public String getAddress()
    {
        return server.getInetAddress().getHostAddress();
    }

    public void stop()
    {
        try
        {
            server.close();
        }
        catch (IOException e)
        {
        }
        dropConnections();
    }

    /** Closes the link of every client, as a device that goes away does. */
    public void dropConnections()
    {
        for (Socket s : clients)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
        clients.clear();
    }

    private void accept()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "Stand-in PLC client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed by stop
            }
        }
    }

    private void serve(Socket s)
    {
        try (s)
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true)
            {
                WireCodec.Request req = WireCodec.readRequest(in);
                Reply reply = answer(req);
                if (replyDelay > 0)
                    Thread.sleep(replyDelay);
                if (reply != null)
                    WireCodec.writeReply(out, req.id, reply);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client closed its link
        }
        finally
        {
            clients.remove(s);
        }
    }

    private Reply answer(WireCodec.Request req)
    {
        DeviceHandler h = handlers.get(req.name);
        if (h == null)
            return new Reply(1);
        try
        {
            return h.handle(state, req.args);
        }
        catch (Exception e)
        {
            return new Reply(1, String.valueOf(e));
        }
    }
}
