/*
 * An instruction set up in the editor and placed in structured text, here the call of a run when
 * called task. It binds each data operand of the instruction model as an input and writes the
 * instruction's code followed by the operand addresses, an absent operand as the empty word.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class EmbeddedLadder extends AbstractOperandBinding {
	private InstructionSet instructionSet;
	private List<ValueOperand> operands;

	public EmbeddedLadder(CompileContext context, AdcInstruction instruction, InstructionSet instructionSet) {
		super(context, instruction.getInstructionName());
		this.instructionSet = instructionSet;
		operands = instruction.getDataOperands().stream()
			.map(op -> op == null ? null : bindDataOperand(op, 0))
			.collect(Collectors.toList());
	}

	@Override
	public int getSize() {
		return 1 + operands.size();
	}

	@Override
	public void emit(ByteWriter out) {
		out.writeInt(instructionSet.codeOf(getName()));
		operands.forEach(op -> out.writeInt(op == null ? Instruction2.EMPTY_OPERAND : (int) op.getAddress()));
	}

	@Override
	public String toString() {
		return getName() + " " + operands.stream().map(op -> Objects.toString(op, "-")).collect(Collectors.joining(", "));
	}
}
