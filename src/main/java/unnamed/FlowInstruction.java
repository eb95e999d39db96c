/*
 * An instruction that changes the flow of control: the jump that closes a task segment back to its
 * entry, the return at the end of a called program, or a plain marker between laid-out parts. It
 * writes its code and the offset it goes to (-1 when it goes nowhere). A flow that ends a called
 * program knows the calls it returns to; the debugger continues after each of them, or at the
 * jump target.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FlowInstruction extends AbstractOperandBinding {

	private AbstractOperandBinding jumpTarget;
	private List<? extends AbstractOperandBinding> callers = new ArrayList<>();

	/** A marker that goes nowhere */
	public FlowInstruction(Program ctx) {
		super(ctx, "FLOW");
	}

	/** The flow that closes a segment of the given task type; sig names the segment */
	public FlowInstruction(Program ctx, int taskType, String sig) {
		this(ctx, "JMP", taskType, sig);
	}

	FlowInstruction(Program ctx, String name, int taskType, String sig) {
		super(ctx, name, taskType, sig);
	}

	/** A flow instruction of a ladder rung, taken when dop, the rung's condition, is on */
	FlowInstruction(Program ctx, String name, AdcInstruction inst, OperandHolder dop) {
		super(ctx, name);
		setDefaultOperand(dop);
		setTopLevel(true);
	}

	public void setJumpTarget(AbstractOperandBinding target) {
		jumpTarget = target;
	}

	public void setCallers(List<? extends AbstractOperandBinding> callers) {
		this.callers = callers == null ? new ArrayList<>() : callers;
	}

	/** The calls that this flow returns to */
	public List<? extends AbstractOperandBinding> getChildren() {
		return callers;
	}

	/**
	 * A jump continues at its target; any other flow where the base puts it.
	 */
	@Override
	public Vector<Integer> getNextValues(List<DebugBreakpoint> l) {
		return jumpTarget != null ? new Vector<>(List.of(jumpTarget.getOffset())) : super.getNextValues(l);
	}

	@Override
	public int getSize() {
		return 2;
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		out.writeInt(jumpTarget == null ? -1 : jumpTarget.getOffset());
	}

	@Override
	public String toString() {
		return getName() + " " + getTaskName() + (jumpTarget == null ? "" : " -> " + jumpTarget.getOffset());
	}
}
