/*
 * Section 12 of a section layout: bits, one byte each. Entries are named with a "BT" suffix and, when
 * the layout carries content, start at 0.
 */
package unnamed;

public class BitSection extends Ranged
{
	public BitSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "BT", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new ByteVariable(name, dataSpec);
	}
}
