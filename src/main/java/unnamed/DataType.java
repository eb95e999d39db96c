/*
 * The kinds of operand that an instruction field or a gadget property takes: which tag data types
 * it accepts, and whether the value is read (IN) or written (OUT).
 */
package unnamed;

import java.util.function.IntPredicate;

public enum DataType {
	ANY_IN(true, t -> true),
	BOOLEAN_IN(true, TagTypes::isBitType),
	INTEGER_IN(true, t -> TagTypes.isNumericType(t) && !TagTypes.isFloatType(t)),
	NUMBER_IN(true, TagTypes::isNumericType),
	NUMBER_OUT(false, TagTypes::isNumericType),
	COMBO_IN(true, t -> TagTypes.isNumericType(t) || TagTypes.isStringType(t)),
	COMBO_OUT(false, t -> TagTypes.isNumericType(t) || TagTypes.isStringType(t)),
	STRUCTURE(true, TagTypes::isStructureType);

	private final boolean input;
	private final IntPredicate accepted;

	DataType(boolean input, IntPredicate accepted) {
		this.input = input;
		this.accepted = accepted;
	}

	public boolean isOutput() {
		return !input;
	}

	/** True when a tag of the data type number (its element type for arrays) fits this kind. */
	public boolean accepts(int dataType) {
		return accepted.test(dataType);
	}
}
