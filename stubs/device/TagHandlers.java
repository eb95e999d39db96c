/*
 * Stand-in device (not the real PLC): its tag memory requests. GET_SYSTEM_ID_DATA answers the
 * current value of each id asked for, in order, as a u16 length and then an int32 (length 0) or
 * that many string bytes; UPDATE_DATA_INFO stores a value by id, and UPDATE_IND_DATA_INFO by an
 * array id whose row and column slots hold the ids of index tags, resolved when written (0: no
 * index in that slot). Writing an input or an unknown id answers status 1.
 */
package device;

import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import unnamed.IdCodec;
import unnamed.Reply;

public class TagHandlers
{
    /** Inputs, which only the device itself sets. */
    private static final Set<TagDataType> READ_ONLY = EnumSet.of(TagDataType.UNKNOWN, TagDataType.DI,
            TagDataType.AIUS8, TagDataType.AIUS16, TagDataType.AIS32, TagDataType.AIS16, TagDataType.AIF32,
            TagDataType.DIW32, TagDataType.DIW16);

    static void register(PlcDevice d)
    {
        d.register("GET_SYSTEM_ID_DATA", (state, args) -> read(state, (List<?>) args));
        d.register("UPDATE_DATA_INFO", (state, args) ->
        {
            List<?> a = (List<?>) args;
            return write(state, (Long) a.get(0), a.get(1));
        });
        d.register("UPDATE_IND_DATA_INFO", (state, args) ->
        {
            List<?> a = (List<?>) args;
            long[] ids = (long[]) a.get(0);
            int row = ids.length > 1 ? index(state, ids[1]) : 0;
            int col = ids.length > 2 ? index(state, ids[2]) : 0;
            return write(state, IdCodec.elementId(ids[0], new int[] { col, row }), a.get(1));
        });
    }

    /** The index an index slot gives: the current value of the tag whose id it holds. */
    private static int index(DeviceState state, long id)
    {
        return id == 0 ? 0 : state.intValue(id);
    }

    private static Reply read(DeviceState state, List<?> args) throws IOException
    {
        int count = (Integer) args.get(0);
        long[] ids = (long[]) args.get(1);
        int n = Math.min(count, ids.length);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (int i = 0; i < n; i++)
        {
            Object v = state.getTag(ids[i]);
            if (v instanceof byte[] b)
            {
                out.writeShort(b.length);
                out.write(b);
            }
            else
            {
                out.writeShort(0);
                out.writeInt((Integer) v);
            }
        }
        Vector<Object> data = new Vector<>();
        data.add(n);
        data.add(buf.toByteArray());
        return new Reply(0, data);
    }

    private static Reply write(DeviceState state, long id, Object value)
    {
        if (READ_ONLY.contains(DeviceState.typeOf(id)))
            return new Reply(1);
        state.setTag(id, value);
        return new Reply(0);
    }
}
