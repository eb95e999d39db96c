/*
 * Section 0 of a section layout: 32-bit integers, such as integer constants and the integer results of
 * expressions. Entries are named with a "ZR" suffix and, when the layout carries content, start
 * at 0.
 */
package unnamed;

public class ZeroSection extends Ranged
{
	public ZeroSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "ZR", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new IntVariable(name, dataSpec);
	}
}
