/*
 * Section 16 of a section layout, the only one of its array area: arrays, each a number of units of
 * a size set for it. Entries are named with an "AR" suffix and, when the layout carries content,
 * start as an empty list, which the array pads with zero units.
 */
package unnamed;

import java.util.List;

public class ArrayTable extends Ranged
{
	public ArrayTable(CompileContext ctx, String name, boolean withContent)
	{
		super(ctx, name + "AR", withContent ? List.of() : null);
	}

	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new ArrayVariable(name, dataSpec) {};
	}
}
