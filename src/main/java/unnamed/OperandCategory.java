/*
 * What an instruction slot holds an operand for: a bit, a number, a text or any of them, read by
 * the instruction or written by it. A written operand is bound as an output, so a forced tag's
 * components follow the instruction.
 */
package unnamed;

public enum OperandCategory {
	CAT_BOOLEAN_IN(false),
	CAT_BOOLEAN_OUT(true),
	CAT_NUMBER_IN(false),
	CAT_NUMBER_OUT(true),
	CAT_STRING_IN(false),
	CAT_STRING_OUT(true),
	CAT_COMBO_IN(false),
	CAT_COMBO_OUT(true);

	private final boolean output;

	OperandCategory(boolean output) {
		this.output = output;
	}

	/** The action operands are bound with: 1 for an output, 0 for an input */
	public int getAction() {
		return output ? 1 : 0;
	}
}
