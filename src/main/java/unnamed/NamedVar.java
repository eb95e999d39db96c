/*
 * A variable of its own in the data area that starts with a text: a copy of a text constant that
 * cannot be referenced in place, or a work buffer of a given length.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcConstTag;
import com.renlalio.common.model.tag.AdcString;
import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

public class NamedVar extends ValueOperand {

	public NamedVar(CompileContext context, AdcConstTag tag) {
		super(context, new AdcConstTag(tag.getDataType(), tag.getConstValue()));
	}

	public NamedVar(CompileContext context, String text) {
		super(context, new AdcConstTag(TagDataType.STR.getTypeNumber(), new AdcString(text)));
	}
}
