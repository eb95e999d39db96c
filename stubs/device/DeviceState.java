/*
 * Stand-in device (not the real PLC): the memory of the plain stand-in that PlcDevice serves. It
 * holds the device's identity, its tag values by system id (an Integer bit pattern, or the bytes of
 * a string), monitor data groups, a sparse memory image, received files, the user accounts and
 * firmware, and a table for what the other parts of the stand-in keep.
 */
package device;

import com.renlalio.common.model.tag.AdcTagDefine;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceState
{
    /** Width of a string tag that was never written. */
    public static final int STRING_WIDTH = 16;

    public volatile String partNumber = "";
    public volatile int plcId = 1;
    public volatile int firmwareVersion = 0x01030007;
    public volatile boolean bigEndian = true;

    public final Map<Long, Object> tags = new ConcurrentHashMap<>();
    public final Map<Integer, Object> groups = new ConcurrentHashMap<>();
    public final Map<Integer, Byte> memory = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile byte[] accounts = null;
    public final Map<Integer, byte[]> firmware = new ConcurrentHashMap<>();
    public final Map<String, Object> extra = new ConcurrentHashMap<>();

    /** The data type that an id (or element id) was made with. */
    public static AdcTagDefine.TagDataType typeOf(long id)
    {
        return AdcTagDefine.TagDataType.getEnumBySysId(id);
    }

    public static boolean isString(long id)
    {
        return typeOf(id).getCategory() == AdcTagDefine.TagDataType.Category.STRING;
    }

    /**
     * The tag's value: the stored one, else 0 or, for a string, an empty one.
     */
    public Object getTag(long id)
    {
        Object v = tags.get(id);
        if (v != null)
            return v;
        return isString(id) ? new byte[STRING_WIDTH] : (Object) Integer.valueOf(0);
    }

    /**
     * Stores a value written by the application, as the tag's type keeps it: a float tag keeps the
     * float's bits, a string tag the text's bytes in the width it has, any other tag an int.
     */
    public void setTag(long id, Object value)
    {
        AdcTagDefine.TagDataType.Category cat = typeOf(id).getCategory();
        if (cat == AdcTagDefine.TagDataType.Category.STRING)
        {
            byte[] text = value instanceof byte[] b ? b : String.valueOf(value).getBytes(StandardCharsets.ISO_8859_1);
            byte[] old = (byte[]) getTag(id);
            byte[] cell = new byte[Math.max(old.length, text.length)];
            System.arraycopy(text, 0, cell, 0, text.length);
            tags.put(id, cell);
        }
        else if (cat == AdcTagDefine.TagDataType.Category.FLOAT && value instanceof Number n)
        {
            tags.put(id, Float.floatToIntBits(n.floatValue()));
        }
        else if (value instanceof Boolean z)
        {
            tags.put(id, z ? 1 : 0);
        }
        else if (value instanceof Number n)
        {
            tags.put(id, n.intValue());
        }
        else if (value instanceof String s)
        {
            tags.put(id, Integer.parseInt(s.trim()));
        }
        else
        {
            throw new IllegalArgumentException("no value for " + Long.toHexString(id) + ": " + value);
        }
    }

    /** The numeric value of a tag, as used for an index. */
    public int intValue(long id)
    {
        Object v = getTag(id);
        return v instanceof Integer i ? i : 0;
    }

    public byte[] readMemory(int address, int count)
    {
        byte[] b = new byte[count];
        for (int k = 0; k < count; k++)
        {
            Byte v = memory.get((address + k) & 0x0FFFFFFF);
            b[k] = v != null ? v : 0;
        }
        return b;
    }

    public void writeMemory(int address, byte[] bytes)
    {
        for (int k = 0; k < bytes.length; k++)
            memory.put((address + k) & 0x0FFFFFFF, bytes[k]);
    }
}
