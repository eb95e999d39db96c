/*
 * The message format between the application and a PLC, used for every request and reply on the
 * socket, all big-endian. A request frame is an int length (of the bytes that follow), an int
 * request id, the request name (writeUTF) and one value holding the arguments; a reply frame is an
 * int length, the request id, an int status and one value holding the data. A value is a tag byte
 * followed by its content (see writeValue).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Requests and replies go through the same framing: writeRequest and writeReply first build the
 * whole body in a memory buffer, and writeFrame then writes it after its exact byte length. On the
 * read side, readFrame takes exactly one frame off the socket stream, and readRequest and
 * readReply then parse only that frame's bytes. Values nest through the recursive writeValue and
 * readValue pair, which must stay in step tag for tag. The decoded shapes are not always the
 * written ones: any List comes back as a Vector, any Map as a LinkedHashMap and any Map.Entry as
 * an AbstractMap.SimpleEntry. The output stream's lock is the only state shared between callers.
 */
public class WireCodec
{
    /** Name of a debug request, whose argument and answer are the raw debug bytes. */
    public static final String DEBUG = "DEBUG";
    /** Name of a link Query: Vector[Integer count, List of Map.Entry]. */
    public static final String QUERY = "QUERY";
    /** Name of a link DataRequest: Vector[Short type, Integer offset]. */
    public static final String DATA_REQUEST = "DATA_REQUEST";

    /** A decoded request frame. */
    public static class Request
    {
        public final int id;
        public final String name;
        public final Object args;

        public Request(int id, String name, Object args)
        {
            this.id = id;
            this.name = name;
            this.args = args;
        }
    }

    /** A decoded reply frame. */
    public static class Answer
    {
        public final int id;
        public final Reply reply;

        public Answer(int id, Reply reply)
        {
            this.id = id;
            this.reply = reply;
        }
    }

    public static void writeRequest(DataOutputStream out, int id, String name, Object args) throws IOException
    {
        // The body is buffered so its length is known before anything is written. For example, id
        // 7, name "QUERY" and null args give 4 + (2 + 5) + 1 = 12 bytes, so the frame goes out as
        // the int 12 followed by those 12 bytes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(buf);
        body.writeInt(id);
        body.writeUTF(name);
        writeValue(body, args);
        writeFrame(out, buf.toByteArray());
    }

    public static Request readRequest(DataInputStream in) throws IOException
    {
        // Fields are read from the frame's own copy. A body shorter than its fields ends in an
        // EOFException there, without reading into the next frame, and bytes left over in the
        // frame are dropped.
        DataInputStream body = readFrame(in);
        int id = body.readInt();
        String name = body.readUTF();
        return new Request(id, name, readValue(body));
    }

