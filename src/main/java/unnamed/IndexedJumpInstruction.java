/*
 * Indexed jump whose next debug address is the breakpoint after its linked tag.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;
import java.util.Vector;

public class IndexedJumpInstruction extends IndexedInstruction {
	
	// Tag link
	private ConstantOperand o = new ConstantOperand();
	private TagRef n = null;
	
	public IndexedJumpInstruction(Program ctx, String name, AdcInstruction inst, OperandHolder dop, String signature) {
		super(ctx, name, inst, signature, dop);

		// Boolean input
		bindInput(1, dop, OperandCategory.CAT_BOOLEAN_IN);
	}
	
	/**
	 * Links the constant operand to itself as the next tag.
	 */
	protected void initConstant(int v) {
		setConstAndNext(v, o);
	}
	
	public void setConstAndNext(int v, TagRef n) {
		o.setConstValue(v);
		this.n = n;
	}

	@Override
	public Vector<Integer> getNextValues(List<DebugBreakpoint> l) {
		// Finds the breakpoint for n at its operation index and returns the address of the entry
		// after it; n must have been set first.
		int i = l.indexOf(new DebugBreakpoint(n, n.getOpIndex()));
		return new Vector<>(List.of(l.get(i + 1).getAddress()));
	}
}
