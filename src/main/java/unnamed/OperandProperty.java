/*
 * An operand field of an instruction or gadget form as the tag checks see it: the operand it
 * holds, its label, the data type it accepts, the dictionary its names are looked up in, whether
 * it is the form's structure field or a field of a structure, and whether a constant may stand in
 * it. As a tag editor row, its element name is the part of the tag name after the first dot.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;

public interface OperandProperty extends TagEntry {

	DataTypeSpec getDataTypeSpec();

	/** True for the form's structure field, whose messages say "Structure". */
	boolean isStructureEntry();

	/** The structure the field belongs to, "" for none. */
	String getStructureName();

	boolean isConstantAllowed();

	@Override
	default DataTypeSpec getTypeSpec() {
		return getDataTypeSpec();
	}

	@Override
	default String getElementName() {
		String name = getValue() instanceof AdcDataOperand op ? op.getTagNameData() : null;
		return name == null || name.indexOf('.') < 0 ? "" : name.substring(name.indexOf('.') + 1);
	}
}
