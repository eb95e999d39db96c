/*
 * A control that holds one instruction operand: the operand typed in it, the label that names it
 * in messages, the data type it wants and the tags it is looked up in. As such it is one field of
 * the instruction's form for the tag checks.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;

public interface OperandControl extends DependentControl, OperandProperty {

    /** The name of the operand in messages, such as "Output". */
    @Override
    String getLabel();

    @Override
    DataTypeSpec getDataTypeSpec();

    /**
     * The operand as it stands: holding the tag when its name is known, holding only the name
     * when it is not, null when the control is empty.
     */
    AdcDataOperand getOperand();

    @Override
    default boolean isStructureEntry() {
        return false;
    }

    @Override
    default String getStructureName() {
        return "";
    }

    /** A constant may stand where the data type takes literals and the operand is only read. */
    @Override
    default boolean isConstantAllowed() {
        DataTypeSpec spec = getDataTypeSpec();
        return spec != null && spec.isAllowLiterals() && !spec.getKind().isOutput();
    }
}
