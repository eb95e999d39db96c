/*
 * Section 8 of a section layout: strings, held as bytes, each as long as its value or the size set
 * for it. Entries are named with a "BY" suffix and, when the layout carries content, start empty.
 */
package unnamed;

public class ByteSection extends Ranged
{
	public ByteSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "BY", withContent ? "" : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new StringVariable(name, dataSpec);
	}
}
