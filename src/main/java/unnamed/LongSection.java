/*
 * Section 4 of a section layout: 64-bit floating point values, in which math functions keep the
 * results of non-constant arguments. Entries are named with an "LG" suffix and, when the layout
 * carries content, start at 0.0.
 */
package unnamed;

public class LongSection extends Ranged
{
	public LongSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "LG", withContent ? Double.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new DoubleVariable(name, dataSpec);
	}
}
