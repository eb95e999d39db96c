/*
 * Serializes a one-byte variable whose value, any Number, is written as its low byte through
 * byteValue.
 */
package unnamed;

import java.util.Vector;

/**
 * 字节变量项
 */
public class ByteVariable extends BaseVariable
{
	public ByteVariable(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public int getUnitSize()
	{
		return 1;
	}

	@Override
	public Vector<Byte> toBytes()
	{
		Vector<Byte> vector = new Vector<>();
		vector.add(((Number) this.getValue()).byteValue());
		return vector;
	}
}
