/*
 * A jump that the statement compilers emit for IF, CASE and the loops. Without a condition it
 * always jumps; with one it jumps while that logic value is on. Its target is the instruction that
 * the surrounding control block attaches to it as a coil, once the block's successor is known.
 */
package unnamed;

import java.util.List;

public class Jump extends Coil {
	private LogicElement condition;	// null: unconditional

	public Jump(ProgramCompiler compiler) {
		this(compiler, null);
	}

	public Jump(ProgramCompiler compiler, LogicElement condition) {
		super(compiler);
		setName(condition == null ? "JMP" : "JMPC");
		this.condition = condition;
	}

	/** The instruction jumped to; null while the jump is still pending. */
	public AbstractOperandBinding getTarget() {
		List<AbstractOperandBinding> owners = getOwners();
		return owners.isEmpty() ? null : owners.get(0);
	}

	@Override
	public int getSize() {
		return 2 + (condition == null ? 0 : condition.getOperandCount());
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		if (condition != null) {
			out.writeInts(condition.collectAddresses(getContext()));
		}
		AbstractOperandBinding target = getTarget();
		out.writeInt(target == null ? -1 : target.getOffset());
	}

	@Override
	public String toString() {
		AbstractOperandBinding target = getTarget();
		return getName() + (condition == null ? "" : " " + condition) + " -> " + (target == null ? "?" : target.getOffset());
	}
}
