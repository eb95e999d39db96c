/*
 * A constant written into the instruction itself: its slot holds the value's bits rather than an
 * address.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcFloat32;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

public class ConstOperand extends ValueOperand {

	public ConstOperand(CompileContext context, AdcConstTag tag) {
		super(context, tag);
	}

	/** A constant of the number's type: F32 for a float, S32 for any other number */
	public ConstOperand(CompileContext context, Number value) {
		this(context, (value instanceof Float || value instanceof Double)
				? new AdcConstTag(TagDataType.F32.getTypeNumber(), new AdcFloat32(value.doubleValue()))
				: new AdcConstTag(value.intValue()));
	}

	protected AdcConstTag getConstTag() {
		return (AdcConstTag)getTag();
	}

	@Override
	public long getAddress() {
		return getConstTag().getConstValue().intBits();
	}
}
