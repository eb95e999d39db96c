/*
 * An entry of an SD memory area: two 32-bit words, written big-endian from an int[] value.
 */
package unnamed;

public class SdVariable extends IntArrayVariable
{
	public SdVariable(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public int getUnitSize()
	{
		return 8;
	}
}
