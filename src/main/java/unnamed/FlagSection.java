/*
 * Section 11 of a section layout: one-byte flags. Entries are named with an "FL" suffix and, when the
 * layout carries content, start at 0.
 */
package unnamed;

public class FlagSection extends Ranged
{
	public FlagSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "FL", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new ByteVariable(name, dataSpec);
	}
}
