/*
 * A link request for a data block of a type (4 the user accounts, 5 a chunk of them), from an
 * offset.
 */
package unnamed;

public class DataRequest
{
    private final short type;
    private final int offset;

    public DataRequest(short type)
    {
        this(type, 0);
    }

    public DataRequest(short type, int offset)
    {
        this.type = type;
        this.offset = offset;
    }

    public short getType()
    {
        return type;
    }

    public int getOffset()
    {
        return offset;
    }
}
