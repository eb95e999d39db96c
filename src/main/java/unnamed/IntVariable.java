/*
 * Handles a four-byte int variable that writes its value big-endian and reports its address with
 * 0x70000000 ORed in.
 */
package unnamed;

import java.util.Vector;

/**
 * 整型变量项
 */
public class IntVariable extends BaseVariable
{
	public IntVariable(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public long getAddress()
	{
		return super.getAddress() | 0x70000000L;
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
		int raw = (int) this.getValue();
		// Byte i comes from the most significant end, so 0x01020304 gives 01 02 03 04.
		for (int i = 0; i < 4; ++i)
		{
			vector.add((byte) (raw >> (3 - i) * 8));
		}
		return vector;
	}
}
