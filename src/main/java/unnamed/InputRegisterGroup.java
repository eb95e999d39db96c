/*
 * Creates a Ranged group named with an "IR" suffix whose entries are InputRegisters;
 * mergeDuplicates does nothing.
 */
package unnamed;

/**
 * 输入寄存器组
 */
public class InputRegisterGroup extends Ranged
{
	public InputRegisterGroup(CompileContext ctx, String name)
	{
		super(ctx, name + "IR");
	}
	
	@Override
	protected BaseVariable createEntry(String name, DataSpec dataSpec)
	{
		return new InputRegister(name, dataSpec);
	}

	@Override
	public void mergeDuplicates()
	{
	
	}
}
