/*
 * A constant kept in the data area and referenced by its address. It holds its own copy of the
 * constant, so that it can take the type of the operand it is used with.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

public class ConstRefOperand extends ValueOperand {

	public ConstRefOperand(CompileContext context, AdcConstTag tag) {
		super(context, new AdcConstTag(tag.getDataType(), tag.getConstValue()));
	}

	private AdcConstTag getConstTag() {
		return (AdcConstTag)getTag();
	}

	/** Makes the constant an S32, dropping any fraction */
	public void asInteger() {
		AdcConstTag t = getConstTag();
		if (!t.isIntegerTag()) {
			int v = t.getConstValue().intValue();
			t.setDataType(TagDataType.S32.getTypeNumber());
			t.setInitValue(TagTypes.createScalarValue(t.getDataType(), v));
		}
	}

	/** Makes the constant an F32 */
	public void asReal() {
		AdcConstTag t = getConstTag();
		if (!TagTypes.isFloatType(t.getDataType())) {
			int v = t.getConstValue().intValue();
			t.setDataType(TagDataType.F32.getTypeNumber());
			t.setInitValue(new AdcFloat32(v));
		}
	}
}
