/*
 * One value to be confirmed by the user: the value (such as a tag to be created), a label that
 * says where it comes from, the tag dictionary it belongs to and the data type wanted for it.
 */
package unnamed;

public class ValueProperty {

	private final Object value;
	private final String label;
	private final TagDictionary dictionary;
	private final DataTypeSpec spec;

	public ValueProperty(Object value, String label, TagDictionary dictionary, DataTypeSpec spec) {
		this.value = value;
		this.label = label;
		this.dictionary = dictionary;
		this.spec = spec;
	}

	public Object getValue() {
		return value;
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
}
