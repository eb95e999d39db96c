/*
 * Section 2 of a section layout: one-byte flags, such as the TRUE and FALSE flags and the results of
 * logic expressions. Entries are named with an "HD" suffix and, when the layout carries content,
 * start at 0.
 */
package unnamed;

public class HeaderSection extends Ranged
{
	public HeaderSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "HD", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new ByteVariable(name, dataSpec);
	}
}
