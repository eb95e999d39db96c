/*
 * Section 1 of a section layout: floating point values, such as float constants and the float results
 * of expressions. Entries are named with a "PT" suffix and, when the layout carries content, start
 * at 0.0.
 */
package unnamed;

public class PointSection extends Ranged
{
	public PointSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "PT", withContent ? Float.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new FloatVariable(name, dataSpec);
	}
}
