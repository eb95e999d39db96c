/*
 * The answer to a DataRequest: the type asked for, a flag (non-zero when the payload holds all of
 * the data), the data's size and payload, and for a chunk request the total length, the chunk's
 * length and its bytes.
 */
package unnamed;

public class DataResponse extends Response
{
    private final short type;
    private final int flag;
    private final int size;
    private final byte[] payload;
    private final int totalLength;
    private final int chunkLength;
    private final byte[] chunk;

    public DataResponse(short type, int flag, int size, byte[] payload, int totalLength, int chunkLength, byte[] chunk)
    {
        super(0);
        this.type = type;
        this.flag = flag;
        this.size = size;
        this.payload = payload;
        this.totalLength = totalLength;
        this.chunkLength = chunkLength;
        this.chunk = chunk;
    }

    public short getType()
    {
        return type;
    }

    public int getFlag()
    {
        return flag;
    }

    public int getSize()
    {
        return size;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public int getTotalLength()
    {
        return totalLength;
    }

    public int getChunkLength()
    {
        return chunkLength;
    }

    public byte[] getChunk()
    {
        return chunk;
    }
}
