/*
 * Reads big-endian numbers from reply bytes and copies parts of byte arrays.
 */
package unnamed;

import java.util.Arrays;

public class ByteUtil
{
    public static int readShort(byte[] b, int pos)
    {
        return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
    }

    public static int readInt(byte[] b, int pos)
    {
        return (readShort(b, pos) << 16) | readShort(b, pos + 2);
    }

    public static long readLong(byte[] b, int pos)
    {
        return ((long) readInt(b, pos) << 32) | (readInt(b, pos + 4) & 0xffffffffL);
    }

    /** The length bytes of b that start at from. */
    public static byte[] copyRange(byte[] b, int from, int length)
    {
        return Arrays.copyOfRange(b, from, from + length);
    }
}
