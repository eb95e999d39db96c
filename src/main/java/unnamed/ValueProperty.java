/*
 * One value to be confirmed by the user: the value (such as a tag to be created, or the operand a
 * field's text names), a label that says where it comes from, the tag dictionary it belongs to and
 * the data type wanted for it. As an operand field it takes a constant where its data type allows
 * literals; a part of another field's operand (an index, the word of a bit) is of that field's
 * kind.
 */
package unnamed;

public class ValueProperty implements OperandProperty {

	private Object value;
	private final String label;
	private final TagDictionary dictionary;
	private final DataTypeSpec spec;
	private boolean structureEntry;
	private String structureName = "";
	private boolean constantAllowed;

	public ValueProperty(Object value, String label, TagDictionary dictionary, DataTypeSpec spec) {
		this.value = value;
		this.label = label;
		this.dictionary = dictionary;
		this.spec = spec;
		this.constantAllowed = spec != null && spec.isAllowLiterals();
	}

	/**
	 * A part of another field's operand, such as an array index or the word of a bit: label,
	 * dictionary and field kind are those of the field.
	 */
	public ValueProperty(OperandProperty field, Object value, DataTypeSpec spec) {
		this(value, field.getLabel(), field.getDictionary(), spec);
		this.structureEntry = field.isStructureEntry();
		this.structureName = field.getStructureName();
		this.constantAllowed = field.isConstantAllowed();
	}

	public Object getValue() {
		return value;
	}

	/** Gives the property the value read for it, such as the operand a typed text names. */
	public void updateValue(Object value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public TagDictionary getDictionary() {
		return dictionary;
	}

	public DataTypeSpec getSpec() {
		return spec;
	}

	@Override
	public DataTypeSpec getDataTypeSpec() {
		return spec;
	}

	@Override
	public boolean isStructureEntry() {
		return structureEntry;
	}

	@Override
	public String getStructureName() {
		return structureName;
	}

	@Override
	public boolean isConstantAllowed() {
		return constantAllowed;
	}
}
