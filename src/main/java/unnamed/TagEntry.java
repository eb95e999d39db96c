/*
 * One row of the tag editor's table: the operand whose tag is to be created or changed, the label
 * of the field it comes from, the data type wanted for it, the structure element it stands for
 * and the tag dictionary it belongs to.
 */
package unnamed;

public interface TagEntry {

	/** The operand (an AdcDataOperand) naming the tag. */
	Object getValue();

	String getLabel();

	DataTypeSpec getTypeSpec();

	/** The element name within its structure, "" when the tag is no structure element. */
	String getElementName();

	TagDictionary getDictionary();
}
