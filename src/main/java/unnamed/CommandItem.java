/*
 * An entry of a command group: four 32-bit words of command arguments, such as a bit access's
 * source address and bit index, written big-endian from an int[] value.
 */
package unnamed;

public class CommandItem extends IntArrayVariable
{
	public CommandItem(String name, DataSpec dataSpec)
	{
		super(name, dataSpec);
	}

	@Override
	public int getUnitSize()
	{
		return 16;
	}
}
