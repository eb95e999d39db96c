/*
 * One instruction as a compile node emits it: the instruction's name and its operand nodes in
 * order. Its byte code is the code that the target's instruction set gives the name, followed by
 * the address words of each operand; an absent operand keeps its slot with the empty operand word.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Instruction2 extends AbstractOperandBinding {
	/** The word written for an operand slot that has no operand. */
	static final int EMPTY_OPERAND = 0xf0000000;

	private List<Expr> operands;

	public Instruction2(ProgramCompiler compiler, String name, List<? extends Expr> operands) {
		super(compiler.getSettings(), name);
		this.operands = Collections.unmodifiableList(new ArrayList<Expr>(operands));
	}

	public List<Expr> getOperands() {
		return operands;
	}

	@Override
	public int getSize() {
		return 1 + operands.stream().mapToInt(o -> o == null ? 1 : o.getOperandCount()).sum();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(getContext().getInstructionSet().codeOf(getName()));
		for (Expr operand : operands) {
			if (operand == null) {
				out.writeInt(EMPTY_OPERAND);
			} else {
				out.writeInts(operand.collectAddresses(getContext()));
			}
		}
	}

	@Override
	public String toString() {
		return getName() + " " + operands.stream().map(o -> Objects.toString(o, "-")).collect(Collectors.joining(", "));
	}
}
