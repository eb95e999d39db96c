/*
 * The string that a string scan keeps its state in across PLC scans. Its record, an entry of the
 * data area, holds the scan's parameters: the data type scanned (or, for a scan of a ladder
 * instruction, the position of the instruction's scan-string operand), the scan's position and
 * then its length; its address is the record's. A scan of a called program gets one for each call (its
 * owner), and the string the scan works on is bound to it as its output.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;

public class StringOperand extends OperandHolder {

	/** The section of the data area that scan records go into, as arrays of words */
	private static final int RECORD_SECTION = 16;

	private final DataSpec record;
	private final int[] parameters = new int[3];
	private ValueOperand string;
	private Owner owner;

	/**
	 * The scan string of a ladder instruction's scan, made for owner (null for none).
	 */
	public StringOperand(CompileContext ctx, AdcInstruction instruction, int operandIndex, String name, Owner owner) {
		this(ctx, operandIndex, 0, name);
		this.owner = owner;
	}

	/**
	 * The scan string of a scan over data of the given type, starting at pos.
	 */
	public StringOperand(CompileContext ctx, int dataType, int pos, String name) {
		super(ctx, name);
		record = new DataSpec(ctx.getDataArea(), RECORD_SECTION);
		parameters[0] = dataType;
		parameters[1] = pos;
		record.setArguments(parameters.clone());
	}

	/** Sets the number-th parameter after the type and the position (1 is the length) */
	public void setParameter(int value, int number) {
		parameters[1 + number] = value;
		record.setArguments(parameters.clone());
	}

	/** Binds the string the scan works on to this operand */
	@Override
	public ValueOperand bindOperand(OperandHolder operand, int action) {
		string = super.bindOperand(operand, action);
		return string;
	}

	@Override
	public AdcAbstractTag getTag() {
		return string == null ? null : string.getTag();
	}

	@Override
	public long getAddress() {
		return record.getAddress();
	}
}
