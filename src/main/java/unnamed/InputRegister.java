/*
 * Handles a four-byte input register that writes its int value big-endian and reports its address
 * with 0xE0000000 ORed in.
 */
package unnamed;

import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 输入寄存器
 */
public class InputRegister extends BaseVariable
{
	public InputRegister(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public long getAddress()
	{
		return super.getAddress() | 0xe0000000L;
	}

	@Override
	public int getUnitSize()
	{
		return 4;
	}

	@Override
	public Vector<Byte> toBytes()
	{
		int value = (int) this.getValue();

		// Emits the most significant byte first; e.g. 0x01020304 gives 01 02 03 04.
		return IntStream.range(0, 4)
				.mapToObj(i -> (byte) (value >> (3 - i) * 8))
				.collect(Collectors.toCollection(Vector::new));
	}

}
