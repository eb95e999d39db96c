/*
 * A ladder instruction that works on a string over several scans, such as AFL. It is written like
 * any ladder instruction, its code and the addresses of its operands; the operand at the
 * instruction's scan-string position is the string the scan keeps, for which the program makes a
 * scan string operand.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_AFL;
import com.renlalio.common.model.instruction.AdcInstruction;

public class ScanInstruction extends EmbeddedLadder {

	private final AdcInstruction instruction;
	private final OperandHolder stringOperand;

	public ScanInstruction(Program ctx, AdcInstruction instruction) {
		super(ctx, instruction, ctx.getInstructionSet());
		this.instruction = instruction;
		var operands = instruction.getDataOperands();
		int pos = AdcInst_AFL.SCAN_STRING;
		// A scan without its scan string is reported (NULL_TAG)
		stringOperand = bindDataOperand(pos < operands.size() ? operands.get(pos) : null, 1);
	}

	public AdcInstruction getInstruction() {
		return instruction;
	}

	/** The string the scan keeps, or null when the instruction names none */
	public OperandHolder getStringOperand() {
		return stringOperand;
	}
}