    public static void writeReply(DataOutputStream out, int id, Reply reply) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(buf);
        body.writeInt(id);
        // The status goes before the data, and readReply reads the fields in this same order.
        body.writeInt(reply.getStatus());
        writeValue(body, reply.getData());
        writeFrame(out, buf.toByteArray());
    }

    public static Answer readReply(DataInputStream in) throws IOException
    {
        DataInputStream body = readFrame(in);
        int id = body.readInt();
        int status = body.readInt();
        return new Answer(id, new Reply(status, readValue(body)));
    }

    private static void writeFrame(DataOutputStream out, byte[] body) throws IOException
    {
        // Holding the stream's lock keeps the length, body and flush of one frame together when
        // several threads write frames to the same stream through this method.
        synchronized (out)
        {
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    private static DataInputStream readFrame(DataInputStream in) throws IOException
    {
        byte[] body = new byte[in.readInt()];
        // readFully blocks until the whole body has arrived, or throws EOFException if the stream
        // ends first.
        in.readFully(body);
        return new DataInputStream(new java.io.ByteArrayInputStream(body));
    }

    public static void writeValue(DataOutputStream out, Object v) throws IOException
    {
        // Null gets its own tag before any type test. Only the boxed and array types listed here
        // have a wire form, so anything else, such as a Character or a Set, is rejected below.
        // List and Map.Entry are tested before Map.
        if (v == null) {
            out.writeByte('N');
        } else if (v instanceof Integer i) {
            out.writeByte('I');
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeByte('J');
            out.writeLong(l);
        } else if (v instanceof Short s) {
            out.writeByte('S');
            out.writeShort(s);
        } else if (v instanceof Byte b) {
            out.writeByte('b');
            out.writeByte(b);
        } else if (v instanceof Boolean z) {
            out.writeByte('Z');
            out.writeBoolean(z);
        } else if (v instanceof Float f) {
            out.writeByte('F');
            out.writeFloat(f);
        } else if (v instanceof Double d) {
            out.writeByte('D');
            out.writeDouble(d);
        } else if (v instanceof String s) {
            // Strings carry their own int length and standard UTF-8 instead of writeUTF, so they
            // are not held to writeUTF's limit of 65535 encoded bytes.
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.writeByte('T');
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof byte[] b) {
            out.writeByte('B');
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof int[] a) {
            out.writeByte('i');
            out.writeInt(a.length);
            for (int x : a)
                out.writeInt(x);
        } else if (v instanceof long[] a) {
            out.writeByte('j');
            out.writeInt(a.length);
            for (long x : a)
                out.writeLong(x);
        } else if (v instanceof List<?> list) {
            out.writeByte('L');
            out.writeInt(list.size());
            for (Object o : list)
                writeValue(out, o);
        } else if (v instanceof Map.Entry<?, ?> e) {
            out.writeByte('E');
            writeValue(out, e.getKey());
            writeValue(out, e.getValue());
        } else if (v instanceof Map<?, ?> m) {
            out.writeByte('M');
            out.writeInt(m.size());
            // Entries are written in the map's iteration order, and readValue rebuilds a
            // LinkedHashMap, so that order survives the round trip.
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeValue(out, e.getKey());
                writeValue(out, e.getValue());
            }
        } else {
            // v cannot be null here, because null was handled by the first branch.
            throw new IllegalArgumentException("no wire form for " + v.getClass().getName());
        }
    }

    public static Object readValue(DataInputStream in) throws IOException
    {
        // The tag is read unsigned, 0 to 255, and matched against the same character codes that
        // writeValue writes.
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 'N': return null;
            case 'I': return in.readInt();
            case 'J': return in.readLong();
            case 'S': return in.readShort();
            case 'b': return in.readByte();
            case 'Z': return in.readBoolean();
            case 'F': return in.readFloat();
            case 'D': return in.readDouble();
            case 'T': {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new String(b, java.nio.charset.StandardCharsets.UTF_8);
            }
            case 'B': {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case 'i': {
                int[] a = new int[in.readInt()];
                for (int k = 0; k < a.length; k++)
                    a[k] = in.readInt();
                return a;
            }
            case 'j': {
                long[] a = new long[in.readInt()];
                for (int k = 0; k < a.length; k++)
                    a[k] = in.readLong();
                return a;
            }
            case 'L': {
                int n = in.readInt();
                Vector<Object> list = new Vector<>(n);
                for (int k = 0; k < n; k++)
                    list.add(readValue(in));
                return list;
            }
            case 'E': {
                // The key is read before the value, matching the order in which writeValue writes
                // an entry.
                Object key = readValue(in);
                return new AbstractMap.SimpleEntry<Object, Object>(key, readValue(in));
            }
            case 'M': {
                int n = in.readInt();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int k = 0; k < n; k++) {
                    Object key = readValue(in);
                    map.put(key, readValue(in));
                }
                return map;
            }
            default:
                // An unknown tag is reported as an IOException, so callers treat it like any other
                // failed read of the frame.
                throw new IOException("unknown value tag " + tag);
        }
    }
}
