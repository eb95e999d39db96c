/*
 * Section 10 of a section layout: 32-bit words. Entries are named with an "NM" suffix and, when the
 * layout carries content, start at 0.
 */
package unnamed;

public class NameSection extends Ranged
{
	public NameSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "NM", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new IntVariable(name, dataSpec);
	}
}
