/*
 * The second pass of the ladder compiler: it turns the instructions of each logic rung, from left
 * to right, into compiled components, each positioned at its rung and taking the next op index of
 * the program's ladder context; an instruction's condition is the rung's power rail. A call of
 * another program (a jump instruction) becomes a call
 * with the links that pass its parameters, a string scan a scan instruction, a copy or a
 * registration instruction its own expansion, and every other instruction is written with its
 * code and the addresses of its operands. A call that is refused
 * is reported, and the rung goes on.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.instruction.AdcInst_AFL;
import com.renlalio.common.model.instruction.AdcInst_AREG;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamTag;

import java.util.List;

public class MetaGenerator {

	private final Program program;

	public MetaGenerator(Program program) {
		this.program = program;
	}

	public BufferImpl generate(AdcRllProgram rll, List<DataModelItem> items) {
		BufferImpl buffer = new BufferImpl();
		ProgramSource source = program.findSource(rll);
		for (DataModelItem item : items) {
			// A rung starts at the power rail, which is always on
			program.setDefaultOperand(program.getTrueFlag());
			List<AdcInstruction> instructions = item.getInstructions();
			for (int col = 0; col < instructions.size(); ++col) {
				program.getPositions().setPosition(source, item.getRungIndex(), col);
				program.setOpIndex(program.getRllContext().nextOpIndex());
				try {
					AbstractOperandBinding component = compile(instructions.get(col));
					component.setTopLevel(true);
					buffer.addItem(program, component);
				} catch (Diagnostics d) {
					program.report(d);
				}
			}
		}
		return buffer;
	}

	private AbstractOperandBinding compile(AdcInstruction inst) {
		if (inst instanceof AdcJumpInstruction jump) {
			return new ProgramCall(program, jump);
		}
		if (inst instanceof AdcInst_AFL) {
			return new ScanInstruction(program, inst);
		}
		if (inst instanceof AdcInst_CPY) {
			return new CopyInstructionBuilder(program, inst, program.getDefaultOperand());
		}
		if (inst instanceof AdcInst_AREG) {
			return new AregInstruction(program, inst, program.getDefaultOperand());
		}
		return new EmbeddedLadder(program, inst, program.getInstructionSet());
	}

	/**
	 * The call of the program that a jump instruction names; a parameter's value is the address of
	 * the caller's tag assigned to it.
	 */
	private static class ProgramCall extends SubtaskInstruction {

		private final AdcJumpInstruction jump;

		ProgramCall(Program ctx, AdcJumpInstruction jump) {
			super(ctx, jump.getInstructionName(), jump, calledModule(jump), ctx.getDefaultOperand());
			this.jump = jump;
		}

		private static AssignmentTarget calledModule(AdcJumpInstruction jump) {
			return jump.existsProgramSource() ? jump.getProgramSource().getProgramModule() : null;
		}

		@Override
		public long getParamValue(ParamTag t) {
			AdcAbstractTag tag = jump.getExpandedAssignments().get(t);
			return tag == null ? 0 : getContext().resolveAddress(tag);
		}
	}
}
