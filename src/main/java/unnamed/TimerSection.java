/*
 * Section 9 of a section layout: 32-bit timer and counter words. Entries are named with a "TM"
 * suffix and, when the layout carries content, start at 0.
 */
package unnamed;

public class TimerSection extends Ranged
{
	public TimerSection(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "TM", withContent ? Integer.valueOf(0) : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new IntVariable(name, dataSpec);
	}
}
