/*
 * Creates a Ranged group named with a "CM" suffix that makes CommandItem entries; mergeDuplicates
 * does nothing, so duplicates stay.
 */
package unnamed;

/**
 * 指令项组
 */
public class CommandGroup extends Ranged
{
	public CommandGroup(CompileContext ctx, String name)
	{
		super(ctx, name + "CM", new int[] {0, 0, 0, 0});
	}
	
	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new CommandItem(name, dataSpec);
	}
	
	@Override
	public void mergeDuplicates()
	{
	
	}
}
