/*
 * Stand-in device, monitor part: the handlers that answer data-group and memory-block requests
 * from the device's own state. A data group keeps the ids a client registered; each poll answers
 * the current values of those ids, plain values in order (direct groups) or element id and value
 * per array element (indirect groups, whose index slots are resolved when polled). Memory blocks
 * are read from the memory image.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.IdCodec;
import unnamed.Reply;

public class MonitorHandlers
{

    /**
     * What a client registered as one data group.
     */
    static class Group
    {
        final int mode;
        final int tagCount;
        final long[] ids;

        Group(int mode, int tagCount, long[] ids)
        {
            this.mode = mode;
            this.tagCount = tagCount;
            this.ids = ids;
        }
    }

    static void register(PlcDevice d)
    {
        d.register("SET_DATA_GROUP_CONTENT", (state, args) -> setGroup(state, 0, (List<?>) args));
        d.register("SET_IND_DATA_GROUP_CONTENT", (state, args) -> setGroup(state, 1, (List<?>) args));
        d.register("GET_DATA_GROUP_INFO", (state, args) -> groupInfo(state, 0, (Integer) args));
        d.register("GET_IND_DATA_GROUP_INFO", (state, args) -> groupInfo(state, 1, (Integer) args));
        d.register("TRANSFER_MEMORY_BLOCKS", (state, args) -> memoryBlocks(state, (List<?>) args));
        d.register("TRANSFER_MEMORY_DATA", (state, args) -> memoryData(state, (List<?>) args));
    }

    // args: group id, tag count, all ids
    private static Reply setGroup(DeviceState state, int mode, List<?> args)
    {
        int groupId = (Integer) args.get(0);
        int tagCount = (Integer) args.get(1);
        long[] ids = (long[]) args.get(2);
        // an indirect group needs an (array, row, column) triple per tag
        if (tagCount < 0 || ids.length < (mode == 0 ? tagCount : tagCount * 3))
        {
            return new Reply(1);
        }
        synchronized (state)
        {
            state.groups.put(groupId, new Group(mode, tagCount, ids));
        }
        return new Reply(0);
    }

    // data: group id, mode, tag count, value bytes
    private static Reply groupInfo(DeviceState state, int mode, int groupId) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Group group;
        synchronized (state)
        {
            Object g = state.groups.get(groupId);
            if (!(g instanceof Group) || ((Group) g).mode != mode)
            {
                return new Reply(1);
            }
            group = (Group) g;
            for (int i = 0; i < group.tagCount; i++)
            {
                if (mode == 0)
                {
                    writeValue(out, state.getTag(group.ids[i]));
                }
                else
                {
                    long[] triple = { group.ids[i * 3], group.ids[i * 3 + 1], group.ids[i * 3 + 2] };
                    long elementId = IdCodec.elementId(triple[0],
                            new int[] { index(state, triple[2]), index(state, triple[1]) });
                    out.writeLong(elementId);
                    writeValue(out, state.getTag(elementId));
                }
            }
        }
        Vector<Object> data = new Vector<>(List.of(groupId, mode, group.tagCount, bytes.toByteArray()));
        return new Reply(0, data);
    }

    // an index slot holds the id of the index tag, whose current value is the index; 0 is no index
    private static int index(DeviceState state, long slot)
    {
        return slot == 0 ? 0 : state.intValue(slot);
    }

    // an int value as 4 bytes, a string as the bytes of its declared width
    private static void writeValue(DataOutputStream out, Object value) throws IOException
    {
        if (value instanceof byte[])
        {
            out.write((byte[]) value);
        }
        else
        {
            out.writeInt((value instanceof Integer) ? (Integer) value : 0);
        }
    }

    // args: block count, (address, byte count) per block; data: block count, bytes per block
    private static Reply memoryBlocks(DeviceState state, List<?> args)
    {
        List<?> blocks = (List<?>) args.get(1);
        List<byte[]> values = new ArrayList<>();
        for (Object block : blocks)
        {
            Map.Entry<?, ?> range = (Map.Entry<?, ?>) block;
            values.add(state.readMemory((Integer) range.getKey(), (Integer) range.getValue()));
        }
        return new Reply(0, new Vector<>(List.of(values.size(), values)));
    }

    // args: 1, address, byte count; data: 1, address, byte count, bytes
    private static Reply memoryData(DeviceState state, List<?> args)
    {
        int addr = (Integer) args.get(1);
        int count = (Integer) args.get(2);
        return new Reply(0, new Vector<>(List.of(1, addr, count, state.readMemory(addr, count))));
    }
}
