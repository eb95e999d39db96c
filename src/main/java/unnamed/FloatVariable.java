/*
 * Handles a four-byte variable that writes its float value as the big-endian IEEE 754 bit pattern.
 */
package unnamed;

import java.util.Vector;

/**
 * 浮点变量项
 */
public class FloatVariable extends BaseVariable
{
	public FloatVariable(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public long getAddress()
	{
		// ORs the top bit into the stored address; e.g. 0x100 becomes 0x80000100.
		return super.getAddress() | 0x80000000L;
	}

	@Override
	public int getUnitSize()
	{
		return 4;
	}

	@Override
	public Vector<Byte> toBytes()
	{
		Vector<Byte> vector = new Vector<>();
		int raw = Float.floatToIntBits((float) this.getValue());
		for (int i = 0; i < 4; ++i)
		{
			// Byte i comes from the most significant end.
			vector.add((byte) (raw >> (3 - i) * 8));
		}
		return vector;
	}
}
